/*
 * Shows love-note messages read from LoveNotesDbHelper in a RecyclerView, with pull-to-refresh, a
 * send button that opens the share screen, and an empty-state layout. Fetches run as
 * MessagesFetchTask with this fragment as listener, and the callbacks onRefreshDone, onLoadError
 * and onSendError stop the spinners and rebuild the list from the database. messageList is
 * mirrored into SessionCache, so a recreated fragment shows the cached list at once while a fetch
 * runs. A broadcast receiver, registered in onResume and unregistered in onPause, and a
 * changed-notes flag checked on resume both start new fetches.
 */
package app.fragments.tabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pnikosis.materialishprogress.ProgressWheel
import app.adapters.LoveNotesAdapter
import app.dialogs.PartnerResetDialog
import app.res.ViewIds
import app.sync.tasks.MessageSyncTask
import app.sync.tasks.MessagesFetchTask
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_share_something
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Notification
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachContent
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LoveNotesDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.storage.SessionCache
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.LifecycleListener
import gov.va.mobilehealth.ncptsd.couplescoach.CC.callback.SyncListener

class MessagesFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    LifecycleListener, SyncListener {

    /**
     * Null means no list has been shown yet; onResume uses this to decide whether to start the
     * first fetch.
     */
    private var messageList: ArrayList<Notification>? = null
    /**
     * A new receiver is built in every onResume and unregistered in onPause, which relies on
     * onResume having run first, as the fragment lifecycle ensures.
     */
    lateinit var bRec: BroadcastReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_love_notes_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.love_notes_messages_list).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.love_notes_messages_list).setHasFixedSize(true)

        // Pulling down calls onRefresh below, and the layout shows its own indicator.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.love_notes_messages_swipe_refresh).setOnRefreshListener(this)

        //tint the fab and set up its click listener
        LevelTheme.applyLevelFabTint(
            requireActivity(),
            requireView().findViewById(ViewIds.love_notes_messages_btn_send_message)
        )
        requireView().findViewById<FloatingActionButton>(ViewIds.love_notes_messages_btn_send_message).setOnClickListener { view: View ->
            openShareScreen(
                this@MessagesFragment,
                view
            )
        }

        //do we have a session cache?
        if (SessionCache.getOrCreate()?.items != null) {
            // Reusing the cached list lets the screen fill before any network work finishes.
            messageList = SessionCache.getOrCreate()?.items
        }

        // With a cached list, the list is drawn at once and a fetch runs with the swipe indicator
        // showing. Without one, onResume starts the fetch instead.
        if (messageList != null) {
            updateMessagesList()
            //refresh to catch changes
            MessagesFetchTask(requireActivity(), this@MessagesFragment).execute()
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.love_notes_messages_swipe_refresh)
                .isRefreshing = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        // Matches the registration in onResume, so the receiver only runs while the fragment is
        // resumed and its view exists.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(bRec)
    }

    override fun onResume() {
        super.onResume()
        // The first load uses the swipe indicator, while a reload caused by the changed flag uses
        // the ProgressWheel. The flag is cleared only on that reload path.
        if (messageList == null) {
            //true = we do not have a cached list - get it now
            MessagesFetchTask(requireActivity(), this@MessagesFragment).execute()
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.love_notes_messages_swipe_refresh)
                .isRefreshing = true
        } else { //check for changes to the set
            if (CoachHelpers.isLoveNotesChanged(requireActivity().application)) { //the love notes list was updated
                //reload the messages, update the screen
                MessagesFetchTask(requireActivity(), this@MessagesFragment).execute()
                requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).visibility = View.VISIBLE
                requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).spin()
                CoachHelpers.setLoveNotesChanged(requireActivity().application, false) //reset flag
            }
        }

        val filter = IntentFilter(
            "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_DO_RELOAD_NOTES"
        )
        bRec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "gov.va.mobilehealth.ncptsd.couplescoach.ACTION_DO_RELOAD_NOTES") {
                    // A fetch starts only once updateMessagesList has set an adapter, so a
                    // broadcast that arrives before the first list is drawn is ignored.
                    if (requireView().findViewById<RecyclerView>(ViewIds.love_notes_messages_list).adapter != null) {
                        MessagesFetchTask(requireActivity(), this@MessagesFragment).execute()
                        requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).visibility =
                            View.VISIBLE
                        requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).spin()
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(bRec, filter)
    }

    /**
     * Starts Act_share_something from the host activity.
     */
    private fun openShareScreen(context: MessagesFragment, view: View) {
        context.startActivity(
            Intent(
                requireActivity(),
                Act_share_something::class.java
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //############################### swipe refresh
    override fun onRefresh() {
        // The swipe layout has already turned on its indicator, so this only starts the fetch.
        MessagesFetchTask(requireActivity(), this@MessagesFragment).execute()
    }

    //############################### show & update the messages list
    fun updateMessagesList() {
        // Reads every note from the database, toggles the empty layout, stores the list in the
        // session cache and builds a new adapter with the profile and question sets, then scrolls
        // to the last item.
        messageList = LoveNotesDbHelper(requireActivity()).allNotes

        //handle "no messages" message
        if (messageList == null || messageList!!.isEmpty()) {
            requireView().findViewById<RelativeLayout>(ViewIds.love_notes_messages_empty_layout).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(ViewIds.love_notes_messages_empty_layout).visibility = View.GONE
        }

        //update the session cache
        SessionCache.getOrCreate()?.items = messageList
        val mAdapter = LoveNotesAdapter(
            requireActivity(),
            messageList, CoachHelpers.loadProfile(requireActivity()),
            CoachContent.loadQuestionSets(
                requireActivity()
            ),
        )
        requireView().findViewById<RecyclerView>(ViewIds.love_notes_messages_list).adapter = mAdapter
        // Scrolls to the last position, the final item in the list.
        requireView().findViewById<RecyclerView>(ViewIds.love_notes_messages_list).scrollToPosition(
            messageList!!.size - 1
        )
    }

    //#############################
    override fun startMessageLoad() {
        // Runs MessageSyncTask only while the fragment is visible and attached, so a hidden
        // fragment does not start a sync.
        if (!isHidden && activity != null) {
            //start the sync now
            MessageSyncTask(requireActivity(), this@MessagesFragment)
                .execute()
        }
    }

    override fun onLoadError(error: String) {
        // These checks keep the code from touching views after the fragment is removed, detached
        // or hidden. The list is still rebuilt from the database so locally stored notes remain on
        // screen.
        if (!isRemoving && !isDetached && !isHidden && activity != null) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.love_notes_messages_swipe_refresh)
                .isRefreshing = false
            requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).stopSpinning()
            requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).visibility =
                View.GONE
            CoachUtils.showOkDialog(requireActivity(), error)

            updateMessagesList()
        }
    }

    override fun onSendError(error: String) {
        // Like onLoadError, this stops both progress indicators, shows the error in a dialog and
        // redraws the list from the database.
        if (!isHidden && activity != null) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.love_notes_messages_swipe_refresh)
                .isRefreshing = false
            requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).stopSpinning()
            requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).visibility =
                View.GONE
            CoachUtils.showOkDialog(requireActivity(), error)

            updateMessagesList()
        }
    }

    override fun onRefreshDone() {
        // Stops both progress indicators, since either one may be showing depending on which path
        // started the fetch.
        if (!isRemoving && !isDetached && !isHidden && activity != null) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.love_notes_messages_swipe_refresh)
                .isRefreshing = false
            requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).stopSpinning()
            requireView().findViewById<ProgressWheel>(ViewIds.love_notes_messages_progress).visibility =
                View.GONE

            updateMessagesList()
        }
    }

    /**
     * Shows a new PartnerResetDialog with no tag; openComposeDialog below does the same.
     */
    override fun showComposeDialog() {
        val dialog = PartnerResetDialog()
        dialog.show(parentFragmentManager, null)
    }

    override fun openComposeDialog() {
        val dialog = PartnerResetDialog()
        dialog.show(parentFragmentManager, null)
    }
}
