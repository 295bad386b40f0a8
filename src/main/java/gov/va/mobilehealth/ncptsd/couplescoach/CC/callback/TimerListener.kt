package gov.va.mobilehealth.ncptsd.couplescoach.CC.callback

/**
 * Ticks carry no data; finishing passes a label.
 */
interface TimerListener {
    fun onTick()

    fun onTimerFinished(label: String)
}
