/*
 * Shows the fifth and last time-out preparation step: text rendered from one JSON asset above one
 * field kept in act.prep.whereComeTogether. The field is filled from act.prep when the view is
 * created, and each edit re-runs updateNextButton, which passes true to act.updateBackButton only
 * while the field holds text. While the fragment is started, a local broadcast with
 * AppConstants.broadcastAction() copies the field into act.prep and swaps in
 * TimeOutSummaryFragment under the prep summary title, ending the prep steps.
 */
package app.timeout.prep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_prep
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds

class PrepStep5Fragment : BaseFragment() {
    /**
     * Set in onCreate. The cast there throws unless the host is Act_time_out_prep.
     */
    lateinit var act: Act_time_out_prep
    /**
     * Assigned in onStart before it is registered, and unregistered in onStop.
     */
    lateinit var bRec: BroadcastReceiver
    /**
     * Looked up through requireView() on each access, so it is valid only while the view exists,
     * which holds for the receiver's whole registration.
     */
    private val time_out_prep_5_edt: EditText get() = requireView().findViewById(R.id.time_out_prep_5_edt)
    private val time_out_prep_5_layout_content: LinearLayout get() = requireView().findViewById(R.id.time_out_prep_5_layout_content)
    private val time_out_prep_5_layout_txt: ViewGroup get() = requireView().findViewById(R.id.time_out_prep_5_layout_txt)

    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            act = activity as Act_time_out_prep
        }


        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
    return inflater.inflate(R.layout.frag_time_out_prep_5, container, false)
        }

        override fun onStop() {
            super.onStop()
            // Unregisters in the stop callback that mirrors the registration, so a stopped step
            // does not react to the broadcast.
            LocalBroadcastManager
                .getInstance(requireActivity()).unregisterReceiver(bRec)
        }

        override fun onStart() {
            super.onStart()
            val filter = IntentFilter(AppConstants.broadcastAction())
            bRec = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Keeps the answer and opens the summary
                    if (intent.action == AppConstants.broadcastAction()) {
                        // Stores the answer before opening the summary, so the summary can read it
                        // from act.prep.
                        act.prep.whereComeTogether = time_out_prep_5_edt.text.toString()
                        act.replaceFragment(TimeOutSummaryFragment(),
                            getString(R.string.time_out_prep_summary))
                    }
                }
            }
            // Here registration comes before updateNextButton. Both run within onStart, after
            // onViewCreated has restored the text.
            LocalBroadcastManager
                .getInstance(requireActivity()).registerReceiver(bRec, filter)
            updateNextButton()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

            // The path joins the tool content folder, the time-out tool id and "_prep_5.json". A
            // null result makes content!! throw a NullPointerException.
            val content = CoachUtils.readAssetText(act, AppConstants.toolContentPath() + ToolIds.timeOut() + "_prep_5.json")
            ContentRenderer.renderContent(
                act,
                layoutInflater,
                time_out_prep_5_layout_content,
                content!!,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                android.R.color.black,
                false
            )
            LevelTheme.applyLevelGroupColor(requireActivity(), time_out_prep_5_layout_txt)
            // Added before the setText below, so restoring the stored answer sets the button state
            // at once.
            time_out_prep_5_edt.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        updateNextButton()
                    }
                })
            time_out_prep_5_edt.setText(act.prep.whereComeTogether)

            // setRawInputType changes only the type reported to the keyboard, and IME_ACTION_DONE
            // asks for a Done key.
            time_out_prep_5_edt.apply {
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    setRawInputType(InputType.TYPE_CLASS_TEXT)
                }
        }

        fun updateNextButton() {
            // Example: "kitchen" passes true and "" passes false. A single space also passes true,
            // since only emptiness is checked.
            if (time_out_prep_5_edt.text!!.isNotEmpty()){
                act.updateBackButton(true,
                    getString(R.string.next))
            } else {
                act.updateBackButton(false,
                    getString(R.string.next))
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
