package ai.zalrovo.board

import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.network.RetrofitClient
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Polls at most 20 times, 3 seconds apart (about 60 seconds). It stops early once isPollingResults
 * or isShowingResults turns false.
 */
suspend fun OnlineQuizActivity.pollDynamicResults(quiz: Quiz) {
    val maxPolls = 20
    var pollCount = 0

    // Poll while polling is enabled, under the poll limit and the results screen is showing
    while (isPollingResults && pollCount < maxPolls && isShowingResults) {
        try {
            // The delay comes before each request, so the first poll happens 3 seconds in.
            delay(3000) // non-blocking delay

            pollCount++
            Log.d("OnlineQuizActivity", "🔄 Dynamic poll #$pollCount for quiz ${quiz.quizQuestionId}")

            val response = RetrofitClient.quizApiService.getQuizResults(quiz.quizId)

            if (response.isSuccessful && response.body() != null) {
                val newResults = response.body()!!

                val newStudentCount = newResults.data.students?.size ?: 0
                val oldStudentCount = currentResultsFragment?.getCurrentStudentCount() ?: 0

                // Refreshes only when the student count grows. Equal or smaller counts leave the
                // fragment as it is.
                if (newStudentCount > oldStudentCount) {
                    Log.d("OnlineQuizActivity", "🔄 NEW RESPONSES! Old: $oldStudentCount, New: $newStudentCount")

                    // Do UI updates on main dispatcher
                    withContext(Dispatchers.Main) {
                        updateResultsFragmentWithNewData(quiz, newResults)
                        Toast.makeText(this@pollDynamicResults, "🔄 Updated: $newStudentCount responses", Toast.LENGTH_SHORT).show()
                    }

                } else {
                    Log.d("OnlineQuizActivity", "🔄 No new responses (still $oldStudentCount)")
                }

            } else {
                Log.w("OnlineQuizActivity", "🔄 Polling API failed: ${response.code()}")
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed poll is only logged, and the loop goes on to the next attempt.
            Log.e("OnlineQuizActivity", "🔄 Error in polling: ${e.message}", e)
        }
    }

    Log.d("OnlineQuizActivity", "🔄 Results polling ended after $pollCount polls")
    // Clears the flag when the loop ends, including at the poll limit. A cancelled poll rethrows
    // above and leaves the flag to stopResultsPolling.
    isPollingResults = false
}
