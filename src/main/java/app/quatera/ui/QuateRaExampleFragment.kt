/*
 * Shows an example screen for one quiz question. newInstance stores four values in the arguments
 * Bundle, and onCreate reads them back under the same keys. onViewCreated picks a pair of titles
 * and images by question number, passes the content text to ContentRenderer to fill a linear
 * layout, and labels the button. Tapping the button starts the suggestions activity and passes the
 * refresher text along.
 */
package app.quatera.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_tool_suggestions
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.storage.ContentRenderer
import gov.va.mobilehealth.ncptsd.couplescoach.R

class QuateRaExampleFragment : BaseFragment() {

	/**
	 * Selects which title and image pair is shown. Only 0, 1 and 2 are handled; any other value
	 * leaves the layout's own titles and images as they are.
	 */
	private var questionNumber: Int = 0

	/**
	 * Set in onCreate from the arguments. Because these three are lateinit, reading one before
	 * then, or on a fragment built without newInstance, throws.
	 */
	lateinit var content: String
	lateinit var button: String
	lateinit var refresher: String


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			questionNumber = it.getInt("number")
			// The !! makes a missing key fail here with a NullPointerException rather than later
			// in onViewCreated.
			content = it.getString("content")!!
			button = it.getString("button")!!
			refresher = it.getString("refresher")!!
		}
	}


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.frag_love_quiz_example, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val view_example_title1 = view.findViewById<TextView>(R.id.view_example_title1)
		val view_example_title2 = view.findViewById<TextView>(R.id.view_example_title2)
		val view_example_mage1 = view.findViewById<ImageView>(R.id.view_example_mage1)
		val view_example_image2 = view.findViewById<ImageView>(R.id.view_example_image2)
		val love_quiz_example_layout_content = view.findViewById<LinearLayout>(R.id.love_quiz_example_layout_content)
		val view_example_parent_button = view.findViewById<TextView>(R.id.view_example_parent_button)
		when (questionNumber) {
			0 -> {
				view_example_title1.setText(R.string.being_helpful)
				view_example_title2.setText(R.string.quality_time)
				view_example_mage1.setImageResource(R.drawable.service)
				view_example_image2.setImageResource(R.drawable.time)
			}
			1 -> {
				view_example_title1.setText(R.string.emotional_intimacy)
				view_example_title2.setText(R.string.gifts_thoughtfulness)
				view_example_mage1.setImageResource(R.drawable.emotion)
				view_example_image2.setImageResource(R.drawable.gifts)
			}
			2 -> {
				view_example_title1.setText(R.string.physical_affection)
				view_example_title2.setText(R.string.kind_words)
				view_example_mage1.setImageResource(R.drawable.affection)
				view_example_image2.setImageResource(R.drawable.kind_words)
			}
		}

		// Renders the content string as child views inside the content layout, with normal text
		// size, large padding and black text.
		ContentRenderer.renderContent(
			requireActivity(),
			layoutInflater,
			love_quiz_example_layout_content,
			content,
			R.dimen.txt_normal,
			R.dimen.padding_large,
			android.R.color.black,
			false
		)

		view_example_parent_button.let {
			it.text = button
			it.setOnClickListener { openSuggestions(it) }
		}
	}


	companion object {
		/**
		 * The keys written here must match those read in onCreate. Keeping the values in the
		 * arguments Bundle lets the system recreate the fragment with the same values.
		 */
		fun newInstance(number: Int, content: String, button: String, refresher: String): QuateRaExampleFragment {
			val fragment = QuateRaExampleFragment()
			fragment.arguments = Bundle().also {
				it.putInt("number", number)
				it.putString("content", content)
				it.putString("button", button)
				it.putString("refresher", refresher)
			}
			return fragment
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}


	/**
	 * The refresher text travels as the "suggestions" extra, so the opened activity gets whatever
	 * was passed to newInstance.
	 */
	private fun openSuggestions(v: View) {
		val i = Intent(requireActivity(), Act_tool_suggestions::class.java)
		i.putExtra("suggestions", refresher)
		startActivity(i)
	}
}
