/*
 * Implements QuizApiService by forwarding each call to a Retrofit proxy of the same interface,
 * bound to one of two hosts. Calls for quiz results, the latest quiz, ending a single quiz and
 * time updates go to the quiz host, and all other calls go to the node host. Every call builds a
 * new Retrofit instance and OkHttpClient, so no connection or state is kept between calls. Most
 * methods log the request, log any thrown exception and rethrow it unchanged. An HTTP error status
 * does not throw, because a Retrofit `Response` return type reports it through `isSuccessful` and
 * `code()`, so callers must check those.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.models.EndAllQuizRequest
import ai.zalrovo.board.models.EndDayQuizRequest
import ai.zalrovo.board.models.QuizCloneRequest
import ai.zalrovo.board.models.QuizCompletionStatusResponse
import ai.zalrovo.board.models.QuizPublishRequest
import ai.zalrovo.board.models.QuizResultsResponse
import ai.zalrovo.board.models.QuizSSEResponse

import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class QuizApiServiceImpl : QuizApiService {

    // Create fresh OkHttpClient for each API call
    private fun createFreshOkHttpClient(): OkHttpClient {
        // At BODY level the interceptor logs headers and full request and response bodies for
        // every call made with this client.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        // Each call builds a client with its own connection pool, so connections are not reused
        // from one API call to the next. The connect, read and write timeouts are each 90 seconds,
        // and retryOnConnectionFailure lets OkHttp retry when a connection attempt fails.
        return OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(logging)
            .build()
    }

    // Create fresh Retrofit instances for each service creation
    private fun createClassessService(): QuizApiService {
        // Relative paths in the interface annotations resolve against this base URL, and Gson
        // converts request objects to JSON and response bodies back to the declared types.
        return Retrofit.Builder()
            .baseUrl("https://node.classroom.example/")
            .client(createFreshOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(QuizApiService::class.java)
    }

    /**
     * Same setup as the node host but pointed at the quiz host. Only the methods that read
     * `apService` send requests here.
     */
    private fun createApService(): QuizApiService {
        return Retrofit.Builder()
            .baseUrl("https://quiz.classroom.example/")
            .client(createFreshOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(QuizApiService::class.java)
    }

    /**
     * These getters have no backing field, so every read runs the factory again. For example, one
     * `getPublishedQuiz` call creates one OkHttpClient and one Retrofit proxy, and ten calls
     * create ten of each.
     */
    private val classessService: QuizApiService get() = createClassessService()
    private val apService: QuizApiService get() = createApService()

    override suspend fun getPublishedQuiz(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        chapterIdOrDay: Int
    ): Response<List<Any>> {
        Log.d("QuizApiService", "Getting published quiz: $staffLessonId/$classroomId/$staffId/$subjectId/$subjectSubId/$chapterIdOrDay")
        try {
            // The six Int arguments are passed by position, so a swapped pair still compiles but
            // sends wrong ids in the request.
            return classessService.getPublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterIdOrDay
            )
        } catch (e: Exception) {
            // The exception is rethrown unchanged after logging, so callers see the same failure.
            // A coroutine CancellationException is also an Exception, so a cancellation is logged
            // here as an error before it propagates.
            Log.e("QuizApiService", "Error getting published quiz: ${e.message}", e)
            throw e
        }
    }

    override suspend fun getUnpublishedQuiz(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        chapterIdOrDay: Int
    ): Response<List<Any>> {
        Log.d("QuizApiService", "Getting unpublished quiz: $staffLessonId/$classroomId/$staffId/$subjectId/$subjectSubId/$chapterIdOrDay")
        try {
            return classessService.getUnpublishedQuiz(
                staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterIdOrDay
            )
        } catch (e: Exception) {
            Log.e("QuizApiService", "Error getting unpublished quiz: ${e.message}", e)
            throw e
        }
    }

    override suspend fun publishLessonQuizAll(request: QuizPublishRequest): Response<Map<String, Any>> {
        // The request is logged through its toString, so the log shows whatever that model class
        // prints.
        Log.d("QuizApiService", "Publishing lesson quiz with request: $request")
        try {
            return classessService.publishLessonQuizAll(request)
        } catch (e: Exception) {
            Log.e("QuizApiService", "Error publishing lesson quiz: ${e.message}", e)
            throw e
        }
    }

    override suspend fun cloneQuiz(request: QuizCloneRequest): Response<Map<String, Any>> {
        Log.d("QuizApiService", "Cloning quiz with request: $request")
        try {
            return classessService.cloneQuiz(request)
        } catch (e: Exception) {
            Log.e("QuizApiService", "Error cloning quiz: ${e.message}", e)
            throw e
        }
    }

    override suspend fun getQuizResults(quizId: Int): Response<QuizResultsResponse> {
        Log.d("QuizApiService", "Getting quiz results for ID: $quizId")
        try {
            return apService.getQuizResults(quizId)
        } catch (e: Exception) {
            Log.e("QuizApiService", "Error getting quiz results: ${e.message}", e)
            throw e
        }
    }

    override suspend fun getLatestQuiz(
        lessonPlanId: Int,
        classroomId: Int,
        lessonDay: Int
    ): Response<QuizSSEResponse> {
        Log.d("QuizApiService", "Getting latest quiz: $lessonPlanId/$classroomId/$lessonDay")
        try {
            return apService.getLatestQuiz(lessonPlanId, classroomId, lessonDay)
        } catch (e: Exception) {
            Log.e("QuizApiService", "Error getting latest quiz: ${e.message}", e)
            throw e
        }
    }

    /**
     * Gson must map each value in the JSON body to a Long for this Map type to hold.
     */
    override suspend fun getServerTime(): Response<Map<String, Long>> {
        Log.d("QuizApiService", "Fetching server time")
        try {
            return classessService.getServerTime()
        } catch (e: Exception) {
            Log.e("QuizApiService", "Error fetching server time: ${e.message}", e)
            throw e
        }
    }

    override suspend fun endQuizSession(request: EndAllQuizRequest): Response<Map<String, Any>> {
        Log.d("QuizApiService", "\ud83c\udfc1 Ending quiz session with request: $request")
        try {
            // A non-2xx status does not throw. Only its code is logged, and the same response is
            // returned for the caller to inspect.
            val response = classessService.endQuizSession(request)
            if (response.isSuccessful) {
                Log.d("QuizApiService", "\u2705 Quiz session ended successfully via API")
            } else {
                Log.w("QuizApiService", "\u26a0\ufe0f End quiz response not successful: ${response.code()}")
            }
            return response
        } catch (e: Exception) {
            Log.e("QuizApiService", "\u274c Error ending quiz session: ${e.message}", e)
            throw e
        }
    }

    override suspend fun endDayQuizSession(request: EndDayQuizRequest): Response<Map<String, Any>> {
        Log.d("QuizApiService", "\ud83c\udfc1 Ending day quiz session with request: $request")
        try {
            val response = classessService.endDayQuizSession(request)
            if (response.isSuccessful) {
                Log.d("QuizApiService", "\u2705 Day quiz session ended successfully via API")
            } else {
                Log.w("QuizApiService", "\u26a0\ufe0f End day quiz response not successful: ${response.code()}")
            }
            return response
        } catch (e: Exception) {
            Log.e("QuizApiService", "\u274c Error ending day quiz session: ${e.message}", e)
            throw e
        }
    }


    override suspend fun checkQuizStatus(request: QuizStatusRequest): Response<QuizStatusResponse> {
        Log.d("QuizApiService", "Checking quiz status with request: $request")
        try {
            val response = classessService.checkQuizStatus(request)

            // Log detailed response info
            if (response.isSuccessful) {
                // `body()` returns the already-deserialized object, so logging it reads no stream
                // and leaves the response usable by the caller.
                val rawBody = response.body()
                Log.d("QuizApiService", "Quiz status RAW body: $rawBody")
            } else {
                // peek() reads the buffered error body without consuming it, so the log below and
                // the caller still get it.
                Log.w("QuizApiService", "Quiz status FAILED: ${response.code()} - ${response.errorBody()?.source()?.peek()?.readUtf8()}")
            }

            // After a success `errorBody()` is null, and after a failure `body()` is null, so one
            // side of this line always prints "null". The peek reads the buffered error body a
            // second time without draining it.
            Log.d("QuizApiService", "Quiz status RAW: code=${response.code()}, body=${response.body()}, errorBody=${response.errorBody()?.source()?.peek()?.readUtf8()}")
            return response
        } catch (e: Exception) {
            Log.e("QuizApiService", "Error checking quiz status: ${e.message}", e)
            throw e
        }
    }

    /**
     * With no try/catch, exceptions from this call and from markQuizCompleted propagate without a
     * log entry from this class.
     */
    override suspend fun getQuizCompletionStatus(request: QuizStatusRequest): Response<QuizCompletionStatusResponse> {
        Log.d("QuizApiService", "Getting quiz completion status with request: $request")
        return classessService.getQuizCompletionStatus(request)
    }

    override suspend fun markQuizCompleted(request: QuizStatusRequest): Response<Map<String, Any>> {
        Log.d("QuizApiService", "Marking quiz completed with request: $request")
        return classessService.markQuizCompleted(request)
    }

    override suspend fun endQuiz(request: Map<String, Int>): Response<Map<String, Any>> {
        Log.d("QuizApiService", "Ending single quiz with request: $request")
        try {
            // The caller supplies the map keys and they are sent as-is. Only the status code of
            // the reply is logged, not its body.
            val response = apService.endQuiz(request)
            Log.d("QuizApiService", "End quiz response: ${response.code()}")
            return response
        } catch (e: Exception) {
            Log.e("QuizApiService", "\u274c Error ending single quiz: ${e.message}", e)
            throw e
        }
    }

    override suspend fun updateQuizTime(request: Map<String, Any>): Response<Map<String, Any>> {
        // Apart from the client's body-level interceptor, neither time update method logs
        // anything, and any exception reaches the caller directly.
        return apService.updateQuizTime(request)
    }

    override suspend fun updateQuestionTime(request: Map<String, Any>): Response<Map<String, Any>> {
        return apService.updateQuestionTime(request)
    }

}
