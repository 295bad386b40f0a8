/*
 * Turns stored coaching history and one safety plan into CSV files and hands back a URI for
 * sharing them. Every export runs the same steps in order: build the folder from the cache
 * directory and the two AppConstants folder names, create it if missing, and name the file from a
 * fixed prefix plus CoachUtils.getCurrentDateString(). It then collects rows starting with an
 * AppConstants header, writes them with CsvWriter, closes the writer, and asks FileProvider for a
 * URI. The behavior export also calls getPreviousAssessment for each record to compare it with the
 * one stored before it.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.storage

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import app.model.SafetyProblem
import csv.CsvWriter
import gov.va.mobilehealth.ncptsd.couplescoach.CC.AppConstants
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachHelpers
import gov.va.mobilehealth.ncptsd.couplescoach.CC.CoachUtils
import gov.va.mobilehealth.ncptsd.couplescoach.Data.AssessmentBehavior
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Each export writes one CSV under the app's cache folder, which other apps can't read and the
 * system clears. It returns a content URI for sharing, or null when an IOException is caught.
 */
class CsvExporter {
    /**
     * These are stateless helpers: each call opens its own FileWriter and shares only the folder
     * on disk, so two exports that build the same file name write over one another.
     */
    companion object ExportFunctions {
        /**
         * Writes one row per behavior assessment, newest first as getBehaviorsDescending returns
         * them: date, total score and progress summary. Only IOException is caught, so a
         * NullPointerException from a `!!` on a null formatted date, or any non-IO exception from
         * getUriForFile, reaches the caller.
         */
        public fun exportBehaviorHistory(activity: Activity,
                                         dbHelper: UserDataDbHelper) : Uri? {
            try {
                val root = activity.cacheDir.toString()
                var sep = File.separator
                var savedir = File(root + sep + AppConstants.rootFolder + sep + AppConstants.subFolder);
                // The result of mkdirs is not checked; if the folder still can't be made,
                // FileWriter below throws FileNotFoundException, which is an IOException, and the
                // method returns null.
                if(!savedir.exists()){
                    savedir.mkdirs();
                }

                // Filename
                val date = CoachUtils.getCurrentDateString()
                // The name carries only the prefix and the date string, so exports that get the
                // same date string reuse the file, and FileWriter, opened without append,
                // truncates it.
                val fname = "relationshipBehaviorHistory_" + date + ".csv"

                val privateFile: File = File("$savedir$sep$fname");


                // Retrieve data
                val behaviors = dbHelper.getBehaviorsDescending()

                val writer = CsvWriter(FileWriter(privateFile.toString()))

                val rows = ArrayList<Array<String>>()

                // First row is header
                rows.add(AppConstants.behaviorHeader);

                // Each row calls getPreviousAssessment, which opens a new helper and reads every
                // behavior again, so the total reads grow with the square of the record count.
                for (behavior in behaviors) {
                    // The previous record is found by an exact date match in the order
                    // getAllBehaviors returns, not in this descending list; null means there is no
                    // earlier record or no match.
                    val previousBehavior = getPreviousAssessment(activity, behavior.date)

                    val entries = Array<String>(3) {""}
                    entries[0] = CoachUtils.formatDate(behavior.date)!! // Date
                    entries[1] = behavior.score_total.toString() // Relationship Score
                    if(previousBehavior != null){
                        entries[2] = CoachHelpers.getProgressSummary(score = behavior.score_total,
                            positive = behavior.score_positive,
                            negative = behavior.score_negative,
                            prevPositiveScore = previousBehavior.score_positive,
                            prevNegativeScore = previousBehavior.score_negative)
                    } else {
                        // -1 marks missing previous scores, the same marker getBehaviorFeedback
                        // tests for before comparing against earlier values.
                        entries[2] = CoachHelpers.getProgressSummary(score = behavior.score_total,
                            positive = behavior.score_positive,
                            negative = behavior.score_negative,
                            prevPositiveScore = -1,
                            prevNegativeScore = -1)
                    }

                    rows.add(entries);
                }

                writer.writeAll(rows);
                writer.close();

                // This is the magic bit which grants the recipient temporary read
                // access to the file.
                val contentUri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".gov.va.mobilehealth.provider",
                    File(privateFile.toString())
                )

                // The URI is returned instead of the path so a receiving app can read the file
                // through the provider whose authority is the package name plus the fixed suffix;
                // getUriForFile needs the file to sit under a path that provider exposes.
                return contentUri;
            }
            catch (ex : IOException) {
                ex.printStackTrace()
            }

            return null;
        }

