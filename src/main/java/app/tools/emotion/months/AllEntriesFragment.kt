package app.tools.emotion.months

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.ViewIds
import app.adapters.EmotionAdapter
import app.model.Rating
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_flow
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.TMonth as MonthRange
import gov.va.mobilehealth.ncptsd.couplescoach.R
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Lists emotion check entries one calendar month at a time. The month comes from the "curMonth"
 * argument, or else defaults to the newest month that has entries.
 */
class AllEntriesFragment : BaseFragment() {
    private var selectedMonth: MonthRange? = null
    lateinit var months: ArrayList<MonthRange>
    lateinit var act: Act_emotion_detector


    /**
     * Start the detector flow to begin a new emotion check
     */
    private fun onHowFeelClick(v: View) {
        startActivity(Intent(requireActivity(), Act_emotion_detector_flow::class.java))
    }

    /**
     * Called when dates layout is clicked
     */
    private fun onMonthsLayoutClick(view: View) {
        // months is set by groupEntriesByMonth, which only runs once at least one entry exists.
        if (::months.isInitialized && months.size > 1) { //Show the month picker only if there is more than one month to show
            showMonthPicker()
        }
    }

    /**
     * Called when a month has been selected from the month picker
     */
    private fun onMonthMenuItemSelected(item: MenuItem): Boolean {
        // The menu item id is the index into months, as assigned in showMonthPicker.
        selectedMonth = months[item.itemId]
        showSelectedMonth()
        return true
    }

    /**
     * Create an instance of this fragment
     */
    companion object Factory {
        fun newInstance(curMonth: MonthRange): AllEntriesFragment {
            val frag = AllEntriesFragment()
            val args = Bundle()
            args.putSerializable(
                "curMonth", curMonth
            )
            frag.arguments = args
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = activity as Act_emotion_detector
        if (arguments != null) {
            // A month passed through newInstance becomes the starting selection, and
            // groupEntriesByMonth keeps it rather than switching to the newest month.
            selectedMonth = arguments?.getSerializable("curMonth") as MonthRange
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_tool_ed_all_entries, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes an entry added in the detector flow appear when the user
        // returns here.
        loadEntries()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.allEntriesList).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.allEntriesList).setHasFixedSize(true)

        requireView().findViewById<AppCompatButton>(ViewIds.allEntriesHowFeelButton).setOnClickListener { v ->
            onHowFeelClick(v)
        }
        LevelTheme.applyLevelButtonStyle(
            requireActivity(),
            requireView().findViewById<AppCompatButton>(ViewIds.allEntriesHowFeelButton)
        )

        requireView().findViewById<RelativeLayout>(ViewIds.allEntriesMonthsLayout).setOnClickListener { v ->
            onMonthsLayoutClick(v)
        }
    }

    fun loadEntries() {
        val changeRepository = ChangeRepository(requireActivity())
        val allEntries = changeRepository.getAllEntries()
        if (allEntries.isNotEmpty()) {
            // Group entries by month and show the selected one
            groupEntriesByMonth(allEntries)
        }
    }
    /**
     * Builds one MonthRange per calendar month that holds at least one entry, using the default
     * time zone. An entry in a 30-day month gives day 1 00:00:00.000 to day 30 23:59:59.999.
     * allEmotions must not be empty, because months[0] is read below; loadEntries checks this.
     */
    fun groupEntriesByMonth(allEmotions: ArrayList<Rating>) {
        val monthEntries = mutableListOf<MonthRange>()
        for (entry in allEmotions) {
            var foundMatchingMonth = false
            for (monthEntry in monthEntries) {
                // Both bounds are inclusive. An entry inside an existing range adds nothing, so
                // each month appears once whatever the entry order.
                if (monthEntry.start <= entry.timestamp && entry.timestamp <= monthEntry.end) {
                    // Found matching month entry
                    foundMatchingMonth = true
                    break
                }
            }
            if (!foundMatchingMonth) {
                // No match found in monthEntries, create a new one
                val firstDayOfMonth = Calendar.getInstance()
                val lastDayOfMonth = Calendar.getInstance()

                // Set the timestamp for the first day of the month
                firstDayOfMonth.timeInMillis = entry.timestamp
                // The day is moved to the first of the entry's own month, and the time fields are
                // then cleared to midnight.
                firstDayOfMonth.set(Calendar.DAY_OF_MONTH, firstDayOfMonth.getActualMinimum(Calendar.DAY_OF_MONTH))
                firstDayOfMonth.set(Calendar.HOUR_OF_DAY, firstDayOfMonth.getActualMinimum(Calendar.HOUR_OF_DAY))
                firstDayOfMonth.set(Calendar.MINUTE, firstDayOfMonth.getActualMinimum(Calendar.MINUTE))
                firstDayOfMonth.set(Calendar.SECOND, firstDayOfMonth.getActualMinimum(Calendar.SECOND))
                firstDayOfMonth.set(Calendar.MILLISECOND, firstDayOfMonth.getActualMinimum(Calendar.MILLISECOND))

                // Set the timestamp for the last day of the month
                lastDayOfMonth.timeInMillis = entry.timestamp
                // The actual maximum depends on the entry's month, for example 28 or 29 in
                // February, so the end is the last millisecond of that month.
                lastDayOfMonth.set(Calendar.DAY_OF_MONTH, lastDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH))
                lastDayOfMonth.set(Calendar.HOUR_OF_DAY, lastDayOfMonth.getActualMaximum(Calendar.HOUR_OF_DAY))
                lastDayOfMonth.set(Calendar.MINUTE, lastDayOfMonth.getActualMaximum(Calendar.MINUTE))
                lastDayOfMonth.set(Calendar.SECOND, lastDayOfMonth.getActualMaximum(Calendar.SECOND))
                lastDayOfMonth.set(Calendar.MILLISECOND, lastDayOfMonth.getActualMaximum(Calendar.MILLISECOND))

                // Create the MonthRange object for the entire month
                val month = MonthRange(firstDayOfMonth.timeInMillis, lastDayOfMonth.timeInMillis)
                monthEntries.add(month)
            }
        }

