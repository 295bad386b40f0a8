/*
 * Shows the fourth time-out preparation step: text rendered from one JSON asset above two fields,
 * one for the user's place and one for the partner's place, kept in act.prep.toLocationYou and
 * act.prep.toLocationPartner. The fields are filled from act.prep when the view is created. Any
 * edit to either field re-runs updateNextButton, which passes true to act.updateBackButton only
 * when both fields hold text. While the fragment is started, a local broadcast with
 * AppConstants.broadcastAction() writes both fields back into act.prep and swaps in
 * PrepStep5Fragment.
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

class PrepStep4Fragment : BaseFragment() {
    /**
     * Set in onCreate to the hosting activity, whose prep object carries the answers from step to
     * step.
     */
    lateinit var act: Act_time_out_prep
    /**
     * Replaced in every onStart and unregistered in onStop, so only one receiver is registered at
     * a time, and only while the fragment is started.
     */
    lateinit var bRec: BroadcastReceiver
    /**
     * Each getter calls findViewById through requireView() on every access, so it throws if used
     * before onCreateView or after the view is destroyed.
     */
    private val time_out_prep_4_edt_you: EditText get() = requireView().findViewById(R.id.time_out_prep_4_edt_you)
    private val time_out_prep_4_edt_partner: EditText get() = requireView().findViewById(R.id.time_out_prep_4_edt_partner)
    private val time_out_prep_4_layout_content: LinearLayout get() = requireView().findViewById(R.id.time_out_prep_4_layout_content)
    private val time_out_prep_4_layout_txt: ViewGroup get() = requireView().findViewById(R.id.time_out_prep_4_layout_txt)

    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Throws ClassCastException if the fragment is hosted by any other activity type.
            act = activity as Act_time_out_prep
        }


        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
    return inflater.inflate(R.layout.frag_time_out_prep_4, container, false)
        }

        override fun onStop() {
            super.onStop()
            // Removes the receiver built in the matching onStart. A broadcast arriving after this
            // is not handled by this step.
            LocalBroadcastManager
                .getInstance(requireActivity()).unregisterReceiver(bRec)
        }

        override fun onStart() {
            super.onStart()
            val filter = IntentFilter(AppConstants.broadcastAction())
            bRec = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Keeps both answers and opens the next step
                    if (intent.action == AppConstants.broadcastAction()) {
                        // Both values are stored before the fragment is replaced, so they are read
                        // while this view still exists.
                        act.prep.toLocationYou = time_out_prep_4_edt_you.text.toString()
                        act.prep.toLocationPartner = time_out_prep_4_edt_partner.text.toString()
                        act.replaceFragment(PrepStep5Fragment(),
                            getString(R.string.time_out_prep))
                    }
                }
            }
            // Runs after onViewCreated, so it reflects both restored fields each time the fragment
            // starts again.
            updateNextButton()
            LocalBroadcastManager
                .getInstance(requireActivity()).registerReceiver(bRec, filter)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view,savedInstanceState)
            // The asset path is the tool content folder plus the time-out tool id plus
            // "_prep_4.json". A null result stops with a NullPointerException at content!!.
            val content = CoachUtils.readAssetText(act, AppConstants.toolContentPath() + ToolIds.timeOut() + "_prep_4.json")
            ContentRenderer.renderContent(
                act,
                layoutInflater,
                time_out_prep_4_layout_content,
                content!!,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                android.R.color.black,
                false
            )
            LevelTheme.applyLevelGroupColor(requireActivity(), time_out_prep_4_layout_txt)
            // Both watchers are added before the setText calls below, so restoring stored answers
            // sets the button state.
            time_out_prep_4_edt_you.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        updateNextButton()
                    }
                })
            time_out_prep_4_edt_partner.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        updateNextButton()
                    }
                })
            // Setting the first field fires its watcher while the second is still empty, so false
            // is passed. Setting the second field then re-checks both, so stored answers in both
            // end with true.
            time_out_prep_4_edt_you.setText(act.prep.toLocationYou)
            time_out_prep_4_edt_partner.setText(act.prep.toLocationPartner)

            // For each field, setRawInputType changes only the type reported to the keyboard, with
            // other view state kept, and IME_ACTION_DONE asks for a Done key.
            time_out_prep_4_edt_you.apply {
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    setRawInputType(InputType.TYPE_CLASS_TEXT)
                }
            time_out_prep_4_edt_partner.apply {
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    setRawInputType(InputType.TYPE_CLASS_TEXT)
                }
        }
        fun updateNextButton() {
            // Example: "park" and "" pass false, and "park" and "car" pass true. A single
            // character in each field is enough, and spaces count as text.
            if (time_out_prep_4_edt_you.text!!.isNotEmpty() &&
                time_out_prep_4_edt_partner.text!!.isNotEmpty()){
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
