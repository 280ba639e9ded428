/*
 * Declares the quiz endpoints: publishing, timing updates, ending a quiz, a session or a day,
 * cloning, and listing published and unpublished quizzes. Others poll the latest quiz and its
 * results, read server time, and check or mark completion. Most responses are untyped maps or
 * lists of Any, so callers pick fields out by key. A top-level extension, isActuallyEnded, reads a
 * status response together with its attached quiz info.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.models.EndAllQuizRequest
import ai.zalrovo.board.models.EndDayQuizRequest
import ai.zalrovo.board.models.QuizCloneRequest
import ai.zalrovo.board.models.QuizCompletionStatusResponse
import ai.zalrovo.board.models.QuizPublishRequest
import ai.zalrovo.board.models.QuizResultsResponse
import ai.zalrovo.board.models.QuizSSEResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface QuizApiService {

    @POST("quiz/pub-lsn-quiz-all")
    suspend fun publishLessonQuizAll(@Body request: QuizPublishRequest): Response<Map<String, Any>>

    @POST("update-quiz-time")
    suspend fun updateQuizTime(@Body request: Map<String, @JvmSuppressWildcards Any>): Response<Map<String, Any>>

    @POST("update-question-time")
    suspend fun updateQuestionTime(@Body request: Map<String, @JvmSuppressWildcards Any>): Response<Map<String, Any>>

    /**
     * This map allows only Int values, unlike the timing updates, which accept any value type.
     */
    @POST("end-quiz")
    suspend fun endQuiz(@Body request: Map<String, Int>): Response<Map<String, Any>>

    @POST("quiz/end-all-quiz")
    suspend fun endQuizSession(@Body request: EndAllQuizRequest): Response<Map<String, Any>>

    @POST("quiz/end-day-quiz")
    suspend fun endDayQuizSession(@Body request: EndDayQuizRequest): Response<Map<String, Any>>

    @POST("quiz/clone-quiz")
    suspend fun cloneQuiz(@Body request: QuizCloneRequest): Response<Map<String, Any>>

    /**
     * The six Int arguments fill path segments in template order, so swapping two of them still
     * compiles but requests a different resource.
     */
    @GET("quiz/get-pub-quiz2-day/{staffLessonId}/{classroomId}/{staffId}/{subjectId}/{subjectSubId}/{chapterIdOrDay}")
    suspend fun getPublishedQuiz(
        @Path("staffLessonId") staffLessonId: Int,
        @Path("classroomId") classroomId: Int,
        @Path("staffId") staffId: Int,
        @Path("subjectId") subjectId: Int,
        @Path("subjectSubId") subjectSubId: Int,
        @Path("chapterIdOrDay") chapterIdOrDay: Int
    ): Response<List<Any>>

    /**
     * Same template and argument order as getPublishedQuiz; only the unpub path segment differs.
     */
    @GET("quiz/get-unpub-quiz2-day/{staffLessonId}/{classroomId}/{staffId}/{subjectId}/{subjectSubId}/{chapterIdOrDay}")
    suspend fun getUnpublishedQuiz(
        @Path("staffLessonId") staffLessonId: Int,
        @Path("classroomId") classroomId: Int,
        @Path("staffId") staffId: Int,
        @Path("subjectId") subjectId: Int,
        @Path("subjectSubId") subjectSubId: Int,
        @Path("chapterIdOrDay") chapterIdOrDay: Int
    ): Response<List<Any>>

    @GET("get-latest-quiz-sse-day/{lsnPlanId}/{classroomId}/{lsnDay}")
    suspend fun getLatestQuiz(
        @Path("lsnPlanId") lessonPlanId: Int,
        @Path("classroomId") classroomId: Int,
        @Path("lsnDay") lessonDay: Int
    ): Response<QuizSSEResponse>

    @GET("get-quiz-results/{quizId}")
    suspend fun getQuizResults(@Path("quizId") quizId: Int): Response<QuizResultsResponse>

    /**
     * Returns a map of names to Long values; this interface does not fix the key names.
     */
    @GET("get-server-time")
    suspend fun getServerTime(): Response<Map<String, Long>>

    /**
     * All three status calls send the same QuizStatusRequest body type.
     */
    @POST("quiz/check-quiz-status")
    suspend fun checkQuizStatus(@Body request: QuizStatusRequest): Response<QuizStatusResponse>

    @POST("quiz/get-quiz-completion-status")
    suspend fun getQuizCompletionStatus(@Body request: QuizStatusRequest): Response<QuizCompletionStatusResponse>

    @POST("quiz/mark-quiz-completed")
    suspend fun markQuizCompleted(@Body request: QuizStatusRequest): Response<Map<String, Any>>
}

// Ended only if the status says so and, when quiz info is present, the quiz is published.
fun QuizStatusResponse.isActuallyEnded(): Boolean {
    if (!is_ended) return false
    // Example: is_ended true with a null quiz gives true, while is_ended true with quiz_pub 0
    // gives false.
    val info = quiz ?: return true
    return info.quiz_pub == 1
}
