/*
 * Asks the server whether the quiz has ended, looks up the quiz title, and sets the intro screen
 * to match. The status request is built from the activity's ids and sent first. The title lookup
 * runs in its own try, so a failure there only leaves the default name. All view changes run on
 * the main thread. When the quiz has ended, the start button is hidden and the ended label is
 * shown. Any other status, or any exception, shows the start screen instead.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.QuizStatusRequest
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.network.isActuallyEnded

import android.util.Log
import android.view.View
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── check quiz completion ─────────────────────────────────────────

internal suspend fun OnlineQuizActivity.checkQuizCompletionStatus() {
    try {
        // The status request sends the ids as strings, while the title lookups below pass the same
        // ids unconverted.
        val quizStatusRequest = QuizStatusRequest(
            classroom_id = classroomId.toString(),
            subject_id = subjectId.toString(),
            staff_lesson_id = staffLessonId.toString(),
            chapter_id = chapterId.toString()
        )

        Log.d("OnlineQuizActivity", "checkQuizCompletionStatus: Sending quiz status request")
        // If this call throws, the title lookup is skipped and the outer catch shows the start
        // screen with a toast.
        val response = RetrofitClient.quizApiService.checkQuizStatus(quizStatusRequest)

        // Fetch the quiz title from the published quiz, falling back to the unpublished one
        // only when the published list is empty or unavailable.
        var rawQuizTitle: String? = null
        // This inner try means a failed title fetch only logs a warning and leaves rawQuizTitle
        // null, so the status result is still applied.
        try {
            val pubResp = RetrofitClient.quizApiService.getPublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
            )
            // A non-2xx response, or a body that is not a List, is treated the same as an empty
            // list.
            val pubList = if (pubResp.isSuccessful) pubResp.body() as? List<*> else null
            if (!pubList.isNullOrEmpty()) {
                // Expects the first element to be a map whose "quiz" map holds a "quiz_title"
                // string; any other shape yields null instead of throwing.
                rawQuizTitle = ((pubList.first() as? Map<*, *>)?.get("quiz") as? Map<*, *>)?.get("quiz_title") as? String
            } else {
                val unpubResp = RetrofitClient.quizApiService.getUnpublishedQuiz(
                    staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
                )
                val unpubList = if (unpubResp.isSuccessful) unpubResp.body() as? List<*> else null
                if (!unpubList.isNullOrEmpty()) {
                    rawQuizTitle = ((unpubList.first() as? Map<*, *>)?.get("quiz") as? Map<*, *>)?.get("quiz_title") as? String
                }
            }
        } catch (e: Exception) {
            Log.w("OnlineQuizActivity", "Could not fetch quiz title: ${e.message}")
        }
        // For example, when no title is found the name is "Online Quiz"; otherwise the title goes
        // through extractLessonNameFromTitle.
        currentLessonName = rawQuizTitle?.let { extractLessonNameFromTitle(it) } ?: "Online Quiz"
        Log.d("OnlineQuizActivity", "checkQuizCompletionStatus: currentLessonName=$currentLessonName")

        withContext(Dispatchers.Main) {
            // The quiz counts as ended only when the HTTP call succeeded and isActuallyEnded
            // returns true; a failed response or a null body falls through to the start screen.
            if (response.isSuccessful && response.body()?.isActuallyEnded() == true) {
                // ── Quiz is completed — hide the content and start button,
                // keep the intro container and show the ended label. ──
                Log.d("OnlineQuizActivity", "checkQuizCompletionStatus: Quiz is completed")
                // Only this branch sets isQuizCompleted; the other branches leave it as it was.
                isQuizCompleted = true
                introContainer?.visibility = View.VISIBLE
                contentContainer?.visibility = View.GONE
                startQuizButton?.visibility = View.GONE
                lessonNameText?.visibility = View.VISIBLE
                // ifBlank covers a blank name coming back from extractLessonNameFromTitle.
                lessonNameText?.text = currentLessonName.ifBlank { "Online Quiz" }
                quizStatusContainer?.visibility = View.GONE
                quizEndedLabel?.visibility = View.VISIBLE
                backButton?.visibility = View.VISIBLE
            } else {
                // ── Quiz is still active (or status unknown) — show the normal
                // start-intro screen. ──
                Log.d("OnlineQuizActivity", "checkQuizCompletionStatus: Quiz active, showing start screen")
                introContainer?.visibility = View.VISIBLE
                quizStatusContainer?.visibility = View.GONE
                startQuizButton?.visibility = View.VISIBLE
                quizEndedLabel?.visibility = View.GONE
                backButton?.visibility = View.VISIBLE
                lessonNameText?.visibility = View.VISIBLE
                lessonNameText?.text = currentLessonName.ifBlank { "Online Quiz" }
            }
        }
    } catch (e: Exception) {
        Log.e("OnlineQuizActivity", "checkQuizCompletionStatus: Error: ${e.message}", e)
        withContext(Dispatchers.Main) {
            // On error, fall back to showing the start screen.
            currentLessonName = "Online Quiz"
            introContainer?.visibility = View.VISIBLE
            quizStatusContainer?.visibility = View.GONE
            startQuizButton?.visibility = View.VISIBLE
            quizEndedLabel?.visibility = View.GONE
            backButton?.visibility = View.VISIBLE
            lessonNameText?.visibility = View.VISIBLE
            lessonNameText?.text = "Online Quiz"
            // this@checkQuizCompletionStatus is the activity receiver, which serves as the Toast
            // context.
            Toast.makeText(this@checkQuizCompletionStatus, "Could not check quiz status — tap Start to try anyway", Toast.LENGTH_LONG).show()
        }
    }
}
