/*
 * Feeds a RecyclerView with one header row followed by one row per contact in the given list.
 * ContentRenderer fills the header from the subtitle string. Each contact row shows the contact's
 * name, opens the contact through an ACTION_VIEW intent on tap, and passes the contact id to the
 * activity's confirmDeleteContact on long press. getItemViewType and onCreateViewHolder must agree
 * on the codes 0 for the header and 1 for a contact, and every contact position is shifted by one
 * to make room for the header.
 */
package app.adapters;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_crisis_resources;
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer;
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme;
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Category;
import gov.va.mobilehealth.ncptsd.couplescoach.R;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Act_crisis_resources activity;
    /**
     * The list is held by reference, not copied; adapter position p shows contacts.get(p - 1), so
     * positions 1 to size map to indices 0 to size - 1.
     */
    private ArrayList<Category> contacts;
    private String subtitle = null;

    public ContactsAdapter(final Act_crisis_resources activity, final ArrayList<Category> contacts, final String subtitle) {
        this.activity = activity;
        this.contacts = contacts;
        this.subtitle = subtitle;
    }

    // One extra row for the header.
    @Override
    public int getItemCount() {
        return this.contacts.size() + 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContactViewHolder) {
            final ContactViewHolder contactHolder = (ContactViewHolder) holder;
            // Subtract one for the header row: position 1 shows contacts.get(0), and the last
            // position, contacts.size(), shows the last contact.
            final Category contact = contacts.get(position - 1);
            contactHolder.nameText.setText(contact.getName());
            // The name also serves as the row's content description, so screen readers announce
            // the contact.
            contactHolder.itemLayout.setContentDescription(contact.getName());
            LevelTheme.Companion.applyLevelButtonBackground(activity, contactHolder.itemLayout);
            contactHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent editLaunchIntent = new Intent(Intent.ACTION_VIEW);

                    // The contact's id is appended as a path segment to
                    // ContactsContract.Contacts.CONTENT_URI, giving the URI of that single contact
                    // for the viewing activity.
                    editLaunchIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.getId()));
                    activity.startActivity(editLaunchIntent);
                }
            });


            contactHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the tap listener above does not
                    // also open the contact.
                    activity.confirmDeleteContact(contact.getId());
                    return true;
                }
            });

        } else if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The header is rendered from subtitle each time it is bound, using normal text size,
            // large padding and black text.
            ContentRenderer.Companion.renderContent(activity, activity.getLayoutInflater(), headerHolder.headerLayout, subtitle, R.dimen.txt_normal, R.dimen.padding_large, android.R.color.black, false, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        // These codes are the ones getItemViewType returns: 1 inflates a contact row and 0
        // inflates the header.
        if (itemViewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
            return new ContactViewHolder(v);
        } else if (itemViewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            return null;
        }
    }

    // Position 0 is the header, every other row is a contact.
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Caches the header's container so that binding does not look it up again.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout headerLayout;

        public HeaderViewHolder(View view) {
            super(view);
            this.headerLayout = (LinearLayout) view.findViewById(R.id.item_contact_header_layout);
        }
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout itemLayout;
        protected TextView nameText;

        public ContactViewHolder(View view) {
            super(view);
            this.itemLayout = (LinearLayout) view.findViewById(R.id.item_contact_layout);
            this.nameText = (TextView) view.findViewById(R.id.item_contact_txt_name);
        }
    }
}
