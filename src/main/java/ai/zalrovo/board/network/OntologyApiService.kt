/*
 * Declares a POST that sends an open key-value map to obtain a 3D diagram, and a GET for the
 * current lesson plan that matches the one in LessonPlanApiService.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.models.LessonPlanResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface OntologyApiService {

    @POST("api/aao/3d-diagram/")
    suspend fun get3DDiagram(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<Diagram3DResponse>

    @GET("api/planner/get-current-course-lesson-plan/")
    suspend fun getLessonPlan(
        @Query("staff_id") staffId: Int,
        @Query("cls_id") classroomId: Int,
        @Query("subject_id") subjectId: Int,
        @Query("subject_sub_id") subjectSubId: Int,
        @Query("institute_id") instituteId: Int,
        @Query("pub_id") pubId: Int = 0
    ): Response<LessonPlanResponse>
}
