/*
 * Adapts QuizActivity to ResultsFragment.ResultsListener, forwarding the Results screen's
 * end-session click to endQuizSessionManually.
 */
package ai.zalrovo.board

import ai.zalrovo.board.fragments.ResultsFragment

import android.util.Log

// ===== ResultsListener Implementation =====
class EndSessionListener(private val activity: QuizActivity) : ResultsFragment.ResultsListener {
    override fun onEndSessionClicked() {
        Log.d("QuizActivity", "🏁 Manual End Quiz Session clicked from Results screen")
        activity.endQuizSessionManually()
    }
}
