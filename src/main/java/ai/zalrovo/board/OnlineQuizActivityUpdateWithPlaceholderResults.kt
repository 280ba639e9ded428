/*
 * Handles a results response for a quiz. A successful response that has a body is appended to
 * quizResults, passed to the results fragment, and then starts live polling. Any other response is
 * logged with its HTTP code and message, and a short no-responses toast is shown.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizResultsResponse

import android.util.Log
import android.widget.Toast

import retrofit2.Response

internal fun OnlineQuizActivity.updateWithPlaceholderResults(
        startTime: Long,
        resultsResponse: Response<QuizResultsResponse>,
        currentQuiz: Quiz
    ) {
        // Both checks are needed because a successful response can still carry a null body.
        if (resultsResponse.isSuccessful && resultsResponse.body() != null) {
            val realResults = resultsResponse.body()!!
            
            // Store the quiz result
            quizResults.add(realResults)
            
            // A null students list counts as zero responses.
            val responseCount = realResults.data.students?.size ?: 0
            Log.d("OnlineQuizActivity", "⚡ ULTRA FAST: Updating with $responseCount responses")

            // ⭐ UPDATE with real data (smooth transition!)
            updateResultsFragmentWithNewData(currentQuiz, realResults)

            // ⭐ START live polling after first real data
            startDynamicResultsPolling(currentQuiz)

        } else {
            Log.w("OnlineQuizActivity", "⚡ ULTRA FAST: API failed: ${resultsResponse.code()} - ${resultsResponse.message()}")
            Toast.makeText(this, "No responses yet", Toast.LENGTH_SHORT).show()
        }
    }
