/*
 * Lists learn topics in a RecyclerView grouped under level headers. Entries with isHeader set
 * become header rows showing a title and "Level n", and the rest become tappable topic rows.
 * getItemViewType chooses the row kind, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the row and sets its accessibility text. Tapping a topic row starts the
 * learn screen with that entry in the intent. The list must be non-null.
 */
package app.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_learn.Act_learn
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Learn
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme

class LearnAdapter2(private val act: Activity, private val items: ArrayList<Learn>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemViewType = 1
    private val headerViewType = 0

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items!![position].isHeader) headerViewType else itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val learn = items!![position]
        if (holder is LearnViewHolder) {
            holder.titleView.text = learn.title
            // learn.title!! throws for a topic row with a null title, whereas the text assignment
            // above accepts null.
            CoachUtils.setDescription(act, holder.layout, learn.title!!)
            holder.layout.setOnClickListener { openLearn(learn, it) }

        } else if (holder is LearnHeaderViewHolder) {
            holder.titleView.text = learn.title
            // For level 2 this shows "Level 2"; the accessible heading below joins the title and
            // this text on two lines.
            holder.levelView.text = "Level " + learn.level

            CoachUtils.setHeadingDescription(act, holder.layout, learn.title + "\n" +"Level " + learn.level)
            // The header color comes from LevelTheme and is applied on every bind, including for
            // recycled header holders.
            LevelTheme.applyLevelGroupColor(act, holder.layout)
        }
    }

    private fun openLearn(learn: Learn, view: View) {
        val intent = Intent(act, Act_learn::class.java)
        // The entry is passed under the key "file"; Learn must be Serializable or Parcelable for
        // this overload.
        intent.putExtra("file", learn)
        act.startActivity(intent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == itemViewType) {
            // Topic rows use the same search row layout that ResourceAdapter and
            // SearchLearnAdapter inflate.
            val view = LayoutInflater.from(act).inflate(R.layout.item_search_learn, parent, false)
            LearnViewHolder(act, view)
        } else {
            val view = LayoutInflater.from(act).inflate(R.layout.item_learn_header, parent, false)
            LearnHeaderViewHolder(view)
        }
    }

    inner class LearnViewHolder(act: Activity, view: View) : RecyclerView.ViewHolder(view) {
        val layout = itemView!!.findViewById<LinearLayout>(R.id.item_learn_layout)!!
        val titleView = itemView!!.findViewById<AppCompatTextView>(R.id.item_learn_txt)!!
    }

    inner class LearnHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These ids must exist in item_learn_header, or the !! fails when the holder is built.
         */
        val layout = itemView!!.findViewById<LinearLayout>(R.id.item_learn_header_layout)!!
        val titleView = itemView!!.findViewById<AppCompatTextView>(R.id.item_learn_header_txt_title)!!
        val levelView = itemView!!.findViewById<AppCompatTextView>(R.id.item_learn_header_txt_level)!!
    }

}
