/*
 * Declares the Retrofit endpoints for a teacher's current lesson plan, the publishers for a class
 * and subject, and the staff slides for a lesson. Each call is a suspend function returning the
 * raw Response. Callers therefore check isSuccessful and the body themselves, as GalleryRepository
 * does with the slide list. The annotation strings, not the Kotlin parameter names, are what the
 * server sees.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.PublisherResponse
import ai.zalrovo.board.models.StaffLessonSlide

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface LessonPlanApiService {

    /**
     * The same path and parameters are also declared in OntologyApiService.
     */
    @GET("api/planner/get-current-course-lesson-plan/")
    suspend fun getLessonPlan(
        @Query("staff_id") staffId: Int,
        @Query("cls_id") classroomId: Int,
        @Query("subject_id") subjectId: Int,
        @Query("subject_sub_id") subjectSubId: Int,
        @Query("institute_id") instituteId: Int,
        @Query("pub_id") pubId: Int = 0
    ): Response<LessonPlanResponse>

    @GET("publishers/")
    suspend fun getPublishers(
        @Query("institute_id") instituteId: Int,
        @Query("classroom_std") classroomStd: Int,
        @Query("sub_id") subjectId: Int,
        @Query("sub_sub_id") subjectSubId: Int,
        @Query("aca_year_id") acaYearId: Int
    ): Response<PublisherResponse>

    /**
     * lpbpab_id and day default to 0 when omitted, though GalleryRepository passes both.
     */
    @GET("staff-lesson-slide-list-new/")
    suspend fun getStaffLessonSlides(
        @Query("classroom_id") classroomId: Int,
        @Query("subject_sub_id") subjectSubId: Int,
        @Query("staff_id") staffId: Int,
        @Query("lsn_id") lsnId: Int,
        @Query("academic_year_id") academicYearId: Int,
        @Query("lpbpab_id") lpbpabId: Int = 0,
        @Query("day") day: Int = 0
    ): Response<List<StaffLessonSlide>>
}
