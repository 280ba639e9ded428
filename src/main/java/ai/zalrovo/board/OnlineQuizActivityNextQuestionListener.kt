package ai.zalrovo.board

import ai.zalrovo.board.fragments.OnlineQuizQuestionFragment
import ai.zalrovo.board.models.Quiz

import android.util.Log

// Question listener that shows placeholder results instantly
internal class OnlineQuizActivityNextQuestionListener(
        private val activity: OnlineQuizActivity,
        private val currentQuiz: Quiz
    ) : OnlineQuizQuestionFragment.OnlineQuizQuestionListener {
        /**
         * Show Graph and timeout share one path, with placeholder results rendered at once.
         */
        override fun onShowGraphClicked() {
            Log.d("OnlineQuizActivity", "⚡ ULTRA FAST: Show Graph clicked - INSTANT placeholder")

            // ⭐ IMMEDIATE placeholder results - no waiting!
            activity.showPlaceholderResults(currentQuiz)
        }

        override fun onQuestionTimeout() {
            Log.d("OnlineQuizActivity", "⚡ ULTRA FAST: Timer expired - INSTANT placeholder")

            // Same instant placeholder for timeout
            activity.showPlaceholderResults(currentQuiz)
        }

        /**
         * Polling stops before advancing, so results for the old question stop updating.
         */
        override fun onSkipQuestionClicked() {
            Log.d("OnlineQuizActivity", "⚡ Skip Question clicked - Moving to next question")

            // Stop any ongoing polling
            activity.stopResultsPolling()

            // Increment question counter and move to next question
            activity.currentQuestionNumber++
            activity.questionsAnswered++
            activity.showNextQuestion()
        }
    }
