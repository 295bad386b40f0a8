/*
 * Helps the user find couples counseling through two location searches and two fixed sites, all
 * opened in a Custom Tab by openWebsite. onCreate first records in preferences that the locator
 * was seen, themes the screen by level, then attaches a text watcher and the four button handlers.
 * The watcher enables both search buttons only while the location field holds text, and each
 * search puts that text into its URL template. One fixed site is reached only through a
 * confirmation dialog that asks the user to check eligibility. finish is overridden so goal
 * check-ins are processed whenever this screen closes by a call to finish.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_couples_counseling_locator : BaseBadgeActivity() {

    /**
     * Each search template has a single %s that receives the typed location; its other query
     * values are fixed.
     */
    private val vaLocatorUrl: String = "https://www.va.gov/find-locations/?zoomLevel=9&page=1&address=%s&facilityType=vet_center&serviceType"
    private val psychologyUrl: String = "https://www.psychologytoday.com/us/therapists?search=%s"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_couples_counseling_locator)

        // The seen flag is written as soon as the screen is created, via apply; the !! throws if
        // no editor is returned.
        val prefs = CoachUtils.getPreferencesEditor(applicationContext)!!
        prefs.putBoolean(AppConstants.getLocatorSeenKey(), true).apply()

        val toolbar = findViewById<Toolbar>(ViewIds.couplesCounselingToolbar)
        LevelTheme.applyLevelToolbarColor(getApplicationContext(), toolbar)

        val layout = findViewById<LinearLayout>(ViewIds.couplesCounselingLayout)
        LevelTheme.applyUserLevelBackground(getApplicationContext(), layout)

        val toolbarParams = (findViewById<Toolbar>(ViewIds.couplesCounselingToolbar).getLayoutParams()) as LinearLayout.LayoutParams

        toolbarParams.setMargins(
                0,
                CoachUtils.getStatusBarHeight(getApplicationContext()),
                0,
                0
        )

        // The search buttons are only enabled while a location has been entered
        findViewById<AppCompatEditText>(ViewIds.couplesCounselingInput).addTextChangedListener(object : TextWatcher {
            // Runs after every edit: typing any character enables both search buttons, and
            // clearing the field disables them again.
            public override fun afterTextChanged(editable: Editable?) {
                if (editable!!.length > 0) {
                    val vaButton = findViewById<AppCompatButton>(ViewIds.vaSearchButton)
                    vaButton.setEnabled(true)
                    val psychologyButton = findViewById<AppCompatButton>(ViewIds.psychologySearchButton)
                    psychologyButton.setEnabled(true)
                } else {
                    val vaButton = findViewById<AppCompatButton>(ViewIds.vaSearchButton)
                    vaButton.setEnabled(false)
                    val psychologyButton = findViewById<AppCompatButton>(ViewIds.psychologySearchButton)
                    psychologyButton.setEnabled(false)
                }
            }

            public override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            public override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        })

        findViewById<AppCompatButton>(ViewIds.vaSearchButton).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                // The text is read at click time, so the search uses whatever the field holds when
                // the button is pressed.
                val location: String? = findViewById<AppCompatEditText>(ViewIds.couplesCounselingInput).getText().toString()

                // Only spaces are escaped, e.g. "San Diego" becomes "San%20Diego" before it
                // replaces the %s.
                val toFormat: String = location!!.replace(" ", "%20")
                val url: String = String.format(vaLocatorUrl, toFormat)

                openWebsite(url)
            }
        })

        findViewById<AppCompatButton>(ViewIds.giveAnHourButton).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                // Asks for confirmation first; the site opens only from the positive button.
                val builder: AlertDialog.Builder = CoachUtils.createAlertDialog(
                        this@Act_couples_counseling_locator, getString(R.string.check_website_see_if_qualify)
                )
                builder.setPositiveButton(R.string.go, object : DialogInterface.OnClickListener {
                    public override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        // The dialog is dismissed before the Custom Tab launches, so it is gone
                        // when the user returns.
                        if (dialogInterface != null) {
                            dialogInterface.dismiss()
                        }
                        openWebsite("https://giveanhour.org/military/")
                    }
                })

                // Cancel only dismisses the dialog and opens nothing.
                builder.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                    public override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss()
                        }
                    }
                })

                val dialog = builder.create()

                dialog.show()
            }
        })

        findViewById<AppCompatButton>(ViewIds.psychologySearchButton).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                val location: String? = findViewById<AppCompatEditText>(ViewIds.couplesCounselingInput).getText().toString()

                val toFormat: String = location!!.replace(" ", "%20")
                // Same space escaping as the first search, applied to the second template.
                val url: String = java.lang.String.format(psychologyUrl, toFormat)

                openWebsite(url)
            }
        })

        findViewById<AppCompatButton>(ViewIds.therapistLocatorButton).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                openWebsite("https://www.therapistlocator.net/Default.aspx")
            }
        })

        setSupportActionBar(findViewById(ViewIds.couplesCounselingToolbar))
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
            getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
            getSupportActionBar()!!.setHomeAsUpIndicator(R.drawable.icon_back_white)
        }
    }

    /**
     * Builds a Custom Tabs intent with a fixed toolbar color, the default share menu item and the
     * page title shown, then launches the given address with this activity as the context.
     */
    fun openWebsite(website: String) {
        val builder = androidx.browser.customtabs.CustomTabsIntent.Builder()
        builder.setToolbarColor(-1)
        builder.addDefaultShareMenuItem()
        builder.setShowTitle(true)
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(this, Uri.parse(website))
    }

    /**
     * Goal check-ins run before super.finish, so they happen on each call to finish, including the
     * one made by the up button.
     */
    public override fun finish() {
        CoachHelpers.processGoalCheckIns(getApplication(), getApplicationContext())
        super.finish()
    }

    /**
     * Up goes through the overridden finish, so check-ins run; the item is still passed to the
     * superclass and its result returned.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
