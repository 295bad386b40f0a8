/*
 * Picks coaching feedback text from two JSON assets, which are read again on every call. Behavior
 * feedback compares current positive and negative counts with the previous ones, with -1 marking
 * no previous data. Without earlier counts, it bands the difference of positive minus negative
 * instead. Satisfaction feedback bands the score and chooses a partner or no-partner suggestion
 * depending on CoachHelpers.isTutorialSeen.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.content.Context
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentBehaviorFeedback
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentSatisfactionFeedback
import org.json.JSONObject

class FeedbackProvider {
    companion object Factory {
        fun getBehaviorFeedback(
            context: Context,
            currentPositive: Int,
            currentNegative: Int,
            previousPositive: Int,
            previousNegative: Int
        ): AssessmentBehaviorFeedback {
            // Tải feedback từ JSON asset
            val jsonString = CoachUtils.readAssetText(context, "assessments/rel_behavior_feedback.json")
            val json = JSONObject(jsonString)

            val currentRatio = currentPositive - currentNegative

            // Trả về thông tin nhận xét hành vi dựa vào tổng = (positive - negative)
            val behaviorObject = json.getJSONObject("recommendations")

            // Khóa có dạng <thay đổi positive>_<thay đổi negative>, ví dụ "inc_same"
            if (previousNegative != -1 && previousPositive != -1) {
                // Example: current 5/2 against previous 3/2 builds "inc_same", and 2/4 against 3/3
                // builds "dec_inc".
                var currentName = StringBuilder("")

                if (currentPositive > previousPositive) currentName.append("inc")
                else if (currentPositive == previousPositive) currentName.append("same")
                else currentName.append("dec")

                currentName.append("_")

                if (currentNegative > previousNegative) currentName.append("inc")
                else if (currentNegative == previousNegative) currentName.append("same")
                else currentName.append("dec")
                // The key is looked up at the top level of the asset, not inside
                // "recommendations"; when it is absent or null, the label is empty and the text is
                // "[]".
                if (CoachUtils.hasNonNullJsonValue(json, currentName.toString())) {
                    val recommendationsObject = json.getString(currentName.toString())
                    return AssessmentBehaviorFeedback("", recommendationsObject)
                } else {
                    return AssessmentBehaviorFeedback("", "[]")
                }
            } else {
                // Example: 6 positive and 1 negative give 5, so "very_high"; 3 and 3 give
                // "medium"; 1 and 6 give -5, so "very_low". The "recommendations" object read
                // above must exist in both branches, or getJSONObject throws JSONException.
                val recommendationsObject = when {
                    currentRatio > 4  -> behaviorObject.getJSONObject("very_high")
                    currentRatio in 1..4 -> behaviorObject.getJSONObject("high")
                    currentRatio == 0 -> behaviorObject.getJSONObject("medium")
                    currentRatio in -4..-1 -> behaviorObject.getJSONObject("low")
                    else -> behaviorObject.getJSONObject("very_low")
                }
                val label = recommendationsObject.getString("label")
                val general = recommendationsObject.getString("general")
                return AssessmentBehaviorFeedback(label, general)
            }

        }

        fun getSatisfactionFeedback(
            context: Context,
            currentScore: Int,
        ): AssessmentSatisfactionFeedback {
            val jsonString = CoachUtils.readAssetText(context, "assessments/rel_satisfaction_feedback.json")
            val json = JSONObject(jsonString)
            // Example: 45 falls in 41..51, so it gets "medium". Scores above 70, and also any
            // negative score, fall to the else branch and get "enormous".
            val recommendationsObject = when (currentScore) {
                in 0..20 -> json.getJSONObject("very_low")
                in 21..40 -> json.getJSONObject("low")
                in 41..51 -> json.getJSONObject("medium")
                in 52..60 -> json.getJSONObject("high")
                in 61..70 -> json.getJSONObject("very_high")
                else -> json.getJSONObject("enormous")
            }

            // The label is the same either way; only the suggestions key changes with
            // CoachHelpers.isTutorialSeen.
            if (CoachHelpers.isTutorialSeen(context)){
                return AssessmentSatisfactionFeedback(
                    recommendationsObject.getString("label"),
                    recommendationsObject.getString("suggestions_partner")
                )
            }

            return AssessmentSatisfactionFeedback(
                recommendationsObject.getString("label"),
                recommendationsObject.getString("suggestions_no_partner")
            )

        }

    }

}
