/*
 * Shows saved communication steps in a RecyclerView. Each row shows the communication text and the
 * planned change, and also gives screen readers one combined description. Tapping a row opens
 * Act_new_negative_communication with that step passed as an extra.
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
import app.model.CommunicationStep
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_negative_communication.Act_new_negative_communication
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class NegativeCommAdapter
(act: Activity,
 private val items: ArrayList<CommunicationStep>
) :
		RecyclerView.Adapter<NegativeCommAdapter.ViewHolder>() {

	private val activity = act
	private val dateFormat: SimpleDateFormat = SimpleDateFormat("MM/dd/yy", Locale.getDefault())

	inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
		val layout: LinearLayout = itemView.findViewById(R.id.item_ncomm_layout)
		val communicationText: AppCompatTextView = itemView.findViewById(R.id.item_ncomm_txt_communication)
		val changeText: AppCompatTextView = itemView.findViewById(R.id.item_ncomm_txt_change)
	}

	// Passes the step under the "communication" key; putExtra only accepts it because
	// CommunicationStep is Serializable or Parcelable.
	private fun openCommunicationDetail(adapter: NegativeCommAdapter,
	                                    item: CommunicationStep, view: View) {
		val intent = Intent(adapter.activity, Act_new_negative_communication::class.java)
		intent.putExtra("communication", item)
		adapter.activity.startActivity(intent)
	}

	override fun getItemCount(): Int {
		return items.size
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item: CommunicationStep = items[position]

		// The spoken text reads as "<rather_than> X" and then "<i_will> Y" on the next line, using
		// the localized prefixes.
		val contentDescription: String = activity.getString(R.string.rather_than) + " " +
			item.communication + "\n" + activity.getString(R.string.i_will) + " " +
			item.change

		holder.layout.contentDescription = contentDescription
		holder.communicationText.text = item.communication
		holder.changeText.text = item.change

		// The listener is set again on every bind and captures the item at this position, so a
		// recycled row opens the step it is showing now.
		holder.layout.setOnClickListener { view -> openCommunicationDetail(this, item, view) }
	}

	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		// The view is inflated against the parent with attachToRoot false, so it gets the
		// RecyclerView's layout params and the RecyclerView can attach it itself.
		val itemView: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_ncomm, viewGroup, false)
		return ViewHolder(itemView)
	}
}
