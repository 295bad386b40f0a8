/*
 * Shows one picture message card: a scaled image with rounded corners and its text, selectable by
 * tap. The Choice comes from the arguments that newInstance writes. The host activity must be
 * Act_picture_messages, because onCreate casts to it and a tap passes the choice to its
 * selectMessage. The card's background and spoken description follow message.isSelected at the
 * moment the view is built.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.squareup.picasso.Picasso
import app.model.content.Choice
import app.res.ViewIds
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_picture_messages
import gov.va.mobilehealth.ncptsd.couplescoach.storage.BaseFragment
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.CCAccessibility.LinearLayoutClickable
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

class PictureMessageFragment : BaseFragment() {

    lateinit var message: Choice
    lateinit var act: Act_picture_messages


    companion object {

        fun newInstance(message: Choice): PictureMessageFragment {

            val fragment = PictureMessageFragment()

            val args = Bundle()
            // Stored under the "message" key, which onCreate reads back.
            args.putSerializable("message", message)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        act = activity as Act_picture_messages
        // Throws if the arguments hold no Choice, so the fragment must be created through
        // newInstance.
        message = arguments?.getSerializable("message") as Choice
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_ln_photo_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val margin = resources.getDimensionPixelSize(R.dimen.padding_mlarge)

        // Six margins are taken off the real screen width: with a 1080 px screen and a 48 px
        // margin this gives 1080 - 288 = 792 px.
        val my_width = CoachUtils.getRealScreenWidth(requireActivity()) - margin * 2 - margin * 2 - margin * 2

        requireView().findViewById<ImageView>(ViewIds.ln_photo_message_img).layoutParams.width = my_width

        // The height is 60 percent of the width, so a width of 792 px gives (792 * 0.6).toInt() =
        // 475 px.
        val my_height = (my_width * 0.6).toInt()

        requireView().findViewById<ImageView>(ViewIds.ln_photo_message_img).layoutParams.height = my_height

        val drawableResourceId = CoachUtils.getDrawableResourceId(requireActivity(), message.image)

        // The rounded corners use radius 16 and margin 2. centerCrop with resize fills the
        // computed box, and onlyScaleDown stops smaller images from being enlarged.
        Picasso.get()
            .load(drawableResourceId)
            .transform(RoundedCornersTransformation(16, 2))
            .centerCrop().resize(my_width, my_height).onlyScaleDown()
            .into(requireView().findViewById<ImageView>(ViewIds.ln_photo_message_img))

        requireView().findViewById<AppCompatTextView>(ViewIds.ln_photo_message_txt).text = message.message
        requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_photo_message_layout).setOnClickListener { v -> onMessageClicked(v) }

        // A selected card gets the level theme border, and the selected word is added to its
        // description so screen readers announce the state.
        if (message.isSelected) {
            requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_photo_message_layout)
                .contentDescription = getString(R.string.picture_message) + " " + message.message + " " + getString(R.string.selected)
            requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_photo_message_layout)
                .setBackgroundResource(LevelTheme.getButtonBorderDrawable(requireActivity()))
        } else {
            requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_photo_message_layout)
                .contentDescription = getString(R.string.picture_message) + " " + message.message
            requireView().findViewById<LinearLayoutClickable>(ViewIds.ln_photo_message_layout)
                .setBackgroundResource(R.drawable.button_less_border_complete_white)
        }
    }

    private fun onMessageClicked(v: View) {
        // The activity handles the selection; this fragment does not redraw itself here.
        act.selectMessage(message)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