        // Sort the entries by month start in descending order
        val sortedEntries = monthEntries.sortedWith(MonthStartComparator()).reversed()
        this.months = ArrayList(sortedEntries)

        // This defaults only when no month was passed in, so an explicit selection survives each
        // reload.
        if(selectedMonth==null) this.selectedMonth = months.get(0)
        showSelectedMonth()
    }
    // Custom comparator for sorting by month start in ascending order
    class MonthStartComparator : Comparator<MonthRange> {
        override fun compare(o1: MonthRange, o2: MonthRange): Int {
            return compareValues(o1.start, o2.start)
        }
    }


    /**
     * Show all emotion check entries in the month selected by the user. This happens when the user first opens this page
     * and also when changes the month from the set of months dropdown list
     */
    fun showSelectedMonth() {
        act.entryData = selectedMonth
        // This is non-null once onCreate or groupEntriesByMonth has set it.
        val monthRange = selectedMonth!!
        // The label is the full month name, an apostrophe, then a two-digit year, formatted in the
        // default locale.
        val monthFormat = SimpleDateFormat("MMMM")
        val yearFormat = SimpleDateFormat("yy")

        //Show selected month
        val monthTv = requireView().findViewById<TextView>(ViewIds.allEntriesMonthText)
        monthTv.text = CoachUtils.capitalize(
            monthFormat.format(monthRange.start) + " '" + yearFormat.format(
                monthRange.start
            )
        )

        CoachUtils.setDescription(
            act,
            requireView().findViewById(ViewIds.allEntriesMonthsLayout),
            CoachUtils.capitalize(
                monthFormat.format(monthRange.start) + " '" + yearFormat.format(
                    monthRange.start
                )
            )
        )

        //Show all entries for this month
        val changeRepository = ChangeRepository(requireActivity())
        val emotions = changeRepository.getEntriesBetween(monthRange.start, monthRange.end)
        val entryList = requireView().findViewById<RecyclerView>(ViewIds.allEntriesList)
        // A new adapter replaces the old one each time the month changes.
        entryList.adapter = EmotionAdapter(requireActivity(), emotions)
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Show a popup menu with a list of months available for the user to select from.
     */
    fun showMonthPicker() {
        val monthFormat = SimpleDateFormat("MMMM")
        val yearFormat = SimpleDateFormat("yy")

        //Initialize popup with all available months
        if (months != null) {
            val popup = PopupMenu(
                requireActivity(), requireView().findViewById(ViewIds.allEntriesMonthsLayout)
            )
            val monthCount = months!!.size
            // Each item's id and order equal its index in months, and onMonthMenuItemSelected
            // depends on that mapping.
            for (cnt in 0 until monthCount) {
                val month = months!![cnt]
                popup.menu
                    .add(-1, cnt, cnt, CoachUtils.capitalize(monthFormat.format(month.start) + " '" + yearFormat.format(month.start)))
            }
            popup.setOnMenuItemClickListener { item -> onMonthMenuItemSelected(item) }
            popup.show()
        }
    }

}
