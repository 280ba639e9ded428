/*
 * Starts a live class from the first item of a lesson plan by sending a meeting request for the
 * given teacher and waiting up to 90 seconds for the reply. A reply only counts when it is
 * HTTP-successful and its body message is "pass". It then stores the staff lesson, teacher and
 * lesson plan in the service's shared maps and flags, unlocks the features drawer and AI bar, and
 * turns the button into a red End Class button. Any failure, including an empty plan, is caught:
 * the button goes back to a blue Start Class and a snackbar is shown.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.TeacherMeetingRequest

import android.graphics.Color
import android.util.Log
import android.view.View

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun FloatingWidgetService.runStartLiveClass(lessonPlan: LessonPlanResponse, teacher: Teacher) {
        try {
            // Only the first lesson item supplies the chapter and day; an empty plan throws
            // straight into the catch below.
            val firstData = lessonPlan.data.firstOrNull() ?: throw Exception("No lesson items")
            val request = TeacherMeetingRequest(
                teacher.id,
                1,
                teacher.classroomId,
                teacher.subjectId,
                teacher.subjectSubId,
                firstData.chapter_id,
                firstData.icc_day,
                teacher.lessonId,
                0
            )
            // withTimeoutOrNull yields null after 90000 ms (90 s), and that null becomes the
            // exception whose exact text is matched in the catch.
            val response = withTimeoutOrNull(90000L) { requestTeacherMeeting(request) }
                ?: throw Exception("Class start timed out")
            if (response.isSuccessful && response.body()?.message == "pass") {
                val staffLesson = response.body()?.data?.staff_lesson
                currentStaffLesson = staffLesson
                isClassStarted = true
                isClassStarting = false
                activeClassTeacher = teacher
                val activeTeacherKey = teacherKey(teacher)
                // A pass reply may carry no staff lesson; the class is still marked started, but
                // nothing is put in activeClassMap or persisted.
                if (staffLesson != null) {
                    activeClassMap[activeTeacherKey] = staffLesson
                    persistLiveClassState(staffLesson)
                }
                lessonPlanMap[activeTeacherKey] = lessonPlan
                if (micSwitch.isChecked) waveformView.setRecordingState(true)
                val liveLockOverlay = featuresDrawer.findViewById<View>(R.id.featuresLockOverlay)
                liveLockOverlay?.visibility = View.GONE
                aiAssistantBar.visibility = View.VISIBLE
                aiAssistantBar.setOnClickListener { showAiAssistantDrawer(teacher) }
                startClassButton.text = "End Class"
                startClassButton.isEnabled = true
                startClassButton.setBackgroundColor(Color.parseColor("#F44336")) // Red
                startClassButton.setOnClickListener { endLiveClass(teacher) }
                updateFloatingIconIndicators()
            } else {
                throw Exception("API start meeting failed")
            }
        } catch (e: Exception) {
            Log.e("FloatingWidgetService", "Error starting class: ${e.message}")
            isClassStarting = false
            startClassButton.isEnabled = true
            startClassButton.text = "Start Class"
            startClassButton.setBackgroundColor(Color.parseColor("#2196F3"))
            // This compares against the text thrown at the timeout, so both strings must change
            // together; every other error gets the generic connection message.
            val message = if (e.message == "Class start timed out") {
                "The server took too long to start the class. Please try again."
            } else {
                "Couldn't start the class. Check your connection and try again."
            }
            showSnackbar(message)
        }
    }
