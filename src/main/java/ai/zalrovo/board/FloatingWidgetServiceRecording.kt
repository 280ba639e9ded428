/*
 * Starts a live class once the microphone answer arrives, records it into a cache file, and at the
 * end uploads that file and reports its URL to the recording API. The service fields
 * pendingClassStart, mediaRecorder and recordingFile carry the state. Each step empties what it
 * consumes, so a pending start runs once and each recording is stopped and uploaded at most once.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.SaveRecordingRequest
import ai.zalrovo.board.network.RetrofitClient

import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.util.Log

import com.google.firebase.storage.FirebaseStorage

import kotlinx.coroutines.launch

import java.io.File

/**
 * The answer to the microphone request (PermissionRequestActivity's broadcast): the class that
 * waited for it starts, recorded only when the microphone is allowed.
 */
fun FloatingWidgetService.onMicPermissionResult(result: Int) {
    val (teacher, plan) = pendingClassStart ?: return
    // Cleared before the coroutine starts, so a second answer finds nothing pending and returns
    // early instead of starting the class twice.
    pendingClassStart = null
    if (result != PackageManager.PERMISSION_GRANTED) {
        // Unchecking the switch is what makes the check below skip startRecording; the class
        // itself still starts.
        micSwitch.isChecked = false
        showSnackbar("Microphone not allowed: the class runs without recording.")
    }
    serviceScope.launch {
        runStartLiveClassAutomatically(plan, teacher)
        if (isClassStarted && micSwitch.isChecked) startRecording()
    }
}

/** Records the live class from the microphone into a file of the cache. */
fun FloatingWidgetService.startRecording() {
    val staffLesson = currentStaffLesson ?: return
    // One file per staff lesson: id 42 gives class_42.m4a, and recording the same lesson again
    // writes over it.
    val file = File(cacheDir, "class_${staffLesson.staff_lesson_id}.m4a")
    try {
        // MediaRecorder needs its settings in this order (source, output format, encoder, file),
        // and prepare must come before start.
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // The file is remembered only once start has succeeded.
        recordingFile = file
    } catch (e: Exception) {
        Log.e("FloatingWidgetService", "Could not start recording: ${e.message}")
        mediaRecorder?.release()
        mediaRecorder = null
        waveformView.setRecordingState(false)
    }
}

/** Ends the recording and uploads it for the staff lesson (UploadRecording). */
fun FloatingWidgetService.stopRecordingAndUpload(staffLessonId: Int) {
    val recorder = mediaRecorder ?: return
    // Cleared first, so a repeated call returns at the top instead of stopping the same recorder
    // twice.
    mediaRecorder = null
    try {
        // stop throws when too little was recorded, for example right after start; the failure is
        // only logged, and release still runs.
        recorder.stop()
    } catch (e: Exception) {
        Log.w("FloatingWidgetService", "Recorder stop failed: ${e.message}")
    }
    recorder.release()
    val file = recordingFile ?: return
    recordingFile = null
    // Stored under recordings/ with the cache file's name, so id 42 lands at
    // recordings/class_42.m4a.
    uploadRecording(FirebaseStorage.getInstance().reference.child("recordings/${file.name}"), file, staffLessonId)
}

fun FloatingWidgetService.saveRecordingToApi(staffLessonId: Int, url: String) {
    serviceScope.launch {
        try {
            val response = RetrofitClient.recordingApiService.saveRecording(SaveRecordingRequest(staffLessonId, url))
            // Failures are only logged; nothing retries the save.
            if (!response.isSuccessful) Log.e("FloatingWidgetService", "Saving the recording failed: HTTP ${response.code()}")
        } catch (e: Exception) {
            Log.e("FloatingWidgetService", "Saving the recording failed: ${e.message}")
        }
    }
}
