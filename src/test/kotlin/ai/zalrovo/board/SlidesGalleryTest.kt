/*
 * Tests the presentations and gallery panels of the floating widget service, and the activities
 * they open, against stubbed servers. SlidesAiSession.start resets the stubs, stores institute
 * data and a signed-in JWT, creates the service and by default loads the teacher's lesson plan
 * into it. openTool marks a class as started, opens the features drawer and clicks one entry. The
 * tests then poll the main looper until the panel's adapter is set, bind rows by hand, and replay
 * the started intents into the activities they open. The last tests call GalleryRepository and
 * FloatingWidgetService.styleFor directly.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.models.LessonPlanItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.StaffLessonSlide
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.instData
import ai.zalrovo.board.adapters.GalleryAdapter
import ai.zalrovo.board.network.GalleryRepository
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed in as the stand-in's Biology teacher, with the service up and the lesson's plan current. */
internal object SlidesAiSession {
    /**
     * The application context, so activity starts are recorded on the Application shadow that
     * startedIntent reads.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    // Teacher 71's Biology lesson in classroom 301 (stubs/data.json)
    val biology = Teacher(71, "Asha Verma", "8 - A", "Science", "Biology", "", 301, 11, 111, 8, 9001, 2,
        chapterName = "Nutrition in Plants")

    /**
     * The steps run in order: reset the stubs, save institute data, sign in and save the token,
     * create the service. The plan is fetched last, with the teacher's ids and institute 501, so
     * the service already exists to receive it.
     */
    fun start(teacher: Teacher = biology, withPlan: Boolean = true): FloatingWidgetService {
        OkHttpClient().newCall(Request.Builder().url("https://quiz.example/stub/reset")
            .post(ByteArray(0).toRequestBody()).build()).execute().close()
        Constants.updateFromStaffData(context, instData(institute_id = 501, institute_academic_year_id = 1182))
        val token = runBlocking {
            RetrofitClient.loginApiService.authenticate(JwtRequest("asha.verma@riverside.example", "Chalk&Board25")).body()?.token
        }
        Constants.saveJwtToken(context, token)
        val service = Robolectric.buildService(FloatingWidgetService::class.java).create().get()
        // With withPlan false the plan is not fetched, so a test can set its own
        // currentLessonPlan.
        if (withPlan) service.currentLessonPlan = runBlocking {
            RetrofitClient.lessonPlanService.getLessonPlan(teacher.id, teacher.classroomId, teacher.subjectId, teacher.subjectSubId, 501).body()
        }
        return service
    }

    /** The live lesson's features drawer, then one of its entries. */
    fun openTool(service: FloatingWidgetService, entry: Int) {
        // Sets up the drawer as for a live class with the Biology teacher active, then clicks the
        // entry on the drawer's view directly.
        service.isClassStarted = true
        service.activeClassTeacher = biology
        service.showFeaturesDrawer(biology)
        service.featuresDrawer.findViewById<View>(entry).performClick()
    }

    /**
     * Fails after 20 s of wall time. Each pass runs all queued main-looper work and sleeps 20 ms
     * so worker threads can answer.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/** Slides and gallery, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SlidesGalleryTest {

    /**
     * Created fresh for each test by startService, so the drawers' visibility starts the same
     * every time.
     */
    private lateinit var service: FloatingWidgetService

    @Before
    fun startService() {
        service = SlidesAiSession.start()
    }

    /**
     * Pops the next activity start recorded on the application, or null if nothing was started.
     */
    private fun startedIntent() = shadowOf(SlidesAiSession.context as Application).nextStartedActivity

