/*
 * Fetches a teacher's lesson slides for one day and shows them in the slides panel. The request
 * runs on the caller's dispatcher, while every view change switches to the Main thread. The
 * loading indicator is hidden in each outcome. A non-empty list fills the recycler view; an empty
 * or null body, an error status or an exception shows a message instead.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FloatingWidgetService.loadSlidesDrawer(teacher: Teacher, day: Int) {
    try {
        // Chapter id comes from the first entry of the current lesson plan, or 0 when there is no
        // plan, no data or an empty list.
        val response = RetrofitClient.lessonPlanService.getStaffLessonSlides(
            teacher.classroomId,
            teacher.subjectSubId,
            teacher.id,
            currentLessonPlan?.data?.firstOrNull()?.chapter_id ?: 0,
            Constants.INSTITUTE_DATA.institute_academic_year_id,
            12619,
            day
        )

        withContext(Dispatchers.Main) {
            slidesPanelLoading.visibility = View.GONE

            if (response.isSuccessful) {
                val slides = response.body() ?: emptyList()
                if (slides.isEmpty()) {
                    slidesPanelEmptyMessage.visibility = View.VISIBLE
                } else {
                    slidesPanelRecyclerView.visibility = View.VISIBLE
                    slidesPanelRecyclerView.adapter = buildSlidesPreviewAdapter(slides, teacher, day)
                }
            } else {
                slidesPanelEmptyMessage.text = "Failed to load (${response.code()})"
                slidesPanelEmptyMessage.visibility = View.VISIBLE
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            slidesPanelLoading.visibility = View.GONE
            slidesPanelEmptyMessage.text = "Network error: ${e.message}"
            slidesPanelEmptyMessage.visibility = View.VISIBLE
        }
    }
}