        /**
         * Follows the same steps as the behavior export, with two columns per record: formatted
         * date and score, newest first as getSatisfactionsDescending returns them. No previous
         * record is looked up.
         */
        public fun exportSatisfactionHistory(activity: Activity,
                                             dbHelper: UserDataDbHelper) : Uri? {
            try {
                val root = activity.cacheDir.toString()
                var sep = File.separator
                var savedir = File(root + sep + AppConstants.rootFolder + sep + AppConstants.subFolder);
                if(!savedir.exists()){
                    savedir.mkdirs();
                }

                // Filename
                val date = CoachUtils.getCurrentDateString()
                val fname = "relationshipSatisfactionHistory_" + date + ".csv"

                val privateFile: File = File("$savedir$sep$fname")


                // Retrieve data
                val satisfactions = dbHelper.getSatisfactionsDescending()

                val writer = CsvWriter(FileWriter(privateFile.toString()))

                val rows = ArrayList<Array<String>>()

                // First row is header
                rows.add(AppConstants.satisfactionHeader);

                for (satisfaction in satisfactions) {
                    val entries = Array<String>(2) {""}
                    entries[0] = CoachUtils.formatDate(satisfaction.date)!! // Date
                    entries[1] = satisfaction.score.toString() // Relationship Score

                    rows.add(entries);
                }

                writer.writeAll(rows);
                writer.close();

                // This is the magic bit which grants the recipient temporary read
                // access to the file.
                val contentUri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".gov.va.mobilehealth.provider",
                    File(privateFile.toString())
                )

                return contentUri;
            }
            catch (ex : IOException) {
                ex.printStackTrace()
            }

