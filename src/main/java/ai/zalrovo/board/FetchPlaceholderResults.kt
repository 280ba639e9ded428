package ai.zalrovo.board

import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.network.RetrofitClient

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 🚀 ULTRA FAST: Fetch the real results for the quiz and display them on the main thread
 */
suspend fun fetchPlaceholderResults(activity: OnlineQuizActivity, quiz: Quiz) {
    try {
        Log.d("OnlineQuizActivity", "⚡ ULTRA FAST: Fetching real results for quiz ${quiz.quizQuestionId}")
        
        // startTime is also handed to updateWithPlaceholderResults, marking the moment before the request.
        val startTime = System.currentTimeMillis()
        
        // Get real results from the API
        val response = RetrofitClient.quizApiService.getQuizResults(quiz.quizId)
        
        val endTime = System.currentTimeMillis()
        Log.d("OnlineQuizActivity", "⚡ ULTRA FAST: API call completed in ${endTime - startTime}ms")
        
        // UI work must run on the main thread.
        withContext(Dispatchers.Main) {
            activity.updateWithPlaceholderResults(startTime, response, quiz)
        }
        
    } catch (e: Exception) {
        // Also catches failures thrown by updateWithPlaceholderResults, so any error ends in a toast.
        Log.e("OnlineQuizActivity", "⚡ ULTRA FAST: Error fetching results: ${e.message}", e)
        withContext(Dispatchers.Main) {
            showResultsLoadError(activity)
        }
    }
}
