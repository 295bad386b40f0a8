/*
 * Keeps a parsed list of timed cues and polls the player's position every REFRESH_MILLIS on the
 * view's own message queue. It polls only while the view is attached and has both a player and at
 * least one cue. setPlayer, setSubtitleSource and attaching all go through restartTicking, which
 * removes any pending tick before posting a new one, so only one loop ever runs; detaching stops
 * it. The SubRip text is parsed once in the companion, and each tick searches the cues linearly
 * for one covering the position.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the subtitle line that matches the playback position of a MediaPlayer. The subtitles come
 * from a SubRip (.srt) raw resource; the text is refreshed a few times a second while the view is
 * attached. setUserVisible hides or shows the whole view, whatever line is current.
 */
class SubtitleView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    constructor(context: Context) : this(context, null)

    /**
     * Times are milliseconds from the start of playback, and showCurrentCue treats both ends as
     * inclusive.
     */
    private class Cue(val start: Long, val end: Long, val text: String)

    private var player: MediaPlayer? = null
    private var cues: List<Cue> = emptyList()

    /**
     * Re-posts itself after every run, so it keeps going until removeCallbacks is called in
     * restartTicking or on detach.
     */
    private val tick = object : Runnable {
        override fun run() {
            showCurrentCue()
            postDelayed(this, REFRESH_MILLIS)
        }
    }

    fun setPlayer(player: MediaPlayer?) {
        this.player = player
        restartTicking()
    }

    /**
     * Reads the subtitles from a raw resource. Only SubRip ("application/x-subrip") is read; any
     * other type, or a resource that cannot be read, leaves the view without subtitles.
     */
    fun setSubtitleSource(resId: Int, mimeType: String) {
        cues = if (mimeType == MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP) {
            try {
                resources.openRawResource(resId).bufferedReader().use { parseSubRip(it.readText()) }
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        } else {
            emptyList()
        }
        // Clears the old line at once; the next tick shows the new source's cue, if there is one.
        text = ""
        restartTicking()
    }

    fun setUserVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartTicking()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    private fun restartTicking() {
        removeCallbacks(tick)
        // With no player or no cues nothing is posted, so a view without subtitles does no
        // polling.
        if (player != null && cues.isNotEmpty()) {
            post(tick)
        }
    }

    private fun showCurrentCue() {
        val position = try {
            player?.currentPosition?.toLong()
        } catch (e: IllegalStateException) {
            // The player was released; the last line is cleared.
            null
        }
        // Where cues overlap, the first in file order wins. For example, position 2500 with cues
        // 1000..3000 and 2000..4000 shows the first cue.
        val current = if (position == null) null else cues.firstOrNull { position >= it.start && position <= it.end }
        val newText = current?.text ?: ""
        // Comparing first skips a setText call on the many ticks where the line has not changed.
        if (text.toString() != newText) {
            text = newText
        }
    }

    companion object {
        private const val REFRESH_MILLIS = 200L

        /**
         * Matches "h:m:s,ms --> h:m:s,ms", with either a comma or a dot before the fraction and
         * any spacing around the arrow.
         */
        private val timeLine = Regex("""(\d+):(\d+):(\d+)[,.](\d+)\s*-->\s*(\d+):(\d+):(\d+)[,.](\d+)""")

        /**
         * Blocks are separated by blank lines: an index line, a "00:00:01,000 --> 00:00:04,500"
         * line, then one or more text lines.
         */
        private fun parseSubRip(source: String): List<Cue> {
            val result = ArrayList<Cue>()
            // Strips a leading byte order mark and turns CRLF and lone CR into LF, so blocks split
            // on blank lines whatever the line endings are. A separating line may contain only
            // whitespace.
            val blocks = source.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split(Regex("\n\\s*\n"))
            for (block in blocks) {
                val lines = block.trim().split("\n")
                // The index line is never checked: any lines before the time line are skipped, and
                // a block with no time line is dropped.
                val timeIndex = lines.indexOfFirst { timeLine.containsMatchIn(it) }
                if (timeIndex < 0) continue
                // The !! holds because indexOfFirst found this line with the same regex.
                val m = timeLine.find(lines[timeIndex])!!.groupValues
                val start = toMillis(m[1], m[2], m[3], m[4])
                val end = toMillis(m[5], m[6], m[7], m[8])
                // A block with only a time line gives a cue with empty text, which blanks the view
                // for that span.
                val text = lines.drop(timeIndex + 1).joinToString("\n").trim()
                result.add(Cue(start, end, text))
            }
            return result
        }

        private fun toMillis(h: String, m: String, s: String, ms: String): Long {
            // The fraction is padded or cut to three digits, so "5" is 500 and "12345" is 123. For
            // example, 00:01:02,5 gives (0*60+1)*60+2 = 62 s, then 62*1000+500 = 62500.
            return ((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + ms.padEnd(3, '0').take(3).toLong()
        }
    }
}
