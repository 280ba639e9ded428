/*
 * Sends an end request for the quiz id and logs the result. A failed reply or an exception is
 * shown in a toast, then the session advances to the next question or the final results.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.RetrofitClient

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// End quiz and advance, whether or not ending succeeded
suspend fun endQuizSession(activity: OnlineQuizActivity, quizId: Int) {
    try {
        val requestBody = mapOf("id" to quizId)
        val response = RetrofitClient.quizApiService.endQuiz(requestBody)

        if (response.isSuccessful) {
            Log.d("OnlineQuizActivity", "✅ Successfully ended quiz $quizId")
        } else {
            Log.w("OnlineQuizActivity", "⚠️ Failed to end quiz $quizId: ${response.message()}")
            // UI calls switch to the main dispatcher.
            withContext(Dispatchers.Main) { showEndQuizFailure(activity, response) }
        }
    } catch (e: Exception) {
        Log.e("OnlineQuizActivity", "❌ Error ending quiz $quizId: ${e.message}", e)
        withContext(Dispatchers.Main) { showEndQuizError(activity, e) }
    } finally {
        // Sits in finally, so advancing happens on success, on a failed reply and on a thrown
        // error alike.
        withContext(Dispatchers.Main) { advanceToNextQuestion(activity) }
    }
}
