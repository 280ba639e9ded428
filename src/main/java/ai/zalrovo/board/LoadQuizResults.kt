/*
 * Fetches results for currentQuizId and keeps any non-null body in quizResults. It shows them only
 * when at least one student is listed. An empty list, an HTTP error or a thrown exception each end
 * in showNoResultsMessage.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.RetrofitClient

import android.graphics.Color
import android.util.Log
import kotlinx.coroutines.CancellationException

/**
 * Get quiz results and display them
 */
private suspend fun QuizActivity.loadQuizResults() {
    try {
        // A null currentQuizId throws NullPointerException here, and the generic catch below turns
        // it into the no-results message.
        val response = RetrofitClient.quizApiService.getQuizResults(currentQuizId!!)

        if (response.isSuccessful) {
            val resultsResponse = response.body()
            if (resultsResponse != null) {
                // This runs even when the student list is empty, so quizResults grows by one for
                // each successful non-null response.
                quizResults.add(resultsResponse)
            }

            if (resultsResponse != null &&
                resultsResponse.data?.students?.isNotEmpty() == true
            ) {

                val studentsCount = resultsResponse.data?.students?.size
                Log.d(
                    "QuizActivity",
                    "📊 Fetched results for $studentsCount students (Chapter $chapterId)"
                )

                updateStatus("Displaying results", Color.parseColor("#9C27B0"))
                showQuizResultsWithData(resultsResponse)
                // The completion check runs only after results with students have been shown.
                checkQuizCompletion()
            } else {
                // ✅ SHOW NO RESULTS MESSAGE
                Log.d(
                    "QuizActivity",
                    "No student responses for Chapter $chapterId - showing no results message"
                )
                showNoResultsMessage()
            }
        } else {
            showNoResultsMessage()
        }
    } catch (e: CancellationException) {
        // Rethrown so that the Exception catch below does not swallow coroutine cancellation and
        // treat it as a load error.
        throw e
    } catch (e: Exception) {
        Log.e("QuizActivity", "Error getting results: ${e.message}", e)
        showNoResultsMessage()
    }
}
