package gov.va.mobilehealth.ncptsd.couplescoach.ExpansionUtils

import com.google.android.vending.expansion.downloader.impl.DownloaderService

/**
 * The app's downloader service for the expansion file, started and bound by Act_home. The
 * download and the store's licence check that comes first are the library's: a refused check
 * ends in the unlicensed state, which Act_home reports.
 */
class DownloaderExpService : DownloaderService()
