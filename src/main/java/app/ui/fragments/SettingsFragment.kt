/*
 * Builds the settings screen. Four text rows open the PIN, export, reset and privacy-policy
 * screens. Two rows each flip a switch, one for anonymous usage data and one for notifications.
 * When the view is created, the notifications switch is loaded from stored reminder settings, and
 * each switch row gets an accessibility description that reflects the switch's state at that
 * moment. Toggling notifications saves the value to preferences and then calls a push helper.
 * Views come from findViewCached, whose cache is emptied in onDestroyView.
 */
package app.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Act_export
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Act_privacy_policy
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Act_reset
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_settings.Acts_PIN.Act_pin_menu
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ReminderSettings
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

class SettingsFragment : BaseFragment() {

    /**
     * View cache keyed by id, valid only between onViewCreated and onDestroyView.
     */
    val viewsById: MutableMap<Int, View> = mutableMapOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findViewCached(ViewIds.settings_txt_pin) as AppCompatTextView).setOnClickListener {
            startActivity(Intent(context, Act_pin_menu::class.java))
        }
        (findViewCached(ViewIds.settings_txt_export) as AppCompatTextView).setOnClickListener {
            startActivity(Intent(context, Act_export::class.java))
        }
        (findViewCached(ViewIds.settings_txt_reset) as AppCompatTextView).setOnClickListener {
            startActivity(Intent(context, Act_reset::class.java))

        }
        (findViewCached(ViewIds.settings_txt_privacy_policy) as AppCompatTextView).setOnClickListener {
            startActivity(Intent(context, Act_privacy_policy::class.java))
        }
        (findViewCached(ViewIds.settings_layout_anonymous_data) as LinearLayout).setOnClickListener {
            // A tap anywhere on the row flips the switch, which in turn fires the switch's own
            // change listener.
            val switch = findViewCached(ViewIds.settings_switch_anonymous_data) as SwitchCompat
            switch.isChecked = !switch.isChecked
        }
        (findViewCached(ViewIds.settings_switch_anonymous_data) as SwitchCompat).setOnCheckedChangeListener { compoundButton, checked ->

        }
        // The description is built once here from the switch's state at view creation. For
        // example, when checked it reads provide_anonymous_usage_data, a space, is_switch, a
        // space, on. When unchecked the final word is left off.
        if ((findViewCached(ViewIds.settings_switch_anonymous_data) as SwitchCompat).isChecked) {
            CoachUtils.setDescription(
                requireActivity(),
                findViewCached(ViewIds.settings_layout_anonymous_data) as LinearLayout,
                getString(R.string.provide_anonymous_usage_data) + " " + getString(R.string.is_switch) + " " + getString(
                    R.string.on
                )
            )
        } else {
            CoachUtils.setDescription(
                requireActivity(),
                findViewCached(ViewIds.settings_layout_anonymous_data) as LinearLayout,
                getString(R.string.provide_anonymous_usage_data) + " " + getString(R.string.is_switch)
            )
        }
        (findViewCached(ViewIds.settings_switch_notifications) as SwitchCompat).isChecked =
            ReminderSettings.isReminderEnabled(requireActivity(), AppConstants.getNotificationsKey())
        // The switch was just loaded from reminder settings before any change listener was
        // attached, so that load neither writes preferences nor calls a push helper. This branch
        // then builds the notifications row description the same way as the anonymous-data one.
        if ((findViewCached(ViewIds.settings_switch_notifications) as SwitchCompat).isChecked) {
            CoachUtils.setDescription(
                requireActivity(),
                findViewCached(ViewIds.settings_layout_notifications) as LinearLayout,
                getString(R.string.notifications) + " " + getString(R.string.is_switch) + " " + getString(
                    R.string.on
                )
            )
        } else {
            CoachUtils.setDescription(
                requireActivity(),
                findViewCached(ViewIds.settings_layout_notifications) as LinearLayout,
                getString(R.string.notifications) + " " + getString(R.string.is_switch)
            )
        }
        (findViewCached(ViewIds.settings_switch_notifications) as SwitchCompat).setOnCheckedChangeListener { compoundButton, checked ->
            val editor = CoachUtils.getPreferencesEditor(context)!!
            // Saves the new state under the notifications key with apply, which writes
            // asynchronously, before either push helper runs. The non-null assertion on the editor
            // throws if none is returned.
            editor.putBoolean(
                AppConstants.getNotificationsKey(),
                checked
            ).apply()
            if (checked)
                CoachHelpers.initPushRegistration(requireActivity())
            else
                CoachHelpers.subscribeTopics(requireActivity())
        }
        (findViewCached(ViewIds.settings_layout_notifications) as LinearLayout).setOnClickListener {
            // Flipping the switch from a row tap triggers the listener above, so a row tap saves
            // and calls the push helper just like a direct switch tap.
            val switch = findViewCached(ViewIds.settings_switch_notifications) as SwitchCompat
            switch.isChecked = !switch.isChecked
        }
        (findViewCached(ViewIds.settings_layout_anonymous_data) as LinearLayout).setOnClickListener {
            // A view keeps one click listener, so this replaces the one set earlier on the same
            // row. Both flip the same switch.
            val switch = findViewCached(ViewIds.settings_switch_anonymous_data) as SwitchCompat
            switch.isChecked = !switch.isChecked
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Overrides the BaseFragment hook and is also called from onDestroyView here.
     */
    override fun clearViewCache() {
        viewsById.clear()
    }

    // Looks a view up in the fragment's view and caches it by id.
    fun findViewCached(id: Int): View? {
        var v = viewsById[id]
        if (v == null) {
            v = view?.findViewById(id)
            // Only found views are cached, so a missing id or absent fragment view is looked up
            // again on the next call.
            if (v != null) viewsById[id] = v
        }
        return v
    }

}
