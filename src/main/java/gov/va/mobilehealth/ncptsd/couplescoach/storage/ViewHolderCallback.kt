package gov.va.mobilehealth.ncptsd.couplescoach.storage

import androidx.recyclerview.widget.RecyclerView

// Callback that receives a RecyclerView item holder
    interface ViewHolderCallback {
        /**
         * Called with the bound holder; the parameter type allows null.
         */
        fun onViewHolderBound(viewHolder: RecyclerView.ViewHolder?)
    }
