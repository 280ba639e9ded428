/*
 * Sends the same meeting request and, on a "pass" reply, sets the same shared class state and
 * unlocks the same features as runStartLiveClass. The End Class button first turns green, then
 * turns red two seconds later through a main-looper post. A rejected reply puts the server's
 * message into the log. On any failure, the catch rebinds the button to a listener that checks
 * isClassStarted when tapped, so a later tap either ends the class or retries through
 * startLiveClass.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.TeacherMeetingRequest

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun FloatingWidgetService.runStartLiveClassAutomatically(lessonPlan: LessonPlanResponse, teacher: Teacher) {
        try {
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
            // After 90000 ms withTimeoutOrNull returns null instead of throwing, and the elvis
            // turns that into the timeout exception recognised at 140.
            val response = withTimeoutOrNull(90000L) { requestTeacherMeeting(request) }
                ?: throw Exception("Class start timed out")
            if (response.isSuccessful && response.body()?.message == "pass") {
                val staffLesson = response.body()?.data?.staff_lesson
                currentStaffLesson = staffLesson
                isClassStarted = true
                isClassStarting = false
                activeClassTeacher = teacher
                val activeTeacherKey = teacherKey(teacher)
                if (staffLesson != null) {
                    activeClassMap[activeTeacherKey] = staffLesson
                    persistLiveClassState(staffLesson)
                }
                lessonPlanMap[activeTeacherKey] = lessonPlan
                if (micSwitch.isChecked) waveformView.setRecordingState(true)
                startClassButton.text = "End Class"
                startClassButton.isEnabled = true
                startClassButton.setOnClickListener { endLiveClass(teacher) }
                // Green marks the fresh start; the delayed post below switches the button to red
                // after 2000 ms.
                startClassButton.setBackgroundColor(Color.parseColor("#4CAF50"))
                Handler(Looper.getMainLooper()).postDelayed({
                    startClassButton.setBackgroundColor(Color.parseColor("#F44336"))
                }, 2000)
                val liveLockOverlay = featuresDrawer.findViewById<View>(R.id.featuresLockOverlay)
                liveLockOverlay?.visibility = View.GONE
                aiAssistantBar.visibility = View.VISIBLE
                aiAssistantBar.setOnClickListener { showAiAssistantDrawer(teacher) }
                updateFloatingIconIndicators()
            } else {
                // Prefers the body's message and falls back to the HTTP status message when the
                // body or its message is null; this text only reaches the log.
                throw Exception("API responded with error: ${response.body()?.message ?: response.message()}")
            }
        } catch (e: Exception) {
            // Passing e as well logs the full stack trace, not just the message.
            Log.e("FloatingWidgetService", "Error auto-starting class: ${e.message}", e)
            isClassStarting = false
            startClassButton.text = "Start Class"
            startClassButton.isEnabled = true
            // The listener reads isClassStarted when tapped, not now, so it follows whatever state
            // the service is in at that moment.
            startClassButton.setOnClickListener {
                if (isClassStarted) {
                    endLiveClass(teacher)
                } else {
                    startLiveClass(teacher, lessonPlan)
                }
            }
            // Only the exact timeout text picks the slow-server message; every other error,
            // including a server rejection, gets the generic one.
            val message = if (e.message == "Class start timed out") {
                "The server took too long to start the class. Please try again."
            } else {
                "Couldn't start the class. Check your connection and try again."
            }
            showSnackbar(message)
        }
    }
