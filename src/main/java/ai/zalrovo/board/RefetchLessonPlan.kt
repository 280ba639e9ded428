package ai.zalrovo.board

import ai.zalrovo.board.models.Teacher
import android.graphics.Color
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

// Re-fetches the lesson plan and starts the class; on failure the start button is restored
// and the user is told what went wrong.
suspend fun FloatingWidgetService.refetchLessonPlan(teacher: Teacher) {
    try {
        // Bounded wait: a hanging server surfaces as an error instead of a button that spins forever.
        val response = withTimeoutOrNull(90_000) {
            fetchLessonPlan(teacher)
        } ?: throw Exception("Lesson plan fetch timed out")

        if (response.isSuccessful) {
            val lessonPlanDetails = response.body() ?: throw Exception("No lesson plan details found")
            // Exceptions from startLiveClass are also caught below and restore the button.
            startLiveClass(teacher, lessonPlanDetails)
        } else {
            throw Exception("Failed to load lesson plan details")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Log.e("FloatingWidgetService", "Error re-fetching lesson plan: ${e.message}")
        // Any failure, including a missing body, clears the starting flag and re-enables the
        // button so the teacher can retry.
        isClassStarting = false
        startClassButton.isEnabled = true
        startClassButton.text = "Start Class"
        startClassButton.setBackgroundColor(Color.parseColor("#2196F3"))
        // Matches the exact timeout message thrown above; if that text changes, timeouts get the
        // generic connection message.
        val userMessage = if (e.message == "Lesson plan fetch timed out")
            "The server took too long. Please try again."
        else
            "Couldn't load the lesson plan. Check your connection and try again."
        showSnackbar(userMessage)
    }
}
