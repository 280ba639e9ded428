/*
 * Fetches gallery items for the teacher's classroom, subject and the service's current lesson plan
 * through GalleryRepository. It then switches to the main thread and replaces the gallery panel's
 * loading indicator with the item list, an empty message or a failure message.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.GalleryAdapter
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.network.GalleryRepository

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Must run in a coroutine, and the service must already hold a lesson plan because the !! throws
 * when it is null.
 */
internal suspend fun loadGalleryDrawer(teacher: Teacher, service: FloatingWidgetService) {
    val repository = GalleryRepository()
    val result = repository.fetchGalleryItems(
        classroomId = teacher.classroomId,
        subjectSubId = teacher.subjectSubId,
        staffId = teacher.id,
        lessonPlan = service.currentLessonPlan!!
    )

    // Switch to main thread
    withContext(Dispatchers.Main) {
        // The loader is hidden before the result is checked, so it disappears on success and on
        // failure alike.
        service.galleryPanelLoading.visibility = View.GONE

        result.fold(
            onSuccess = { items ->
                if (items.isEmpty()) {
                    // An empty list leaves the recycler hidden and shows the empty message with
                    // its existing text.
                    service.galleryPanelEmptyMessage.visibility = View.VISIBLE
                } else {
                    service.galleryPanelRecyclerView.visibility = View.VISIBLE
                    service.galleryPanelRecyclerView.adapter = GalleryAdapter(items) { item ->
                        // Hide the drawers before opening the gallery modal
                        service.drawersView.visibility = View.GONE
                        GalleryActivity.openModal(service, item.type, item.url)
                    }
                }
            },
            onFailure = {
                service.galleryPanelEmptyMessage.text = "Failed to load gallery items"
                service.galleryPanelEmptyMessage.visibility = View.VISIBLE
            }
        )
    }
}
