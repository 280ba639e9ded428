/*
 * These Retrofit declarations cover teacher meetings, institute classrooms, classroom lessons,
 * classroom students and recall questions. The base URL and HTTP client come from whatever
 * `Retrofit` instance creates this interface. The suspend functions return a `Response` that the
 * caller inspects for success. `getTeachers` and `getClassrooms` return a `Call`, which the caller
 * must still run with `enqueue` or `execute`.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.RandomRecallActivity
import ai.zalrovo.board.models.ClassroomApiResponse
import ai.zalrovo.board.models.TeacherApiResponse
import ai.zalrovo.board.models.TeacherMeetingRequest
import ai.zalrovo.board.models.TeacherMeetingResponse
import ai.zalrovo.board.models.TeacherMeetingUpdateRequest

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ApiService {

    @POST("teacher/create-teacher-meeting")
    suspend fun createTeacherMeeting(
        @Body request: TeacherMeetingRequest
    ): Response<TeacherMeetingResponse>

    @PUT("teacher/update-teacher-meeting")
    suspend fun updateTeacherMeeting(
        @Body request: TeacherMeetingUpdateRequest
    ): Response<TeacherMeetingResponse>

    @GET("institute/get-institute-classroom-lessons/{classroomId}")
    fun getTeachers(@Path("classroomId") classroomId: Int): Call<TeacherApiResponse>

    @GET("institute/get-institute-classrooms/{instituteId}")
    fun getClassrooms(@Path("instituteId") instituteId: Int): Call<ClassroomApiResponse>

    @GET("teacher/get-teacher-classroom-students/{classroom_id}")
    suspend fun getStudentList(@Path("classroom_id") classroomId: Int): Response<RandomRecallActivity.StudentListResponse>

    /**
     * Retrofit keeps the trailing slash, so the request goes to ".../get-recall-question/" as
     * written.
     */
    @POST("random-recall/get-recall-question/")
    suspend fun getRecallQuestion(@Body request: RandomRecallActivity.RecallApiRequest): Response<RandomRecallActivity.RecallApiResponse>
}
