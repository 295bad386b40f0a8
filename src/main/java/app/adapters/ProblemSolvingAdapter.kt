/*
 * Shows safety problems in a RecyclerView. Each row shows the problem, the decided solution, a
 * test period from createdTime to updatedTime, and a check-in date and time, both taken from
 * decidedTime. The same values are also joined into one description for screen readers. Tapping a
 * row opens Act_problem_solving_edit with that problem. items is nullable, but every read uses !!,
 * so a null list throws as soon as the RecyclerView asks for the count.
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
import app.model.SafetyProblem
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_edit
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class ProblemSolvingAdapter(act: Activity, private val items: ArrayList<SafetyProblem>?):
	RecyclerView.Adapter<ProblemSolvingAdapter.ViewHolder>() {

	private val activity = act
	/**
	 * Dates show a two-digit month, day and year separated by slashes in the default locale; times
	 * use the locale's short style.
	 */
	private val dateFormat: SimpleDateFormat = SimpleDateFormat("MM/dd/yy", Locale.getDefault())
	private val timeFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

	override fun getItemCount(): Int {
		// Throws NullPointerException when the adapter was built with a null list.
		return items!!.size
	}

	inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
		val layout: LinearLayout = itemView.findViewById(R.id.item_problem_solving_layout)
		val problemText: AppCompatTextView = itemView.findViewById(R.id.item_problem_solving_txt_problem)
		val solutionText: AppCompatTextView = itemView.findViewById(R.id.item_problem_solving_txt_solution)
		val testPeriodText: AppCompatTextView = itemView.findViewById(R.id.item_problem_solving_txt_test_period)
		val checkinText: AppCompatTextView = itemView.findViewById(R.id.item_problem_solving_txt_checkin_discussion)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item: SafetyProblem = items!![position]

		// The test period is built as "<created date> - <updated date>", with both dates in the
		// same slash format.
		val testPeriod: StringBuilder = StringBuilder(dateFormat.format(item.createdTime))
		testPeriod.append(" - ")
		testPeriod.append(dateFormat.format(item.updatedTime))

		// The check-in reads "<date> at <time>", and both parts come from decidedTime; the " at "
		// joiner is a fixed English string.
		val checkinDiscussion: StringBuilder = StringBuilder(dateFormat.format(item.decidedTime))
		checkinDiscussion.append(" at ")
		checkinDiscussion.append(timeFormat.format(item.decidedTime))

		// The four labeled values are joined with newlines, so a screen reader announces the whole
		// row as a single item.
		val contentDescription: String = activity.getString(R.string.problem) + " " +
			item.problem + "\n" + activity.getString(R.string.solution) + " " +
			item.solutionDecided + "\n" + activity.getString(R.string.test_period) + " " +
			testPeriod.toString() + "\n" + activity.getString(R.string.checkin_discussion) + " " +
			checkinDiscussion.toString()

		holder.layout.contentDescription = contentDescription
		holder.problemText.text = item.problem
		holder.solutionText.text = item.solutionDecided
		holder.testPeriodText.text = testPeriod.toString()
		holder.checkinText.text = checkinDiscussion.toString()

		// The listener captures this position's problem again on every bind, so recycled rows open
		// the right entry.
		holder.layout.setOnClickListener { view -> openProblemDetail(this, item, view) }
	}

	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		val itemView: View = LayoutInflater.from(viewGroup.context)
			.inflate(R.layout.item_problem_solving, viewGroup, false)
		return ViewHolder(itemView)
	}

	/**
	 * The problem is passed under the "plan" key; putExtra only accepts it because SafetyProblem
	 * is Serializable or Parcelable.
	 */
	private fun openProblemDetail(adapter: ProblemSolvingAdapter, problem: SafetyProblem,
	                              view: View) {
		val intent = Intent(adapter.activity, Act_problem_solving_edit::class.java)
		intent.putExtra("plan", problem)
		adapter.activity.startActivity(intent)
	}
}
