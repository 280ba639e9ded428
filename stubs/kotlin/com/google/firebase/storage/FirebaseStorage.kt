// Stand-in for Firebase Storage (com.google.firebase.storage), which isn't served here: only the members
// the app calls. A reference names an object in the backend stand-in's file store
// (https://node.school-board.example/stub/storage/<path>); putFile PUTs the file's bytes there and
// downloadUrl hands back the URL that serves them, once the store has them. Work runs on a background
// thread and its listeners are called on the main thread, as Firebase's are; a failure reaches the
// failure listeners.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class FirebaseStorage private constructor(private val baseUrl: String) {
    val reference: StorageReference get() = StorageReference(baseUrl, "")

    companion object {
        private val instance = FirebaseStorage("https://node.school-board.example/stub/storage")

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val baseUrl: String, val path: String) {
    fun child(pathString: String) =
        StorageReference(baseUrl, listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    private fun open(method: String) = (URL("$baseUrl/$path").openConnection() as HttpURLConnection).apply { requestMethod = method }

    private fun HttpURLConnection.check() = responseCode.also {
        if (it !in 200..299) throw IOException("$requestMethod $path: HTTP $it ${errorStream?.reader()?.readText().orEmpty()}")
    }

    /** The task's result is the number of bytes stored. */
    fun putFile(uri: Uri): StorageTask<Long> = StorageTask {
        val bytes = File(uri.path ?: throw IOException("Not a file: $uri")).readBytes()
        open("PUT").run {
            doOutput = true
            setRequestProperty("Content-Type", "application/octet-stream")
            outputStream.use { it.write(bytes) }
            check()
            disconnect()
        }
        bytes.size.toLong()
    }

    val downloadUrl: StorageTask<Uri>
        get() = StorageTask {
            open("GET").run { check(); disconnect() }
            Uri.parse("$baseUrl/$path")
        }
}

class StorageTask<T> internal constructor(work: () -> T) {
    private val main = Handler(Looper.getMainLooper())
    private val successListeners = mutableListOf<(T) -> Unit>()
    private val failureListeners = mutableListOf<(Exception) -> Unit>()
    private var outcome: Result<T>? = null

    init {
        thread {
            val result = try { Result.success(work()) } catch (e: Exception) { Result.failure(e) }
            synchronized(this) { outcome = result }
            main.post { deliver() }
        }
    }

    fun addOnSuccessListener(listener: (T) -> Unit) = apply {
        synchronized(this) { successListeners += listener }
        main.post { deliver() }
    }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply {
        synchronized(this) { failureListeners += listener }
        main.post { deliver() }
    }

    // Each listener is called once, after the work is done.
    private fun deliver() {
        val (result, onSuccess, onFailure) = synchronized(this) {
            val result = outcome ?: return
            Triple(result, successListeners.toList(), failureListeners.toList())
                .also { successListeners.clear(); failureListeners.clear() }
        }
        result.onSuccess { value -> onSuccess.forEach { it(value) } }
            .onFailure { e -> onFailure.forEach { it(e as Exception) } }
    }
}
