/*
 * Calls the quiz backend for diagnosis and writes status codes, bodies and, for some calls,
 * headers to the log under the QuizDebug tag, returning nothing to the caller. debugQuizAPIs
 * starts one IO coroutine that runs three Retrofit fetches through RetrofitClient.quizApiService
 * one after another, then opens a server-sent-events stream with its own OkHttpClient. The publish
 * and clone checks each launch a separate coroutine. Each step catches its own exceptions, so one
 * failed call does not stop the next, and logQuizParameters makes no network calls at all.
 */
package ai.zalrovo.board.util

import ai.zalrovo.board.models.QuizCloneRequest
import ai.zalrovo.board.models.QuizPublishRequest
import ai.zalrovo.board.network.RetrofitClient

import android.util.Log

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Holds no fields, so the public calls share no state and can be made in any order or at the same
 * time; what links them is the common log tag and the RetrofitClient service.
 */
object QuizDebugHelper {

    // Test all quiz APIs with detailed logging
    fun debugQuizAPIs(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        chapterId: Int,
        classroomStd: Int
    ) {
        Log.d("QuizDebug", "=== Starting Quiz API Debug ===")
        Log.d(
            "QuizDebug",
            "Parameters: staffLessonId=$staffLessonId, classroomId=$classroomId, staffId=$staffId"
        )
        Log.d(
            "QuizDebug",
            "Parameters: subjectId=$subjectId, subjectSubId=$subjectSubId, chapterId=$chapterId, classroomStd=$classroomStd"
        )

        // A new scope is built on each call and its Job is not kept, so the caller returns at once
        // with no handle to wait on or cancel the run. Inside, the suspend fetches run strictly in
        // sequence, and the SSE test starts only after the third fetch has finished.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Test 1: Published Quiz API
                testPublishedQuizAPI(
                    staffLessonId,
                    classroomId,
                    staffId,
                    subjectId,
                    subjectSubId,
                    chapterId
                )

                // Test 2: Unpublished Quiz API
                testUnpublishedQuizAPI(
                    staffLessonId,
                    classroomId,
                    staffId,
                    subjectId,
                    subjectSubId,
                    chapterId
                )

                // Test 3: Standard Quiz API
                testStandardQuizAPI(
                    staffLessonId,
                    classroomStd,
                    staffId,
                    subjectId,
                    subjectSubId,
                    chapterId
                )

                // Test 4: SSE Endpoint
                testSSEEndpoint(staffLessonId, classroomId, chapterId)

            } catch (e: Exception) {
                // Every test method has its own try block, so this catch mostly sees errors from
                // testSSEEndpoint's client and request building, which sit outside any try.
                Log.e("QuizDebug", "Error in debug process: ${e.message}", e)
            }
        }
    }

    /**
     * Fetches published quizzes for the six ids and logs status, headers, element count and the
     * body. Retrofit gives a null body for a non-2xx status, so the size then prints as null.
     */
    private suspend fun testPublishedQuizAPI(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        chapterId: Int
    ) {
        try {
            Log.d("QuizDebug", "--- Testing Published Quiz API ---")
            val response = RetrofitClient.quizApiService.getPublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
            )

            Log.d("QuizDebug", "Published Quiz - Status: ${response.code()}")
            Log.d("QuizDebug", "Published Quiz - Headers: ${response.headers()}")
            Log.d("QuizDebug", "Published Quiz - Body Size: ${response.body()?.size}")
            Log.d("QuizDebug", "Published Quiz - Body: ${response.body()}")

        } catch (e: Exception) {
            // Network failures and body conversion errors end here and are only logged, which lets
            // debugQuizAPIs go on to the next test.
            Log.e("QuizDebug", "Published Quiz API Error: ${e.message}", e)
        }
    }

    /**
     * Same flow as testPublishedQuizAPI against the unpublished endpoint, except that headers are
     * not logged.
     */
    private suspend fun testUnpublishedQuizAPI(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        chapterId: Int
    ) {
        try {
            Log.d("QuizDebug", "--- Testing Unpublished Quiz API ---")
            val response = RetrofitClient.quizApiService.getUnpublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId
            )

            Log.d("QuizDebug", "Unpublished Quiz - Status: ${response.code()}")
            Log.d("QuizDebug", "Unpublished Quiz - Body Size: ${response.body()?.size}")
            Log.d("QuizDebug", "Unpublished Quiz - Body: ${response.body()}")

        } catch (e: Exception) {
            Log.e("QuizDebug", "Unpublished Quiz API Error: ${e.message}", e)
        }
    }

    /**
     * Calls the same getUnpublishedQuiz endpoint but puts classroomStd where the classroom id
     * goes. It then walks the returned list and runs extractQuizId on each item, so the id lookup
     * can be checked against live data.
     */
    private suspend fun testStandardQuizAPI(
        staffLessonId: Int,
        classroomStd: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        chapterId: Int
    ) {
        try {
            Log.d("QuizDebug", "--- Testing Standard Quiz API ---")
            val response = RetrofitClient.quizApiService.getUnpublishedQuiz(
                staffLessonId, classroomStd, staffId, subjectId, subjectSubId, chapterId
            )

            Log.d("QuizDebug", "Standard Quiz - Status: ${response.code()}")
            Log.d("QuizDebug", "Standard Quiz - Body Size: ${response.body()?.size}")

            // A non-2xx status, a missing body and an empty list all lead to the same "No quizzes
            // found" line, so only the status logged above tells them apart.
            if (response.isSuccessful && response.body() != null && response.body()!!.isNotEmpty()) {
                val quizzes = response.body()!!
                Log.d("QuizDebug", "Standard Quiz - Found ${quizzes.size} quizzes")

                quizzes.forEachIndexed { index, quiz ->
                    Log.d("QuizDebug", "Standard Quiz #$index: $quiz")
                    // Test ID extraction
                    val extractedId = extractQuizId(quiz)
                    Log.d("QuizDebug", "Standard Quiz #$index - Extracted ID: $extractedId")
                }
            } else {
                Log.d("QuizDebug", "Standard Quiz - No quizzes found")
            }

        } catch (e: Exception) {
            Log.e("QuizDebug", "Standard Quiz API Error: ${e.message}", e)
        }
    }

    /**
     * This is not a suspend function. It builds a fresh client, enqueues the call and returns at
     * once, while OkHttp reads the stream on its own dispatcher thread, so the launching coroutine
     * ends before any event arrives.
     */
    private fun testSSEEndpoint(staffLessonId: Int, classroomId: Int, chapterId: Int) {
        Log.d("QuizDebug", "--- Testing SSE Endpoint ---")
        val sseUrl =
            "https://quiz.example/get-latest-quiz-sse-day/$staffLessonId/$classroomId/$chapterId"
        Log.d("QuizDebug", "SSE URL: $sseUrl")

        // A read timeout of 0 turns the read timeout off, so the reader below can block for as
        // long as the server holds the connection open without sending. Only connecting is
        // bounded, at 30 seconds.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        val request = Request.Builder()
            .url(sseUrl)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()

        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Reached when no HTTP response is obtained at all, for example a failed connect
                // or the 30-second connect timeout. Failures after the stream opens surface in the
                // reader's catch instead.
                Log.e("QuizDebug", "SSE Connection Failed: ${e.message}", e)
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                Log.d("QuizDebug", "SSE Response Code: ${response.code}")
                Log.d("QuizDebug", "SSE Response Headers: ${response.headers}")

                // Only a 2xx status reaches the stream reader. Other codes are logged, the response
                // is closed and the callback ends.
                if (!response.isSuccessful) {
                    Log.e("QuizDebug", "SSE Unexpected Response: ${response.code}")
                    response.close()
                    return
                }

                response.body?.let { responseBody ->
                    // Use use() to ensure resources are closed properly
                    responseBody.byteStream().bufferedReader().use { reader ->
                        var line: String?
                        var linesReceived = 0
                        // Set when the stream opens, so for the first line the gap check measures
                        // the wait from connection to first line, not from a previous line.
                        var lastDataTime = System.currentTimeMillis()

                        try {
                            Log.d("QuizDebug", "SSE Stream Connected - Waiting for data...")

                            // readLine strips the line terminator and returns null only when the
                            // server closes the stream. The also block copies each value into
                            // line, so the loop test and the branches see the same string.
                            while (reader.readLine().also { line = it } != null) {
                                linesReceived++
                                val currentTime = System.currentTimeMillis()

                                Log.d(
                                    "QuizDebug",
                                    "SSE Line #$linesReceived [${System.currentTimeMillis()}]: '$line'"
                                )

                                // The prefixes include the trailing space, so "data:x" or
                                // "event:x" without a space falls through to the else branch.
                                when {
                                    line!!.startsWith("data: ") -> {
                                        // Drops the six characters of "data: " and trims the rest,
                                        // so "data:  {\"a\":1} " yields {"a":1}.
                                        val data = line!!.substring(6).trim()
                                        Log.d("QuizDebug", "SSE Data: $data")

                                        // Try to parse as JSON
                                        if (data.isNotEmpty() && data.startsWith("{")) {
                                            try {
                                                val jsonObject = JSONObject(data)
                                                Log.d("QuizDebug", "SSE Valid JSON: $jsonObject")
                                            } catch (e: Exception) {
                                                Log.e("QuizDebug", "SSE Invalid JSON: $data", e)
                                            }
                                        }
                                    }

                                    line!!.startsWith("event: ") -> {
                                        // Drops the seven characters of "event: " without
                                        // trimming, unlike the data branch, so trailing spaces
                                        // stay in the logged name.
                                        val event = line!!.substring(7)
                                        Log.d("QuizDebug", "SSE Event: $event")
                                    }

                                    line!!.startsWith(":") -> {
                                        // It's a comment or heartbeat
                                        Log.d("QuizDebug", "SSE Comment/Heartbeat: $line")
                                    }

                                    // readLine returns an empty string for a blank line, and this
                                    // branch is placed after the colon check, which an empty
                                    // string can never match.
                                    line!!.isEmpty() -> {
                                        // Empty line indicates end of event
                                        Log.d("QuizDebug", "SSE Event Boundary")
                                    }

                                    else -> {
                                        Log.d("QuizDebug", "SSE Other: $line")
                                    }
                                }

                                // Check for timeout (optional): the gap since the previous line
                                if (currentTime - lastDataTime > 60000) { // 60 seconds
                                    Log.d(
                                        "QuizDebug",
                                        "SSE No data received for 60 seconds, but connection is alive"
                                    )
                                }
                                lastDataTime = currentTime
                            }

                            // Reached only when the server closes the stream normally. A dropped
                            // connection instead throws from readLine into the catch below.
                            Log.d("QuizDebug", "SSE Stream Ended after $linesReceived lines")

                        } catch (e: Exception) {
                            Log.e("QuizDebug", "SSE Stream Error: ${e.message}", e)
                        }
                    }
                }
            }
        })
    }

    /**
     * Returns an id only for Map items. A top-level "quiz_id" is tried first, then "quiz_id"
     * inside a nested "quiz" map, and any other item type gives null.
     */
    private fun extractQuizId(quizItem: Any?): Int? {
        return try {
            when (quizItem) {
                is Map<*, *> -> {
                    // Both {"quiz_id": 12.0} and {"quiz": {"quiz_id": 12}} give 12, since
                    // Number.toInt truncates. A string value such as "12" fails the Number cast,
                    // so the top-level lookup yields null and the nested map is tried.
                    quizItem["quiz_id"]?.let { (it as? Number)?.toInt() }
                        ?: (quizItem["quiz"] as? Map<*, *>)?.get("quiz_id")
                            ?.let { (it as? Number)?.toInt() }
                }
                else -> null
            }
        } catch (e: Exception) {
            Log.e("QuizDebug", "Quiz ID extraction error: ${e.message}", e)
            null
        }
    }

    // Test quiz publishing
    fun testQuizPublishing(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        chapterId: Int
    ) {
        Log.d("QuizDebug", "=== Testing Quiz Publishing ===")

        // Runs in its own scope, apart from debugQuizAPIs, with the same fire-and-forget
        // behaviour: the caller gets no Job and sees results only in the log.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Date() is formatted in the device's default time zone, so pubDate is the local
                // calendar day, not UTC.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val currentDate = dateFormat.format(Date())

                // The staff lesson id goes in the request's id field, and the date string built
                // above, in yyyy-MM-dd form, goes in pubDate.
                val publishRequest = QuizPublishRequest(
                    id = staffLessonId,
                    staffId = staffId,
                    clrId = classroomId,
                    subId = subjectId,
                    subSubId = subjectSubId,
                    chpId = chapterId,
                    pubDate = currentDate
                )

                Log.d("QuizDebug", "Publish Request: $publishRequest")

                val response =
                    RetrofitClient.quizApiService.publishLessonQuizAll(publishRequest)

                Log.d("QuizDebug", "Publish Response Code: ${response.code()}")
                Log.d("QuizDebug", "Publish Response Headers: ${response.headers()}")
                Log.d("QuizDebug", "Publish Response Body: ${response.body()}")

                if (response.isSuccessful) {
                    Log.d("QuizDebug", "Publish Success - Body: ${response.body()}")

                    // Extract important info
                    val body = response.body()
                    // Each key is looked up by name, so a key the server leaves out is logged as
                    // null and does not throw.
                    if (body != null) {
                        Log.d("QuizDebug", "Affected Rows: ${body["affectedRows"]}")
                        Log.d("QuizDebug", "Changed Rows: ${body["changedRows"]}")
                        Log.d("QuizDebug", "Warning Count: ${body["warningCount"]}")
                        Log.d("QuizDebug", "Message: ${body["message"]}")
                    }
                } else {
                    // message() is the HTTP reason phrase, which can be empty, so the status code
                    // logged above is the more reliable signal.
                    Log.e("QuizDebug", "Publish Failed: ${response.message()}")
                }

            } catch (e: Exception) {
                Log.e("QuizDebug", "Publish Test Error: ${e.message}", e)
            }
        }
    }

    // Test quiz cloning
    fun testQuizCloning(quizId: Int, classroomId: Int) {
        Log.d("QuizDebug", "=== Testing Quiz Cloning ===")
        Log.d("QuizDebug", "Cloning quiz $quizId to classroom $classroomId")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Arguments are positional, quiz id first, then the target classroom id.
                val request = QuizCloneRequest(quizId, classroomId)
                Log.d("QuizDebug", "Clone Request: $request")

                // Any network or conversion exception skips the status logging and goes straight
                // to the catch below.
                val response = RetrofitClient.quizApiService.cloneQuiz(request)

                Log.d("QuizDebug", "Clone Response Code: ${response.code()}")
                Log.d("QuizDebug", "Clone Response Headers: ${response.headers()}")
                Log.d("QuizDebug", "Clone Response Body: ${response.body()}")

                if (response.isSuccessful) {
                    Log.d("QuizDebug", "Clone Success")
                } else {
                    Log.e("QuizDebug", "Clone Failed: ${response.message()}")
                }

            } catch (e: Exception) {
                Log.e("QuizDebug", "Clone Test Error: ${e.message}", e)
            }
        }
    }

    // Log current quiz parameters
    fun logQuizParameters(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        chapterId: Int,
        classroomStd: Int
    ) {
        // Only writes to the log, with no network calls, so it can run on any thread, including
        // the main thread.
        Log.d("QuizDebug", "=== Quiz Parameters ===")
        Log.d("QuizDebug", "Staff Lesson ID: $staffLessonId")
        Log.d("QuizDebug", "Classroom ID: $classroomId")
        Log.d("QuizDebug", "Classroom Standard: $classroomStd")
        Log.d("QuizDebug", "Staff ID: $staffId")
        Log.d("QuizDebug", "Subject ID: $subjectId")
        Log.d("QuizDebug", "Subject Sub ID: $subjectSubId")
        Log.d("QuizDebug", "Chapter ID/Day: $chapterId")
        Log.d("QuizDebug", "======================")

        // Log API URLs
        Log.d("QuizDebug", "=== Generated URLs ===")
        // These URLs are built here by string interpolation and are not read from the Retrofit
        // service, so they show what the ids produce rather than what is actually requested.
        Log.d(
            "QuizDebug",
            "Published Quiz URL: https://node.example/quiz/get-pub-quiz2-day/$staffLessonId/$classroomId/$staffId/$subjectId/$subjectSubId/$chapterId"
        )
        Log.d(
            "QuizDebug",
            "Unpublished Quiz URL: https://node.example/quiz/get-unpub-quiz2-day/$staffLessonId/$classroomId/$staffId/$subjectId/$subjectSubId/$chapterId"
        )
        // Puts classroomStd in the classroom position, matching the arguments testStandardQuizAPI
        // passes.
        Log.d(
            "QuizDebug",
            "Standard Quiz URL: https://node.example/quiz/get-unpub-quiz2-day/$staffLessonId/$classroomStd/$staffId/$subjectId/$subjectSubId/$chapterId"
        )
        Log.d("QuizDebug", "Publish URL: https://node.example/quiz/pub-lsn-quiz-all")
        Log.d("QuizDebug", "Clone URL: https://node.example/quiz/clone-quiz")
        Log.d(
            "QuizDebug",
            "SSE URL: https://quiz.example/get-latest-quiz-sse-day/$staffLessonId/$classroomId/$chapterId"
        )
        // The {quizId} text is not a Kotlin template, so it is logged literally as a placeholder.
        Log.d("QuizDebug", "Results URL: https://quiz.example/get-quiz-results/{quizId}")
        Log.d("QuizDebug", "======================")
    }
}
