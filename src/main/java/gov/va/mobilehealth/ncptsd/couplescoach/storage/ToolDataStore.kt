/*
 * Loads tool content from bundled JSON assets, reads and deletes per-tool objects stored in the
 * app's internal files, compares two people's quiz answers, seeds packing lists into
 * ChangeRepository and picks the Activity to open for a tool id. Every member sits in the
 * companion object and works from a passed Context or Activity, so nothing is kept between calls.
 * The JSON loaders read CONTENT_PATH plus a tool id plus a suffix, parse it with org.json and turn
 * each array entry into a model object. Each file loader checks getFileStreamPath(...).exists()
 * and then reads one object with ObjectInputStream. The same file names reappear in
 * deleteSavedFiles and the has... checks, so a name changed in one place must change in all of
 * them. combineResults and compareQuizResults share one rule: two answers agree when their
 * styleString is equal and both numbers are on the same side of 60.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Activity
import android.content.Context
import android.content.Intent

import app.model.AudioPractice
import app.model.CheckItem
import app.model.EscapePlan
import app.model.EventTimes
import app.model.QuestionCard
import app.model.QuizAnswer
import app.model.QuizAttempt
import app.model.BrareRio
import app.model.Timestamps

import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_audio_tool_intro
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_tool_content_refresher_intro
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Act_tool_treatment_locator
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_active_listening.Act_active_listening_intro
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking.Act_channel_checking
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_channel_checking.Act_channel_checking_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_emotion_detector.Act_emotion_detector_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_i_messages.Act_i_messages
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_love_quiz.Act_love_quiz_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_feelings.Act_my_feelings
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_safety_plan.Act_my_safety_plan_intro
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_my_strengths.Act_my_strengths
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_negative_communication.Act_negative_communication
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns.Act_our_patterns
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_our_patterns.Act_our_patterns_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_problem_solving.Act_problem_solving_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_rewarding_good_behavior.Act_rewarding_good_behavior
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_rewarding_good_behavior.Act_rewarding_good_behavior_info
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_seated_practice.Act_seated_practice_intro
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_showing_appreciation.Act_showing_appreciation
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_menu
import gov.va.mobilehealth.ncptsd.couplescoach.Activities.Acts_tools.Acts_tools_time_out.Act_time_out_start
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ChangeRepository
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.CC.ToolIds
import gov.va.mobilehealth.ncptsd.couplescoach.R

import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no instance state; all behaviour lives in the companion object below, so callers need no
 * instance to use it.
 */
class ToolDataStore {

