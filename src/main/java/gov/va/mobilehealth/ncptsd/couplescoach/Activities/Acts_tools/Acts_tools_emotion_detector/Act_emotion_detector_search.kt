/*
 * Provides a live search screen: each edit to the search field either clears the result list or
 * runs a repository search and shows the hits. onCreate themes the toolbar and background, sets up
 * the RecyclerView's layout manager, and attaches a TextWatcher whose onTextChanged chooses
 * between clearing the list and calling search. The cancel label and the results list are tied
 * together through the field's text. Emptying the text hides the cancel label and installs an
 * empty LearnAdapter, while non-empty text shows the label and replaces the adapter with new
 * results.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector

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
import app.adapters.SearchLearnAdapter
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_emotion_detector_search : BaseBadgeActivity() {

    /**
     * Created once with this activity as context and reused by every search call.
     */
    private val repository = ChangeRepository(this)

    /**
     * Runs a query for the given text and sets a fresh SearchLearnAdapter over the returned
     * results, so each keystroke replaces the previous list rather than updating it in place.
     */
    fun search(s: String) {
        val searchUser = repository.search(s)

        val rv = findViewById<RecyclerView>(ViewIds.search_emd_recycler)
        val adapter = SearchLearnAdapter(this, searchUser)
        rv.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_emotion_detector_search)

        val toolbar = findViewById<Toolbar>(ViewIds.search_emd_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val ll_main = findViewById<LinearLayout>(ViewIds.search_emd_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, ll_main)
        val params = toolbar.layoutParams as LinearLayout.LayoutParams
        // Pushes the toolbar down by the status bar height, which is measured at runtime.
        params.setMargins(
            0,
            CoachUtils.getStatusBarHeight(applicationContext),
            0,
            0
        )
        val rv = findViewById<RecyclerView>(ViewIds.search_emd_recycler)
        rv.setHasFixedSize(true)
        rv.layoutManager = LinearLayoutManager(applicationContext)
        val et_search = findViewById<AppCompatEditText>(ViewIds.search_emd_edit)
        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing "ab" and then deleting both letters ends here with length 0, so the
                // results are cleared and the cancel label is hidden.
                if (s != null && s.isEmpty()) {
                    findViewById<TextViewClickable>(ViewIds.search_emd_txt_cancel).visibility = View.GONE
                    findViewById<RecyclerView>(ViewIds.search_emd_recycler).adapter =
                        LearnAdapter(this@Act_emotion_detector_search, ArrayList())
                } else {
                    findViewById<TextViewClickable>(ViewIds.search_emd_txt_cancel).visibility = View.VISIBLE
                    search(s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        val img_back = findViewById<ImageViewClickable>(ViewIds.search_emd_img_back)
        img_back.setOnClickListener {
            finish()
        }
        val tv_cancel = findViewById<TextViewClickable>(ViewIds.search_emd_txt_cancel)
        // Emptying the text fires onTextChanged with an empty sequence, which hides this label and
        // clears the list.
        tv_cancel.setOnClickListener {
            et_search.setText("")
        }

    }
}
