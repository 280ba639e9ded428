package ai.zalrovo.board

import ai.zalrovo.board.models.StaffLessonSlide
import ai.zalrovo.board.models.Teacher

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Each file type's symbol and ring colour on the presentations panel's cards; other files get a folder. */
fun FloatingWidgetService.Companion.styleFor(slide: StaffLessonSlide): FileStyle {
    val type = slide.staff_lesson_slide_type.trim().lowercase()
    val path = slide.staff_lesson_slide_path.trim().lowercase().substringBefore('?')
    val ext = path.substringAfterLast('.', "")
    return when {
        // Videos first, as GalleryRepository does: a YouTube link is a video whatever its type says
        type.contains("video") || type.contains("youtube") || path.contains("youtube.com") || path.contains("youtu.be") ->
            FileStyle("▶", "#A855F7")
        type.contains("pdf") || ext == "pdf" -> FileStyle("PDF", "#EF4444")
        type.contains("ppt") || type.contains("presentation") || ext in setOf("ppt", "pptx", "key", "odp") ->
            FileStyle("📊", "#F97316")
        type.contains("doc") || type.contains("word") || ext in setOf("doc", "docx", "odt", "txt") -> FileStyle("📄", "#3B82F6")
        type.contains("image") || ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "svg") -> FileStyle("🖼", "#22C55E")
        else -> FileStyle("📁", "#4A9EFF")
    }
}

internal fun FloatingWidgetService.buildSlidesPreviewAdapter(slides: List<StaffLessonSlide>, teacher: Teacher, day: Int) =
    SlidesPreviewAdapter(slides, this, teacher, day)

/** A class tool's panel in place of the features drawer; its back button brings the features drawer again. */
internal fun FloatingWidgetService.openToolPanel(panel: View, backButton: Int) {
    featuresDrawer.visibility = View.GONE
    panel.visibility = View.VISIBLE
    showDrawers()
    panel.findViewById<View>(backButton).setOnClickListener {
        panel.visibility = View.GONE
        featuresDrawer.visibility = View.VISIBLE
    }
}

/** The presentations panel: the lesson's files as cards, filled by loadSlidesDrawer. */
fun FloatingWidgetService.showSlidesDrawer(teacher: Teacher) {
    openToolPanel(slidesPanel, R.id.slidesPanelBackButton)
    slidesPanelLoading.visibility = View.VISIBLE
    slidesPanelEmptyMessage.text = "No presentations for this lesson"
    slidesPanelEmptyMessage.visibility = View.GONE
    slidesPanelRecyclerView.visibility = View.GONE
    slidesPanelRecyclerView.layoutManager = GridLayoutManager(this, 2)
    val day = currentLessonPlan?.data?.firstOrNull()?.icc_day ?: 0
    serviceScope.launch(Dispatchers.IO) { loadSlidesDrawer(teacher, day) }
}

/** The gallery panel: the lesson's images, PDFs and videos, filled by loadGalleryDrawer. */
fun FloatingWidgetService.showGalleryDrawer(teacher: Teacher) {
    openToolPanel(galleryPanel, R.id.galleryPanelBackButton)
    galleryPanelEmptyMessage.text = "No gallery items for this lesson"
    galleryPanelEmptyMessage.visibility = View.GONE
    galleryPanelRecyclerView.visibility = View.GONE
    galleryPanelRecyclerView.layoutManager = GridLayoutManager(this, 2)
    // loadGalleryDrawer reads the chapter from the lesson plan, so it needs one
    if (currentLessonPlan == null) {
        galleryPanelLoading.visibility = View.GONE
        galleryPanelEmptyMessage.text = "No lesson plan for this lesson"
        galleryPanelEmptyMessage.visibility = View.VISIBLE
        return
    }
    galleryPanelLoading.visibility = View.VISIBLE
    serviceScope.launch(Dispatchers.IO) { loadGalleryDrawer(teacher, this@showGalleryDrawer) }
}
