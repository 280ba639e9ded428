/*
 * These form-encoded POSTs read and mark attendance. Each call is scoped to one classroom, staff
 * member, subject, sub-subject, lesson and date string. Every value is sent as a form field under
 * the snake_case name in its `@Field`.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.models.AttendanceResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AttendanceApiService {

    /**
     * The return type is a plain `List` rather than a `Response`, so a non-2xx reply throws
     * `HttpException` from this suspend call. The `q` field is still sent when left at its
     * default, as an empty value.
     */
    @FormUrlEncoded
    @POST("student/get-date-attendance-ajax")
    suspend fun getAttendance(
        @Field("classroom_id") classroomId: Int,
        @Field("staff_id") staffId: Int,
        @Field("subject_id") subjectId: Int,
        @Field("subject_sub_id") subjectSubId: Int,
        @Field("lesson_id") lessonId: Int,
        @Field("attd_date") attendanceDate: String,
        @Field("q") query: String = ""
    ): List<AttendanceResponse>

    /**
     * The two attendance flags are sent as integers, not booleans. The raw body is returned, so
     * the caller reads success from the `Response`.
     */
    @FormUrlEncoded
    @POST("student/mark-attendance")
    suspend fun markAttendance(
        @Field("student_id") studentId: Int,
        @Field("classroom_id") classroomId: Int,
        @Field("staff_id") staffId: Int,
        @Field("subject_id") subjectId: Int,
        @Field("subject_sub_id") subjectSubId: Int,
        @Field("has_attended") hasAttended: Int,
        @Field("has_attended_final") hasAttendedFinal: Int,
        @Field("attd_date") attendanceDate: String,
        @Field("lesson_id") lessonId: Int
    ): Response<ResponseBody>
}
