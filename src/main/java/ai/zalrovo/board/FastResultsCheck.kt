/*
 * Switches the activity from question to results once polling finds student responses, saving them
 * to quizResults. The loop ends when the shared activity flags show the question is no longer
 * pending.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.RetrofitClient
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Polls the quiz results every 5 seconds until results are shown or the question ends.
internal suspend fun QuizActivity.runFastResultsCheck() {
    while (isQuestionActive && !isShowingResults && !isQuizCompleted) {
        delay(5000)

        // The flags can change during the delay, so they are checked again before any request.
        if (!isQuestionActive || isShowingResults || isQuizCompleted) break
        // With no quiz id yet, this round is skipped but polling continues.
        val quizId = currentQuizId ?: continue

        var didComplete = false
        try {
            val response = RetrofitClient.quizApiService.getQuizResults(quizId)
            if (response.isSuccessful) {
                response.body()?.let { results ->
                    if (results.data?.students?.isNotEmpty() == true) {
                        Log.d("QuizActivity", "✅ Fast check found ${results.data.students.size} responses")
                        quizResults.add(results)
                        withContext(Dispatchers.Main) {
                            // Checked again on the main thread so the counter and the results
                            // screen change only once, even if another path has already shown
                            // results.
                            if (isQuestionActive && !isShowingResults) {
                                isQuestionActive = false
                                isShowingResults = true
                                questionsAnswered++
                                showQuizResultsWithData(results)
                            }
                        }
                        didComplete = true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Error in fast results check: ${e.message}", e)
        }

        if (didComplete) break
    }
}
