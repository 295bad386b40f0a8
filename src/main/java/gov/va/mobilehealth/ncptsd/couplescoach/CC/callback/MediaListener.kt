package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Mute reports the new muted state rather than toggling.
 */
interface MediaListener {
    fun onPlay()

    fun onMute(muted: Boolean)

    fun onMediaError(message: String)
}
