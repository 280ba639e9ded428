/*
 * Dispatches broadcast intents to the activity by action. Quiz-data broadcasts pass their
 * "quizData" string extra to handleReceivedQuizData. Ended and force-end broadcasts halt the
 * running flow and show the podium. A null intent or any other action is ignored.
 */
package ai.zalrovo.board

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Handles broadcast receiver for quiz data
 */
class QuizDataReceiver(private val quizActivity: QuizActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "ai.zalrovo.board.QUIZ_DATA_RECEIVED" -> {
                val quizData = intent.getStringExtra("quizData")
                // A missing extra only logs a warning and changes no state.
                if (quizData != null) {
                    Log.d("QuizActivity", "📨 Received quiz data from broadcast: $quizData")
                    quizActivity.handleReceivedQuizData(quizData)
                } else {
                    Log.w("QuizActivity", "Received null quiz data in broadcast")
                }
            }
            "ai.zalrovo.board.QUIZ_ENDED", "ai.zalrovo.board.QUIZ_FORCE_END" -> {
                // Both actions share one path: the flags are reset, all pending handler callbacks
                // are removed (the null token matches every one, including a CountdownTicker), and
                // then the podium is forced.
                Log.d("QuizActivity", "🏁 Received ${intent.action} broadcast - Forcing podium display")
                // Stop any active quiz logic
                quizActivity.isQuestionActive = false
                quizActivity.isShowingResults = false

                // Force completed state
                quizActivity.isQuizCompleted = true

                // Clear all pending handlers to stop any quiz flow
                quizActivity.handler.removeCallbacksAndMessages(null)

                // FORCE SHOW PODIUM
                quizActivity.showPodiumForced()
            }
        }
    }
}