    @Test
    fun thePresentationsPanelListsTheFilesAndACardOpensThePresentationThenBringsThePanelBack() {
        SlidesAiSession.openTool(service, R.id.presentationsChip)
        // Opening a tool hides the features drawer before the panel's list has arrived.
        assertEquals(View.GONE, service.featuresDrawer.visibility)
        SlidesAiSession.waitFor { service.slidesPanelRecyclerView.adapter != null }
        val list = service.slidesPanelRecyclerView
        val adapter = list.adapter!!
        // The Biology lesson has five files. Row 3 is the chloroplast image, so its label is
        // "Presentation 4" (position plus one) and its icon is green.
        assertEquals(5, adapter.itemCount)
        val card = adapter.createViewHolder(list, 0) as SlidesPreviewAdapter.SlideVH
        adapter.bindViewHolder(card, 3)
        assertEquals("Presentation 4", card.label.text.toString())
        assertEquals(Color.parseColor("#22C55E"), card.iconText.currentTextColor) // the chloroplast image

        card.card.performClick()
        // Tapping a card hides the drawers while the presentation is open.
        assertEquals(View.GONE, service.drawersView.visibility)
        // Robolectric records activity starts but does not launch them, so the recorded intent is
        // replayed into a built activity.
        val controller = Robolectric.buildActivity(SlidePresentationActivity::class.java, startedIntent()).setup()
        val activity = controller.get()
        // The card opens that one file (single-slide mode: no tabs)
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        SlidesAiSession.waitFor { web.lastLoadedUrl != null }
        // The web view loads the image's own URL rather than a tabbed deck.
        assertEquals("https://files.school-board.example/bio/chloroplast.png", web.lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tabScrollView).visibility)

