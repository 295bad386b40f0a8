/*
 * Builds a non-cancelable, titleless dialog from R.layout.p_dialog_material, with a message text
 * and a white ProgressWheel over a transparent window background. Setup runs once from init, so
 * the views exist as soon as the dialog is constructed.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.pnikosis.materialishprogress.ProgressWheel
import gov.va.mobilehealth.ncptsd.couplescoach.R

class ProgressDialog2(context: Context) : Dialog(context) {

    private var progressWheel: ProgressWheel? = null
    private var messageView: TextView? = null

    init {
        initViews()
    }

    fun initViews() {
        // The platform allows requestWindowFeature only before content is set, so it has to
        // precede setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        this.setContentView(R.layout.p_dialog_material)
        this.setCancelable(false)

        this.messageView = findViewById(R.id.material_pdialog_txt)
        this.progressWheel = findViewById(R.id.material_pdialog_pbar)

        progressWheel?.barColor = Color.WHITE

        val window = this.getWindow()
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The wheel's width and height are 1.8 times padding_mmlarge, truncated to whole pixels;
        // for example, 20px gives 36px.
        val params = progressWheel?.layoutParams as LinearLayout.LayoutParams
        params.width = (context.resources.getDimensionPixelOffset(R.dimen.padding_mmlarge) * 1.8).toInt()
        params.height = (context.resources.getDimensionPixelOffset(R.dimen.padding_mmlarge) * 1.8).toInt()
    }
}
