package ai.zalrovo.board

import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.StaffLesson
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.TeacherMeetingUpdateRequest
import ai.zalrovo.board.network.RetrofitClient

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import kotlinx.coroutines.launch

private const val PREFS_NAME = "FloatingWidgetPrefs"
private const val KEY_LIVE_STAFF_LESSON = "liveStaffLesson"
private const val KEY_LIVE_TEACHER = "liveTeacher"

/** One lesson of the day: its teacher, classroom, subject and slot. */
fun FloatingWidgetService.teacherKey(teacher: Teacher) =
    "${teacher.id}_${teacher.classroomId}_${teacher.subjectSubId}_${teacher.lessonId}"

/**
 * Start Class: the button waits while RunStartLiveClass creates the teacher meeting. With the mic
 * switch on, the microphone is asked for first, and recording starts once the class is live.
 */
fun FloatingWidgetService.startLiveClass(teacher: Teacher, plan: LessonPlanResponse) {
    isClassStarting = true
    startClassButton.isEnabled = false
    startClassButton.text = "Starting…"
    if (micSwitch.isChecked && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // The class starts when the answer comes back (onMicPermissionResult).
        pendingClassStart = teacher to plan
        startActivity(Intent(this, PermissionRequestActivity::class.java)
            .putExtra("permission", Manifest.permission.RECORD_AUDIO)
            .putExtra("requestCode", 200)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
    }
    serviceScope.launch {
        runStartLiveClass(plan, teacher)
        if (isClassStarted && micSwitch.isChecked) startRecording()
    }
}

/** End Class: ends the teacher meeting, then clears the live state and brings back Start Class. */
fun FloatingWidgetService.endLiveClass(teacher: Teacher) {
    val staffLesson = currentStaffLesson
    startClassButton.isEnabled = false
    startClassButton.text = "Ending…"
    serviceScope.launch {
        try {
            if (staffLesson != null) {
                val response = RetrofitClient.apiService.updateTeacherMeeting(TeacherMeetingUpdateRequest(
                    teacher.id, 0, teacher.classroomId, teacher.subjectId, staffLesson.staff_lesson_id))
                if (!response.isSuccessful) throw Exception("API end meeting failed: ${response.message()}")
                stopRecordingAndUpload(staffLesson.staff_lesson_id)
            }
            isClassStarted = false
            currentStaffLesson = null
            activeClassTeacher = null
            activeClassMap.remove(teacherKey(teacher))
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_LIVE_STAFF_LESSON).remove(KEY_LIVE_TEACHER).apply()
            waveformView.setRecordingState(false)
            featuresDrawer.findViewById<View>(R.id.featuresLockOverlay).visibility = View.VISIBLE
            aiAssistantBar.visibility = View.GONE
            restoreStartClassButton(teacher)
            updateFloatingIconIndicators()
        } catch (e: Exception) {
            Log.e("FloatingWidgetService", "Error ending class: ${e.message}")
            startClassButton.isEnabled = true
            startClassButton.text = "End Class"
            showSnackbar("Couldn't end the class. Check your connection and try again.")
        }
    }
}

/** Saves the live class, so a restart of the service finds it again (restoreLiveClass). */
fun FloatingWidgetService.persistLiveClassState(staffLesson: StaffLesson) {
    val gson = Gson()
    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putString(KEY_LIVE_STAFF_LESSON, gson.toJson(staffLesson))
        .putString(KEY_LIVE_TEACHER, gson.toJson(activeClassTeacher))
        .apply()
}

/** After a restart: the persisted live class is live again and its plan is prefetched. */
fun FloatingWidgetService.restoreLiveClass() {
    val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val gson = Gson()
    val staffLesson = prefs.getString(KEY_LIVE_STAFF_LESSON, null)?.let { gson.fromJson(it, StaffLesson::class.java) } ?: return
    val teacher = prefs.getString(KEY_LIVE_TEACHER, null)?.let { gson.fromJson(it, Teacher::class.java) } ?: return
    val key = teacherKey(teacher)
    currentStaffLesson = staffLesson
    isClassStarted = true
    activeClassTeacher = teacher
    activeClassMap[key] = staffLesson
    updateFloatingIconIndicators()
    serviceScope.launch { prefetchLessonPlan(this@restoreLiveClass, teacher, key) }
}

/** The floating icon carries a red dot while a class is live. */
fun FloatingWidgetService.updateFloatingIconIndicators() {
    widgetView?.findViewById<View>(R.id.liveBubbleDot)?.visibility = if (isClassStarted) View.VISIBLE else View.GONE
}

fun FloatingWidgetService.showSnackbar(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
