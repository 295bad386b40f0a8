/*
 * Runs a live search over Learn entries: each edit of the search field filters the list held by
 * LearnsHolder by title and shows the matches in a RecyclerView. onCreate takes the list once,
 * styles the toolbar, and wires the text watcher, the back icon and the clear button. filterLearns
 * builds a fresh LearnAdapter2 on every call and announces the match count for screen readers. An
 * empty field shows an empty LearnAdapter and hides the clear button instead of listing every
 * entry.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LearnAdapter
import app.adapters.LearnAdapter2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LearnsHolder
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_learn_search : BaseBadgeActivity() {

    /**
     * Taken from LearnsHolder in onCreate; filterLearns requires it to be non-null.
     */
    private var learns: ArrayList<Learn>? = null
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Keeps, in list order, every entry whose title contains s ignoring case; e.g. "sleep" matches
     * "Better Sleep". An empty result still replaces the adapter.
     */
    fun filterLearns(s: String) {
        val filteredList = ArrayList<Learn>()
        for (learn in learns!!) {
            if (learn.title!!.contains(s, ignoreCase = true)) {
                filteredList.add(learn)
            }
        }
        // Spoken text is the count, a space, then a word: 1 gives the singular "result" string,
        // while 0 or 2 and more give the plural.
        val velocityString = StringBuilder(filteredList.size.toString())
        velocityString.append(" ")
        if (filteredList.size == 1) {
            velocityString.append(getString(R.string.result))
        } else {
            velocityString.append(getString(R.string.results))
        }
        (findCachedView(R.id.search_learn_recycler) as RecyclerView).announceForAccessibility(velocityString)

        (findCachedView(R.id.search_learn_recycler) as RecyclerView).adapter = LearnAdapter2(this, filteredList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_learn_search)

        // The list is read only once, so entries added to the holder later are not searched until
        // the screen is reopened.
        learns = LearnsHolder.instance?.learns



        LevelTheme.applyLevelToolbarColor(applicationContext, (findCachedView(R.id.search_learn_toolbar) as Toolbar))
        LevelTheme.applyUserLevelBackground(applicationContext, (findCachedView(R.id.search_learn_layout) as LinearLayout))

        val llp = (findCachedView(R.id.search_learn_toolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
        // The top margin equal to the status bar height keeps the toolbar below the status bar, as
        // in Act_learn.
        llp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)



        (findCachedView(R.id.search_learn_recycler) as RecyclerView).setHasFixedSize(true)
        (findCachedView(R.id.search_learn_recycler) as RecyclerView).layoutManager = LinearLayoutManager(applicationContext)


        (findCachedView(R.id.search_learn_edit) as AppCompatEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs on every edit. The clear button sets the text to "", which lands in the empty
            // branch and hides the button again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && s.isEmpty()) {
                    (findCachedView(R.id.search_learn_txt_clear) as TextViewClickable).visibility = View.GONE
                    (findCachedView(R.id.search_learn_recycler) as RecyclerView).adapter =  LearnAdapter(this@Act_learn_search, ArrayList())

                } else {
                    (findCachedView(R.id.search_learn_txt_clear) as TextViewClickable).visibility = View.VISIBLE
                    // Every non-empty edit filters again from the full list, so deleting
                    // characters widens the matches.
                    filterLearns(s.toString())
                }


            }

            override fun afterTextChanged(s: Editable?) {}
        })


        (findCachedView(R.id.search_learn_img_back) as ImageViewClickable).setOnClickListener { finish() }

        (findCachedView(R.id.search_learn_txt_clear) as TextViewClickable).setOnClickListener { (findCachedView(R.id.search_learn_edit) as AppCompatEditText).setText("") }


    }

    // Looks a view up once and keeps it for later calls
    fun findCachedView(id: Int): View? {
        // Every view this screen uses is fetched through here, so each id is looked up in the view
        // tree once, provided it was found.
        return viewCache.getOrPut(id) {
            findViewById<View?>(id)?.also { viewCache[id] = it }
        }
    }
}
