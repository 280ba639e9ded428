package ai.zalrovo.board

import ai.zalrovo.board.models.TeacherMeetingRequest
import ai.zalrovo.board.models.TeacherMeetingResponse
import ai.zalrovo.board.network.RetrofitClient

import retrofit2.Response

/**
 * Non-2xx statuses come back in the Response; only transport failures throw.
 */
internal suspend fun FloatingWidgetService.requestTeacherMeeting(request: TeacherMeetingRequest): Response<TeacherMeetingResponse> {
    return RetrofitClient.apiService.createTeacherMeeting(request)
}
