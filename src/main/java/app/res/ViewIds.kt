/*
 * Gives the app's generated view id class a shorter name for imports.
 */
package app.res

typealias ViewIds = gov.va.mobilehealth.ncptsd.couplescoach.R.id
