/*
 * Streams live quiz payloads from a Socket.IO room as a cold Flow of nested maps, one socket per
 * collection. startDynamicSSEStream connects with the lesson, classroom and chapter as query
 * parameters, joins the room of the same three ids once connected, and turns each "quiz_update"
 * into a Map through jsonObjectToMap. Each update is first tested by isQuizEndSignal; an end
 * payload is never emitted and instead tells the listener and closes the flow. startSSEStream is
 * the suspending callback wrapper, and stopSSEStream disconnects only the most recently created
 * socket.
 */
package ai.zalrovo.board.adapters

import ai.zalrovo.board.models.Quiz
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each stream has its own socket, which its cleanup disconnects; the field holds the one created
 * last, which stopSSEStream disconnects.
 */
class QuizAdapter {
    private var socket: Socket? = null

    /**
     * Callbacks for the quiz session; of these, this class itself calls only onQuizSessionEnded,
     * when an update is judged an end signal.
     */
    interface QuizEventListener {
        fun onQuizReceived(quiz: Quiz)
        fun onError(error: String)
        fun onQuizEnded()
        fun onQuizSessionEnded()
    }

    /**
     * Null means a session end is seen only as the flow completing normally.
     */
    private var eventListener: QuizEventListener? = null

    fun setEventListener(listener: QuizEventListener) {
        eventListener = listener
    }

    /**
     * Cold: nothing connects until collected, and each collection builds its own socket; the flow
     * ends on disconnect, on an end signal, or with an exception on a connect error or setup
     * failure.
     */
    fun startDynamicSSEStream(
        client: OkHttpClient,
        staffLessonId: Int,
        classroomId: Int,
        chapterIdOrDay: Int
    ): Flow<Map<String, Any>> = callbackFlow {

        Log.d("QuizAdapter", "Starting Socket.IO for lesson: $staffLessonId, classroom: $classroomId, chapter/day: $chapterIdOrDay")

        val socketUrl = "https://quiz.example"
        Log.d("QuizAdapter", "Socket.IO URL: $socketUrl")

        // This stream's socket: a later stream replaces the field, not this.
        var streamSocket: Socket? = null
        try {
            // Create Socket.IO options with query parameters
            val options = IO.Options().apply {
                query = "staffLessonId=$staffLessonId&classroomId=$classroomId&chapterIdOrDay=$chapterIdOrDay"
            }

            streamSocket = IO.socket(socketUrl, options)
            // Published so stopSSEStream can reach it; a second concurrent stream overwrites this.
            socket = streamSocket

            // Socket.IO handlers run on the client's own threads, so they use close and trySend,
            // which need no coroutine.
            streamSocket?.on(Socket.EVENT_CONNECT) {
                Log.d("QuizAdapter", "Socket.IO connection opened successfully at ${System.currentTimeMillis()}")
                // For lesson 12, classroom 3 and chapter 7 the room is "12_3_7".
                val roomId = "${staffLessonId}_${classroomId}_${chapterIdOrDay}"
                streamSocket?.emit("join-room", roomId)
                Log.d("QuizAdapter", "Joined room: $roomId")
            }

            streamSocket?.on(Socket.EVENT_DISCONNECT) {
                Log.d("QuizAdapter", "Socket.IO connection closed")
                // Closing without a cause completes the flow normally, so a collector ends without
                // an error.
                close()
            }

            streamSocket?.on("quiz_update") { args ->
                try {
                    if (args.isNotEmpty()) {
                        val data = args[0].toString()
                        val jsonObject = JSONObject(data)

                        // Convert JSON to Map
                        val dataMap = jsonObjectToMap(jsonObject)

                        // Check for quiz end signal before forwarding the data
                        if (isQuizEndSignal(jsonObject, dataMap)) {
                            Log.d("QuizAdapter", "\uD83C\uDFC1 QUIZ END DETECTED - Manual or natural end")
                            eventListener?.onQuizSessionEnded()
                            // Runs after the listener callback, so the listener hears of the end
                            // before the collector completes.
                            close() // Close socket immediately
                            return@on
                        }

                        // Send raw data map downstream
                        trySend(dataMap)
                    }
                } catch (e: Exception) {
                    // A payload that is not valid JSON is logged and skipped; the stream stays
                    // open.
                    Log.e("QuizAdapter", "Error parsing Socket.IO data: ${e.message}", e)
                }
            }

            streamSocket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                val errorMessage = if (args.isNotEmpty()) args[0].toString() else "Unknown error"
                Log.e("QuizAdapter", "Socket.IO error occurred: $errorMessage")
                // Closing with a cause rethrows it to the collector; in startSSEStream it reaches
                // onError through catch.
                close(Exception(errorMessage))
            }

            Log.d("QuizAdapter", "Starting Socket.IO connection...")
            streamSocket?.connect()
        } catch (e: Exception) {
            Log.e("QuizAdapter", "Failed to create/start Socket.IO: ${e.message}", e)
            // The flow still reaches awaitClose, where streamSocket may be null if IO.socket
            // itself threw.
            close(e)
        }