    /**
     * Called as ToolDataStore.name(...) from Kotlin; none of these functions stores data between
     * calls.
     */
    companion object {

        /**
         * Returns one CheckItem per string in the "simple_feelings" array of the active-listening
         * content file, in file order. The asset path is CONTENT_PATH plus the activeListening
         * tool id plus ".json". A missing key or malformed text makes org.json throw
         * JSONException, which is not caught here. An empty array yields an empty list.
         */
        fun loadSimpleFeelings(context: Context): ArrayList<CheckItem> {
            val feelingsList = ArrayList<CheckItem>()
            val code = ToolIds.activeListening()
            //open json file
            val toolTxt = CoachUtils.readAssetText(context, AppConstants.CONTENT_PATH +
                    code + ".json")
            val obj = JSONObject(toolTxt)
            val index = obj.getJSONArray("simple_feelings")
            //loop through all the items in json
            val length = index.length()
            for (i in 0 until length) {
                // org.json's getString converts a non-string entry, such as a number, to its text
                // form instead of failing.
                val item = index.getString(i)
                val checkableItem = CheckItem(item)
                feelingsList.add(checkableItem)
            }

            return feelingsList
        }

        /**
         * Builds one QuestionCard per object in "recognize_feelings" of the same active-listening
         * file that loadSimpleFeelings reads. Every key read below is required. A missing "type",
         * "file", "image", "feelings", any of the three message keys, "feelings_in_multiple" or
         * "content_description" throws JSONException, and the whole list is lost.
         */
        fun loadRecognizeFeelings(context: Context): ArrayList<QuestionCard> {
            val recognizeFeelList = ArrayList<QuestionCard>()
            val code = ToolIds.activeListening()
            //open json file
            val toolTxt = CoachUtils.readAssetText(context, AppConstants.CONTENT_PATH +
                    code + ".json")
            val obj = JSONObject(toolTxt)
            val index = obj.getJSONArray("recognize_feelings")

            //loop through all the items in json
            val length = index.length()
            for (i in 0 until length) {

                // Each entry must be a JSON object; getJSONObject throws on a string or number
                // entry.
                val jobj = index.getJSONObject(i)
                val cardType = jobj.getString("type")
                var file = jobj.getString("file")
                // Only audio cards get the extension. For example, type "audio" with file "clip1"
                // becomes "clip1.mp3", while any other type keeps the file name as written.
                if (cardType == "audio")
                    file += ".mp3"
                // The "image" value is a resource name that CoachUtils turns into a drawable id.
                // The card stores the id, not the name.
                val img = CoachUtils.getDrawableResourceId(context, jobj.getString("image"))
                val feelingsArray = jobj.getJSONArray("feelings")
                val feelings = ArrayList<String>()
                val aLength = feelingsArray.length()
                for (f in 0 until aLength)
                    feelings.add(feelingsArray.getString(f))
                // The three messages are read as separate strings, keyed for no response, at least
                // one response and multiple responses. They are passed to the card in that order,
                // right after the feelings list.
                val noClickMsg = jobj.getString("no_resp")
                val singleClickMsg = jobj.getString("at_least_1_resp")
                val multipleClickMsg = jobj.getString("multiple_resp")
                // getBoolean fails on a missing key. org.json also accepts the strings "true" and
                // "false" here.
                val allowMulti = jobj.getBoolean("feelings_in_multiple")
                val imgDescription = jobj.getString("content_description")

                // Arguments are positional and must follow the QuestionCard constructor: type,
                // file, image id, feelings, the three messages, the multi flag, then the
                // description.
                recognizeFeelList.add(QuestionCard(
                        cardType, file,
                        img, feelings, noClickMsg, singleClickMsg,
                        multipleClickMsg, allowMulti, imgDescription))
            }

            return recognizeFeelList
        }

        /**
         * Returns one AudioPractice per object in "show_understanding" of the active-listening
         * file. Unlike loadRecognizeFeelings, ".mp3" is appended every time: to the "practice"
         * name and to each response, so responses ["r1","r2"] become ["r1.mp3","r2.mp3"]. A
         * missing key throws JSONException out of the method.
         */
        fun loadShowUnderstanding(context: Context): ArrayList<AudioPractice> {
            val showUnderstandList = ArrayList<AudioPractice>()
            val code = ToolIds.activeListening()
            //open json file
            val toolTxt = CoachUtils.readAssetText(context, AppConstants.CONTENT_PATH +
                    code + ".json")
            val obj = JSONObject(toolTxt)
            val index = obj.getJSONArray("show_understanding")

            //loop through all the sections in json
            val length = index.length()
            for (i in 0 until length) {
                val jobj = index.getJSONObject(i)

                val img = CoachUtils.getDrawableResourceId(context, jobj.getString("image"))
                // The JSON holds base names only, and the practice audio is always treated as mp3.
                val question = jobj.getString("practice") + ".mp3"
                val responseArray = jobj.getJSONArray("responses")
                val responses = ArrayList<String>()
                val aLength = responseArray.length()
                for (r in 0 until aLength)
                    responses.add(responseArray.getString(r) + ".mp3")
                showUnderstandList.add(AudioPractice(question, img, responses))
            }

            return showUnderstandList
        }

        /**
         * Reads the quiz answers kept in the internal file "QuateRa" with a single readObject
         * call. Returns null when the file does not exist, when it disappears between the exists
         * check and the open, and when the stream is unreadable or names an unknown class. The
         * last two cases also print a stack trace. The literal name must match the one
         * deleteSavedFiles removes.
         */
        fun loadQuateRaResults(context: Context): ArrayList<QuizAnswer>? {
            //load from internal storage
            if (context.getFileStreamPath("QuateRa").exists()) {
                try {
                    // openFileInput reads from the app's private files directory, the same place
                    // getFileStreamPath checked just above.
                    val fis = context.openFileInput("QuateRa")
                    val ois = ObjectInputStream(fis)
                    val o = ois.readObject()
                    return o as ArrayList<QuizAnswer>
                } catch (e: FileNotFoundException) {
                    return null
                } catch (c: ClassNotFoundException) {
                    c.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Follows the same pattern as loadQuateRaResults, reading AppConstants.FILE_TO_PREP. A
         * stored object of another type is not caught here and reaches the caller as
         * ClassCastException.
         */
        fun loadTimeOutPrep(context: Context): EscapePlan? {
            //load from internal storage
            if (context.getFileStreamPath(AppConstants.FILE_TO_PREP).exists()) {
                // The file name comes from AppConstants.FILE_TO_PREP, the same constant
                // deleteSavedFiles uses, so loading and deleting stay in step only through that
                // constant.
                try {
                    val fis = context.openFileInput(AppConstants.FILE_TO_PREP)
                    val ois = ObjectInputStream(fis)
                    return ois.readObject() as EscapePlan
                } catch (e: FileNotFoundException) {
                    return null
                } catch (c: ClassNotFoundException) {
                    c.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            return null
        }

        /**
         * Uses the same read-one-object pattern for the active-listening timestamps stored under
         * AppConstants.FILE_AL_DATES. Returns null when the file is absent or cannot be read.
         */
        fun loadActiveListeningDates(context: Context): Timestamps? {
            //load from internal storage
            if (context.getFileStreamPath(AppConstants.FILE_AL_DATES).exists()) {
                try {
                    val fis = context.openFileInput(AppConstants.FILE_AL_DATES)
                    val ois = ObjectInputStream(fis)
                    val o = ois.readObject()
                    return o as Timestamps
                } catch (e: FileNotFoundException) {
                    return null
                } catch (c: ClassNotFoundException) {
                    c.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Reads the EventTimes object from the literal file "ChannelChecking".
         * hasChannelCheckingData tests the same name, and launchTool relies on that test to skip
         * the channel-checking info screen; deleteSavedFiles removes it. All three literals must
         * stay identical.
         */
        fun loadChannelCheckingDates(context: Context): EventTimes? {
            //load from internal storage
            if (context.getFileStreamPath("ChannelChecking").exists()) {
                try {
                    val fis = context.openFileInput("ChannelChecking")
                    val ois = ObjectInputStream(fis)
                    val o = ois.readObject()
                    return o as EventTimes
                } catch (e: FileNotFoundException) {
                    return null
                } catch (c: ClassNotFoundException) {
                    c.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Reads the BrareRio object from the file "splan", the name that hasBrareRio tests and
         * deleteSavedFiles removes. A null result means either no file or an unreadable one.
         */
        fun loadBrareRio(context: Context): BrareRio? {
            //load from internal storage
            if (context.getFileStreamPath("splan").exists()) {
                try {
                    val fis = context.openFileInput("splan")
                    val ois = ObjectInputStream(fis)
                    val o = ois.readObject()
                    return o as BrareRio
                } catch (e: FileNotFoundException) {
                    return null
                } catch (c: ClassNotFoundException) {
                    c.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * combineResults will combine 2 sets of results to create a list of results that
         * match or do not match
         * @param matching If true, the resulting list will only contain matching results, if false
         * it will list all non-matching results
         * @return list of matching or non-matching results
         */
        fun combineResults(
            myResults: ArrayList<QuizAnswer>,
            partnerResults: ArrayList<QuizAnswer>,
            matching: Boolean
        ): ArrayList<QuizAnswer> {
            val combinedResults = ArrayList<QuizAnswer>()
            // Records whether the current outer entry found any entry with the same styleString in
            // the other list, whatever the scores. It is reset to false at the end of every outer
            // iteration.
            var otherResultMatches = false
            /* same number of results: every added result is checked for duplicates */
            if (myResults.size == partnerResults.size) {
                // First pass over my answers. Each one is compared only with the first partner
                // answer of the same style, because of the break below.
                for (st in myResults) {
                    for (partnerSt in partnerResults) {
                        // Kotlin's == on strings compares their content, so styles match by text,
                        // not by object identity.
                        if (st.styleString == partnerSt.styleString) {
                            otherResultMatches = true
                            // Agreement means both numbers are at least 60 or both are below 60.
                            // For example, 72 and 65 agree, 72 and 55 do not, and 60 and 59 do
                            // not.
                            if ((st.number >= 60 && partnerSt.number >= 60) ||
                                (st.number < 60 && partnerSt.number < 60)
                            ) {
                                // When collecting matches the agreeing entry is kept. When
                                // collecting non-matches an agreeing pair is left out of the
                                // result.
                                if (matching)
                                    if (isNewResult(
                                            combinedResults,
                                            st
                                        )
                                    ) combinedResults.add(st)
                            } else {
                                // A style that both people have, but on opposite sides of 60,
                                // counts as non-matching.
                                if (!matching)
                                    if (isNewResult(
                                            combinedResults,
                                            st
                                        )
                                    ) combinedResults.add(st)
                            }
                            break
                        }
                    }
                    // No partner answer shares this style at all, so the entry can only appear in
                    // the non-matching list.
                    if (!otherResultMatches) {
                        //both people selected a different result
                        if (!matching)
                            if (isNewResult(
                                    combinedResults,
                                    st
                                )
                            ) combinedResults.add(st)
                    }
                    otherResultMatches = false
                }
                // The second pass runs the same test from the partner's side. A style already
                // added from my list is rejected by isNewResult, so for shared styles the entry
                // from myResults is the one kept. Trace with mine [A 70, B 40] and partner [A 65,
                // C 50]: matching=true gives [A 70], and matching=false gives [B 40, C 50].
                for (st in partnerResults) {
                    for (partnerSt in myResults) {
                        if (st.styleString == partnerSt.styleString) {
                            otherResultMatches = true
                            if ((st.number >= 60 && partnerSt.number >= 60) ||
                                (st.number < 60 && partnerSt.number < 60)
                            ) {
                                if (matching)
                                    if (isNewResult(
                                            combinedResults,
                                            st
                                        )
                                    ) combinedResults.add(st)
                            } else {
                                if (!matching)
                                    if (isNewResult(
                                            combinedResults,
                                            st
                                        )
                                    )
                                        combinedResults.add(st)
                            }
                            break
                        }
                    }
                    if (!otherResultMatches) {
                        //both people selected a different result
                        if (!matching)
                            if (isNewResult(
                                    combinedResults,
                                    st
                                )
                            ) combinedResults.add(st)
                    }
                    otherResultMatches = false
                }
                // Returning here keeps the equal-size case from also running the loops below.
                return combinedResults
            }

            // Lists of different lengths take this path. It runs the same two passes with the same
            // split at 60.
            for (st in myResults) {
                for (partnerSt in partnerResults) {
                    if (st.styleString == partnerSt.styleString) {
                        otherResultMatches = true
                        if ((st.number >= 60 && partnerSt.number >= 60) ||
                            (st.number < 60 && partnerSt.number < 60)
                        ) {
                            if (matching)
                                if (isNewResult(
                                        combinedResults,
                                        st
                                    )
                                ) combinedResults.add(st)
                        } else {
                            if (!matching)
                                if (isNewResult(
                                        combinedResults,
                                        st
                                    )
                                ) combinedResults.add(st)
                        }
                        break
                    }
                }
                if (!otherResultMatches) {
                    //both people selected a different result
                    if (!matching)
                        combinedResults.add(st)
                }
                otherResultMatches = false

            }
            // Partner side of the unequal-size case. In the same-style branches, isNewResult again
            // keeps out styles already taken from myResults.
            for (st in partnerResults) {
                for (partnerSt in myResults) {
                    if (st.styleString == partnerSt.styleString) {
                        otherResultMatches = true
                        if ((st.number >= 60 && partnerSt.number >= 60) ||
                            (st.number < 60 && partnerSt.number < 60)
                        ) {
                            if (matching)
                                if (isNewResult(
                                        combinedResults,
                                        st
                                    )
                                ) combinedResults.add(st)
                        } else {
                            if (!matching)
                                if (isNewResult(
                                        combinedResults,
                                        st
                                    )
                                ) combinedResults.add(st)
                        }
                        break
                    }
                }
                if (!otherResultMatches) {
                    //both people selected a different result
                    if (!matching)
                        combinedResults.add(st)
                }
                otherResultMatches = false
            }
            return combinedResults
        }

        /**
         * Returns true when no entry in results has toAdd's styleString; scores are ignored.
         * combineResults relies on this to hold at most one entry per style in the branches that
         * call it. It scans the whole list on each call and returns true for an empty list.
         */
        fun isNewResult(
            results: ArrayList<QuizAnswer>,
            toAdd: QuizAnswer
        ): Boolean {
            for (st_ in results) {
                if (st_.styleString == toAdd.styleString) return false
            }
            return true
        }

        /**
         * Appends the current time in epoch milliseconds, as decimal digits, to category. Two
         * calls in the same millisecond return the same key.
         */
        fun timestampedKey(category: String): String {
            return category + System.currentTimeMillis().toString()
        }

        /**
         * Builds a key from category and position; for example, ("papers", 3) gives "papers3". The
         * same array always yields the same keys, and each key is unique within its category
         * because every item has a different index.
         */
        fun indexedKey(category: String, index:Int): String {
            return category + index.toString()
        }

        /**
         * Copies the four packing lists from the bundled content file into ChangeRepository, and
         * does nothing when isPackingListImported returns true. Every exception, including a
         * missing asset or JSON key, is printed and swallowed, so the caller cannot tell whether
         * anything was written.
         */
        fun importPackingData(context: Context){
            val helper = ChangeRepository(context)

            try {
                if (!helper.isPackingListImported()) {
                    val jfileString =
                        CoachUtils.readAssetText(context, AppConstants.CONTENT_PATH + ToolIds.myBrareRio() + "obj.json")
                    val jobj = JSONObject(jfileString)
                    val contentObj = jobj.getJSONObject("content")

                    // All four arrays are looked up before any insert. A missing array key
                    // therefore aborts the import with nothing written, while a failure in a later
                    // insert leaves the earlier categories stored.
                    val clothesArray = contentObj.getJSONArray("packing_list")
                    val docsArray = contentObj.getJSONArray("papers")
                    val kidsArray = contentObj.getJSONArray("packing_children")
                    val petArray = contentObj.getJSONArray("packing_pet")

                    val numClothes = clothesArray.length()
                    for (c in 0 until numClothes) {
                        val curMsg = clothesArray.getString(c)
                        // Each row is stored with the key category+index, the category name, the
                        // item text and false. For example, the first "packing_list" entry gets
                        // the key "packing_list0".
                        val cKey = indexedKey("packing_list", c)
                        helper.insertListItem(
                            cKey, "packing_list",
                            curMsg, false
                        )
                    }
                    val numDocs = docsArray.length()
                    for (d in 0 until numDocs) {
                        val curMsg = docsArray.getString(d)
                        val cKey = indexedKey("papers", d)
                        helper.insertListItem(
                            cKey, "papers",
                            curMsg, false
                        )
                    }
                    val numKids = kidsArray.length()
                    for (k in 0 until numKids) {
                        val curMsg = kidsArray.getString(k)
                        val cKey = indexedKey("packing_children", k)
                        helper.insertListItem(
                            cKey, "packing_children",
                            curMsg, false
                        )
                    }
                    val numPet = petArray.length()
                    for (k in 0 until numPet) {
                        val curMsg = petArray.getString(k)
                        val cKey = indexedKey("packing_pet", k)
                        helper.insertListItem(
                            cKey, "packing_pet",
                            curMsg, false
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun serializeLastQuiz(lastQuiz: QuizAttempt): String {
            val jsonArray = JSONArray()

            // Produces one JSON object per result, in quizResults order. For example, a result
            // with number 72 gets resultScore 72, isPartner false, resultName "strong", and
            // identifier and comparisonParameter both set to getLoveStyleLabel of that result.
            for (s in lastQuiz.quizResults) {
                val jobj = JSONObject()
                // Uses the same split at 60 as combineResults and compareQuizResults: 60 and above
                // is "strong", 59 and below is "minor".
                val label = if (s.number >= 60) "strong" else "minor"
                jobj.put("resultScore", s.number)
                // isPartner is written as false for every entry.
                jobj.put("isPartner", false)
                jobj.put("identifier", CoachHelpers.Helpers.getLoveStyleLabel(s))
                jobj.put("resultName", label)
                jobj.put("comparisonParameter", CoachHelpers.Helpers.getLoveStyleLabel(s))
                jsonArray.put(jobj)
            }
            return jsonArray.toString()
        }

        /**
         * Picks the first screen for a tool id and starts it. The id is tested against the ToolIds
         * values in the order below, and the first equal value wins. For tools with an info
         * screen, the info Activity opens with the extra "start"=true until the matching
         * hasSeen...Info check returns true. startSpecific affects only channel checking.
         */
        fun launchTool(activity: Activity, id: Int, startSpecific: Boolean = false){

            val repo = ChangeRepository(activity)

            val i:Intent?
            if (id == ToolIds.timeOut()) {
                // Time out opens its menu only once PREF_TIME_OUT_SET_UP is true. The preference
                // defaults to false, so without a stored value the start screen opens. The !!
                // throws NullPointerException if getPreferences returns null.
                val prefs = CoachUtils.getPreferences(activity)
                if (prefs!!.getBoolean(AppConstants.PREF_TIME_OUT_SET_UP, false))
                    i = Intent(activity, Act_time_out_menu::class.java)
                else
                    i = Intent(activity, Act_time_out_start::class.java)
            } else if (id == ToolIds.problemSolving()) {
                if (repo.hasSeenProblemSolvingInfo())
                    i = Intent(activity, Act_problem_solving::class.java)
                else {
                    //show the info screen first
                    i = Intent(activity, Act_problem_solving_info::class.java)
                    i.putExtra("start", true)
                }
            } else if (id == ToolIds.channelChecking()) {
                // Channel checking decides whether the info screen is needed by the presence of
                // the "ChannelChecking" file, not by a repository flag.
                if (hasChannelCheckingData(activity))
                    i = Intent(activity, Act_channel_checking::class.java)
                else {
                    //show the info screen first
                    i = Intent(activity, Act_channel_checking_info::class.java)
                    i.putExtra("start", true)
                }
                // This is set after either branch, so both the tool and its info screen receive
                // "addCustom" with the caller's startSpecific value.
                i.putExtra("addCustom", startSpecific)
            } else if (id == ToolIds.activeListening()) {
                i = Intent(activity, Act_active_listening_intro::class.java)
            } else if (id == ToolIds.emotionDetector()) {
                if (repo.hasSeenEmotionDetectorInfo())
                    i = Intent(activity, Act_emotion_detector::class.java)
                else {
                    //show the info screen first
                    i = Intent(activity, Act_emotion_detector_info::class.java)
                    i.putExtra("start", true)
                }
            } else if (id == ToolIds.zalviLix()) {
                if (repo.hasSeenZalviLixInfo())
                    i = Intent(activity, Act_our_patterns::class.java)
                else {
                    //show the info screen first
                    i = Intent(activity, Act_our_patterns_info::class.java)
                    i.putExtra("start", true)
                }
            } else if (id == ToolIds.rewardingGoodBehavior()) {
                if (repo.hasSeenRewardingGoodBehaviorInfo())
                    i = Intent(activity, Act_rewarding_good_behavior::class.java)
                else {
                    //show the info screen first
                    i = Intent(activity, Act_rewarding_good_behavior_info::class.java)
                    i.putExtra("start", true)
                }
            } else if (id == ToolIds.quateRa()) {
                if (repo.hasSeenQuateRaInfo())
                    i = Intent(activity, Act_love_quiz::class.java)
                else {
                    //show the info screen first
                    i = Intent(activity, Act_love_quiz_info::class.java)
                    i.putExtra("start", true)
                }

            } else if (id == ToolIds.showingAppreciation()) {
                i = Intent(activity, Act_showing_appreciation::class.java)
            } else if (id == ToolIds.positiveCommunication()) {
                // The content refresher tools share one intro Activity and are told apart by the
                // "title" string and the "id" extra.
                i = Intent(activity, Act_tool_content_refresher_intro::class.java)
                i.putExtra("title", activity.getString(R.string.positive_communication))
                i.putExtra("id", ToolIds.positiveCommunication())
            } else if (id == ToolIds.dailyRituals()) {
                i = Intent(activity, Act_tool_content_refresher_intro::class.java)
                i.putExtra("title", activity.getString(R.string.daily_rituals))
                i.putExtra("id", ToolIds.dailyRituals())
            } else if (id == ToolIds.myFeelings()) {
                i = Intent(activity, Act_my_feelings::class.java)
            } else if (id == ToolIds.myStrengths()) {
                i = Intent(activity, Act_my_strengths::class.java)
            } else if (id == ToolIds.reconnecting()) {
                i = Intent(activity, Act_tool_content_refresher_intro::class.java)
                i.putExtra("title", activity.getString(R.string.reconnecting))
                i.putExtra("id", ToolIds.reconnecting())
            } else if (id == ToolIds.negativeCommunication()) {
                i = Intent(activity, Act_negative_communication::class.java)
            } else if (id == ToolIds.fightingFair()) {
                i = Intent(activity, Act_tool_content_refresher_intro::class.java)
                i.putExtra("title", activity.getString(R.string.fighting_fair))
                i.putExtra("id", ToolIds.fightingFair())
            } else if (id == ToolIds.iMessages()) {
                i = Intent(activity, Act_i_messages::class.java)
            } else if (id == ToolIds.myBrareRio()) {
                i = Intent(activity, Act_my_safety_plan_intro::class.java)
            } else if (id == ToolIds.treatmentLocator()) {
                i = Intent(activity, Act_tool_treatment_locator::class.java)
            } else if (id == ToolIds.firstAudioTool()) {
                // The audio tools share Act_audio_tool_intro. Their tutorial content is loaded
                // here, from CONTENT_PATH plus the tool id plus ".json", and passed in the
                // "content" extra.
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.firstAudioTool(), AppConstants.CONTENT_PATH + ToolIds.firstAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.secondAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.secondAudioTool(), AppConstants.CONTENT_PATH + ToolIds.secondAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.thirdAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.thirdAudioTool(), AppConstants.CONTENT_PATH + ToolIds.thirdAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.fourthAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.fourthAudioTool(), AppConstants.CONTENT_PATH + ToolIds.fourthAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.fifthAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.fifthAudioTool(), AppConstants.CONTENT_PATH + ToolIds.fifthAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.sixthAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.sixthAudioTool(), AppConstants.CONTENT_PATH + ToolIds.sixthAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.seatedPractice()) {
                // Seated practice sits among the audio ids but has its own intro screen and gets
                // no "content" extra.
                i = Intent(activity, Act_seated_practice_intro::class.java)
            } else if (id == ToolIds.seventhAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.seventhAudioTool(), AppConstants.CONTENT_PATH + ToolIds.seventhAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.eighthAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.eighthAudioTool(), AppConstants.CONTENT_PATH + ToolIds.eighthAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.ninthAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.ninthAudioTool(), AppConstants.CONTENT_PATH + ToolIds.ninthAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.tenthAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.tenthAudioTool(), AppConstants.CONTENT_PATH + ToolIds.tenthAudioTool() + ".json"
                    )
                )
            } else if (id == ToolIds.whatKnowAboutPtsd()) {
                // Also uses the shared content refresher intro, with its own title string and id.
                i = Intent(activity, Act_tool_content_refresher_intro::class.java)
                i.putExtra("title", activity.getString(R.string.what_know_about_ptsd))
                i.putExtra("id", ToolIds.whatKnowAboutPtsd())
            } else if (id == ToolIds.eleventhAudioTool()) {
                i = Intent(activity, Act_audio_tool_intro::class.java)
                i.putExtra(
                    "content", CoachHelpers.Helpers.loadTutorialPage(
                        activity, ToolIds.eleventhAudioTool(), AppConstants.CONTENT_PATH + ToolIds.eleventhAudioTool() + ".json"
                    )
                )
            } else {
                i = null
            }
            activity.startActivity(i)
        }

        /**
         * Counts how many of my answers have a partner answer with the same styleString on the
         * same side of 60, then maps that count to one of the Act_love_quiz constants. The break
         * fires only on an agreeing pair, so a same-style entry in the other band does not stop
         * the scan. Each of my answers counts at most once.
         */
        fun compareQuizResults(myResults: ArrayList<QuizAnswer>, partnerResults: ArrayList<QuizAnswer>): Int {
            val maxResultLength: Int
            var resultsMatching = 0
            if (myResults.size == partnerResults.size) {
                maxResultLength = myResults.size
                for (you in myResults) {
                    for (partner in partnerResults) {
                        if (you.styleString == partner.styleString) {
                            if ((you.number < 60 && partner.number < 60) ||
                                (you.number >= 60 && partner.number >= 60)
                            ) {
                                resultsMatching++
                                break
                            }
                        }
                    }
                }
                // With equal sizes, for example 3 and 3: 3 agreeing gives match, 1 or 2 give
                // overlap, and 0 gives different. Two empty lists give 0 == 0 and so return match.
                if (resultsMatching == maxResultLength) {
                    return Act_love_quiz.match
                } else if (resultsMatching >= 1) {
                    return Act_love_quiz.overlap
                } else {
                    return Act_love_quiz.different
                }
            } else {
                // With different sizes, match is never returned, even if every one of my answers
                // agrees. The result is overlap when at least one pair agrees, otherwise
                // different.
                for (you in myResults) {
                    for (partner in partnerResults) {
                        if (you.styleString == partner.styleString) {
                            if ((you.number < 60 && partner.number < 60) ||
                                (you.number >= 60 && partner.number >= 60)
                            ) {
                                resultsMatching++
                                break
                            }
                        }
                    }
                }
                if (resultsMatching >= 1) {
                    return Act_love_quiz.overlap
                } else {
                    return Act_love_quiz.different
                }
            }
        }

        /**
         * Removes each internal file these tools save, checking first that it exists. Once they
         * are gone, the matching loaders return null, and hasChannelCheckingData and hasBrareRio
         * return false.
         */
        fun deleteSavedFiles(context: Context) {
            if (context.getFileStreamPath("ZalviLix").exists())
                context.getFileStreamPath("ZalviLix").delete()
            if (context.getFileStreamPath("QuateRa").exists())
                context.getFileStreamPath("QuateRa").delete()
            if (context.getFileStreamPath("ChannelChecking").exists())
                context.getFileStreamPath("ChannelChecking").delete()
            if (context.getFileStreamPath("splan").exists())
                context.getFileStreamPath("splan").delete()
            if (context.getFileStreamPath(AppConstants.FILE_TO_PREP).exists())
                context.getFileStreamPath(AppConstants.FILE_TO_PREP).delete()
            if (context.getFileStreamPath(AppConstants.FILE_AL_DATES).exists())
                context.getFileStreamPath(AppConstants.FILE_AL_DATES).delete()
        }

        /**
         * Only tests that the file exists. A file that exists but cannot be read still returns
         * true here, while loadChannelCheckingDates returns null for it.
         */
        fun hasChannelCheckingData(context: Context): Boolean {
            return context.getFileStreamPath("ChannelChecking").exists()
        }

        /**
         * Tests only that "splan" exists. loadBrareRio can still return null for it when reading
         * fails.
         */
        fun hasBrareRio(context: Context): Boolean {
            return context.getFileStreamPath("splan").exists()
        }
    }
}
