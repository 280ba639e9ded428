/*
 * Handles the NEXT click on the results fragment by stopping result polling and showing the
 * question leaderboard for the quiz.
 */
package ai.zalrovo.board

import ai.zalrovo.board.fragments.OnlineQuizResultsFragment
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizResultsResponse

/**
 * Listener for when NEXT is clicked (show question leaderboard)
 */
class PlaceholderResultsListener(
    private val activity: OnlineQuizActivity,
    private val placeholderResults: QuizResultsResponse,
    private val quiz: Quiz
) : OnlineQuizResultsFragment.OnlineQuizResultsListener {
    override fun onNextClicked() {
        activity.stopResultsPolling()
        // Uses the fragment's current results, or else the ones passed in at construction.
        val quizResults = activity.currentResultsFragment?.quizResults ?: placeholderResults
        activity.showQuestionLeaderboard(quiz, quizResults)
    }
}
