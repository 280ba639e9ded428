/*
 * Polls the server every five seconds to learn whether the current quiz has ended, as a suspending
 * extension on QuizActivity that reads that activity's ids, its completion flag and its lifecycle
 * flags. When a successful reply reports is_ended, it hands off to onQuizSessionEnded and stops.
 * Failed replies and exceptions are only logged, so the loop keeps running until the quiz is
 * marked complete or the activity is finishing or destroyed.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.QuizStatusRequest
import ai.zalrovo.board.network.RetrofitClient
import android.util.Log
import kotlinx.coroutines.delay

private suspend fun QuizActivity.runStatusPolling() {
    while (!isQuizCompleted && !isDestroyed && !isFinishing) {
        delay(5000) // Poll every 5 seconds
        try {
            val request = QuizStatusRequest(
                classroom_id       = classroomId.toString(),
                subject_id         = subjectId.toString(),
                staff_lesson_id    = staffLessonId.toString(),
                chapter_id         = chapterId.toString()
            )
            val response = RetrofitClient.quizApiService.checkQuizStatus(request)
            if (response.isSuccessful) {
                val body = response.body()
                // A null body counts as not ended, so polling simply continues.
                if (body?.is_ended == true) {
                    Log.d("QuizActivity", "🏁 Quiz ended detected via status polling for Chapter $chapterId")
                    onQuizSessionEnded() // Shared cleanup
                    break // Stop polling
                } else {
                    Log.d("QuizActivity", "Quiz status polled: not ended yet")
                }
            } else {
                Log.w("QuizActivity", "Status poll failed: ${response.code()} - ${response.message()}")
            }
        } catch (e: Exception) {
            Log.e("QuizActivity", "Status polling error: ${e.message}", e)
        }
    }
}
