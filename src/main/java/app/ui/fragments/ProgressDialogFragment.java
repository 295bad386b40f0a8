/*
 * Shows a full-screen, non-cancelable dialog with a circular progress view that animates between
 * values. The maximum may be set before or after the view exists, because it is remembered and
 * applied in onCreateView. Progress updates take effect only once the view exists. show and
 * dismiss swallow the exceptions that a fragment transaction or dismissal can raise, and show logs
 * the one it catches.
 */
package app.ui.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.grabner.circleprogress.CircleProgressView;

import gov.va.mobilehealth.ncptsd.couplescoach.R;

public class ProgressDialogFragment extends DialogFragment {
    private CircleProgressView progressView;
    private AppCompatTextView progressText;
    private float progress = 0.0F;
    /**
     * Boxed so that null means no maximum has been set, and the view then keeps its own default.
     */
    private Float maxProgress;

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // commit can throw IllegalStateException, for instance after the host's state has been
            // saved; the exception is logged and the dialog is not shown.
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }

    }

    public void setMaxProgress(float max) {
        // Before the view exists the max is stored and applied when the view is created.
        this.maxProgress = max;
        if (progressView != null) {
            progressView.setMaxValue(max);
        }
    }

    public void setProgress(float progress) {
        // Calls made before onCreateView are dropped entirely, and progress keeps its old value.
        if (progressView != null) {
            // Animates from the last shown value to the new one over 350 ms, for example from 20
            // to 45.
            progressView.setValueAnimated(this.progress, progress, 350);
            this.progress = progress;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_frag_download, container, false);
        this.progressView = (CircleProgressView) v.findViewById(R.id.download_pview);
        this.progressText = (AppCompatTextView) v.findViewById(R.id.download_txt);
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No title and a transparent window background leave only the inflated layout visible.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.progressView.stopSpinning();
        if (this.maxProgress != null) {
            this.progressView.setMaxValue(this.maxProgress);
        }
        // On first creation progress is still 0, so this animates from 0 to 0; on a recreated view
        // it replays up to the last value set.
        this.progressView.setValueAnimated(0, this.progress, 350);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = this.getDialog();
        if (d != null) {
            // The back key cannot cancel the dialog.
            d.setCancelable(false);
            // Stretches the window to fill the screen in both directions.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    // Any exception from the superclass call is ignored.
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
        }

    }
}
