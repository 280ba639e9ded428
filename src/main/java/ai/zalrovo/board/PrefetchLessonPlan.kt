package ai.zalrovo.board

import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the teacher's lesson plan after a restart and caches it on the service
 * under [lessonPlanKey], also making it the current lesson plan.
 */
suspend fun prefetchLessonPlan(service: FloatingWidgetService, teacher: Teacher, lessonPlanKey: String) {
    try {
        val response = RetrofitClient.ontologyService.getLessonPlan(
            teacher.id,
            teacher.classroomId,
            teacher.subjectId,
            teacher.subjectSubId,
            Constants.INSTITUTE_DATA.institute_id,
            0
        )
        // An error status, an empty body or an empty plan leaves the cache and the current plan
        // unchanged.
        if (response.isSuccessful) {
            val plan = response.body()
            if (plan != null && plan.data.isNotEmpty()) {
                // Both fields are set together on the main thread.
                withContext(Dispatchers.Main) {
                    service.lessonPlanMap[lessonPlanKey] = plan
                    service.currentLessonPlan = plan
                }
            }
        }
    } catch (e: Exception) {
        // Errors are logged and dropped, so a restart goes on without a prefetched plan.
        Log.w("FloatingWidgetService", "Could not prefetch lesson plan after restart: ${e.message}")
    }
}
