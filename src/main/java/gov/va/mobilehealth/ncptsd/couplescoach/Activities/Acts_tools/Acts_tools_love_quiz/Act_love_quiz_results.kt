/*
 * Shows love-quiz results in three tabs: the user's own top styles, the partner's styles and a
 * combined view. The results come either ready-made from the launching intent or are computed here
 * from per-question points. When computed, the category averages are ranked and one to three top
 * styles are kept in quizResults. The answers and results are saved through ChangeRepository, and
 * 500 ms later saveAndUpload reads the stored latest quiz and may send it to the profile.
 * setupTabs must run after quizResults is set, because every tab fragment is built from it.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import app.quatera.results.QuateRaResultsFragment
import app.quatera.results.QuateRaShareFragment
import app.quatera.results.MyStyleListFragment
import app.quatera.results.PartnerStylesListFragment
import app.quatera.results.ShareResultsFragment
import app.model.QuizAnswer
import app.model.QuizAttempt
import app.sync.tasks.ProfileSaveTask
import com.google.android.material.tabs.TabLayout
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BadgeTracker
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Range
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONObject

class Act_love_quiz_results : BaseBadgeActivity() {

    /**
     * These are the user's selected styles, best first. They are set either from the "quizResults"
     * extra or by calculateResults, and passed to the tab fragments.
     */
    var quizResults: ArrayList<QuizAnswer>? = null
        private set
    /**
     * This holds the partner's stored results. It is loaded only when the tutorial has been seen
     * and stays null otherwise, which makes the partner and combined tabs show their share
     * fragments instead.
     */
    var partnerStyles: ArrayList<QuizAnswer>? = null
        private set
    /**
     * This holds the per-question points from the "q_points" extra. It is read only by
     * calculateResults, which needs at least 12 entries.
     */
    lateinit var q_points: ArrayList<Range>
    lateinit var helperTools: ChangeRepository
    lateinit var latestQuiz: QuizAttempt
    /**
     * When true, closing the results also opens the quiz screen again before this one finishes.
     */
    private var fromNone = false

    private fun closeResults(view: View) {
        if (fromNone) {
            startActivity(Intent(applicationContext, Act_love_quiz::class.java))
        }
        finish()
    }

    /**
     * Stores the repository's latest quiz in latestQuiz, which throws if it is null. Only when the
     * partner flag preference is on, it serializes that quiz and starts a ProfileSaveTask under
     * the "QuateRa" key.
     */
    private fun saveAndUpload(helper: ChangeRepository) {
        latestQuiz = helper.latestQuiz!!

        if (CoachUtils.getBooleanPreference(applicationContext, AppConstants.partnerFlagKey(), false)) {
            val quizString = ToolDataStore.serializeLastQuiz(latestQuiz)
            ProfileSaveTask(applicationContext, "QuateRa", quizString, null).execute()
        }
    }

    /**
     * Each category score is the average of two questions six apart. For example, gifts uses
     * entries 0 and 6, so 70 and 50 give 60.
     */
    private fun calculateResults() {
        val helper = ChangeRepository(applicationContext)

        //Store the average of points per category
        val sumPerCategory = ArrayList<QuizAnswer>()

        val gifts = QuizAnswer(((q_points[0].last + q_points[6].last) / 2), "gifts")
        val acts = QuizAnswer(((q_points[1].last + q_points[7].last) / 2), "acts_of_service")
        val qualityTime = QuizAnswer(((q_points[2].last + q_points[8].last) / 2), "quality_time")
        val physical = QuizAnswer(((q_points[3].last + q_points[9].last) / 2), "physical_affection")
        val emotional = QuizAnswer(((q_points[4].last + q_points[10].last) / 2), "emotional_intimacy")
        val kindWords = QuizAnswer(((q_points[5].last + q_points[11].last) / 2), "kind_words")

        sumPerCategory.add(gifts)
        sumPerCategory.add(acts)
        sumPerCategory.add(qualityTime)
        sumPerCategory.add(physical)
        sumPerCategory.add(emotional)
        sumPerCategory.add(kindWords)

        //Sort the categories, so the highest point numbers are the first in the list
        sumPerCategory.sortWith(Comparator { a, b -> compareByScore(a, b) })

        //Count how many categories scored 60 or more
        var aboveScore = 0

        if (gifts.number >= 60) {
            aboveScore++
        }
        if (acts.number >= 60) {
            aboveScore++
        }
        if (qualityTime.number >= 60) {
            aboveScore++
        }
        if (physical.number >= 60) {
            aboveScore++
        }
        if (emotional.number >= 60) {
            aboveScore++
        }
        if (kindWords.number >= 60) {
            aboveScore++
        }

        quizResults = ArrayList()

        // The count of categories at 60 or more sets only how many top entries are kept, not which
        // ones. Three or more keeps the top three, none keeps one, and one or two keep two. For
        // example, 80, 65, 50, 40, 30, 20 counts 2 and keeps 80 and 65.
        if (aboveScore >= 3) {
            quizResults!!.add(sumPerCategory[0])
            quizResults!!.add(sumPerCategory[1])
            quizResults!!.add(sumPerCategory[2])
        } else if (aboveScore == 0) {
            quizResults!!.add(sumPerCategory[0])
        } else {
            quizResults!!.add(sumPerCategory[0])
            quizResults!!.add(sumPerCategory[1])
        }

        val qa = JSONObject()

        // Question keys are 1-based strings, so entry 0 is saved under "1".
        for (i in q_points.indices) {
            val questionKey = (i + 1).toString()
            qa.put(questionKey, q_points[i].last)
        }

        val jResults = JSONArray()

        for (answer in quizResults!!) {
            val rowObject = JSONObject()
            rowObject.put("score", answer.number).put("style_string", answer.styleString)
            jResults.put(rowObject)
        }

        // The last argument is true only when both the partner flag preference is on and the
        // network is connected.
        if (CoachUtils.getBooleanPreference(applicationContext, AppConstants.partnerFlagKey(), false))
            if (CoachUtils.isNetworkConnected(applicationContext))
                helper.saveQuizResults(qa.toString(), jResults.toString(), true)
            else
                helper.saveQuizResults(qa.toString(), jResults.toString(), false)
        else
            helper.saveQuizResults(qa.toString(), jResults.toString(), false)

        // The Handler is bound to the calling thread's looper. The upload step therefore runs 500
        // ms later on that thread, after saveQuizResults has been called.
        val mHandler = Handler()
        val mRunnable = Runnable { saveAndUpload(helper) }

        mHandler.postDelayed(mRunnable, 500)
    }


    /**
     * Reversing the usual order of a and b gives a descending sort by number.
     */
    private fun compareByScore(a: QuizAnswer, b: QuizAnswer): Int {
        return b.number.compareTo(a.number)
    }

    private fun setupTabs() {
        val tabs = findViewById<TabLayout>(ViewIds.love_quiz_result_tab_layout)
        val myStyleTab = tabs.newTab().setText(R.string.my_style)
        tabs.addTab(myStyleTab)

        val suggestionsTab = tabs.newTab().setText(R.string.partner_s)
        tabs.addTab(suggestionsTab)

        val findOutTab = tabs.newTab().setText(R.string.our_style)
        tabs.addTab(findOutTab)

        // Tabs 1 and 2 show partner data only if three things hold: the tutorial was seen,
        // partnerStyles was loaded, and the repository's latest quiz is completed. Otherwise they
        // show a share fragment. The !! is reached only after the first two checks pass.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val ft = supportFragmentManager.beginTransaction()

                when (tab.position) {
                    0 -> ft.replace(findViewById<FrameLayout>(ViewIds.love_quiz_result_container).id, MyStyleListFragment.newInstance(quizResults))
                    1 -> {
                        if (CoachHelpers.isTutorialSeen(applicationContext) && partnerStyles != null && helperTools.latestQuiz!!.isCompleted) {
                            ft.replace(findViewById<FrameLayout>(ViewIds.love_quiz_result_container).id, PartnerStylesListFragment.newInstance(partnerStyles))
                        } else {
                            ft.replace(findViewById<FrameLayout>(ViewIds.love_quiz_result_container).id, ShareResultsFragment())
                        }
                    }
                    2 -> {
                        if (CoachHelpers.isTutorialSeen(applicationContext) && partnerStyles != null && helperTools.latestQuiz!!.isCompleted) {
                            ft.replace(findViewById<FrameLayout>(ViewIds.love_quiz_result_container).id, QuateRaResultsFragment.newInstance(quizResults, partnerStyles))
                        } else {
                            ft.replace(findViewById<FrameLayout>(ViewIds.love_quiz_result_container).id, QuateRaShareFragment())
                        }
                    }
                }

                ft.commit()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Reselecting the current tab does nothing, so its fragment is not rebuilt.
            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        CoachUtils.applyTabFont(applicationContext, tabs)
        // The first added tab is selected before the listener is attached, so onTabSelected never
        // fires for it. The "my style" list is therefore shown directly here.
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(findViewById<FrameLayout>(ViewIds.love_quiz_result_container).id, MyStyleListFragment.newInstance(quizResults))
        ft.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intentBundle = intent.extras

        // With no extras the activity finishes without setting a layout, and nothing below runs.
        if (intentBundle == null) {
            finish()
        } else {
            if (intentBundle.containsKey("q_points")) {
                q_points = intent.getSerializableExtra("q_points") as ArrayList<Range>
            }

            if (intentBundle.containsKey("quizResults")) {
                quizResults = intent.getSerializableExtra("quizResults") as ArrayList<QuizAnswer>
            }

            fromNone = intent.getBooleanExtra("fromNone", false)

            setContentView(R.layout.act_love_quiz_results)
            helperTools = ChangeRepository(applicationContext)

            LevelTheme.applyLevelToolbarColor(applicationContext, findViewById(ViewIds.love_quiz_result_toolbar))
            val layout = findViewById<LinearLayout>(ViewIds.love_quiz_results_layout)
            LevelTheme.applyUserLevelBackground(applicationContext, layout)

            val tabLayout = findViewById<TabLayout>(ViewIds.love_quiz_result_tab_layout)
            LevelTheme.applyLevelGroupColor(applicationContext, tabLayout)
            // Pushes the toolbar down by the status bar height by setting its top margin.
            val params = findViewById<Toolbar>(ViewIds.love_quiz_result_toolbar).layoutParams as LinearLayout.LayoutParams
            params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

            val closeResultsButton = findViewById<TextViewClickable>(ViewIds.love_quiz_results_info)
            closeResultsButton.setOnClickListener { view -> closeResults(view) }

            if (CoachHelpers.isTutorialSeen(applicationContext)) {
                partnerStyles = ToolDataStore.loadQuateRaResults(applicationContext)
            }

            CoachHelpers.processToolCheckIns(application, applicationContext, ToolIds.quateRa())

            setSupportActionBar(findViewById(ViewIds.love_quiz_result_toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)

            // No precomputed results means a fresh quiz: badges and completion are recorded, then
            // results are computed from q_points. If results were passed in, nothing is recomputed
            // or tracked again.
            if (quizResults == null) {
                BadgeTracker.trackAddedToolContent(applicationContext, ToolIds.quateRa())
                BadgeTracker.trackQuateRaCompleted(applicationContext)
                BadgeTracker.trackThingCompleted(applicationContext, "tool", ToolIds.quateRa().toString(), false)
                calculateResults()
            } else {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
            }

            setupTabs()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The home item finishes this screen. Unlike closeResults, it never reopens the quiz.
        if (id == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
