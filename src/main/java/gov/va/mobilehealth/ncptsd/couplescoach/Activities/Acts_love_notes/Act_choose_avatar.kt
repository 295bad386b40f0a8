/*
 * Lets the user pick an avatar from a three-column grid of tiles and saves the choice through
 * ProfileSyncTask2. The tiles come from CoachHelpers.getContentItems, and the first completed tile
 * is shown as the current avatar. Save sends the level and the chosen tile's index, with this
 * activity as the SettingsListener. onSuccess and onError both dismiss the progress dialog, and
 * onCancel opens a PartnerResetDialog. In choose mode, set by the "choose" extra, Save starts
 * disabled and shows "none" until updateSaveButton enables it. onSuccess then shows a dialog
 * instead of finishing.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds
import app.adapters.AvatarAdapter
import app.dialogs.PartnerResetDialog
import app.sync.tasks.ProfileSyncTask2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ProgressDialog2
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SettingsListener
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.TextViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Tile
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_choose_avatar: BaseBadgeActivity(), SettingsListener {

	/**
	 * This is a position in avatars that the Save click reads. It starts at 0, so saving with no
	 * change sends the first tile.
	 */
	var selectedIndex = 0
	/**
	 * This flag decides whether onSuccess finishes the activity or shows a dialog.
	 */
	private var chooseMode = false
	/**
	 * This is assigned near the end of onCreate, which is before any click or callback can use it.
	 */
	lateinit var progressDialog: ProgressDialog2
	lateinit var avatars: ArrayList<Tile>

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.act_choose_avatar)

		val helper = LevelTheme
		helper.applyLevelToolbarColor(applicationContext, getViewCached(ViewIds.chooseAvatarToolbar) as Toolbar)
		helper.applyUserLevelBackground(applicationContext, getViewCached(ViewIds.chooseAvatarLayout) as LinearLayout)
		helper.applyLevelViewBackgroundColor(applicationContext, getViewCached(ViewIds.chooseAvatarLayoutTxt) as LinearLayout)
		helper.applyLevelViewDarkColor(applicationContext, getViewCached(ViewIds.chooseAvatarTxtAvatarSelected) as AppCompatTextView)

		//move app bar below status bar
		val params = (getViewCached(ViewIds.chooseAvatarToolbar) as Toolbar).layoutParams as LinearLayout.LayoutParams
		params.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

		(getViewCached(ViewIds.chooseAvatarTxtClose) as TextViewClickable).setOnClickListener { finish() }

		(getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable).setOnClickListener {
			val level = CoachHelpers.getLevel(applicationContext)
			// The value sent is the tile's own index field, not its position in the list.
			val index = avatars[selectedIndex].index

			// This activity is the listener, so the result arrives in onError or onSuccess,
			// and both dismiss the progress dialog.
			val task = ProfileSyncTask2(applicationContext, level, index, this)

			task.execute()
			progressDialog.show()
		}

		// setupAvatarList runs after this block, so if any tile is completed, its description
		// replaces the "none" text set here.
		if (intent.getBooleanExtra("choose", false)) {
			//do not show a current avatar selected, display "NONE" in the Avatar text, disable button
			chooseMode = true
			(getViewCached(ViewIds.chooseAvatarTxtAvatarSelected) as AppCompatTextView).text = String.format(getString(R.string.avatar_2p_s), getString(R.string.none_txt))
			// Save is dimmed to alpha 0.4 and disabled. updateSaveButton reverses both changes.
			CoachUtils.setDisabledDescription(this, getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable, getString(R.string.save))
			(getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable).setTextColor(Color.WHITE)
			(getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable).alpha = 0.4f
			(getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable).isEnabled = false
		}

		setupAvatarList()

		progressDialog = ProgressDialog2(this)

		setSupportActionBar(getViewCached(ViewIds.chooseAvatarToolbar) as Toolbar)
		// No up arrow is shown, so the Close text is the way to leave this screen.
		supportActionBar?.setDisplayShowHomeEnabled(false)
		supportActionBar?.setDisplayHomeAsUpEnabled(false)
		supportActionBar?.setDisplayShowTitleEnabled(false)
		supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
	}

	/**
	 * The activity stays open after an error, so the user can tap Save again.
	 */
	override fun onError(error: String) {
		progressDialog.dismiss()
		CoachUtils.showOkDialog(this, error)
	}

	override fun onSuccess(updated: Boolean) {
		progressDialog.dismiss()

		// RESULT_OK is set before either branch, so the caller receives it whichever way the
		// activity ends.
		setResult(RESULT_OK)

		if (chooseMode) {
			CoachUtils.showFinishDialog(this, getString(R.string.to_change_avatar_tap_on_it))
		}
		else {
			finish()
		}
	}

	fun showSelectedAvatar(name: String) {
		(getViewCached(ViewIds.chooseAvatarTxtAvatarSelected) as AppCompatTextView).text = String.format(getString(R.string.avatar_2p_s), name)
	}

	/**
	 * This undoes the choose-mode state by restoring the enabled description, full alpha and
	 * clickability.
	 */
	fun updateSaveButton() {
		CoachUtils.setDescription(this, getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable, getString(R.string.save))
		(getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable).setTextColor(Color.WHITE)
		(getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable).alpha = 1.0f
		(getViewCached(ViewIds.chooseAvatarTxtSave) as TextViewClickable).isEnabled = true
	}

	fun setupAvatarList() {
		// Populate the list of tiles
		avatars = CoachHelpers.getContentItems(applicationContext)

		//Show current avatar
		for (item in avatars) {
			// Only the first completed tile is shown. If no tile is completed, the label keeps its
			// earlier text.
			if (item.completed) {
				(getViewCached(ViewIds.chooseAvatarTxtAvatarSelected) as AppCompatTextView).text = String.format(getString(R.string.avatar_2p_s), item.contentDescription)
				break
			}
		}

		//Setup the recycler view and its adapter
		val gridLayoutManager = GridLayoutManager(applicationContext, 3)

		(getViewCached(ViewIds.chooseAvatarRecycler) as RecyclerView).layoutManager = gridLayoutManager
		(getViewCached(ViewIds.chooseAvatarRecycler) as RecyclerView).setHasFixedSize(true)
		val avatarAdapter = AvatarAdapter(this, avatars)
		(getViewCached(ViewIds.chooseAvatarRecycler) as RecyclerView).adapter = avatarAdapter
	}

	/**
	 * A cancel from the sync listener opens the partner reset dialog, not an error message.
	 */
	override fun onCancel() {
		val resetDialog = PartnerResetDialog()
		resetDialog.show(supportFragmentManager, null)
	}

	private val viewCache: MutableMap<Int, View> = mutableMapOf()
	/**
	 * This is the same lookup cache as above. A null from findViewById is returned without being
	 * stored, so the lookup is retried later.
	 */
	private fun getViewCached(id: Int): View? =
		viewCache.getOrPut(id) { findViewById(id) ?: return null }
}
