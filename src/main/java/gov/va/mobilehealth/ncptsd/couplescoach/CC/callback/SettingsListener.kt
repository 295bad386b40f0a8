package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * A changed setting is reported by key; toggles report only the new state.
 */
interface SettingsListener {
    fun onSettingChanged(key: String)

    fun onSettingsOpened()

    fun onSettingToggled(enabled: Boolean)
}
