/*
 * Renders love-note Notification records as a two-sided list, picking the own or partner row
 * layout from each record's enabled flag. Each holder sizes its avatar to a ninth of the real
 * screen width and caps its bubble width to what remains. onBindViewHolder sets the avatar, the
 * date and the click handling, then hands off to bindMessage. bindMessage parses the record's JSON
 * data and inflates one of four content layouts into the bubble container: sticker, question,
 * sentiment or picture message. Questions are looked up by index in the questions list, and avatar
 * display names come from a JSON asset read once at construction.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.content.Question
import com.bumptech.glide.Glide
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_cta_badge
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Act_home
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_question_answers
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_love_notes.Act_question_select_answer
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.BoundedLinearLayout
import gov.va.mobilehealth.ncptsd.couplescoach.storage.CoachContent
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.storage.LevelTheme
import gov.va.mobilehealth.ncptsd.couplescoach.Data.Notification
import gov.va.mobilehealth.ncptsd.couplescoach.Data.UserProfile
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONException
import org.json.JSONObject

class LoveNotesAdapter(
    val activity: Activity,
    private val items: ArrayList<Notification>?,
    private val profile: UserProfile?,
    private var questions: ArrayList<Question>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Maps avatar keys to display names. It is read from assets synchronously when the adapter is
     * built, and getString throws JSONException for a key the file lacks.
     */
    private val strings = JSONObject(CoachUtils.readAssetText(activity, AppConstants.avatarNamesFile()))
    private val viewTypeOwn = 0
    private val viewTypePartner = 1
    /**
     * 95% of padding_large; for example, 40px gives 38px. The bubble and content widths below
     * subtract multiples of this value.
     */
    val spacing =
        (activity.resources.getDimensionPixelSize(R.dimen.padding_large) * 0.95f).toInt()
    /**
     * Avatar edge length, a ninth of the real screen width; a 1080px screen gives 120px.
     */
    val itemSize = CoachUtils.getRealScreenWidth(activity) / 9

    override fun getItemCount() = items!!.size

    /**
     * An enabled record is drawn as the user's own note, and anything else as the partner's.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items!![position].enabled) {
            viewTypeOwn
        } else {
            viewTypePartner
        }
    }

    /**
     * Holder for the user's own notes. Its init squares the avatar to itemSize and bounds the
     * bubble at screen width minus two avatars and four spacings, so 1080 - 240 - 152 = 688px. It
     * also sets the spacer to itemSize plus padding_large, e.g. 120 + 40 = 160px.
     */
    inner class OwnNoteHolder(view: View, context: Context) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_my_love_note_layout)
        val image: CircleImageView = itemView.findViewById(R.id.item_my_love_note_image)
        val container: BoundedLinearLayout =
            itemView.findViewById(R.id.item_my_love_note_container)
        val dateText: AppCompatTextView = itemView.findViewById(R.id.item_my_love_note_date)
        private val spacer: Space = itemView.findViewById(R.id.item_my_love_note_space)

        init {
            image.layoutParams.width = itemSize
            image.layoutParams.height = itemSize
            container.setmBoundedWidth(
                CoachUtils.getRealScreenWidth(activity) - (itemSize * 2) - (spacing * 4)
            )
            val margin = context.resources.getDimensionPixelSize(R.dimen.padding_large)
            spacer.layoutParams.width = itemSize + margin
        }
    }

    /**
     * Partner-side holder with the same sizing rules as OwnNoteHolder; only the layout ids differ.
     */
    inner class PartnerNoteHolder(view: View, context: Context) : RecyclerView.ViewHolder(view) {
        val layout: LinearLayout = itemView.findViewById(R.id.item_partner_love_note_layout)
        val image: CircleImageView = itemView.findViewById(R.id.item_partner_love_note_image)
        val container: BoundedLinearLayout =
            itemView.findViewById(R.id.item_partner_love_note_container)
        val dateText: AppCompatTextView = itemView.findViewById(R.id.item_partner_love_note_date)
        private val spacer: Space = itemView.findViewById(R.id.item_partner_love_note_space)

        init {
            image.layoutParams.width = itemSize
            image.layoutParams.height = itemSize
            container.setmBoundedWidth(
                CoachUtils.getRealScreenWidth(activity) - (itemSize * 2) - (spacing * 4)
            )
            val margin = context.resources.getDimensionPixelSize(R.dimen.padding_large)
            spacer.layoutParams.width = itemSize + margin
        }
    }

    /**
     * The layout is inflated against the parent with attachToRoot false, since RecyclerView
     * attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeOwn) {
            OwnNoteHolder(
                LayoutInflater.from(activity).inflate(R.layout.item_my_love_note, parent, false),
                activity
            )
        } else {
            PartnerNoteHolder(
                LayoutInflater.from(activity)
                    .inflate(R.layout.item_partner_love_note, parent, false), activity
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val note = items!![position]

        // The profile must be non-null here; it is asserted before the avatar is read.
        if (holder is OwnNoteHolder) {

            // The avatar description is set only when an avatar key exists, and its name comes
            // from the asset map.
            if (profile!!.myAvatar != null) {
                val name = strings.getString(profile.myAvatar!!)
                holder.image.contentDescription = "${name}, your avatar double tap to change"
            }

            val request =
                Glide.with(activity)
                    .load(
                        CoachUtils.getDrawableResourceId(
                            activity,
                            profile.myAvatar
                        )
                    )
            request.into(holder.image)

            holder.dateText.text =
                CoachUtils.formatDate(note.date)

            // Tapping the user's own avatar opens the avatar chooser of the hosting screen. Only
            // Act_home and Act_cta_badge respond; in any other activity the tap does nothing.
            holder.image.setOnClickListener {
                if (activity is Act_home) {
                    activity.launchAvatarChooser()
                } else if (activity is Act_cta_badge) {
                    activity.openChooseAvatar()
                }
            }

            // The record's data string is parsed fresh on every bind, so malformed JSON throws
            // from this call.
            bindMessage(
                holder.layout, holder.container, note.id, JSONObject(
                    note.data
                ), note.date, true
            )
        }
        else if (holder is PartnerNoteHolder) {

            // Both the partner image and its description are set only when the profile has a
            // partner avatar key.
            if (profile!!.partnerAvatar != null) {
                val name = strings.getString(profile.partnerAvatar!!)
                holder.image.contentDescription = "${name}, partner avatar"

                Glide.with(activity)
                    .load(
                        CoachUtils.getDrawableResourceId(
                            activity,
                            profile.partnerAvatar
                        )
                    )
                    .into(holder.image)
            }

            holder.dateText.text =
                CoachUtils.formatDate(note.date)

            bindMessage(
                holder.layout, holder.container, note.id, JSONObject(
                    note.data
                ), note.date, false
            )
        }
    }

    /**
     * Clears the bubble container and fills it with one view chosen by the "type" field. Each type
     * needs its own keys: stickerId for stickers; hasAnswered and indexOfQuestion (plus
     * indexOfAnswer once answered) for questions; sentiment and message for sentiments; and
     * pictureId for everything else. A missing key throws JSONException.
     */
    @Throws(JSONException::class)
    fun bindMessage(
        layout: ViewGroup, container: ViewGroup, id: String, jData: JSONObject,
        date: Long, isOwn: Boolean
    ) {
        // Fraction of the bubble width given to a sticker image; the other branches do not use it.
        val imageSize = 0.8
        val layoutInflater = activity.layoutInflater
        val type = jData.getString("type")
        var layoutView: View

        // Holders are recycled, so earlier content is removed first. Without this, each bind would
        // stack another view in the bubble.
        container.removeAllViews()

        if (type == AppConstants.stickerType) {
            val stickerId = jData.getInt("stickerId")

            // Same bubble width as the holders use; at 1080px, 688 * 0.8 = 550.4 becomes a 550px
            // square sticker.
            val width =
                CoachUtils.getRealScreenWidth(activity) - (itemSize * 2) - (spacing * 4)
            val size = width * imageSize

            layoutView = layoutInflater.inflate(R.layout.ln_layout_sticker, null)
            val img = layoutView.findViewById<ImageView>(R.id.ln_sticker_img)
            val record = CoachContent.loadEmoji(activity, stickerId)
            val resourceId =
                CoachUtils.getDrawableResourceId(activity, record.image)

            img.layoutParams.width = size.toInt()
            img.layoutParams.height = size.toInt()

            // A zero resource id skips loading and leaves the image view without a picture.
            if (resourceId != 0) {
                // Rounds the corners (radius 20, margin 4) and center-crops into the square.
                // onlyScaleDown keeps smaller drawables from being enlarged.
                Picasso.get().load(resourceId)
                    .transform(RoundedCornersTransformation(20, 4))
                    .centerCrop()
                    .resize(size.toInt(), size.toInt())
                    .onlyScaleDown()
                    .into(img)
            }
            // Reads as the sticker label, the sticker's own description, then a new line with the
            // sent label and date-time.
            layout.contentDescription =
                "${activity.getString(R.string.sticker_message)} ${record.contentDescription}\n${activity.getString(
                    R.string.sent
                )}"
                    .plus(
                        CoachUtils.formatDateTime(date)
                    )

        }
        else if (type == AppConstants.getQuestionRecordType()) {
            val hasAnswered = jData.getBoolean("hasAnswered")
            // This index selects from the questions list passed to the constructor, so it must be
            // within that list's bounds.
            val position = jData.getInt("indexOfQuestion")
            val question = questions[position]
            if (hasAnswered) {
                // Indexes the chosen question's answers, so it must be in range for that question.
                val answerIndex = jData.getInt("indexOfAnswer")
                val answer = question.answers[answerIndex]

                layoutView = layoutInflater.inflate(R.layout.ln_layout_survey_answered, null)
                val txt = layoutView.findViewById<AppCompatTextView>(R.id.ln_survey_txt)
                val txtAnswer = layoutView.findViewById<AppCompatTextView>(R.id.ln_survey_txt_answer)
                txt.text = question.question
                txtAnswer.text = answer
                layout.contentDescription =
                    (activity.getString(R.string.question) + " " + question.question + "\n" +
                            activity.getString(R.string.answer) + " " + answer + " " +
                            activity.getString(R.string.sent) +
                            CoachUtils.formatDateTime(date))
            }
            else {
                // For an unanswered question, the button's label and target depend on whose note
                // this is.
                layoutView = layoutInflater.inflate(R.layout.ln_layout_survey_to_answer, null)
                val txt = layoutView.findViewById<AppCompatTextView>(R.id.ln_survey_txt)
                val btn = layoutView.findViewById<AppCompatButton>(R.id.ln_survey_btn)
                txt.text = question.question
                LevelTheme.applyLevelButtonStyle(activity, btn)

                // On the user's own question, the button opens Act_question_answers with the
                // question. On a partner's question, it opens Act_question_select_answer with the
                // question, the note id and the raw JSON text.
                if (isOwn) {

                    btn.setText(R.string.see_options)
                    btn.contentDescription = activity.getString(R.string.see_options)
                    btn.setOnClickListener {
                        val intent =
                            Intent(activity, Act_question_answers::class.java)
                        intent.putExtra("question", question)
                        activity.startActivity(intent)
                    }
                } else {

                    btn.setText(R.string.answer_question)
                    btn.contentDescription = activity.getString(R.string.answer_question)
                    btn.setOnClickListener {
                        val intent = Intent(
                            activity,
                            Act_question_select_answer::class.java
                        )
                        intent.putExtra("question", question)
                        intent.putExtra("id", id)
                        intent.putExtra("data", jData.toString())
                        activity.startActivity(intent)
                    }
                }

                layout.contentDescription = (activity.getString(R.string.question) + " " +
                        question.question + " " + activity.getString(R.string.sent) +
                        CoachUtils.formatDateTime(date))
            }
        }
        else if (type == AppConstants.sentimentType) {
            val sentimentId = jData.getString("sentiment")
            val resourceId =
                CoachContent.getSentimentIcon(sentimentId)
            val message = jData.getString("message")
            // Sentiment sizing starts from the screen minus the two avatars and then removes five
            // spacings. At 1080px that is 840 - 152 - 38 = 650px for the square icon, and the text
            // gets 650 - 38 = 612px.
            val width =
                CoachUtils.getRealScreenWidth(activity) - (itemSize * 2)
            val innerSpace = spacing * 4
            val size = width - innerSpace - spacing

            layoutView = layoutInflater.inflate(R.layout.ln_layout_sentiment, null)
            val img = layoutView.findViewById<ImageView>(R.id.ln_sentiment_img)
            val txt = layoutView.findViewById<AppCompatTextView>(R.id.ln_sentiment_txt)

            img.layoutParams.width = size.toInt()
            img.layoutParams.height = size.toInt()
            txt.layoutParams.width = size.toInt() - spacing
            txt.text = message

            // As with stickers, an unresolved icon id (zero) leaves the image empty while the
            // message text is still shown.
            if (resourceId != 0) {
                Picasso.get().load(resourceId)
                    .transform(RoundedCornersTransformation(20, 4))
                    .centerCrop()
                    .resize(size.toInt(), size.toInt())
                    .onlyScaleDown()
                    .into(img)
            }
            // Spoken as the sentiment label and message, then the sent label followed directly by
            // the date-time.
            layout.contentDescription = activity.getString(R.string.sentiment) + " " + message + " " +
                    activity.getString(R.string.sent) +
                    CoachUtils.formatDateTime(date)
        }
        else {
            // Any type not matched above is drawn as a picture message. The record for pictureId
            // is asserted non-null, so an unknown id throws here.
            val questionId = jData.getInt("pictureId")
            val record = CoachContent.loadQuestion(activity, questionId)!!
            val imageName = record.image
            val message = record.message
            val width =
                CoachUtils.getRealScreenWidth(activity) - (itemSize * 2)
            val innerSpace = spacing * 4
            val size = width - innerSpace - spacing

            layoutView = layoutInflater.inflate(R.layout.ln_layout_message, null)
            val img = layoutView.findViewById<ImageView>(R.id.ln_message_img)
            val txt = layoutView.findViewById<AppCompatTextView>(R.id.ln_message_txt)

            // The image name is lowercased before lookup because Android resource names are
            // lowercase.
            val resourceId =
                CoachUtils.getDrawableResourceId(
                    activity,
                    imageName.lowercase()
                )

            img.layoutParams.width = size.toInt()
            // Picture height is 60% of its width; a 650px width gives 390px. The Picasso resize
            // below uses the same ratio.
            img.layoutParams.height = (size * 0.6).toInt()
            txt.layoutParams.width = size.toInt() - spacing
            txt.text = message

            layout.contentDescription = activity.getString(R.string.picture_message) + " " + message +
                    " " + activity.getString(R.string.sent) +
                    CoachUtils.formatDateTime(date)

            if (resourceId != 0) {
                Picasso.get().load(resourceId)
                    .transform(RoundedCornersTransformation(20, 4))
                    .centerCrop()
                    .resize(size.toInt(), (size * 0.6).toInt())
                    .onlyScaleDown()
                    .into(img)
            }
        }
        // The one content view built above becomes the container's only child.
        container.addView(layoutView)
    }
}
