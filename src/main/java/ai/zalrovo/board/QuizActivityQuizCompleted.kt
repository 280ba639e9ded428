package ai.zalrovo.board

import ai.zalrovo.board.fragments.QuizCompletedFragment

import android.graphics.Color

/** Status UI shown for an already completed quiz. */
fun QuizActivity.showQuizCompleted() {
    // No countdown or stream is started for a completed quiz.
    showFragment(QuizCompletedFragment.newInstance())
    updateStatus("Quiz already completed!", Color.parseColor("#4CAF50"))
}
