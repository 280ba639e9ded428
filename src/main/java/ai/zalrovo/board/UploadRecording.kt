/*
 * Uploads a local recording to Firebase Storage, then requests the reference's download URL and
 * passes it, with the lesson id, to saveRecordingToApi. The file is deleted only once that URL
 * arrives; failures are just logged and leave the file on disk.
 */
package ai.zalrovo.board

import android.net.Uri
import android.util.Log
import com.google.firebase.storage.StorageReference
import java.io.File

// Uploads the recording, saves its download URL to the API and deletes the local file.
fun FloatingWidgetService.uploadRecording(audioRef: StorageReference, file: File, staffLessonId: Int) {
    try {
        val uploadTask = audioRef.putFile(Uri.fromFile(file))

        uploadTask.addOnSuccessListener {
            audioRef.downloadUrl.addOnSuccessListener { downloadUri ->
                val downloadUrl = downloadUri.toString()
                saveRecordingToApi(staffLessonId, downloadUrl)
                file.delete()
            }.addOnFailureListener { e ->
                Log.e("FloatingWidgetService", "Failed to get download URL: ${e.message}")
            }
        }.addOnFailureListener { e ->
            Log.e("FloatingWidgetService", "Upload failed: ${e.message}", e)
        }

    } catch (e: Exception) {
        // This catches only errors thrown while starting the upload; failures that happen later
        // arrive through the listeners above.
        Log.e("FloatingWidgetService", "Upload error: ${e.message}", e)
    }
}
