/*
 * Builds an end-of-day request from the activity's lesson, chapter and classroom IDs and sends it
 * through the quiz API as a suspend call. Any exception is logged and swallowed, so the caller
 * never sees a failure.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.EndDayQuizRequest
import ai.zalrovo.board.network.RetrofitClient

import android.util.Log

internal suspend fun OnlineQuizActivity.sendEndDayQuizSession() {
        try {
            val request = EndDayQuizRequest(
                lessonId = staffLessonId,
                chapterId = chapterId,
                classroomId = classroomId
            )
            
            Log.d("OnlineQuizActivity", "Calling endDayQuizSession for staffLessonId $staffLessonId, chapterId $chapterId")
            
            // The response is not read.
            RetrofitClient.quizApiService.endDayQuizSession(request)
            
        } catch (e: Exception) {
            Log.e("OnlineQuizActivity", "Error calling endDayQuizSession: ${e.message}", e)
            // Don't show error to user as this is a background operation
        }
    }