        activity.finish()
        controller.pause().stop().destroy()
        // Both the drawers and the slides panel must come back after the activity is destroyed, so
        // the same list is on screen again.
        SlidesAiSession.waitFor { service.drawersView.visibility == View.VISIBLE && service.slidesPanel.visibility == View.VISIBLE }
    }

    @Test
    fun theGalleryListsItemsByTypeAndAnItemOpensTheModalWithTheRightView() {
        SlidesAiSession.openTool(service, R.id.galleryChip)
        SlidesAiSession.waitFor { service.galleryPanelRecyclerView.adapter != null }
        val list = service.galleryPanelRecyclerView
        val adapter = list.adapter as GalleryAdapter
        val item = adapter.createViewHolder(list, 0)
        // Row 4 is the video and row 0 the PDF. Binding the same holder twice checks that the type
        // tag follows each item.
        adapter.bindViewHolder(item, 4)
        assertEquals("VIDEO", item.typeTag.text.toString())
        assertEquals(View.VISIBLE, item.playButton.visibility)
        adapter.bindViewHolder(item, 0)
        assertEquals("PDF", item.typeTag.text.toString())

        item.itemView.performClick()
        assertEquals(View.GONE, service.drawersView.visibility)
        val controller = Robolectric.buildActivity(GalleryActivity::class.java, startedIntent()).setup()
        val web = controller.get().findViewById<WebView>(R.id.modalWebView)
        assertEquals(View.VISIBLE, web.visibility)
        // The PDF opens in the modal's web view, so the loaded URL carries the file name.
        assertTrue(shadowOf(web).lastLoadedUrl.contains("photosynthesis.pdf"))
        controller.get().findViewById<View>(R.id.btnClose).performClick()
        controller.pause().stop().destroy()
        // Closing the modal and destroying its activity must bring the drawers back.
        assertEquals(View.VISIBLE, service.drawersView.visibility)

        // A YouTube link plays in the embed player from its start time; an image shows in the image view
        GalleryActivity.openModal(SlidesAiSession.context, "youtube", "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=1m5s")
        // The watch link's t=1m5s becomes start=65 (1 × 60 + 5) in the embed URL, with autoplay
        // on.
        val youtube = Robolectric.buildActivity(GalleryActivity::class.java, startedIntent()).setup().get()
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1&start=65",
            shadowOf(youtube.findViewById<WebView>(R.id.modalWebView)).lastLoadedUrl)
        // An image is shown in the image view while the web view is hidden.
        GalleryActivity.openModal(SlidesAiSession.context, "image", "https://files.school-board.example/bio/chloroplast.png")
        val image = Robolectric.buildActivity(GalleryActivity::class.java, startedIntent()).setup().get()
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.modalImageView).visibility)
        assertEquals(View.GONE, image.findViewById<View>(R.id.modalWebView).visibility)
    }

    @Test
    fun anImageRowOpensOnATapOnlyAndARowRecycledForAPdfKeepsThePdfIcon() {
        SlidesAiSession.openTool(service, R.id.galleryChip)
        SlidesAiSession.waitFor { service.galleryPanelRecyclerView.adapter != null }
        val list = service.galleryPanelRecyclerView
        val adapter = list.adapter as GalleryAdapter
        // Rows are given a fixed 300 × 300 layout so the touch coordinates below fall inside them.
        val size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
        // Two holders are bound to the same image item. Later one is rebound to a PDF while both
        // image loads are still in flight.
        val rows = List(2) { adapter.createViewHolder(list, 0).apply { itemView.measure(size, size); itemView.layout(0, 0, 300, 300) } }
        rows.forEach { adapter.bindViewHolder(it, 3) } // the chloroplast image
        // Each step is dispatched to the first row at y 10, with both timestamps 0.
        fun touch(vararg steps: Pair<Int, Float>) =
            steps.forEach { (action, x) -> rows[0].itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0)) }
        // A cancelled touch and a 70 px drag must not open the modal. Only a down and an up 2 px
        // apart counts as a tap.
        touch(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_CANCEL to 10f) // the list took the gesture to scroll
        touch(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f) // dragged, let go before the picture came
        assertNull(startedIntent())
        touch(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_UP to 12f)
        assertEquals(GalleryActivity::class.java.name, startedIntent().component!!.className)

        // The first row is recycled for the PDF while both still load the image
        adapter.bindViewHolder(rows[0], 0)
        // Row 1's placeholder is saved so the wait ends once the image load has replaced it. Row 0
        // must still show the PDF icon after that, not the late image.
        val loading = rows[1].thumbnail.drawable
        SlidesAiSession.waitFor { rows[1].thumbnail.drawable !== loading }
        assertEquals(R.drawable.ic_gallery_pdf, shadowOf(rows[0].thumbnail.drawable).createdFromResId)
    }

    @Test
    fun anEmptyLessonAndAServerErrorEachShowTheirMessage() {
        // Teacher 72's Algebra lesson has no files
        val algebra = SlidesAiSession.biology.copy(id = 72, subjectId = 12, subjectSubId = 121)
        // A plan for chapter 4201 on day 2, for which the Algebra lesson has no files.
        service.currentLessonPlan = LessonPlanResponse(listOf(LessonPlanItem(chapter_id = 4201, icc_day = 2)))
        service.showSlidesDrawer(algebra)
        service.showGalleryDrawer(algebra)
        // Both loading indicators being gone means both loads have ended, whether they succeeded
        // or not.
        SlidesAiSession.waitFor { service.slidesPanelLoading.visibility == View.GONE && service.galleryPanelLoading.visibility == View.GONE }
        assertEquals("No presentations for this lesson", service.slidesPanelEmptyMessage.text.toString())
        assertEquals("No gallery items for this lesson", service.galleryPanelEmptyMessage.text.toString())
        assertEquals(View.VISIBLE, service.galleryPanelEmptyMessage.visibility)

        Constants.clearJwtToken() // the server refuses the lists
        service.showSlidesDrawer(SlidesAiSession.biology)
        service.showGalleryDrawer(SlidesAiSession.biology)
        SlidesAiSession.waitFor { service.slidesPanelLoading.visibility == View.GONE && service.galleryPanelLoading.visibility == View.GONE }
        // The slides panel shows the HTTP status code, while the gallery panel shows a fixed
        // message.
        assertEquals("Failed to load (401)", service.slidesPanelEmptyMessage.text.toString())
        assertEquals("Failed to load gallery items", service.galleryPanelEmptyMessage.text.toString())
    }

    @Test
    fun galleryRepositoryCategorisesTheLessonsFilesAndNeedsAChapter() {
        val repository = GalleryRepository()
        val plan = LessonPlanResponse(listOf(LessonPlanItem(chapter_id = 4101, icc_day = 1)))
        // getOrThrow fails the test with the repository's own error if the fetch fails.
        val items = runBlocking { repository.fetchGalleryItems(301, 111, 71, plan) }.getOrThrow()
        // pdf by path, a Drive deck and a .docx fall back to image, image by type, video to youtube
        assertEquals(listOf("pdf", "image", "image", "image", "youtube"), items.map { it.type })
        // Items keep the server's order, so the first item is the PDF notes with their display
        // name.
        assertEquals("Photosynthesis notes", items[0].name)
        // No chapter in the plan: a failure, with nothing asked of the server
        assertTrue(runBlocking { repository.fetchGalleryItems(301, 111, 71, LessonPlanResponse()) }.isFailure)
    }

    @Test
    fun youtubeIdsAndStartTimesAreReadFromEveryLinkForm() {
        val repository = GalleryRepository()
        assertEquals("dQw4w9WgXcQ", repository.extractYoutubeVideoId("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=1m5s"))
        assertEquals("dQw4w9WgXcQ", repository.extractYoutubeVideoId("https://youtu.be/dQw4w9WgXcQ"))
        assertEquals("dQw4w9WgXcQ", repository.extractYoutubeVideoId("https://youtube.com/shorts/dQw4w9WgXcQ"))
        // A bare id with surrounding spaces is trimmed and accepted, while a link to a plain video
        // file gives null.
        assertEquals("dQw4w9WgXcQ", repository.extractYoutubeVideoId(" dQw4w9WgXcQ "))
        assertNull(repository.extractYoutubeVideoId("https://files.school-board.example/clip.mp4"))

        // t=1m5s gives 65. start=120 and t=90s are read as seconds. 1h2m3s is 3600 + 120 + 3 =
        // 3723. A link with no start parameter gives 0.
        assertEquals(65, repository.extractYoutubeStartTime("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=1m5s"))
        assertEquals(120, repository.extractYoutubeStartTime("https://youtu.be/dQw4w9WgXcQ?start=120"))
        assertEquals(90, repository.extractYoutubeStartTime("https://youtu.be/dQw4w9WgXcQ?t=90s"))
        assertEquals(3723, repository.extractYoutubeStartTime("https://youtu.be/dQw4w9WgXcQ?t=1h2m3s"))
        assertEquals(0, repository.extractYoutubeStartTime("https://youtu.be/dQw4w9WgXcQ"))
    }

    @Test
    fun styleForTellsFileTypesApartByTypeThenByExtension() {
        // Only the accent colour is compared. The type and the path are the two inputs varied
        // here.
        fun style(type: String, path: String) = FloatingWidgetService.styleFor(
            StaffLessonSlide(1, 0, 0, 71, 301, 1182, 111, path, "f", type, 0, "", "")).accent
        // A YouTube link is checked before the type and the extension. A .PDF path matches
        // regardless of case and query string, a ppt type or .pptx marks a deck, and an unknown
        // type with a .zip falls to the default.
        assertEquals("#A855F7", style("pdf", "https://youtu.be/dQw4w9WgXcQ")) // a YouTube link wins
        assertEquals("#EF4444", style("file", "https://x.example/a.PDF?dl=1"))
        assertEquals("#F97316", style("ppt", "https://drive.google.com/file/d/1LeafDeck_x7Q/view"))
        assertEquals("#F97316", style("", "https://x.example/deck.pptx"))
        assertEquals("#3B82F6", style("doc", "https://x.example/w.docx"))
        assertEquals("#22C55E", style("", "https://x.example/leaf.png?w=200"))
        assertEquals("#4A9EFF", style("archive", "https://x.example/a.zip"))
    }
}
