/*
 * Shows a titled screen of text passed in through the launching intent, either directly as the
 * "content" extra or read from the asset named by the "file" extra. ContentRenderer fills a
 * LinearLayout container with that text. LevelTheme then tints the toolbar and background, the
 * toolbar is pushed below the status bar, and it becomes the action bar with a back arrow that
 * closes the screen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseBadgeActivity
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachUtils2
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_jText : BaseBadgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras there is nothing to show, so the activity closes before it inflates its
        // layout.
        if (intent.extras == null) {
            finish()
            return
        }

        setContentView(R.layout.act_j_text)

        val title = intent.getStringExtra("title")
        val file = intent.getStringExtra("file")
        val content = intent.getStringExtra("content")

        // Render the given content, or else the text read from the given file
        if (content != null) {
            val textLay = findViewById<LinearLayout>(ViewIds.jtext_container)
            ContentRenderer.renderContent(
                this,
                layoutInflater,
                textLay,
                content,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                android.R.color.black,
                false
            )
        } else {
            // When "content" is absent, "file" must be present. The !! on the file name and on the
            // text read from it throws if either is null, so callers must supply one of the two
            // extras.
            val contentPlain = CoachUtils.readAssetText(applicationContext, file!!)
            val textLay = findViewById<LinearLayout>(ViewIds.jtext_container)
            ContentRenderer.renderContent(
                this,
                layoutInflater,
                textLay,
                contentPlain!!,
                R.dimen.txt_normal,
                R.dimen.padding_large,
                android.R.color.black,
                false
            )
        }

        val toolbar = findViewById<Toolbar>(ViewIds.jtext_toolbar)
        LevelTheme.applyLevelToolbarColor(applicationContext, toolbar)
        val background = findViewById<LinearLayout>(ViewIds.jtext_layout)
        LevelTheme.applyUserLevelBackground(applicationContext, background)

        val toolbarParams = toolbar.layoutParams as LinearLayout.LayoutParams
        // The top margin equals the status bar height, which keeps the toolbar from being drawn
        // underneath it.
        toolbarParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // The title is limited to the real screen width divided by 1.45. On a 1080 px wide screen,
        // 1080 / 1.45 = 744.8, which is truncated to 744 px.
        findViewById<AppCompatTextView>(ViewIds.jtext_title).layoutParams.width = (CoachUtils.getRealScreenWidth(this) / 1.45).toInt()
        findViewById<AppCompatTextView>(ViewIds.jtext_title).text = title

        // The "title" extra is required here: title!! throws if it is missing, even though the
        // text view above accepted null.
        CoachUtils2.setHeadingTitle(this, title!!)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The toolbar's own title is hidden because the separate title text view already shows it.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen, and the event is still passed on to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
