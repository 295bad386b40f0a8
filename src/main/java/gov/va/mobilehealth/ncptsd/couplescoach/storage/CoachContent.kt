/*
 * Reads bundled JSON asset files through CoachUtils.readAssetText and turns them into content
 * model objects, and maps sentiment names to drawable resources. Each loader reads and parses its
 * asset again on every call, and no state is kept between calls, so they can be called in any
 * order. Malformed JSON or missing keys surface as JSONException from the org.json getters. The
 * emoji loaders join two assets: an array of emoji strings and an object whose keys are those
 * strings and whose values are their descriptions.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.Context
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CoachContent {

    companion object CoachContentReader {

        fun getSentimentIcon(sentiment: String): Int {
            // Matching is done on the lowercased name, so "Sad" and "SAD" both give sent_sad, and
            // "guilt or regret" is accepted as another name for guilt. Any name not listed,
            // "powerful" included, falls through to sent_powerful, so this never fails on an
            // unknown sentiment.
            return when(sentiment.lowercase()) {
                "afraid"            -> R.drawable.sent_afraid
                "excited"           -> R.drawable.sent_excited
                "joyful"            -> R.drawable.sent_joyful
                "loving"            -> R.drawable.sent_loving
                "mad"               -> R.drawable.sent_mad
                "sad"               -> R.drawable.sent_sad
                "calm"              -> R.drawable.sent_calm
                "guilt", "guilt or regret" -> R.drawable.sent_guilt
                "grateful"          -> R.drawable.sent_grateful
                "worried"           -> R.drawable.sent_worried
                else                -> R.drawable.sent_powerful
            }
        }

        fun loadQuestions(context: Context): ArrayList<app.model.content.Choice> {

            val choices = ArrayList<app.model.content.Choice>()

            val json = CoachUtils.readAssetText(context, AppConstants.questionsFile())

            // The questions asset must be a top-level array of objects. Each object needs an id, a
            // question and an image, or the getters below throw and no list is returned.
            val jsonArray = JSONArray(json)

            // Choices come out in the same order as the entries in the file.
            for(i in 0 until jsonArray.length()) {

                val jsonObj = jsonArray.getJSONObject(i)

                val id          = jsonObj.getInt("id")
                val question    = jsonObj.getString("question")
                val image       = jsonObj.getString("image")

                val choice = app.model.content.Choice(id, question, image)

                choices.add(choice)
            }

            return choices
        }

        fun loadQuestionSets(context: Context): ArrayList<app.model.content.Question> {

            val sets = ArrayList<app.model.content.Question>()

            val json = CoachUtils.readAssetText(context, AppConstants.questionSetsFile())

            val jsonArray = JSONArray(json)

            for(i in 0 until jsonArray.length()) {

                val jsonObj = jsonArray.getJSONObject(i)

                val answers = ArrayList<String>()

                val answersArray = jsonObj.getJSONArray("answers")
                // Answers keep their order from the file, so index 0 in the list is the first
                // answer written in the asset.
                for(ii in 0 until answersArray.length()) {
                    answers.add(answersArray.getString(ii))
                }

                val question    = jsonObj.getString("question")

                val set = app.model.content.Question(question, answers)

                sets.add(set)
            }

            return sets
        }

        fun loadSentiments(context: Context): ArrayList<app.model.content.Category> {

            val choices = ArrayList<app.model.content.Category>()

            val json = CoachUtils.readAssetText(context, AppConstants.sentimentsFile())

            val jsonArray = JSONArray(json)

            for (i in 0 until jsonArray.length()) {

                val jsonObj = jsonArray.getJSONObject(i)

                val subs = ArrayList<String>()

                // Each sentiment entry groups its sub-sentiment names under the "father" name. An
                // empty "subs" array yields a Category with an empty list.
                val subsArray = jsonObj.getJSONArray("subs")
                for (ii in 0 until subsArray.length()) {
                    subs.add(subsArray.getString(ii))
                }

                val father  = jsonObj.getString("father")
                val image   = jsonObj.getString("image")

                val choice = app.model.content.Category(father, image, subs)

                choices.add(choice)
            }

            return choices
        }

        @Throws(JSONException::class)
        fun loadQuestion(context: Context, id: Int): app.model.content.Choice? {

            val json = CoachUtils.readAssetText(context, AppConstants.questionsFile())

            val jsonArray = JSONArray(json)

            // A linear scan over the whole file on every call. For ids [1, 2, 2], asking for 2
            // returns the first entry with id 2. Asking for 7 scans all three and returns null.
            for(i in 0 until jsonArray.length()) {

                val jsonObj = jsonArray.getJSONObject(i)

                val idVal = jsonObj.getInt("id")

                // Non-matching entries are skipped before their other fields are read, so only the
                // matching entry needs a valid question and image.
                if(id != idVal) {
                    continue
                }

                val questionVal = jsonObj.getString("question")
                val imageVal = jsonObj.getString("image")

                // First matching id wins
                return app.model.content.Choice(idVal, questionVal, imageVal)
            }

            return null
        }

        @Throws(JSONException::class)
        fun loadEmoji(context: Context, index: Int): app.model.content.Icon {

            val emojiJson = CoachUtils.readAssetText(context, AppConstants.emojisFile())
            val contentDescJson = CoachUtils.readAssetText(context, AppConstants.emojiDescriptionsFile())

            val emojiLookup = JSONObject(contentDescJson)
            val jsonArray = JSONArray(emojiJson)

            // getString throws JSONException if index is outside the array, for example index 5 on
            // a five-emoji array. The next line also throws if the emoji has no entry in the
            // description lookup.
            val emoji = jsonArray.getString(index)
            val emojiContentDesc = emojiLookup.getString(emoji)

            val icon = app.model.content.Icon(emoji, emojiContentDesc)

            return icon
        }

        fun loadEmojis(context: Context): ArrayList<app.model.content.Icon> {

            val icons = ArrayList<app.model.content.Icon>()

            val emojiJson = CoachUtils.readAssetText(context, AppConstants.emojisFile())
            val contentDescJson = CoachUtils.readAssetText(context, AppConstants.emojiDescriptionsFile())

            val emojiLookup = JSONObject(contentDescJson)
            val jsonArray = JSONArray(emojiJson)

            // Icons follow the order of the emoji array. A single emoji without a description
            // throws and aborts the whole list, rather than skipping that emoji.
            for (i in 0 until jsonArray.length()) {

                val emoji = jsonArray.getString(i)
                val emojiContentDesc = emojiLookup.getString(emoji)

                val icon = app.model.content.Icon(emoji, emojiContentDesc)

                icons.add(icon)
            }

            return icons
        }
    }


}
