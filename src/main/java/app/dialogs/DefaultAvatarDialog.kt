/*
 * Shows the avatar from the stored profile, with a spoken name read from a JSON asset, and
 * confirms the choice to the LoveNotesStartupFragment given through setFragment. onViewCreated
 * sizes the round image, fills it from the profile, and wires the OK button to dismiss the dialog
 * and notify that fragment. Views come from getCachedView, which keeps lookups in viewCache until
 * onDestroyView.
 */
package app.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import app.fragments.tabs.LoveNotesStartupFragment
import app.res.ViewIds
import de.hdodenhof.circleimageview.CircleImageView
import gov.va.mobilehealth.ncptsd.couplescoach.R
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import org.json.JSONObject

class DefaultAvatarDialog : DialogFragment() {
    /**
     * Must be assigned through setFragment before OK is pressed. Otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var frag: LoveNotesStartupFragment
    val viewCache = mutableMapOf<Int, View>()

    fun setFragment(frag: LoveNotesStartupFragment) { this.frag = frag }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_frag_default_avatar, container, false).also { dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE) }

    override fun onStart() {
        super.onStart()
        dialog?.let { it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On a 1080 px wide screen this is 1080 / 2.7 = 400 px, used for both width and height so
        // the circle stays round.
        val imgWidth = (CoachUtils.getRealScreenWidth(activity) / 2.7).toInt()

        (getCachedView(ViewIds.defaultAvatarImage) as CircleImageView).layoutParams.width = imgWidth
        (getCachedView(ViewIds.defaultAvatarImage) as CircleImageView).layoutParams.height = imgWidth

        // If no profile loads, the image keeps the layout's default and no asset is read.
        // JSONObject.getString throws if the avatar key is absent from the asset.
        CoachHelpers.loadProfile(requireContext())?.let { profile ->
            val data = CoachUtils.readAssetText(requireContext(), AppConstants.avatarNamesFile())
            val dataObj = JSONObject(data)
            // myAvatar is used twice: as the JSON key for the spoken name and as the drawable
            // name.
            val defaultAvatarName = dataObj.getString(profile.myAvatar!!)
            val id: Int = CoachUtils.getDrawableResourceId(requireContext(), profile.myAvatar!!)

            (getCachedView(ViewIds.defaultAvatarImage) as CircleImageView).setImageResource(id)
            (getCachedView(ViewIds.defaultAvatarImage) as CircleImageView).contentDescription = defaultAvatarName
        }
        // Setting any listener marks the root clickable, so taps on it are consumed by the root.
        getCachedView(ViewIds.defaultAvatarRoot)!!.setOnClickListener {
            // intentionally does nothing
        }
        (getCachedView(ViewIds.defaultAvatarOkButton) as AppCompatButton).setOnClickListener {
            // The dialog is dismissed first, then the fragment is told the avatar step is
            // complete.
            dismiss()
            frag.notifyParentDone()
        }
        LevelTheme.applyLevelButtonStyle(requireActivity(), getCachedView(ViewIds.defaultAvatarOkButton) as AppCompatButton)
        // The background is made transparent after setup here, not in onCreateView as in the
        // sibling dialogs.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * A missing view returns null from the whole method through the inline lambda and is not
     * cached, so it is searched for again next time.
     */
    fun getCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            this.view?.findViewById(id) ?: return null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
