/*
 * Asks the backend whether the quiz for the current classroom, subject, lesson and chapter has
 * already ended, then routes the activity. dynamicQuizFlowIo is the only non-private entry point
 * and delegates to the private extension. The network call runs in the caller's coroutine context,
 * and all UI work then switches to the main thread. An ended quiz jumps straight to the completed
 * screen, while any other successful answer continues with proceedWithQuizFlow.
 */
package ai.zalrovo.board

import ai.zalrovo.board.fragments.QuizCompletedFragment
import ai.zalrovo.board.network.QuizStatusRequest
import ai.zalrovo.board.network.RetrofitClient

import android.graphics.Color
import android.util.Log
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The IO step of runDynamicQuizFlow: the status check, then the quiz flow. */
internal suspend fun dynamicQuizFlowIo(activity: QuizActivity) = activity.checkQuizStatusAndProceed()

/**
 * Check quiz status and show the completed screen immediately if ended
 */
private suspend fun QuizActivity.checkQuizStatusAndProceed() {
    // Each id is sent as its toString() form, so the activity's ids should be set before this
    // runs.
    val statusRequest = QuizStatusRequest(
        classroomId.toString(),
        subjectId.toString(),
        staffLessonId.toString(),
        chapterId.toString()
    )

    // Exceptions from this call are not caught here, so they propagate to the caller.
    val statusResponse = RetrofitClient.quizApiService.checkQuizStatus(statusRequest)

    withContext(Dispatchers.Main) {
        if (statusResponse.isSuccessful) {
            val statusData = statusResponse.body()
            // A missing body, or an is_ended that is false or null, falls through to
            // proceedWithQuizFlow.
            if (statusData?.is_ended == true) {
                Log.d(
                    "QuizActivity",
                    "Quiz is already ended for Chapter $chapterId - showing podium directly"
                )
                updateStatus("Quiz already completed!", Color.parseColor("#4CAF50"))
                isQuizCompleted = true
                showFragment(QuizCompletedFragment.newInstance())
            } else {
                proceedWithQuizFlow()
            }
        } else {
            // On an HTTP error the flow stops here, and neither the completed screen nor the quiz
            // flow starts.
            Log.e(
                "QuizActivity",
                "Failed to check quiz status: ${statusResponse.code()} - ${statusResponse.message()}"
            )
            updateStatus("Failed to check quiz status", Color.parseColor("#F44336"))
            Toast.makeText(this@checkQuizStatusAndProceed, "Failed to check quiz status", Toast.LENGTH_LONG).show()
        }
    }
}
