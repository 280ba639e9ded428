package ai.zalrovo.board

import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants
import retrofit2.Response

// Fetches the lesson plan for the teacher's lesson in the current institute.
suspend fun fetchLessonPlan(teacher: Teacher): Response<LessonPlanResponse> {
    // The raw Retrofit response is returned, so callers must check isSuccessful and the body
    // themselves.
    return RetrofitClient.ontologyService.getLessonPlan(
        teacher.id,
        teacher.classroomId,
        teacher.subjectId,
        teacher.subjectSubId,
        Constants.INSTITUTE_DATA.institute_id,
        0
    )
}
