/*
 * A Runnable that reposts itself on the activity's handler every second, calling updateCountdown
 * on each tick, then hides countdownText and calls onFinish.
 */
package ai.zalrovo.board

import android.view.View

/**
 * A Runnable that updates countdown and finishes
 */
private class CountdownTicker(
    private var remaining: Int,
    private val updateCountdown: () -> Unit,
    private val activity: QuizActivity,
    private val onFinish: () -> Unit
) : Runnable {
    override fun run() {
        // For example, remaining = 3 gives updates at 0, 1 and 2 seconds after the first run, and
        // onFinish at 3 seconds.
        if (remaining > 0) {
            updateCountdown()
            remaining--
            activity.handler.postDelayed(this, 1000)
        } else {
            activity.countdownText?.visibility = View.GONE
            onFinish()
        }
    }
}
