/*
 * Supplies pages to a looping view pager, where each page is a vertical, centred LinearLayout that
 * ContentRenderer fills from one string of the item list. inflateView only builds the empty
 * container, and bindView renders the string for its position into it. bindView passes the
 * activity last given to setActivity, or null if none was set.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.asksira.loopingviewpager.LoopingPagerAdapter;

import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer;
import gov.va.mobilehealth.ncptsd.couplescoach.R;

import java.util.ArrayList;

public class ResourcePagerAdapter extends LoopingPagerAdapter<String> {
    private Activity activity;

    public ResourcePagerAdapter(Context context, ArrayList<String> itemList, boolean isInfinite) {
        super(context, itemList, isInfinite);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void bindView(View view, int position, int viewType) {
        LinearLayout layout = (LinearLayout) view;

        // Old children are removed first so that a reused page shows only the content for its
        // current position.
        layout.removeAllViews();
        ContentRenderer.Companion.renderContent(activity, LayoutInflater.from(getContext()), layout, getItemList().get(position), R.dimen.txt_normal, R.dimen.padding_large, R.color.black, false, false);
    }


    @Override
    protected View inflateView(int viewType, ViewGroup container, int position) {
        // The page starts empty; bindView adds its content.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }
}