        // Suspends until the channel is closed or the collector is cancelled, then releases this
        // stream's socket.
        awaitClose {
            Log.d("QuizAdapter", "Closing Socket.IO connection")
            streamSocket?.disconnect()
            // Identity check keeps a newer stream's socket in the field when an older stream
            // finishes.
            if (socket === streamSocket) socket = null
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Runs one stream of the lesson's room to its end: each payload goes to onQuizData, a failure
     * to onError. The room is named by the lesson, classroom and chapter; the other ids are not
     * needed to join it.
     */
    suspend fun startSSEStream(
        staffLessonId: Int, staffId: Int, classroomId: Int, subjectId: Int, subjectSubId: Int,
        chapterId: Int, academicYear: Int,
        onQuizData: (Map<String, Any>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Suspends until the flow completes or fails; errors go to onError and do not propagate
        // further, but cancellation of the caller still stops the stream.
        startDynamicSSEStream(OkHttpClient(), staffLessonId, classroomId, chapterId)
            .catch { onError(it.message ?: "Unknown error") }
            .collect { onQuizData(it) }
    }

    // --- Helper function to detect quiz end signals from both JSON and Map ---
    private fun isQuizEndSignal(jsonObject: JSONObject, dataMap: Map<String, Any>): Boolean {
        // Checks run in order and the first match wins; any exception along the way, such as
        // getBoolean on a non-boolean value, makes the whole answer false, so the payload is
        // forwarded as ordinary data.
        return try {
            // 1. Check for explicit 'quiz_ended' event in the main payload
            if (jsonObject.has("event") && jsonObject.getString("event") == "quiz_ended") {
                Log.d("QuizAdapter", "\uD83C\uDFC1 End detected: Explicit 'quiz_ended' event")
                return true
            }

            // 2. Check the 'message' or 'status' fields for end-of-quiz keywords
            val message = dataMap["message"] as? String
            val status = dataMap["status"] as? String

            // Message is a case-insensitive substring test, status an exact one: message "Quiz
            // Completed!" matches, status "completed_late" does not.
            if ((message != null && (
                        message.contains("ended", ignoreCase = true) ||
                                message.contains("completed", ignoreCase = true) ||
                                message.contains("finished", ignoreCase = true) ||
                                message.contains("terminated", ignoreCase = true) ||
                                message.contains("finalized", ignoreCase = true)
                        )) ||
                (status != null && (
                        status.equals("ended", ignoreCase = true) ||
                                status.equals("completed", ignoreCase = true)
                        ))
            ) {
                Log.d("QuizAdapter", "\uD83C\uDFC1 End detected: Message='$message', Status='$status'")
                return true
            }

            // 3. Check the internal 'quiz' object for end signals
            val quizMap = dataMap["quiz"] as? Map<String, Any>
            if (quizMap != null) {
                // Any numeric type counts: 1, 1L and 1.0 all give 1.
                val quizEnded = (quizMap["quiz_ended"] as? Number)?.toInt()
                if (quizEnded == 1) {
                    Log.d("QuizAdapter", "\uD83C\uDFC1 End detected: quiz_ended flag is 1")
                    return true
                }

                // 4. Check for an empty question_text
                val questionText = quizMap["question_text"] as? String
                // Also true when question_text is absent or not a String, since the cast then
                // yields null; this applies only when a "quiz" object is present.
                if (questionText.isNullOrBlank() || questionText == "null") {
                    Log.d("QuizAdapter", "\uD83C\uDFC1 End detected: Empty or null question text")
                    return true
                }
            }

            // 5. Check for common end flags
            return when {
                jsonObject.has("quiz_end") && jsonObject.getBoolean("quiz_end") -> {
                    Log.d("QuizAdapter", "\uD83C\uDFC1 End detected: Explicit flag in JSON")
                    true
                }
                // A substring test, so any action value containing "end" in any case matches.
                jsonObject.has("action") && jsonObject.getString("action").contains("end", ignoreCase = true) -> {
                    Log.d("QuizAdapter", "\uD83C\uDFC1 End detected: Explicit flag in JSON")
                    true
                }
                jsonObject.has("state") && jsonObject.getString("state").contains("finished", ignoreCase = true) -> {
                    Log.d("QuizAdapter", "\uD83C\uDFC1 End detected: Explicit flag in JSON")
                    true
                }
                jsonObject.has("is_ended") && jsonObject.getBoolean("is_ended") -> {
                    Log.d("QuizAdapter", "\uD83C\uDFC1 End detected: Explicit flag in JSON")
                    true
                }

                else -> {
                    Log.d("QuizAdapter", "\u2139\uFE0F Not an end signal. Received data: $jsonObject")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("QuizAdapter", "Error checking end signal: ${e.message}, Data: $jsonObject", e)
            false
        }
    }

    // Helper function to convert JSONObject to Map<String, Any>
    private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any> {
        // Built outside the try so that on a failure the keys converted so far are still returned.
        val map = mutableMapOf<String, Any>()
        return try {
            jsonObject.keys().forEach { key ->
                val value = jsonObject.get(key)
                // Nested objects and arrays are converted recursively, so downstream sees only
                // Maps, Lists and leaf values; JSONObject.NULL is kept as is.
                map[key] = when (value) {
                    is JSONObject -> jsonObjectToMap(value)
                    is JSONArray -> jsonArrayToList(value)
                    else -> value
                }
            }
            map
        } catch (e: Exception) {
            Log.e("QuizAdapter", "Error converting JSON to map: ${e.message}", e)
            map
        }
    }

    // Helper function to convert JSONArray to List
    private fun jsonArrayToList(jsonArray: JSONArray): List<Any> {
        val list = mutableListOf<Any>()
        return try {
            // Indices are read in order, so the list keeps the array's order; on failure the
            // elements added so far are returned.
            for (i in 0 until jsonArray.length()) {
                when (val value = jsonArray.get(i)) {
                    is JSONObject -> list.add(jsonObjectToMap(value))
                    is JSONArray -> list.add(jsonArrayToList(value))
                    else -> list.add(value)
                }
            }
            list
        } catch (e: Exception) {
            Log.e("QuizAdapter", "Error converting JSON array to list: ${e.message}", e)
            list
        }
    }

    /**
     * Stop the quiz session
     */
    fun stopSSEStream() {
        Log.d("QuizAdapter", "Stopping Socket.IO stream")
        // Only the socket in the field is disconnected; sockets of earlier concurrent streams are
        // left to their own flows.
        socket?.disconnect()
        socket = null
    }
}
