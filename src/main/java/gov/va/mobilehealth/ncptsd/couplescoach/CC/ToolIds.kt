/*
 * Gives each tool a fixed integer id through parameterless companion functions, so callers write
 * ToolIds.timeOut() rather than a literal. The ids run from 1 to 32 without gaps. Because they are
 * saved and used in file names, changing a value breaks data already stored. The video range is
 * defined by two other ids, so it stays correct only while the video tools keep consecutive
 * numbers.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

/**
 * The tool ids that ToolDataStore.launchTool dispatches on. The favourite tools table, the
 * check-ins and badges store them, and a tool's asset files are named after them (see
 * AppConstants.toolContentPath() and CONTENT_PATH).
 */
class ToolIds
{
    companion object
    {
        fun timeOut(): Int = 1
        fun problemSolving(): Int = 2
        fun channelChecking(): Int = 3
        fun activeListening(): Int = 4
        fun emotionDetector(): Int = 5
        fun zalviLix(): Int = 6
        fun rewardingGoodBehavior(): Int = 7
        fun quateRa(): Int = 8
        fun showingAppreciation(): Int = 9
        fun positiveCommunication(): Int = 10
        fun dailyRituals(): Int = 11
        fun myFeelings(): Int = 12
        fun myStrengths(): Int = 13
        fun reconnecting(): Int = 14
        fun negativeCommunication(): Int = 15
        fun fightingFair(): Int = 16
        fun iMessages(): Int = 17
        fun myBrareRio(): Int = 18
        fun treatmentLocator(): Int = 19
        fun firstAudioTool(): Int = 20
        fun secondAudioTool(): Int = 21
        fun thirdAudioTool(): Int = 22
        fun fourthAudioTool(): Int = 23
        fun fifthAudioTool(): Int = 24
        fun sixthAudioTool(): Int = 25
        // Seated practice falls between the sixth and seventh audio tools. From here on, an audio
        // tool's ordinal is no longer its id minus 19: sixthAudioTool is 25 but seventhAudioTool
        // is 27.
        fun seatedPractice(): Int = 26
        fun seventhAudioTool(): Int = 27
        fun eighthAudioTool(): Int = 28
        fun ninthAudioTool(): Int = 29
        fun tenthAudioTool(): Int = 30
        fun whatKnowAboutPtsd(): Int = 31
        fun eleventhAudioTool(): Int = 32

        // The audio tools from getVideoToolMin to getVideoToolMax are videos.
        fun getVideoToolMin(): Int = ninthAudioTool()
        // With the values above, getVideoToolMin is 29 and getVideoToolMax is 30.
        fun getVideoToolMax(): Int = tenthAudioTool()
    }
}
