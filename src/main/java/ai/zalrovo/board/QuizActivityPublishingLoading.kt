package ai.zalrovo.board

import ai.zalrovo.board.fragments.LoadingFragment

import android.graphics.Color

/** Status UI shown while the quiz is being published. */
fun QuizActivity.showPublishingQuiz() {
    updateStatus("Publishing quiz...", Color.parseColor("#FFC107"))
    // The amber status and the loading screen show the same text.
    showFragment(LoadingFragment.newInstance("Publishing quiz..."))
}
