/*
 * Shows the tips of one lesson, read as a Learn object from the intent extra "file". The activity
 * finishes at once when the intent has no extras. When the lesson's tips are non-empty, a
 * ContentRequest loads them, and its listener passes the resulting parts to ContentViews, which
 * fills the tips LinearLayout. The toolbar is coloured by level, pushed below the status bar, and
 * set as the action bar with a back arrow that finishes the activity.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.ContentRequest
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.ContentViews
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.MarkdownBlockBuilder
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_learn_tips : BaseBadgeActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Finishing here returns before setContentView, so no layout is ever inflated for an
		// intent without extras.
		if (intent.extras == null) {
			finish()
			return
		}

		val lesson = intent.getSerializableExtra("file") as Learn

		// This must come before any getViewCached call, because findViewById can only find views
		// once the layout is set.
		setContentView(R.layout.act_learn_tips)

		// Content loads only when tips are non-empty, so tips is non-null when the !! runs.
		if (lesson.tips?.isNotEmpty() == true) {
			ContentRequest(lesson.tips!!, object : MarkdownBlockBuilder.ContentListener {
				override fun onContent(parts: ArrayList<Any>) {
					ContentViews.populateLayout(this@Act_learn_tips,
						layoutInflater,
						getViewCached(ViewIds.learnTipsContent) as LinearLayout,
						parts, R.dimen.txt_normal, R.dimen.padding_medium,
						android.R.color.black,
						lesson,
						false)
				}
			}).load()
		}

		val helper = LevelTheme
		val toolbar = getViewCached(ViewIds.learnTipsToolbar) as Toolbar
		helper.applyLevelToolbarColor(applicationContext, toolbar)

		val layout = getViewCached(ViewIds.learnTipsLayout) as LinearLayout
		helper.applyUserLevelBackground(applicationContext, layout)

		//move app bar below status bar
		val toolbarParams = toolbar.layoutParams as LinearLayout.LayoutParams
		// The top margin equals the status bar height, and the other three margins are zero.
		toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayShowHomeEnabled(true)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowTitleEnabled(false)
		supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		// The back arrow is the home item, and the item is still passed on to super afterwards.
		if (item.itemId == android.R.id.home) {
			finish()
		}

		return super.onOptionsItemSelected(item)
	}

	private val viewCache: MutableMap<Int, View> = mutableMapOf()
	/**
	 * On a miss this calls findViewById, and a null result returns from getViewCached before
	 * getOrPut stores anything, so the map never holds null and a missing id is looked up again on
	 * the next call.
	 */
	private fun getViewCached(id: Int): View? =
		viewCache.getOrPut(id) { findViewById(id) ?: return null }
}
