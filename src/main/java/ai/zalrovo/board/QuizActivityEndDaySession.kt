/*
 * Builds an end-of-day quiz request from the activity's lesson, chapter and classroom IDs and
 * sends it through the shared quiz API service, so callers need not handle errors.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.EndDayQuizRequest
import ai.zalrovo.board.network.RetrofitClient

import android.util.Log

/** Best-effort end-of-day session call; failures are logged, never surfaced to the user. */
suspend fun QuizActivity.endDaySessionQuietly() {
    try {
        // Arguments are positional, so this order must match the EndDayQuizRequest constructor's
        // parameters.
        val request = EndDayQuizRequest(
            staffLessonId,
            chapterId,
            classroomId
        )
        Log.d("QuizActivity", "Calling endDayQuizSession for staffLessonId $staffLessonId, chapterId $chapterId")
        RetrofitClient.quizApiService.endDayQuizSession(request)
    } catch (e: Exception) {
        Log.e("QuizActivity", "Error calling endDayQuizSession: ${e.message}", e)
    }
}
