package ai.zalrovo.board

import android.graphics.Color

/** Status UI when a published quiz is found; starts the quiz stream after a countdown. */
fun QuizActivity.showPublishedQuizFound() {
    updateStatus("Published quiz found! Scan QR...", Color.parseColor("#4CAF50"))
    // The stream starts from the countdown callback, not immediately.
    startCountdown(3, "Starting quiz in") {
        startSSEQuizStream()
    }
}
