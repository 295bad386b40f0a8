/*
 * Shows the stored behavior assessments as a line chart of total scores, seven entries per page,
 * with a list of the same entries below and arrows to page between groups. onViewCreated
 * configures the chart, its axes and a legend overlay once, then splits the stored behaviors into
 * groups of seven with buildWeeklyIntervals. refreshChart draws the group at curIndexInterval,
 * updates the arrows and refills the list. The previous and next handlers only move
 * curIndexInterval and call refreshChart. intervals must be built before any refresh, because
 * refreshChart and updateNavigationButtons dereference it with !!.
 */
package app.assessment.behavior.graph

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AssessmentBehaviorAdapter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_behavior.Act_assessment_behavior
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentBehavior
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import java.util.Calendar

class AssessmentBehaviorGraphFragment : BaseFragment() {
    // Variables
    private var intervals: ArrayList<ArrayList<AssessmentBehavior>>? = null
    /**
     * Index into intervals of the group on screen; buildWeeklyIntervals sets it to the last group,
     * and intervals stays null until that method runs.
     */
    private var curIndexInterval = 0


    /*
     * EVENTS
     */

    private fun onNextClicked(v: View) {
        // No bound check here; this relies on updateNavigationButtons disabling the next arrow
        // while the last group is shown.
        curIndexInterval++
        refreshChart()
    }

    private fun onPreviousClicked(v: View) {
        // Likewise unchecked; the previous arrow is disabled while group 0 is shown.
        curIndexInterval--
        refreshChart()
    }

    private fun onTakeAssessmentClicked(v: View) {
        // Opens the assessment screen; nothing in this fragment rebuilds intervals afterwards.
        val intent = Intent(activity, Act_assessment_behavior::class.java)
        startActivity(intent)
    }


    /*
     * CODE
     */

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The views looked up by id in later methods all come from this layout, so requireView()
        // is only valid from onViewCreated on.
        return inflater.inflate(R.layout.frag_assessment_behavior_graph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Theme
        LevelTheme.applyLevelButtonStyle(requireActivity(), requireView().findViewById<AppCompatButton>(R.id.assessment_behavior_btn_take_assessment_now))

        // Events
        requireView().findViewById<AppCompatButton>(R.id.assessment_behavior_btn_take_assessment_now).setOnClickListener { view ->
            onTakeAssessmentClicked(view)
        }

        // Entries
        requireView().findViewById<RecyclerView>(R.id.rv_assessmentEntries).setHasFixedSize(true)
        // Vertical list of the current group's entries; showAssessmentEntries replaces its adapter
        // on every refresh.
        requireView().findViewById<RecyclerView>(R.id.rv_assessmentEntries).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_assessmentEntries).isNestedScrollingEnabled = false

        // Dimensions to create, margins for legends
        val widthLegends = CoachUtils.getRealScreenWidth(activity) / 1.2
        // Both sizes derive from the screen width. A 1080 px wide screen gives 900 by 830 px,
        // since 1080 / 1.3 ≈ 830.8 is truncated by toInt.
        val heightLegends = CoachUtils.getRealScreenWidth(activity) / 1.3
        requireView().findViewById<RelativeLayout>(R.id.rl_graphLegends).layoutParams.width = widthLegends.toInt()
        requireView().findViewById<RelativeLayout>(R.id.rl_graphLegends).layoutParams.height = heightLegends.toInt()

