/*
 * Shows a quiz tool's latest result and, once the partner's scores arrive, compares the two
 * styles. onResume loads the latest attempt from ChangeRepository into quizResult and calls
 * updateResults, which fills either a single-style or a two-style layout using a JSON asset keyed
 * by style name. onCreate starts a ContentFetchTask, with this activity as its listener, only when
 * the tutorial was seen and the latest attempt is completed. The onDataLoaded and onError
 * callbacks parse or report the outcome, redraw, and dismiss the progress dialog that was shown
 * before the fetch.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import de.hdodenhof.circleimageview.CircleImageView

import app.model.QuizAnswer
import app.model.QuizAttempt
import app.dialogs.PartnerResetDialog
import app.res.ViewIds
import app.sync.tasks.ContentFetchTask

import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SessionListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ToolDataStore
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import gov.va.mobilehealth.ncptsd.couplescoach.R

import org.json.JSONArray
import org.json.JSONObject

class Act_love_quiz : BaseBadgeActivity(), SessionListener {
	/**
	 * Stays null until onResume reads the repository; while null, updateResults changes nothing.
	 */
	private var quizResult: QuizAttempt? = null
	lateinit var helper: UserDataDbHelper
	/**
	 * Partner scores from the last non-empty fetch. They stay null or keep their old values when a
	 * fetch returns empty data.
	 */
	private var scores: ArrayList<QuizAnswer>? = null
	/**
	 * Shown right after each fetch starts, and dismissed in both onDataLoaded and onError.
	 */
	lateinit var pd: ProgressDialog2
	lateinit var helperTools: ChangeRepository
	
	override fun showDialog() {
		PartnerResetDialog().show(supportFragmentManager, null)
	}
	
	private fun openInfo(view: View?) {
		val intent = Intent(applicationContext, Act_love_quiz_info::class.java)
		intent.putExtra("start", false)
		startActivity(intent)
	}
	
	private fun openResults(view: View?) {
		val intent = Intent(applicationContext, Act_love_quiz_results::class.java)
		// Relies on onResume having loaded an attempt into quizResult, and hands over its
		// per-style results.
		intent.putExtra("quizResults", quizResult!!.quizResults)
		startActivity(intent)
	}
	
	private fun openFlow(view: View?) {
		// Tagged with REQUEST_FLOW so onActivityResult can recognise the return from the quiz
		// flow.
		startActivityForResult(Intent(applicationContext, Act_love_quiz_flow::class.java), REQUEST_FLOW)
	}
	
	private fun onFavoriteClick(view: View) {
		// hasTool picks the branch, so each tap toggles. A new favorite stores the user's current
		// level from preferences, or the default level if none is saved.
		if (!helper.hasTool(ToolIds.quateRa())) { // add
			helper.insertTool(ToolIds.quateRa(), CoachUtils.getPreferences(applicationContext)!!.getInt(AppConstants.getLevelKey(), AppConstants.getDefaultLevel()))
			findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite).setImageResource(R.drawable.icon_favorite_full)
			findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite).announceForAccessibility(getString(R.string.tool_favorited))
			CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite), getString(R.string.unfavorite_tool))
		} else { // remove
			helper.deleteTool(ToolIds.quateRa())
			findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite).setImageResource(R.drawable.icon_favorite_border)
			findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite).announceForAccessibility(getString(R.string.tool_unfavorite))
			CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite), getString(R.string.favorite_tool))
		}
		// Set after either branch, so any add or remove marks the favorites as changed
		// application-wide.
		CoachHelpers.setFavoritesChanged(application, true)
	}
	
	
	private fun onRefreshClick(view: View) {
		// Manual refresh uses the same fetch as onCreate and the same callbacks.
		ContentFetchTask(applicationContext, "QuateRa", this).execute()
		pd.show()
	}
	
	/**
	 * The scores are left unchanged on error, and the dialog is closed so the screen is usable
	 * again.
	 */
	override fun onError(error: String) {
		CoachUtils.showOkDialog(this, error)
		pd.dismiss()
	}
	
	
	/**
	 * Rebuilds the result views from quizResult and scores. It re-reads the style JSON asset on
	 * every call, and only index 0 of each answer list is drawn as that person's style.
	 */
	private fun updateResults() {
		// json data
		var str = CoachUtils.readAssetText(this, AppConstants.CONTENT_PATH + ToolIds.quateRa() + "_my_style.json")
		// Each style name maps to an object with "title" and "image" fields, and the image value
		// is resolved to a drawable by name.
		val j = JSONObject(str)
		if (quizResult != null) {
			// refresh button only for a completed quiz
			if (CoachHelpers.isTutorialSeen(applicationContext)) {
				// The refresh row is visible only when the tutorial was seen and the attempt is
				// completed. In every other case it is hidden.
				if (quizResult!!.isCompleted) findViewById<LinearLayoutClickable>(ViewIds.love_quiz_layout_refresh).visibility = View.VISIBLE else findViewById<LinearLayoutClickable>(ViewIds.love_quiz_layout_refresh).visibility = View.GONE
			} else findViewById<LinearLayoutClickable>(ViewIds.love_quiz_layout_refresh).visibility = View.GONE
			
			val quizMain = quizResult!!
			// The comparison needs partner scores that are neither null nor empty and a completed
			// attempt of your own. Otherwise the else branch shows only your own style.
			if (!scores.isNullOrEmpty() && quizMain.isCompleted) {
				// Worked case: a result equal to MATCH (0) shows one shared style, and a result of
				// 1 or 2 shows both styles side by side.
				val match = ToolDataStore.compareQuizResults(quizMain.quizResults, scores!!)
				
				if (match == MATCH) { // your love style
					findViewById<LinearLayout>(ViewIds.love_quiz_layout_single).visibility = View.VISIBLE
					findViewById<LinearLayout>(ViewIds.love_quiz_layout_compare).visibility = View.GONE
					findViewById<AppCompatTextView>(ViewIds.love_quiz_txt_description).setText(R.string.your_love_styles_match_one_other)
					val o = j.getJSONObject(quizMain.quizResults[0].styleString)
					val title = o.getString("title")
					val i = CoachUtils.getDrawableResourceId(applicationContext, o.getString("image"))
					findViewById<AppCompatTextView>(ViewIds.love_quiz_txt_title).text = title
					findViewById<CircleImageView>(ViewIds.love_quiz_img_style).setImageResource(i)
				} else { // bottom segment
					findViewById<LinearLayout>(ViewIds.love_quiz_layout_single).visibility = View.GONE
					findViewById<LinearLayout>(ViewIds.love_quiz_layout_compare).visibility = View.VISIBLE
					// OVERLAP gets its own wording. Any other non-match value, such as DIFFERENT
					// (2), gets the "different" text.
					if (match == OVERLAP) {
						findViewById<AppCompatTextView>(ViewIds.love_quiz_txt_description).text = CoachUtils.fromHtml(getString(R.string.your_love_styles_overlap_different))
					} else {
						findViewById<AppCompatTextView>(ViewIds.love_quiz_txt_description).text = CoachUtils.fromHtml(getString(R.string.your_love_styles_different))
					}
					
					// Left side is your style from quizMain, right side is the partner's from
					// scores.
					var o = j.getJSONObject(quizMain.quizResults[0].styleString)
					val o2 = j.getJSONObject(scores!![0].styleString)
					val name1 = o.getString("title")
					val name2 = o2.getString("title")
					val i1 = CoachUtils.getDrawableResourceId(applicationContext, o.getString("image"))
					val i2 = CoachUtils.getDrawableResourceId(applicationContext, o2.getString("image"))
					findViewById<AppCompatTextView>(ViewIds.love_quiz_txt_title_mine).text = name1
					findViewById<AppCompatTextView>(ViewIds.love_quiz_txt_title_partner).text = name2
					findViewById<CircleImageView>(ViewIds.love_quiz_img_style_mine).setImageResource(i1)
					findViewById<CircleImageView>(ViewIds.love_quiz_img_style_partner).setImageResource(i2)
				}
			} else { // you feel most loved when...
				// Reached for a missing partner or an incomplete attempt, and shows only your top
				// style.
				findViewById<LinearLayout>(ViewIds.love_quiz_layout_single).visibility = View.VISIBLE
				findViewById<LinearLayout>(ViewIds.love_quiz_layout_compare).visibility = View.GONE
				findViewById<AppCompatTextView>(ViewIds.love_quiz_txt_description).text = CoachUtils.fromHtml(getString(R.string.you_feel_most_loved_when_partner))
				// just set text
				var o = j.getJSONObject(quizMain.quizResults[0].styleString)
				val title = o.getString("title")
				val i = CoachUtils.getDrawableResourceId(applicationContext, o.getString("image"))
				findViewById<AppCompatTextView>(ViewIds.love_quiz_txt_title).text = title
				findViewById<CircleImageView>(ViewIds.love_quiz_img_style).setImageResource(i)
			}
			
			
			// The same visibility rule is applied again after the layouts are filled.
			if (CoachHelpers.isTutorialSeen(applicationContext)) {
				if (quizResult!!.isCompleted) findViewById<LinearLayoutClickable>(ViewIds.love_quiz_layout_refresh).visibility = View.VISIBLE else findViewById<LinearLayoutClickable>(ViewIds.love_quiz_layout_refresh).visibility = View.GONE
			} else findViewById<LinearLayoutClickable>(ViewIds.love_quiz_layout_refresh).visibility = View.GONE
		}
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Marks this screen's result as OK whenever the quiz flow returns, whatever the flow's own
		// resultCode was.
		if (requestCode == REQUEST_FLOW) setResult(RESULT_OK)
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.act_love_quiz)
		
		// helpers
		pd = ProgressDialog2(this)
		helper = UserDataDbHelper(applicationContext)
		helperTools = ChangeRepository(applicationContext)
		
		// background
		LevelTheme.applyLevelToolbarColor(applicationContext, findViewById<Toolbar>(ViewIds.love_quiz_toolbar))
		LevelTheme.applyUserLevelBackground(applicationContext, findViewById<LinearLayout>(ViewIds.love_quiz_layout))
		LevelTheme.applyLevelGroupColor(applicationContext, findViewById<LinearLayoutClickable>(ViewIds.love_quiz_layout_refresh))

		// toolbar below the status bar
		val tb_lp = findViewById<Toolbar>(ViewIds.love_quiz_toolbar).layoutParams as LinearLayout.LayoutParams
		// Pushes the toolbar down by the status bar height so it is drawn below the status bar.
		tb_lp.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)
		
		// placeholder
		findViewById<CircleImageView>(ViewIds.love_quiz_img_style).setImageResource(R.drawable.placeholder)
		findViewById<CircleImageView>(ViewIds.love_quiz_img_style_mine).setImageResource(R.drawable.placeholder)
		findViewById<CircleImageView>(ViewIds.love_quiz_img_style_partner).setImageResource(R.drawable.placeholder)
		
		// onClick Listeners
		findViewById<ImageViewClickable>(ViewIds.love_quiz_img_info).setOnClickListener { v: View -> openInfo(v) }
		findViewById<AppCompatButton>(ViewIds.love_quiz_btn_results).setOnClickListener { v: View -> openResults(v) }
		findViewById<AppCompatButton>(ViewIds.love_quiz_btn_quiz).setOnClickListener { v: View -> openFlow(v) }
		findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite).setOnClickListener { onFavoriteClick(it) }
		findViewById<LinearLayoutClickable>(ViewIds.love_quiz_layout_refresh).setOnClickListener { onRefreshClick(it) }
		
		
		// favorite
		if (helper.hasTool(ToolIds.quateRa())) { // added
			CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite), getString(R.string.unfavorite_tool))
			findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite).setImageResource(R.drawable.icon_favorite_full)
		} else { // not added yet
			CoachUtils.setDescription(applicationContext, findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite), getString(R.string.favorite_tool))
			findViewById<ImageViewClickable>(ViewIds.love_quiz_img_favorite).setImageResource(R.drawable.icon_favorite_border)
		}
		
		
		// refresh scores
		if (CoachHelpers.isTutorialSeen(applicationContext)) {
			// Fetches only under the same conditions that make the refresh row visible: tutorial
			// seen and latest attempt completed.
			if (helperTools.latestQuiz != null) {
				if (helperTools.latestQuiz!!.isCompleted) {
					ContentFetchTask(applicationContext, "QuateRa", this).execute()
					pd.show()
				}
			}
		}
		
		
		// Toolbar title and back button
		setSupportActionBar(findViewById<Toolbar>(ViewIds.love_quiz_toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)
		supportActionBar?.setDisplayShowTitleEnabled(false)
		supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
	}
	
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			// The Up arrow closes the screen, and the item is still passed to the superclass.
			finish()
		}
		return super.onOptionsItemSelected(item)
	}
	
	override fun onResume() {
		super.onResume()
		
		// Re-read on every resume, so an attempt finished in the quiz flow shows up on return.
		quizResult = helperTools.latestQuiz
		updateResults()
	}
	
	
	override fun onDataLoaded(data: String) {
		// An empty response skips parsing, so scores keep their prior value. Example:
		// "[{resultScore:3, identifier:x}]" gives one QuizAnswer(3, getPartKey("x")).
		if (data.isNotEmpty()) {
			// prepare data
			val list = ArrayList<QuizAnswer>()
			scores = list
			val j = JSONArray(data)
			for (i in 0 until j.length()) {
				val obj = j.getJSONObject(i)
				val score = obj.getInt("resultScore")
				val partKey = CoachHelpers.getPartKey(obj.getString("identifier"))
				
				list.add(QuizAnswer(score, partKey))
			}
		}
		
		// serialize and update
		CoachUtils.saveObjectToFile(applicationContext, scores, "QuateRa")
		updateResults()
		
		// cleanup
		pd.dismiss()
	}
	
	companion object {
		/**
		 * Request code that links openFlow to onActivityResult.
		 */
		private const val REQUEST_FLOW = 424
		
		// match styles
		private const val MATCH = 0
		private const val OVERLAP = 1
		private const val DIFFERENT = 2
		
		/**
		 * Read-only accessors that expose the private match codes outside this class.
		 */
		val match: Int
			get() = MATCH
		val overlap: Int
			get() = OVERLAP
		val different: Int
			get() = DIFFERENT
	}
}
