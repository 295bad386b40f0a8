/*
 * Shows one image full-screen in a PhotoView under a toolbar with a back arrow. The image is given
 * as a URI string in the "image" intent extra. Without extras the activity closes before setting a
 * layout. Otherwise Picasso loads the image into the view asynchronously.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.Activities

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.res.ViewIds
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R

class Act_image : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val url: String?

        if (intent.extras == null) {
            finish()
            return

        } else {
            url = intent.getStringExtra("image")
        }

        setContentView(R.layout.act_image)

        val layoutParams = findViewById<Toolbar>(ViewIds.image_toolbar).getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.setMargins(0, CoachUtils.getStatusBarHeight(applicationContext), 0, 0)

        // Picasso fetches and decodes the image off the main thread and sets the bitmap when it is
        // ready. PhotoView then allows zooming.
        val load = Picasso.get().load(Uri.parse(url))
        load.into(findViewById<PhotoView>(ViewIds.image_photo_view))

        setSupportActionBar(findViewById<Toolbar>(ViewIds.image_toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back_white)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen, but the result of the super call is still returned.
        if (item.itemId == android.R.id.home)
            finish()
        return super.onOptionsItemSelected(item)
    }
}