        // No scroll
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).setDragEnabled(false)
        // With the line above, these turn off dragging, zooming and tap or drag highlights, so the
        // seven slots stay fixed in view.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).setScaleEnabled(false)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).setPinchZoom(false)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).setDoubleTapToZoomEnabled(false)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).setHighlightPerDragEnabled(false)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).setHighlightPerTapEnabled(false)

        // Chart
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).legend.setEnabled(false)
        val desc = Description()
        desc.setText("")
        // An empty description keeps the chart from drawing any description text.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).description = desc

        // Axis Y
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.setAxisMaximum(
            22f
        )
        // The Y range is fixed at -22 to 22 whatever the data, so every group is drawn on the same
        // scale.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.setAxisMinimum(
            -22f
        )
        // Labels are hidden, but the left axis grid lines and the zero limit line still draw.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.setDrawLabels(false)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.setAxisLineWidth(2f)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisRight.setEnabled(false)

        // Axis X
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setPosition(
            XAxis.XAxisPosition.BOTTOM
        )
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setAxisLineWidth(2f)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setGridColor(
            ContextCompat.getColor(requireActivity(), R.color.black_very_alpha)
        )
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.enableGridDashedLine(2f, 1f, 0f)
        // Six x labels, not forced, so the library may place them at its own step inside the 0 to
        // 6 range.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setLabelCount(
            6, false)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.setDrawGridLines(true)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setDrawGridLines(true)

        // Axis text
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setAxisLineColor(Color.BLACK)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.setAxisLineColor(Color.BLACK)
        // Nine forced labels over 44 units give grid lines every 5.5, that is -22, -16.5, -11,
        // -5.5, 0, 5.5, 11, 16.5 and 22.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.setLabelCount(9, true)
        // Text size is the txt_little pixel size divided by 1.8; for example, 36 px gives 20 px.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.setTextSize(
            (resources.getDimensionPixelSize(R.dimen.txt_little) / 1.8).toFloat()
        )


        // Values to display
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).setVisibleXRangeMaximum(7f)
        // A range of 0 to 6 gives seven slots, one per group member; refreshChart sets the same
        // bounds again on each refresh.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setAxisMinimum(0f)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setAxisMaximum(6f)

        // Chart font
        val typeLight = ResourcesCompat.getFont(requireActivity(), R.font.font_regular)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setTextColor(Color.BLACK)
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setTypeface(typeLight)

        // Limit line at zero on the Y axis
        val limitLine = LimitLine(0f)
        limitLine.setLineWidth(0.5f)
        limitLine.setLineColor(ContextCompat.getColor(requireActivity(), R.color.b_chart_0))
        // The zero line separates positive from negative total scores on the fixed -22 to 22
        // scale.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).axisLeft.addLimitLine(limitLine)

        // Get dimension of the drawing
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // This runs after layout, when the viewport's content rectangle is known; all four
                // values are pixels inside the chart view.
                val left = requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).viewPortHandler.contentLeft()
                val top = requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).viewPortHandler.contentTop()
                val width = requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).viewPortHandler.contentWidth()
                val height = requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).viewPortHandler.contentHeight()

                // Apply the size and the margins
                val delta = resources.getDimensionPixelSize(R.dimen.padding_x_small)
                // The legend overlay is placed over the plotted area, shifted right by
                // padding_x_small and down by padding_mlarge, and sized to the content width and
                // height.
                val marginLeft = left.toInt() + delta
                val marginTop = top.toInt() + resources.getDimensionPixelSize(R.dimen.padding_mlarge)
                (requireView().findViewById<LinearLayout>(R.id.ll_graphLegends).layoutParams as RelativeLayout.LayoutParams).setMargins(
                    marginLeft,
                    marginTop,
                    0,
                    0
                )
                requireView().findViewById<LinearLayout>(R.id.ll_graphLegends).layoutParams.width = width.toInt()
                requireView().findViewById<LinearLayout>(R.id.ll_graphLegends).layoutParams.height = height.toInt()

                // Update size
                requireView().findViewById<LinearLayout>(R.id.ll_graphLegends).invalidate()
                requireView().findViewById<RelativeLayout>(R.id.rl_graphLegends).invalidate()
                // requestLayout makes the new margins and size take effect. The listener is then
                // removed, so later layout passes never resize the overlay again.
                requireView().findViewById<RelativeLayout>(R.id.rl_graphLegends).requestLayout()

                // Deregister listener
                requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Events
        requireView().findViewById<ImageViewClickable>(R.id.iv_previous).setOnClickListener { v -> onPreviousClicked(v) }
        requireView().findViewById<ImageViewClickable>(R.id.iv_next).setOnClickListener { v -> onNextClicked(v) }

        // Retrieve items to display
        buildWeeklyIntervals()
        // buildWeeklyIntervals must run first, since refreshChart reads intervals with !!.
        refreshChart()
    }

    /**
     * Groups the rows from getUniqueBehaviors into consecutive runs of seven in the order
     * returned, and sorts each full run by date. It ends by pointing curIndexInterval at the last
     * group.
     */
    fun buildWeeklyIntervals() {
        // Retrieve behaviors
        val db = UserDataDbHelper(requireActivity()).getUniqueBehaviors()

        // Reset intervals
        intervals = ArrayList<ArrayList<AssessmentBehavior>>()
        // A fresh list is started after each full week, so groups never share list objects.
        var curInterval = ArrayList<AssessmentBehavior>()
        db.indices.forEach { k ->
            curInterval.add(db[k])

            // Week is full ?
            if (curInterval.size == 7) {
                // Sort
                curInterval.sortBy { it.date }

                // Add
                intervals?.add(curInterval)
                // A new list is needed here because the full one now belongs to intervals.
                curInterval = ArrayList()
            }
        }
        // The trailing interval is appended when it holds behaviors or when there are none, so
        // intervals never has zero elements. 16 behaviors give sizes 7, 7, 2; 14 give 7, 7; none
        // gives a single empty interval. Only full weeks are sorted, so this trailing one keeps
        // database order.
        if (curInterval.isNotEmpty() || intervals!!.isEmpty()) intervals?.add(curInterval)

        // Index its last one
        curIndexInterval = intervals!!.size - 1
    }

    /**
     * Draws the group at curIndexInterval, then syncs the arrows and the entry list. It needs
     * intervals built and the index inside its bounds.
     */
    fun refreshChart() {
        // Retrieve current items
        val curItems = intervals!![curIndexInterval]

        // Build entries for the chart
        val dateFormat = SimpleDateFormat("MM/dd")
        // Holds one point per behavior: x is a slot from 0 to 6, and y is score_total.
        val values = ArrayList<Entry>()

        // Minimum and maximum axis
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setAxisMinimum(0f)
        // The bounds are reset on each refresh so every group spans the same seven slots.
        requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setAxisMaximum(6f)

        // 7 items ?
        if (curItems.size == 7) {
            // Build entries
            for (i in curItems.indices) {
                val behavior = curItems[i]

                // Add
                val date = Calendar.getInstance()
                date.timeInMillis = behavior.date
                // In a full group the slot is the position in the date-sorted list, so x 0 is the
                // earliest date.
                values.add(Entry(i.toFloat(), behavior.score_total.toFloat()))
            }

            // Formatter axis dates
            requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setValueFormatter { value, _ ->
                dateFormat.format(curItems[value.toInt()].date)
            }
        }
        else {
            // Retrieve dates
            val dates = ArrayList<String>()
            // This start value survives only when the group is empty; the loop overwrites it
            // otherwise. With 0 items it stays 7, which yields seven blank labels.
            var offset: Int = 7 - curItems.size
            for (i in curItems.indices) {
                val behavior = curItems[i]

                // Index from the end
                offset = 6 - i

                // Add
                val date = Calendar.getInstance()
                date.timeInMillis = behavior.date
                // Slots are filled from the right: with 3 items, item 0 sits at x 6, item 1 at 5
                // and item 2 at 4, and offset ends at 4. The sort below puts the points back into
                // ascending x.
                values.add(Entry(offset.toFloat(), behavior.score_total.toFloat()))
                // Labels are collected in item order, but they are sorted separately from the
                // points.
                dates.add(dateFormat.format(behavior.date))
            }

            // Sort dates
            dates.sort()

            // Insert empty dates
            if (0 < offset)
                // Prepending offset blanks makes dates exactly seven long, with real labels in
                // slots offset to 6. With 3 items there are 4 blanks, then the three sorted
                // strings in slots 4, 5 and 6. The string sort orders by month, then day.
                for (i in 0 until offset)
                    dates.add(0, "")

            // Formatter axis dates
            requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).xAxis.setValueFormatter { value, _ ->
                dates[value.toInt()]
            }
        }

        // Replace items
        if (values.isNotEmpty()) {
            // Sort
            values.sortWith { v1, v2 -> v1.x.compareTo(v2.x) }

            // Create chart data
            val set1 = LineDataSet(values, "")

            // Color
            set1.setCircleColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
            // The line is white and the circles are black with a white hole. A radius of 6 around
            // a hole of 4 leaves a black ring 2 units thick.
            set1.setColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
            set1.setCircleHoleColor(ContextCompat.getColor(requireActivity(), android.R.color.white))

            // Thickness
            set1.setLineWidth(2f)
            // The width and radii are in the chart library's own units, not raw pixels.
            set1.setCircleRadius(6f)
            set1.setCircleHoleRadius(4f)

            // Round
            set1.setDrawCircleHole(true)

            // Disable values indicator
            set1.setDrawValues(false)

            // Transfer
            val lineData = LineData(set1)
            requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).data = lineData
            // notifyDataSetChanged recomputes the chart's internal bounds for the new data, and
            // invalidate redraws it.
            requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).notifyDataSetChanged()
            requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).invalidate()
        }

        // Clear chart
        else {
            // An empty LineData replaces the previous group's points, so an empty group shows a
            // blank chart rather than stale data.
            val lineData = LineData(ArrayList())
            requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).data = lineData
            requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).notifyDataSetChanged()
            requireView().findViewById<LineChart>(R.id.chart_assessmentBehavior).invalidate()
        }

        // Update navigation
        updateNavigationButtons()

        // Entries
        showAssessmentEntries(curItems)
    }

    /**
     * Builds the adapter rows for one group, and is called after every chart refresh.
     */
    fun showAssessmentEntries(items: ArrayList<AssessmentBehavior>) {
        // Trick to display a static header, on a copy so the interval itself stays unchanged
        val rows = ArrayList(items)
        // A placeholder with -1 in every field goes at position 0, so the adapter gets one more
        // row than the group; an empty group shows only this row.
        rows.add(0, AssessmentBehavior(-1L, -1, -1, -1))

        // Create and set the adapter
        requireView().findViewById<RecyclerView>(R.id.rv_assessmentEntries).setAdapter(
            AssessmentBehaviorAdapter(requireActivity(), rows)
        )
    }

    /**
     * Shows the arrows only when there is more than one group, and dims and disables the arrow at
     * whichever end is current.
     */
    fun updateNavigationButtons() {
        // No navigation required ?
        if (intervals!!.size == 1)
            // With a single group the whole arrow row is hidden.
            requireView().findViewById<LinearLayout>(R.id.ll_previousNext).setVisibility(View.GONE)
        // Navigation required
        else {
            // Both arrows are first reset to enabled, so an arrow disabled at one end comes back
            // once the index moves away.
            requireView().findViewById<ImageViewClickable>(R.id.iv_previous).setAlpha(1f)
            requireView().findViewById<ImageViewClickable>(R.id.iv_next).setAlpha(1f)
            requireView().findViewById<ImageViewClickable>(R.id.iv_previous).isEnabled = true
            requireView().findViewById<ImageViewClickable>(R.id.iv_next).isEnabled = true

            // First
            if (curIndexInterval == 0) {
                // Group 0 has no earlier group, so the previous arrow is dimmed to 0.4 and cannot
                // be clicked.
                requireView().findViewById<ImageViewClickable>(R.id.iv_previous).setAlpha(0.4f)
                requireView().findViewById<ImageViewClickable>(R.id.iv_previous).isEnabled = false
            }
            // Last
            else if (curIndexInterval == intervals!!.size - 1) {
                // On the last group the next arrow is dimmed. With two or more groups, index 0 and
                // the last index never coincide, so the else-if never skips a needed case.
                requireView().findViewById<ImageViewClickable>(R.id.iv_next).setAlpha(0.4f)
                requireView().findViewById<ImageViewClickable>(R.id.iv_next).isEnabled = false
            }
        }
    }
}
