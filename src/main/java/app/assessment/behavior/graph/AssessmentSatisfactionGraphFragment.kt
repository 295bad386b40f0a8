/*
 * Shows satisfaction assessment scores as a line chart of up to seven points per page, with a list
 * of the same page's items below it and buttons to step between pages. onViewCreated styles the
 * chart once, then loadIntervals reads the scores from the user data helper into groups of seven
 * and selects the last group. updateChart then draws the selected group, refreshes the navigation
 * buttons and rebuilds the list. intervals and curIndexInterval are the state these methods share,
 * and prev/next clicks only move the index and redraw. A layout listener that runs once fits an
 * overlay view over the chart's drawing area.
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
import app.res.ViewIds
import app.adapters.AssessmentSatisfactionAdapter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_progress.Acts_satisfaction.Act_assessment_satisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.storage.UserDataDbHelper
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.ImageViewClickable
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfaction
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import java.util.Calendar

class AssessmentSatisfactionGraphFragment : BaseFragment() {
    /**
     * Pages of at most seven satisfactions each, filled by loadIntervals; null until then, so
     * updateChart and updateNavigationButtons must run after it.
     */
    private var intervals: ArrayList<ArrayList<AssessmentSatisfaction>>? = null
    /**
     * Index of the page shown in intervals; loadIntervals sets it to the last page.
     */
    private var curIndexInterval = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is not attached to container here; the fragment manager attaches the returned
        // view.
        return inflater.inflate(R.layout.frag_assessment_satisfaction_graph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The style helper and the click listener are both applied to the same take-assessment
        // button.
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            requireView().findViewById(ViewIds.takeAssessmentNowButton)
        )
        requireView().findViewById<AppCompatButton>(ViewIds.takeAssessmentNowButton).setOnClickListener { v: View ->
            onTakeAssessmentClick(
                v
            )
        }
        // The list is laid out inside the page and does not scroll on its own, since nested
        // scrolling is turned off below.
        requireView().findViewById<RecyclerView>(ViewIds.satisfactionList).setHasFixedSize(true)

        requireView().findViewById<RecyclerView>(ViewIds.satisfactionList).layoutManager =
            LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(ViewIds.satisfactionList).isNestedScrollingEnabled = false
        // Chart container size comes from the screen width: on a 1080 px wide screen the width is
        // 1080 / 1.2 = 900 px and the height is 1080 / 1.3 ≈ 830 px after truncation.
        val chartSizeRatio = CoachUtils.getRealScreenWidth(activity) / 1.2
        val chartsRatio = CoachUtils.getRealScreenWidth(activity) / 1.3
        requireView().findViewById<RelativeLayout>(ViewIds.chartContainer).layoutParams.width =
            chartSizeRatio.toInt()
        requireView().findViewById<RelativeLayout>(ViewIds.chartContainer).layoutParams.height =
            chartsRatio.toInt()

        // All touch gestures and highlighting are turned off, so the chart is display-only and the
        // taps go nowhere.
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).setDragEnabled(false)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).setScaleEnabled(false)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).setPinchZoom(false)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).setDoubleTapToZoomEnabled(false)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).setHighlightPerDragEnabled(false)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).setHighlightPerTapEnabled(false)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getLegend().setEnabled(false)
        // An empty description text keeps the library's default description label from being
        // drawn.
        val des = Description()
        des.setText("")
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).setDescription(des)
        // Scores are plotted on a fixed 0 to 81 scale rather than one fitted to the data, so pages
        // can be compared by eye.
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft().setAxisMaximum(81f)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft().setAxisMinimum(0f)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft().setAxisLineWidth(2f)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisRight().setEnabled(false)

        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setPosition(XAxis.XAxisPosition.BOTTOM)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setAxisLineWidth(2f)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setGridColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.black_very_alpha
                )
            )
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .enableGridDashedLine(2f, 1f, 0f)
        // With force set to false the library may choose fewer than six x labels to keep them
        // readable.
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setLabelCount(6, false)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft().setDrawGridLines(true)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setDrawGridLines(true)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setAxisLineColor(Color.BLACK)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft().setDrawLabels(true)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft()
            .setTextColor(Color.BLACK)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft()
            .setAxisLineColor(Color.BLACK)
        // Forced count of 10 on a 0 to 81 range puts labels exactly every 81 / 9 = 9 units: 0, 9,
        // 18, … 81.
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft()
            .setLabelCount(10, true)
        // Label size is the txt_little dimension in pixels divided by 1.8, e.g. 36 px becomes 20
        // px.
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft()
            .setTextSize((resources.getDimensionPixelSize(R.dimen.txt_little) / 1.8).toFloat())
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart)
            .setVisibleXRangeMaximum(7f)
        // The x range 0 to 6 gives exactly seven slots, one per item of a full page; updateChart
        // sets it again on every redraw.
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setAxisMinimum(0f)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setAxisMaximum(6f)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setTextColor(Color.BLACK)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getAxisLeft()
            .setTypeface(
                ResourcesCompat.getFont(requireActivity(), R.font.font_regular)
            )
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setTypeface(
                ResourcesCompat.getFont(requireActivity(), R.font.font_regular)
            )

        // Content-area sizes are only known after layout, so the overlay is positioned from a
        // global layout callback instead of directly here.
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val screenLeftPX = requireView().findViewById<LineChart>(ViewIds.satisfactionChart)
                        .getViewPortHandler().contentLeft()
                    val screenTopPX = requireView().findViewById<LineChart>(ViewIds.satisfactionChart)
                        .getViewPortHandler().contentTop()
                    val measuredWidth = requireView().findViewById<LineChart>(ViewIds.satisfactionChart)
                        .getViewPortHandler().contentWidth()
                    val newHeight = requireView().findViewById<LineChart>(ViewIds.satisfactionChart)
                        .getViewPortHandler().contentHeight()
                    val padding =
                        resources.getDimensionPixelSize(R.dimen.padding_mlarge)

                    // The overlay's top margin is the padding_mlarge dimension plus the chart's
                    // top content offset, e.g. 24 + 40 = 64 px.
                    val margin =
                        padding + screenTopPX.toInt()

                    (requireView().findViewById<LinearLayout>(ViewIds.chartOverlay)
                        .getLayoutParams() as RelativeLayout.LayoutParams).setMargins(
                        screenLeftPX.toInt(),
                        margin,
                        0,  //right
                        0
                    ) //bottom
                    // Width and height match the chart's plotting area, so the overlay covers the
                    // grid and not the axis labels.
                    requireView().findViewById<LinearLayout>(ViewIds.chartOverlay).layoutParams.width =
                        measuredWidth.toInt()

                    requireView().findViewById<LinearLayout>(ViewIds.chartOverlay).layoutParams.height =
                        newHeight.toInt()
                    requireView().findViewById<LinearLayout>(ViewIds.chartOverlay).invalidate()

                    // Changing layout params alone does not re-run layout; requestLayout on the
                    // container applies the new margins and size.
                    requireView().findViewById<RelativeLayout>(ViewIds.chartContainer).invalidate()
                    requireView().findViewById<RelativeLayout>(ViewIds.chartContainer).requestLayout()



                    // Removing the listener makes this run once; otherwise every later layout
                    // pass, including the one requested above, would call it again.
                    requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this)
                }
            })
        requireView().findViewById<ImageViewClickable>(ViewIds.prevIntervalButton).setOnClickListener { v: View ->
            onPrevClick(
                v
            )
        }
        requireView().findViewById<ImageViewClickable>(ViewIds.nextIntervalButton).setOnClickListener { v: View ->
            onNextClick(
                v
            )
        }
        // loadIntervals must come first because updateChart reads intervals with a non-null
        // assertion.
        loadIntervals()
        updateChart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * No bounds check here: the index stays in range only because updateNavigationButtons disables
     * this button on the first page.
     */
    private fun onPrevClick(view: View) {
        curIndexInterval--
        updateChart()
    }

    /**
     * Likewise relies on the next button being disabled on the last page; curIndexInterval would
     * otherwise go past the end of intervals.
     */
    private fun onNextClick(view: View) {
        curIndexInterval++
        updateChart()
    }

    private fun onTakeAssessmentClick(view: View) {
        // Opens the assessment screen; intervals are only loaded in onViewCreated, so new results
        // show up once this fragment's view is created again.
        startActivity(
            Intent(
                context,
                Act_assessment_satisfaction::class.java
            )
        )
    }

    /**
     * Splits the stored satisfactions into groups of seven, in the order the helper returns them.
     * Each full group is sorted before it is stored. The last group may be partial; an empty one
     * is added only when there are no satisfactions, so intervals always has at least one element.
     */
    fun loadIntervals() {
        // getUniqueSatisfactions gives the order that grouping follows; only the sort inside each
        // full group changes it.
        val dbHelper = UserDataDbHelper(requireActivity())
        val satisfactions = dbHelper.getUniqueSatisfactions()
        intervals = ArrayList()
        var interval = ArrayList<AssessmentSatisfaction>()
        for (satisfaction in satisfactions) {
            interval.add(satisfaction)
            // For example 16 satisfactions give two full groups of seven and a last group of two,
            // and the index then points at that last group.
            if (interval.size == 7) {
                interval.sortBy { it.date }
                intervals?.add(interval)
                interval = ArrayList<AssessmentSatisfaction>()
            }
        }

        // A partial last group is added unsorted, unlike full groups, so its order is the helper's
        // order.
        if (interval.isNotEmpty() || intervals!!.isEmpty()) intervals?.add(interval)
        curIndexInterval = intervals!!.size - 1
    }

    fun updateChart() {
        // Throws if curIndexInterval is out of range, which the navigation buttons are set up to
        // prevent.
        val interval = intervals!![curIndexInterval]
        // Default-locale formatter producing month/day labels such as 03/07.
        val dateFormat = SimpleDateFormat("MM/dd")

        val entries = ArrayList<Entry>()

        //limiting view to max 7 split-intervals
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setAxisMinimum(0f)
        requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
            .setAxisMaximum(6f)

        // A full page maps item i to x = i, so the earlier date sits on the left once the group is
        // sorted by date in loadIntervals.
        if (interval.size == 7) {
            for (i in interval.indices) {
                val intervalItem = interval[i]
                val calendar = Calendar.getInstance()
                calendar.setTimeInMillis(intervalItem.date)
                entries.add(Entry(i.toFloat(), intervalItem.score.toFloat()))
            }
            // The formatter looks up the item at the slot's x, which is valid for any x from 0 to
            // 6 on a full page.
            requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
                .setValueFormatter { f: Float, a: AxisBase? ->
                    formatDateLabel(
                        interval,
                        dateFormat,
                        f,
                        a
                    )
                }
        } else {
            // A partial page is filled from the right: item index 0 goes to x = 6, index 1 to x =
            // 5, and so on, so two items use x = 6 and 5.
            var i = 6
            val xAxisValues = ArrayList<String?>()
            for (index in interval.indices) {
                i = 6 - index
                val curInterval = interval[index]
                val c = Calendar.getInstance()
                c.setTimeInMillis(curInterval.date)

                entries.add(Entry(i.toFloat(), curInterval.score.toFloat()))

                // Labels are stored as formatted text, not dates, so the sort below orders them by
                // month then day as strings.
                xAxisValues.add(dateFormat.format(curInterval.date))
            }
            // The "MM/dd" strings are sorted as text. Blank labels are then added at the front
            // until there are seven, so each label index matches its x slot. For example, three
            // items fill x = 6, 5 and 4, four blanks are added, and the dates sit at indices 4 to
            // 6.
            xAxisValues.sortBy { it }
            // An empty group gets seven blanks, one for each slot, and has no entries to label.
            while (xAxisValues.size < 7) xAxisValues.add(0, "")
            // After padding, the list always has seven labels, matching the seven x slots read by
            // formatLabel.
            requireView().findViewById<LineChart>(ViewIds.satisfactionChart).getXAxis()
                .setValueFormatter { f: Float, a: AxisBase? ->
                    formatLabel(
                        xAxisValues,
                        f,
                        a
                    )
                }
        }
        val dataSetSet: LineData
        // An empty page only happens when there are no stored satisfactions at all, since
        // loadIntervals adds an empty group only in that case.
        if (entries.isNotEmpty()) {
            // Entries from the partial branch arrive in descending x; sorting them ascending gives
            // MPAndroidChart the x order it needs to draw a line data set.
            entries.sortWith { i: Entry, ii: Entry ->
                i.x.compareTo(ii.x)
            }
            val set1: LineDataSet
            set1 = LineDataSet(entries, "")
            // Black circles with white holes on a white line; the white line colour assumes a
            // darker chart background.
            set1.setCircleColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
            set1.setColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
            set1.setCircleHoleColor(
                ContextCompat.getColor(
                    requireActivity(),
                    android.R.color.white
                )
            )
            set1.setLineWidth(2f)
            set1.setCircleRadius(6f)
            set1.setCircleHoleRadius(4f)
            set1.setDrawCircleHole(true)
            // Point values are hidden; the scores are shown in the list below instead.
            set1.setDrawValues(false)

            dataSetSet = LineData(set1)
            requireView().findViewById<LineChart>(ViewIds.satisfactionChart).setData(dataSetSet)
            // notifyDataSetChanged recomputes axis ranges from the new data and invalidate then
            // redraws the chart.
            requireView().findViewById<LineChart>(ViewIds.satisfactionChart).notifyDataSetChanged()
            requireView().findViewById<LineChart>(ViewIds.satisfactionChart).invalidate()
        } else {
            // Setting an empty LineData clears any page drawn earlier so old points do not stay on
            // screen.
            requireView().findViewById<LineChart>(ViewIds.satisfactionChart)
                .setData(LineData(ArrayList()))
            requireView().findViewById<LineChart>(ViewIds.satisfactionChart).notifyDataSetChanged()
            requireView().findViewById<LineChart>(ViewIds.satisfactionChart).invalidate()
        }
        // Buttons and list are refreshed on every redraw so they always match curIndexInterval.
        updateNavigationButtons()
        showSatisfactionList(interval)
    }

    private fun formatDateLabel(
        interval: ArrayList<AssessmentSatisfaction>,
        dateFormat: SimpleDateFormat,
        f: Float,
        a: AxisBase?
    ): String {
        // Indexes the page by the truncated x value, so this formatter is only valid while the
        // page has seven items.
        return dateFormat.format(interval[f.toInt()].date)
    }

    private fun formatLabel(
        xAxisValues: ArrayList<String?>,
        f: Float,
        a: AxisBase?
    ): String {
        // The non-null assertion holds because every stored label is a formatted date or an empty
        // string.
        return xAxisValues[f.toInt()]!!
    }

    fun updateNavigationButtons() {
        // With a single page there is nowhere to go, so the whole navigation row is hidden;
        // nothing here makes it visible again.
        if (intervals!!.size == 1) {
            requireView().findViewById<LinearLayout>(ViewIds.intervalNavigation).visibility =
                View.GONE
        } else {
            // Both buttons are reset first, so the one dimmed on the previous page becomes active
            // again before the edge check below.
            requireView().findViewById<ImageViewClickable>(ViewIds.prevIntervalButton).alpha = 1.0f
            requireView().findViewById<ImageViewClickable>(ViewIds.nextIntervalButton).alpha = 1.0f
            requireView().findViewById<ImageViewClickable>(ViewIds.prevIntervalButton).setEnabled(true)
            requireView().findViewById<ImageViewClickable>(ViewIds.nextIntervalButton).setEnabled(true)

            // Only one edge can match, since this branch runs only with two or more pages, where
            // the first and last indexes differ.
            if (curIndexInterval == 0) {
                requireView().findViewById<ImageViewClickable>(ViewIds.prevIntervalButton).alpha =
                    0.4f
                requireView().findViewById<ImageViewClickable>(ViewIds.prevIntervalButton)
                    .setEnabled(false)
            } else if (curIndexInterval == intervals!!.size - 1) {
                requireView().findViewById<ImageViewClickable>(ViewIds.nextIntervalButton).alpha =
                    0.4f
                requireView().findViewById<ImageViewClickable>(ViewIds.nextIntervalButton)
                    .setEnabled(false)
            }
        }
    }

    fun showSatisfactionList(list: ArrayList<AssessmentSatisfaction>) {
        // Placeholder item at the top of the list; copied so the interval shown in the chart is not changed
        val items = ArrayList(list)
        items.add(0, AssessmentSatisfaction(-1, -1))
        // A new adapter is built on each redraw, replacing the one for the previous page.
        val adapter = AssessmentSatisfactionAdapter(requireActivity(), items)

        requireView().findViewById<RecyclerView>(ViewIds.satisfactionList).adapter = adapter
    }
}
