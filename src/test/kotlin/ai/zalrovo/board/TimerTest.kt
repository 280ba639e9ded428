/*
 * Drives the timer screen through presets, the custom-duration dialog, pause, resume, reset, stop
 * and back. The choreographer is paused and the main looper is moved on in 20 ms steps, so
 * animations and the countdown advance only with simulated time. Helpers read the mm:ss display as
 * seconds and read the status label. open() must run before any view lookup, because activity
 * lazily reads the controller it sets.
 */
package ai.zalrovo.board

import android.app.Application
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimerTest {

    private lateinit var controller: ActivityController<TimerActivity>
    /**
     * Because the property is lazy, it is fetched on first use, after open() has built the
     * controller; each test calls open() only once.
     */
    private val activity by lazy { controller.get() }
    private fun open(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), TimerActivity::class.java)) {
        ShadowChoreographer.setPaused(true)  // frames only as the clock moves: the dial's 2-minute rotation would otherwise run out at once
        controller = Robolectric.buildActivity(TimerActivity::class.java, intent).setup()
    }

    /**
     * Steps the clock in 20 ms slices and drops any remainder: idle(1_000) is 50 steps, idle(30)
     * is one, and anything under 20 ms does nothing.
     */
    private fun idle(ms: Long) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    /**
     * "01:30" gives 1 × 60 + 30 = 90; a display not in mm:ss form throws.
     */
    private fun seconds() = view<TextView>(R.id.timerDisplay).text.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
    private fun status() = view<TextView>(R.id.timerStatusLabel).text.toString()

    /** Opens the custom dialog, types [text] in the chosen mode and taps Set; returns the toast. */
    private fun custom(text: String, minutes: Boolean = false): String? {
        view<Button>(R.id.customDurationButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        if (minutes) dialog.findViewById<Button>(R.id.minutesButton).performClick()
        // The dialog gets 300 ms after the optional mode switch before the input is filled.
        idle(300)
        dialog.findViewById<EditText>(if (minutes) R.id.minutesInput else R.id.secondsInput).setText(text)
        dialog.findViewById<Button>(R.id.setButton).performClick()
        // This returns the latest toast of any origin, so a Set that shows no toast would return
        // an earlier one.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun presetAndCustomDurationsCountDownPauseStopResetAndFinish() {
        // The drawer-started intent carries the dark flag, and the broadcast below then switches
        // the open screen to light.
        open(startedFromDrawer(R.id.timerChip).also { assertTrue(it.getBooleanExtra("is_dark_theme", false)) })
        ApplicationProvider.getApplicationContext<Application>().sendBroadcast(Intent("ai.zalrovo.board.THEME_CHANGED").putExtra("isDark", false))
        idle(20)
        assertEquals(0xFFF5F4EF.toInt(), (view<LinearLayout>(R.id.timerRoot).background as ColorDrawable).color)

        // The second row's first child is the 2-minute preset.
        val preset = view<LinearLayout>(R.id.defaultTimesContainer).getChildAt(1) as LinearLayout
        preset.getChildAt(0).performClick()                       // "2" minutes
        idle(1_000)
        assertEquals("RUNNING", status())
        idle(10_000)
        // Two minutes is 120 s; after about 11 s of clock time the display may read 110 or 109,
        // which leaves room for the delay before counting starts.
        assertTrue(seconds() in 109..110)

        view<Button>(R.id.pauseButton).performClick()
        val paused = seconds()
        idle(5_000)
        assertEquals("PAUSED", status())
        assertEquals(paused, seconds())
        view<Button>(R.id.pauseButton).performClick()
        idle(3_000)
        // About 3 s after resuming, the display has dropped 2 or 3 seconds, so the pause cost no
        // time.
        assertTrue(seconds() in paused - 3..paused - 2)

        view<Button>(R.id.resetButton).performClick()
        idle(500)
        // Reset starts the same 2-minute run again, so half a second later the display shows 119
        // and the status is RUNNING.
        assertEquals(119, seconds())
        assertEquals("RUNNING", status())

        view<Button>(R.id.stopButton).performClick()
        idle(500)
        assertEquals(View.VISIBLE, view<View>(R.id.setupContainer).visibility)
        assertEquals(View.GONE, view<View>(R.id.timerContainer).visibility)

        assertEquals("Timer set to 5s", custom("5"))
        idle(1_000)
        assertEquals("RUNNING", status())
        idle(5_000)
        // The 5 s run, plus the start delay, is over within 6 s: the display rests at 0 and the
        // finish toast appears.
        assertEquals("DONE ✓", status())
        assertEquals(0, seconds())
        assertEquals("⏰ Time's Up!", ShadowToast.getTextOfLatestToast())

        // Destroying the activity broadcasts TIMER_CLOSED, the signal that StartTest shows
        // bringing the drawers back.
        controller.destroy()
        assertTrue(shadowOf(ApplicationProvider.getApplicationContext<Application>()).broadcastIntents
            .any { it.action == "ai.zalrovo.board.TIMER_CLOSED" })
    }

    @Test
    fun aStopOrBackJustAfterAStartOrResetLeavesNoCountdownRunning() {
        open()
        val preset = (view<LinearLayout>(R.id.defaultTimesContainer).getChildAt(0) as LinearLayout).getChildAt(0)
        preset.performClick()                                      // "1" minute; counting starts 420 ms on
        idle(200)
        // The stop lands at 200 ms, before the 420 ms start delay ends; the display still reads 60
        // three seconds later, so the delayed start never counted.
        view<Button>(R.id.stopButton).performClick()
        idle(3_000)
        assertEquals(60, seconds())

        preset.performClick()
        idle(1_000)
        view<Button>(R.id.resetButton).performClick()              // counting starts again after 180 ms of fades
        // Back arrives inside the 180 ms fade after reset, and it still leaves setup showing with
        // no countdown running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        idle(3_000)
        assertEquals(View.VISIBLE, view<View>(R.id.setupContainer).visibility)
        assertEquals(60, seconds())
    }

    @Test
    fun customEntriesAreParsedAsSecondsOrMinutesAndInvalidOnesRefused() {
        open()
        // Seconds mode accepts 1 to 3600; 0 and 3601 get the range message and empty input gets
        // the format message.
        assertEquals("Enter seconds between 1-3600", custom("0"))
        assertEquals("Enter seconds between 1-3600", custom("3601"))
        assertEquals("Invalid seconds format", custom(""))
        // In minutes mode, "045" and "160" are both refused. From "130" → 1m 30s, the last two
        // digits are the seconds and the rest the minutes, so these fail on 0 minutes and on 60
        // seconds.
        assertEquals("Invalid. Min: 1-99, Sec: 00-59", custom("045", minutes = true))
        assertEquals("Invalid. Min: 1-99, Sec: 00-59", custom("160", minutes = true))
        // Refused entries leave the dialog open and start no timer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, view<View>(R.id.setupContainer).visibility)

        assertEquals("Timer set to 1m 30s", custom("130", minutes = true))
        idle(1_000)
        // 1m 30s is 90 s, so one second later the display reads 89.
        assertEquals(89, seconds())
    }
}
