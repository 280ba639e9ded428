/*
 * Stops result polling when Next is clicked on the results screen, then opens the question
 * leaderboard with the fragment's current results, which polling may have updated. If there is no
 * fragment, it uses the results given at construction.
 */
package ai.zalrovo.board

import ai.zalrovo.board.fragments.OnlineQuizResultsFragment
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizResultsResponse

class ResultsNextListener(
    private val activity: OnlineQuizActivity,
    private val freshResults: QuizResultsResponse,
    private val quiz: Quiz
) : OnlineQuizResultsFragment.OnlineQuizResultsListener {

    override fun onNextClicked() {
        activity.stopResultsPolling()
        val quizResults = activity.currentResultsFragment?.quizResults ?: freshResults
        activity.showQuestionLeaderboard(quiz, quizResults)
    }
}