            return null;
        }

        /**
         * Scans getAllBehaviors for the first record whose date equals currentTime exactly and
         * returns the element just before it. Example: dates listed as [100, 200, 300] with
         * currentTime 300 give the record dated 200. A currentTime of 100 gives null because the
         * match is at index 0, and 250 gives null because nothing matches. The result depends on
         * the list order.
         */
        public fun getPreviousAssessment(context: Context, currentTime: Long) :
                AssessmentBehavior? {
            val dbHelper = UserDataDbHelper(context)

            val behaviors = dbHelper.getAllBehaviors()
            for (i in behaviors.indices) {
                if (behaviors[i].date == currentTime) {
                    if (i == 0) {
                        return null;
                    }
                    return behaviors[i-1];
                }
            }

            return null;
        }

        /**
         * Writes one row per goal success, with the columns goal text, perc and formatted date, in
         * the order getGoals returns goals and their successes.
         */
        public fun exportGoalsHistory(activity: Activity,
                                      dbHelper: UserDataDbHelper) : Uri? {
            try {
                val root = activity.cacheDir.toString()
                var sep = File.separator
                var savedir = File(root + sep + AppConstants.rootFolder + sep + AppConstants.subFolder);
                if(!savedir.exists()){
                    savedir.mkdirs();
                }

                // Filename
                val date = CoachUtils.getCurrentDateString()
                val fname = "goalsHistory_" + date + ".csv"

                val privateFile: File = File("$savedir$sep$fname");


                // Retrieve data
                val goals = dbHelper.getGoals()

                val writer = CsvWriter(FileWriter(privateFile.toString()))

                val rows = ArrayList<Array<String>>()

                // First row is header
                rows.add(AppConstants.goalHeader);

                for (goal in goals) {
                    // Record all achievements of goal

                    val successes = goal.successes
                    // successes is forced with `!!`, so a goal whose list is null throws
                    // NullPointerException; an empty list adds no rows, and that goal is left out
                    // of the file.
                    for (i in successes!!.indices) {
                        val entries = Array<String>(3) {""}
                        // Only add the title on the first achievement
                        if (i == 0) {
                            // Example: a goal with three successes gives rows [text, p1, d1], ["",
                            // p2, d2], ["", p3, d3], so the later rows read as belonging to the
                            // title above them.
                            entries[0] = goal.content
                        } else {
                            entries[0] = ""
                        }
                        entries[1] = successes[i].perc.toString()
                        entries[2] = CoachUtils.formatDate(successes[i].date)!!

                        rows.add(entries)
                    }
                }

                writer.writeAll(rows);
                writer.close();

                // This is the magic bit which grants the recipient temporary read
                // access to the file.
                val contentUri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".gov.va.mobilehealth.provider",
                    File(privateFile.toString())
                )

                return contentUri;
            }
            catch (ex : IOException) {
                ex.printStackTrace()
            }

            return null;
        }

        /**
         * Exports the chosen missions up to the level from CoachHelpers.getLevel, as four columns:
         * title, category, default date and completion date.
         */
        public fun exportMissionHistory(activity: Activity,
                                        missionDb: MissionDatabase) : Uri? {
            try {
                val root = activity.cacheDir.toString()
                var sep = File.separator
                var savedir = File(root + sep + AppConstants.rootFolder + sep + AppConstants.subFolder);
                if(!savedir.exists()){
                    savedir.mkdirs();
                }

                // Filename
                val date = CoachUtils.getCurrentDateString()
                val fname = "missionHistory_" + date + ".csv"

                val privateFile: File = File("$savedir$sep$fname");



                // Retrieve data
                val level = CoachHelpers.getLevel(activity);
                val missions = missionDb.getChosenMissionsUpToLevel(level)
                // Sorts the list in place, by default date first and then by order to break ties
                // on the same date; this needs the list from getChosenMissionsUpToLevel to be
                // mutable.
                missions.sortWith(
                    compareBy({ it.getDefaultDate() }, { it.order})
                )

                val writer = CsvWriter(FileWriter(privateFile.toString()))

                val rows = ArrayList<Array<String>>()

                // First row is header
                rows.add(AppConstants.missionHeader);

                for (mission in missions) {
                    val entries = Array<String>(4) {""}
                    entries[0] = mission.title!! // Mission Title

                    // Mission Category
                    if (mission.isRecurring) {
                        // Recurring missions are labeled "Personal" and all others "Relationship".
                        entries[1] = "Personal"
                    } else {
                        entries[1] = "Relationship"
                    }

                    entries[2] = CoachUtils.formatDate(mission.getDefaultDate())!! // Default Date
                    // Unfinished missions keep the empty string in the completion column; finished
                    // ones take the formatted emptyDate.
                    if (mission.isFinished) {
                        entries[3] = CoachUtils.formatDate(mission.emptyDate)!! // Complete Date
                    }
                    rows.add(entries);
                }

                writer.writeAll(rows);
                writer.close();

                // This is the magic bit which grants the recipient temporary read
                // access to the file.
                val contentUri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".gov.va.mobilehealth.provider",
                    File(privateFile.toString())
                )

                return contentUri;
            }
            catch (ex : IOException) {
                ex.printStackTrace()
            }

            return null;
        }

        /**
         * Writes a single plan as the header plus exactly one row: problem, decided solution,
         * solutions, created time and updated time.
         */
        public fun exportPlan(activity: Activity,
                              plan: SafetyProblem
        ) : Uri? {
            try {
                val root = activity.cacheDir.toString()
                var sep = File.separator
                var savedir = File(root + sep + AppConstants.rootFolder + sep + AppConstants.subFolder);

                if(!savedir.exists()){
                    savedir.mkdirs();
                }

                // Filename
                val date = CoachUtils.getCurrentDateString()
                val fname = "Plan_" + date + ".csv"

                val privateFile: File = File("$savedir$sep$fname");


                val writer = CsvWriter(FileWriter(privateFile.toString()))

                val rows = ArrayList<Array<String>>()

                // First row is header
                rows.add(AppConstants.planHeader);
                val entries = Array<String>(5) { "" }
                entries[0] = plan.problem
                entries[1] = plan.solutionDecided
                entries[2] = plan.solutions
                // Both date columns use `!!`, so a null formatted time throws NullPointerException
                // rather than leaving the cell blank.
                entries[3] = CoachUtils.formatDate(plan.createdTime)!!
                entries[4] =  CoachUtils.formatDate(plan.updatedTime)!!
                rows.add(entries);

                writer.writeAll(rows);
                writer.close();

                // This is the magic bit which grants the recipient temporary read
                // access to the file.
                val contentUri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".gov.va.mobilehealth.provider",
                    File(privateFile.toString())
                )

                return contentUri;
            }
            catch (ex : IOException) {
                ex.printStackTrace()
            }

            return null;
        }
    }

}
