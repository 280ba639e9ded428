package ai.zalrovo.board

import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.models.LessonPlanItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.instData
import ai.zalrovo.board.network.GalleryRepository
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants
import android.app.Application
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J14 slides and J15 gallery, against the stand-in (teacher 71's Biology lesson in classroom 301). */
@RunWith(RobolectricTestRunner::class)
class SlidesGalleryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val plan = LessonPlanResponse(listOf(LessonPlanItem(chapter_id = 4101, icc_day = 1)))

    @Before
    fun signIn() {
        Constants.updateFromStaffData(context, instData(institute_id = 501, institute_academic_year_id = 1182))
        val token = runBlocking {
            RetrofitClient.loginApiService.authenticate(JwtRequest("asha.verma@riverside.example", "Chalk&Board25")).body()?.token
        }
        Constants.saveJwtToken(context, token)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aPresentationOpensAtItsFileAndClosingRunsOnActivityClosed() {
        var closed = false
        SlidePresentationActivity.onActivityClosed = { closed = true }
        SlidePresentationActivity.start(context, 301, 111, 71, 4101, 1182, 1, 3, false)
        val intent = shadowOf(context as Application).nextStartedActivity
        val controller = Robolectric.buildActivity(SlidePresentationActivity::class.java, intent).setup()
        val activity = controller.get()

        waitFor { activity.findViewById<LinearLayout>(R.id.tabStrip).childCount == 5 }
        // Position 3 of the lesson's files is the chloroplast image
        assertEquals("https://files.school-board.example/bio/chloroplast.png",
            shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        activity.finish()
        controller.pause().stop().destroy()
        assertTrue(closed)
    }

    @Test
    fun galleryRepositoryCategorisesTheLessonsFilesAndNeedsAChapter() {
        val repository = GalleryRepository()
        val items = runBlocking { repository.fetchGalleryItems(301, 111, 71, plan) }.getOrThrow()
        // pdf by path, a Drive deck and a .docx fall back to image, image by type, video to youtube
        assertEquals(listOf("pdf", "image", "image", "image", "youtube"), items.map { it.type })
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
        assertEquals("dQw4w9WgXcQ", repository.extractYoutubeVideoId(" dQw4w9WgXcQ "))
        assertNull(repository.extractYoutubeVideoId("https://files.school-board.example/clip.mp4"))

        assertEquals(65, repository.extractYoutubeStartTime("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=1m5s"))
        assertEquals(120, repository.extractYoutubeStartTime("https://youtu.be/dQw4w9WgXcQ?start=120"))
        assertEquals(90, repository.extractYoutubeStartTime("https://youtu.be/dQw4w9WgXcQ?t=90s"))
        assertEquals(3723, repository.extractYoutubeStartTime("https://youtu.be/dQw4w9WgXcQ?t=1h2m3s"))
        assertEquals(0, repository.extractYoutubeStartTime("https://youtu.be/dQw4w9WgXcQ"))
    }
}
