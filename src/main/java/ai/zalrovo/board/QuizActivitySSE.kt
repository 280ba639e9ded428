package ai.zalrovo.board

import android.util.Log
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.withContext

/**
 * Collects quiz rounds from the SSE stream and updates the UI on the main thread. Errors raised
 * inside the flow go to catch(). Errors thrown while starting the stream go to the outer catch.
 */
private suspend fun QuizActivity.runSSEQuizStream() {
    try {
        quizAdapter.startDynamicSSEStream(sseClient, staffLessonId, classroomId, chapterId) // ✅ PASS CHAPTER ID
            .catch { emissionError ->
                Log.e("QuizActivity", "SSE flow error: ${emissionError.message}", emissionError)
                // After catch() handles an upstream error the flow completes normally, so the
                // isQuizCompleted check after collect still runs.
                withContext(Dispatchers.Main) {
                    quizBinding.waitingForQuizLayout.visibility = View.GONE
                    quizBinding.quizContainer.visibility = View.VISIBLE
                    showErrorScreen(emissionError.message ?: "Unknown error")
                }
            }
            .collect { quizData ->
                withContext(Dispatchers.Main) {
                    // ✅ Mark quiz as completed to stop status polling
                    isQuizCompleted = true
                    Log.d("QuizActivity", "✅ SSE quiz data received - Status polling stopped")

                    // Clear retained statuses from previous rounds
                    previousRoundStatuses = emptyMap()
                    
                    dynamicQuizData = quizData
                    
                    // Seed quizStartTime from the first question's expiry timestamp
                    val expiresAt = quizData.questions.firstOrNull()?.timing?.expires_at
                    // Falls back to the current time when expires_at is missing or can't be
                    // parsed, so quizStartTime is always set for a new round.
                    quizStartTime = if (expiresAt != null) {
                        quizAdapter.parseISOTimestampToMs(expiresAt) ?: System.currentTimeMillis()
                    } else {
                        System.currentTimeMillis()
                    }
                    // The first question's timer counts from the same instant as the round.
                    questionStartTime     = quizStartTime
                    currentQuestionIndex  = 0  // ✅ RESET for new round
                    
                    quizBinding.waitingForQuizLayout.visibility = View.GONE
                    quizBinding.quizContainer.visibility        = View.VISIBLE
                    
                    Log.d("QuizActivity", "\uD83D\uDCCA Loaded ${quizData.questions.size} questions (${quizData.totalActiveClients} students)")
                    // currentQuestionIndex is reset to 0 before this call, so every round opens on
                    // its first question.
                    displayCurrentQuestion()
                    setupQuizButtons()

                    // Show the pop quiz overlay buttons on the main screen
                    QuizOverlayManager.getInstance().showManualControl(
                        this@QuizActivity,
                        classroomId,
                        chapterId,
                        staffId,
                        staffLessonId,
                        subjectId
                    )
                }
            }

        // ✅ STOP POLLING WHEN SSE FLOW COMPLETES WITHOUT QUIZ DATA
        if (!isQuizCompleted) {
            // Only reached when the stream ended without emitting any round. Polling must then be
            // stopped here, because isQuizCompleted is still false.
            withContext(Dispatchers.Main) {
                stopStatusPolling()
                Log.d("QuizActivity", "✅ Status polling stopped after SSE completion")
            }
        }

    } catch (e: Exception) {
        Log.e("QuizActivity", "SSE setup error: ${e.message}", e)
        withContext(Dispatchers.Main) {
            quizBinding.waitingForQuizLayout.visibility = View.GONE
            quizBinding.quizContainer.visibility = View.VISIBLE
            showErrorScreen(e.message ?: "Connection error")
        }
    }
}
