/*
 * Extension on FloatingWidgetService that asks the server to create a teacher meeting from the
 * first lesson-plan item, waiting at most 90 seconds. On a "pass" reply it records the live class
 * in the service's fields and per-key maps, turns the start button into an end-class button, and
 * only then runs the caller's action. Every failure is turned into a user message by matching the
 * exception text, and that message is posted to the main thread.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.TeacherMeetingRequest
import ai.zalrovo.board.network.RetrofitClient

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts the class for [teacher] from the first item of [plan], then runs [action].
 */
internal suspend fun FloatingWidgetService.autoStartClassThenRun(
    plan: LessonPlanResponse,
    teacher: Teacher,
    key: String,
    action: () -> Unit
) {
    try {
        // An empty plan fails here, and the catch block matches this exact message text.
        val firstItem = plan.data.firstOrNull() ?: throw Exception("No lesson items")

        val classRequest = TeacherMeetingRequest(
            teacher.id, 1, teacher.classroomId,
            teacher.subjectId, teacher.subjectSubId,
            firstItem.chapter_id, firstItem.icc_day,
            teacher.lessonId, 0
        )
        // withTimeoutOrNull yields null after 90_000 ms, which the elvis operator turns into the
        // timeout exception.
        val classResponse = withTimeoutOrNull(90_000L) {
            RetrofitClient.apiService.createTeacherMeeting(classRequest)
        } ?: throw Exception("Class start timed out")

        // Both an HTTP success and a body message of "pass" are required, so a missing body also
        // counts as an error.
        if (!classResponse.isSuccessful || classResponse.body()?.message != "pass")
            throw Exception("API error: ${classResponse.body()?.message ?: classResponse.message()}")

        // The staff lesson may be null, yet the class is still marked started below.
        val staffLesson = classResponse.body()?.data?.staff_lesson
        currentStaffLesson = staffLesson
        isClassStarted = true
        isClassStarting = false
        activeClassTeacher = teacher

        // Only a non-null staff lesson is stored under key and persisted; the plan is stored
        // either way.
        staffLesson?.let {
            activeClassMap[key] = it
            persistLiveClassState(it)
        }
        lessonPlanMap[key] = plan
        currentLessonPlan = plan

        startClassButton.text = "End Class"
        startClassButton.setBackgroundColor(Color.parseColor("#F44336"))
        startClassButton.setOnClickListener { endLiveClass(teacher) }
        updateFloatingIconIndicators()

        // Class is now live — run the original action
        action()

    } catch (e: Exception) {
        Log.e("FloatingWidgetService", "Auto-start failed: ${e.message}", e)
        // isClassStarting is cleared on failure as well as on success.
        isClassStarting = false
        // The branches depend on the thrown texts above, so rewording a throw sends it to the
        // generic else message.
        val msg = when {
            e.message?.contains("No lesson items") == true -> "No lesson plan set up for this subject."
            e.message == "Class start timed out" -> "The server took too long to start the class. Please try again."
            e.message?.contains("API error") == true -> "Failed to start class. Please try again."
            else -> "Could not start class: ${e.message}"
        }
        Handler(Looper.getMainLooper()).post {
            showSnackbar(msg)
        }
    }
}
