/*
 * Lets the user search the app's tool list by title as they type. onCreate loads the full tool
 * list from the application object, themes and positions the toolbar, and attaches a text watcher
 * to the search field. Each edit either hides the clear button and empties the list when the field
 * is empty, or calls filterTools. filterTools builds a case-insensitive match list, announces the
 * count for accessibility and installs a new adapter. Views are fetched through findViewCached,
 * which keeps one map of ids to found views for the activity's lifetime.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.res.ViewIds
import app.adapters.LearnAdapter
import app.adapters.ResourceAdapter

import gov.va.mobilehealth.ncptsd.couplescoach.storage.App
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Mission
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_tools_search : BaseBadgeActivity() {

    /**
     * Full, unfiltered tool list set in onCreate; calling filterTools before that makes the
     * lateinit access throw.
     */
    lateinit var all_tools: ArrayList<Mission>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_tools_search)

        all_tools = (application as App).tools
        val levelTheme = LevelTheme
        levelTheme.applyLevelToolbarColor(applicationContext, findViewCached<Toolbar>(ViewIds.search_tools_toolbar))
        levelTheme.applyUserLevelBackground(
            applicationContext,
            findViewCached<LinearLayout>(ViewIds.search_tools_layout)
        )
        val params: LinearLayout.LayoutParams = findViewCached<Toolbar>(ViewIds.search_tools_toolbar).layoutParams
                as LinearLayout.LayoutParams
        // The top margin equals the status bar height so the toolbar sits below the status bar.
        params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        findViewCached<RecyclerView>(ViewIds.search_tools_recycler).setHasFixedSize(true)
        findViewCached<RecyclerView>(ViewIds.search_tools_recycler).layoutManager = LinearLayoutManager(applicationContext)

        findViewCached<AppCompatEditText>(ViewIds.search_tools_edittext).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.isEmpty() == true) {
                    findViewCached<TextViewClickable>(ViewIds.search_tools_txt_clear).visibility = View.GONE
                    // An empty query shows an empty list rather than every tool.
                    findViewCached<RecyclerView>(ViewIds.search_tools_recycler).adapter =
                        LearnAdapter(
                            this@Act_tools_search,
                            ArrayList()
                        )

                } else {
                    findViewCached<TextViewClickable>(ViewIds.search_tools_txt_clear).visibility = View.VISIBLE
                    filterTools(s.toString())
                }
            }
        })

        findViewCached<ImageViewClickable>(ViewIds.search_tools_img_back).setOnClickListener { finish() }
        findViewCached<TextViewClickable>(ViewIds.search_tools_txt_clear).setOnClickListener {
            // Clearing the text fires onTextChanged with an empty sequence, which hides this
            // button and empties the list.
            findViewCached<AppCompatEditText>(ViewIds.search_tools_edittext).setText("")
        }
    }

    /**
     * Keeps tools whose title contains the text, ignoring case, in all_tools order; for example
     * "cal" matches a title "Calm Breathing". A tool with a null title makes the !! check throw.
     */
    fun filterTools(text: String) {
        val filteredList: ArrayList<Mission> = arrayListOf()

        all_tools.forEach { tool ->
            if (tool.title!!.contains(text, true)) {
                filteredList.add(tool)
            }
        }

        val resultText = StringBuilder()
        resultText.append(filteredList.size.toString())
        resultText.append(" ")
        // Exactly one match uses the singular string; zero or several use the plural, so both 0
        // and 3 read as the count plus results.
        if (filteredList.size == 1) {
            resultText.append(getString(R.string.result))
        } else {
            resultText.append(getString(R.string.results))
        }

        // Screen reader users hear the count, since the list change alone gives no audible cue.
        findViewCached<RecyclerView>(ViewIds.search_tools_recycler).announceForAccessibility(resultText)

        // Each search replaces the adapter with a new one over the fresh list instead of updating
        // the old one.
        findViewCached<RecyclerView>(ViewIds.search_tools_recycler).adapter = ResourceAdapter(this, filteredList)
    }
    /**
     * ***************** View cache methods *****************
     */
    private val viewCache = mutableMapOf<Int, View?>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewCached(resource: Int): T {
        // The first lookup of an id goes to findViewById; later ones come from viewCache.
        var view = viewCache[resource]
        if (view == null) {
            view = findViewById<View>(resource)
            // Only found views are cached, so a missing view is looked up again next time
            if (view != null) {
                viewCache[resource] = view
            }
        }
        return view as T
    }
}
