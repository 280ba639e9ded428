/*
 * Asks the backend, through the shared Retrofit API service, to create a teacher meeting and
 * returns the raw HTTP response.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.TeacherMeetingRequest
import ai.zalrovo.board.models.TeacherMeetingResponse
import ai.zalrovo.board.network.RetrofitClient

import retrofit2.Response

internal suspend fun FloatingWidgetService.requestTeacherMeeting(request: TeacherMeetingRequest): Response<TeacherMeetingResponse> {
    return RetrofitClient.apiService.createTeacherMeeting(request)
}
