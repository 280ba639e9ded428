/*
 * Drives FloatingWidgetService under Robolectric against a test backend reached over HTTP. It
 * covers picking a lesson, starting and ending a class, launching tools, the lesson plan drawer
 * and class recording. Before each test, signIn resets the backend, fetches a JWT through the
 * login API and stores it with institute data in Constants, so every service built by start() acts
 * for one signed-in teacher. Tests pick a lesson, click through the service's views, then check
 * both the service's fields and the backend's staff-lesson JSON fetched by staffLesson. The
 * recording tests go through the microphone permission screen and compare the uploaded bytes with
 * those written into the service's recording file.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.models.LessonPlanItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.instData
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Runs against the stand-in (stubs/): Asha Verma's lessons in Grade 8 A. */
@RunWith(RobolectricTestRunner::class)
class FeaturesTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Plain OkHttp client, used only to download the uploaded recording from the URL the backend
     * saved.
     */
    private val http = OkHttpClient()

    /**
     * Every lesson belongs to the same teacher, classroom and chapter name and differs only in
     * lesson, sub-subject and subject ids. The tests use 9001/111/11 for a lesson with a
     * three-block plan, 9003/131/13 for one with no plan, and 9005/111/11 for one whose start the
     * server does not pass.
     */
    private fun lesson(lessonId: Int, subjectSubId: Int, subjectId: Int) =
        Teacher(71, "Asha Verma", "Grade 8 - A", "Science", "Biology", "", 301, subjectId, subjectSubId, 8, lessonId, 2, chapterName = "Nutrition in Plants")
    /**
     * The lesson most tests run; its tools receive chapter id 4101, as the quiz intent check
     * shows.
     */
    private val biology = lesson(9001, 111, 11)

    @Before
    fun signIn() {
        // The backend is reset before signing in, so each test starts from the same seeded data
        // whatever an earlier test changed.
        call("https://spring.school-board.example/stub/reset", "{}")
        // runBlocking because authenticate is a suspend call; body()!! fails the setup at once if
        // login returns no body.
        val jwt = runBlocking { RetrofitClient.loginApiService.authenticate(JwtRequest("asha.verma@riverside.example", "Chalk&Board25")) }
        Constants.saveJwtToken(context, jwt.body()!!.token)
        // With the token and institute ids saved, services built later start already signed in for
        // this institute and academic year, with no login drawer step.
        Constants.updateFromStaffData(context, instData(institute_name = "Riverside Public School", institute_id = 501, institute_academic_year_id = 1182))
    }

    private fun start(): FloatingWidgetService {
        // Overlay drawing is allowed before create(), because the service puts its bubble and
        // drawers in overlay windows. Each call builds a fresh service over the same saved
        // preferences, which is how the restart test checks restored state.
        ShadowSettings.setCanDrawOverlays(true)
        return Robolectric.buildService(FloatingWidgetService::class.java).create().get()
    }

    /**
     * The drawer is hidden first so that it becoming visible again marks the end of this pick's
     * plan load. Without that, the wait could pass on a drawer left open by an earlier pick.
     */
    private fun FloatingWidgetService.pick(lesson: Teacher) {
        featuresDrawer.visibility = View.GONE
        selectTeacherAndLoadPlan(lesson)
        // takeIf turns false into null, so the wait yields a value only once the drawer is
        // visible.
        waitFor("the features drawer") { (featuresDrawer.visibility == View.VISIBLE).takeIf { it } }
    }

    /**
     * Reads the live indicator on the floating bubble; widgetView!! requires the bubble to exist.
     */
    private fun FloatingWidgetService.liveDot() = widgetView!!.findViewById<View>(R.id.liveBubbleDot).visibility
    /**
     * Raw JSON of the backend's staff-lesson record, so tests can see the live, ended and
     * recording fields the service wrote.
     */
    private fun staffLesson(id: Int) = call("https://node.school-board.example/stub/staff-lessons/$id")

    @Test
    fun pickingALessonShowsItsPlanAndStartClassRunsTheClassUntilEndClass() {
        val service = start()
        service.pick(biology)
        // The loaded plan is cached under teacherKey, and that same cached object becomes the
        // current plan.
        assertEquals(3, service.lessonPlanMap[service.teacherKey(biology)]!!.data.size)
        assertEquals(service.lessonPlanMap[service.teacherKey(biology)], service.currentLessonPlan)
        val title = service.featuresDrawer.findViewById<TextView>(R.id.lessonNameText)
        assertTrue(title.text.contains("Nutrition in Plants"))
        val darkInk = title.currentTextColor
        // The theme button with the drawer open gives the title the header's new ink.
        service.drawersView.findViewById<View>(R.id.headerThemeBtn).performClick()
        assertNotEquals(darkInk, title.currentTextColor)
        assertEquals(service.drawersView.findViewById<TextView>(R.id.headerSchoolName).currentTextColor, title.currentTextColor)
        // Before a class is live the features are covered by this lock; it goes while the class
        // runs and comes back when it ends.
        val lock = service.featuresDrawer.findViewById<View>(R.id.featuresLockOverlay)
        assertEquals(View.VISIBLE, lock.visibility)

        // The same button starts and ends the class. The waits use currentStaffLesson becoming
        // non-null, and later isClassStarted turning false, as the signs that the server round
        // trip finished.
        service.startClassButton.performClick()
        val live = waitFor("the class to start") { service.currentStaffLesson }
        assertTrue(service.isClassStarted)
        assertEquals("End Class", service.startClassButton.text.toString())
        assertEquals(View.GONE, lock.visibility)
        assertEquals(View.VISIBLE, service.liveDot())
        // Checks that the start reached the backend record, not only the UI.
        assertTrue(staffLesson(live.staff_lesson_id).contains("\"staff_lesson_is_live\":1"))

        // The lesson plan entry: its drawer in place of the drawers and the icon, until back.
        service.featuresDrawer.findViewWithTag<View>("lessonPlanEntry").performClick()
        // The plan drawer is its own overlay window; it is found among all added windows by its
        // recycler view.
        val planDrawer = Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views.first { it.findViewById<View>(R.id.lessonPlanRecyclerView) != null }
        // One row per plan block, with the bubble hidden while the plan drawer is open.
        assertEquals(3, planDrawer.findViewById<RecyclerView>(R.id.lessonPlanRecyclerView).adapter!!.itemCount)
        assertEquals(View.GONE, service.widgetView!!.visibility)
        planDrawer.findViewById<View>(R.id.backContainer).performClick()
        assertEquals(View.VISIBLE, service.widgetView!!.visibility)
        assertEquals(View.VISIBLE, service.drawersView.visibility)

        service.startClassButton.performClick()
        // takeIf { !it } yields a non-null false only after the class has stopped.
        waitFor("the class to end") { service.isClassStarted.takeIf { !it } }
        assertEquals("Start Class", service.startClassButton.text.toString())
        assertEquals(View.VISIBLE, lock.visibility)
        assertEquals(View.GONE, service.liveDot())
        assertTrue(staffLesson(live.staff_lesson_id).contains("\"staff_lesson_ended\":1"))
    }

    @Test
    fun startFailuresShowTheComposedMessageAndRestoreTheButton() {
        val service = start()
        // Clearing toasts before the click means only this attempt's message is read. After each
        // failure the button must be enabled and read Start Class again, ready for the next
        // attempt.
        fun startAndExpect(lesson: Teacher, message: String, waitSeconds: Long = 0) {
            service.pick(lesson)
            ShadowToast.reset()
            service.startClassButton.performClick()
            // idleFor advances the main looper's clock by that many seconds without real waiting,
            // so delays posted on the main looper run. The slow-start case needs this to reach its
            // too-long message.
            if (waitSeconds > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(waitSeconds))
            assertEquals(message, waitFor("the message") { ShadowToast.getTextOfLatestToast() })
            assertFalse(service.isClassStarted)
            assertTrue(service.startClassButton.isEnabled)
            assertEquals("Start Class", service.startClassButton.text.toString())
        }
        // Both failures that are not timeouts share one message.
        val generic = "Couldn't start the class. Check your connection and try again."
        startAndExpect(lesson(9003, 131, 13), generic) // no plan for Grammar: an empty plan
        startAndExpect(lesson(9005, 111, 11), generic) // tomorrow's lesson: HTTP 200 but not "pass"
        // Set after the first two cases, so only the biology start gets the delayed reply.
        call("https://spring.school-board.example/stub/slow-start", """{"ms":3000}""")
        startAndExpect(biology, "The server took too long to start the class. Please try again.", waitSeconds = 91)
    }

    @Test
    fun aToolTappedBeforeTheClassStartsItAndARestartRestoresTheLiveClass() {
        val first = start()
        first.pick(biology)
        // No class is live yet; tapping the quiz chip starts the class and then opens the quiz
        // screen.
        first.featuresDrawer.findViewById<View>(R.id.popQuizChip).performClick()
        val app = shadowOf(context as Application)
        // nextStartedActivity removes and returns the recorded intent, so it stays null until the
        // service has started the activity.
        val quiz = waitFor("the quiz tool") { app.nextStartedActivity }
        assertEquals(QuizSelectionActivity::class.java.name, quiz.component!!.className)
        val live = first.currentStaffLesson!!
        // The quiz is tied to the live class by its staff lesson id and to the lesson by its
        // chapter id.
        assertEquals(live.staff_lesson_id, quiz.getIntExtra("staffLessonId", 0))
        assertEquals(4101, quiz.getIntExtra("chapterId", 0))
        // Another lesson's tool starts that lesson's class first: Grammar has no plan to start it with.
        first.pick(lesson(9003, 131, 13))
        ShadowToast.reset()
        // With no plan, the plan entry only shows a message and does not replace the biology class
        // as the live one.
        first.featuresDrawer.findViewWithTag<View>("lessonPlanEntry").performClick()
        assertEquals("No lesson plan set up for this subject.", waitFor("the message") { ShadowToast.getTextOfLatestToast() })
        assertEquals(live, first.currentStaffLesson)

        // A second instance restores the saved class: started, the same staff lesson and the live
        // dot showing. It also fetches that lesson's plan without any pick.
        val restarted = start()
        assertTrue(restarted.isClassStarted)
        assertEquals(live, restarted.currentStaffLesson)
        assertEquals(View.VISIBLE, restarted.liveDot())
        waitFor("the prefetched plan") { restarted.lessonPlanMap[restarted.teacherKey(biology)] }

        // Picking the lesson again shows End Class, and ending it from the new instance ends the
        // original record on the backend.
        restarted.pick(biology)
        assertEquals("End Class", restarted.startClassButton.text.toString())
        restarted.startClassButton.performClick()
        waitFor("the class to end") { restarted.isClassStarted.takeIf { !it } }
        assertTrue(staffLesson(live.staff_lesson_id).contains("\"staff_lesson_ended\":1"))
    }

    private val teacher = biology
    /**
     * generated_text is JSON holding HTML text and a duration in minutes. The drawer titles each
     * row with the name and minutes and describes it with the text stripped of tags, as the
     * asserts below check.
     */
    private fun block(name: String, minutes: Int) =
        LessonPlanItem(chapter_id = 55, icc_day = 2, lpbpab_name = name, generated_text = """{"text":"<b>$name</b> notes","time":$minutes}""")

    @Test
    fun lessonPlanDrawerListsTheBlocksAndResumesItsProgressWhenReopened() {
        val windowManager = context.getSystemService(WindowManager::class.java)
        val plan = LessonPlanResponse(listOf(block("Warm-up", 1), block("Practice", 5)))
        var backs = 0
        // Each call builds a new drawer over the same window manager. The callback counts back
        // presses, and a reopened drawer can only resume from saved progress.
        val open = { LessonPlanActivity(context, windowManager, WindowManager.LayoutParams(), View(context)) { backs++ } }

        val drawer = open()
        drawer.show(teacher, plan, isDarkTheme = false)
        // Of 89 s of looper time, the one-minute warm-up takes 60 s, leaving about 29 s into
        // Practice; hence the 20 to 30 range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89))
        assertEquals(1, drawer.getCurrentBlockIndex()) // the one-minute warm-up is over
        val elapsed = drawer.getElapsedSecondsInBlock()
        assertTrue(elapsed in 20..30)

        // The drawer's view is the last window added.
        val root = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.last()
        val list = root.findViewById<RecyclerView>(R.id.lessonPlanRecyclerView)
        // Forced measure and layout make the RecyclerView create rows that getChildAt can reach.
        list.measure(0, 0); list.layout(0, 0, 800, 2000)
        assertEquals("Warm-up (1 min)", list.getChildAt(0).findViewById<TextView>(R.id.blockTitle).text.toString())
        assertEquals("Practice notes", list.getChildAt(1).findViewById<TextView>(R.id.blockDescription).text.toString())

        // Back dismisses the drawer and runs the callback exactly once.
        root.findViewById<View>(R.id.backContainer).performClick()
        assertFalse(drawer.isShowing)
        assertEquals(1, backs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)) // closed: no time counts

        val reopened = open()
        reopened.show(teacher, plan)
        // Runs what show posted on the main looper, including its first tick.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, reopened.getCurrentBlockIndex())
        assertEquals(elapsed + 1, reopened.getElapsedSecondsInBlock()) // resumed, and ticked once on show
        reopened.dismiss()
    }

    // ── class recording ──
    private val microphone = android.Manifest.permission.RECORD_AUDIO
    private val recorded = ByteArray(4096) { (it % 251).toByte() } // what the microphone gave; the host's recorder writes nothing

    /**
     * With the mic switched on before Start, starting the class also begins recording, and the
     * service asks for the permission first if it is missing.
     */
    private fun FloatingWidgetService.startWithMicOn() {
        pick(biology)
        micSwitch.isChecked = true
        startClassButton.performClick()
    }

    /**
     * The service launches a permission screen for RECORD_AUDIO; its intent is returned so the
     * test can run that screen itself.
     */
    private fun FloatingWidgetService.askedForTheMicrophone(): android.content.Intent {
        val ask = waitFor("the microphone request") { shadowOf(context as Application).nextStartedActivity }
        assertEquals(PermissionRequestActivity::class.java.name, ask.component!!.className)
        assertEquals(microphone, ask.getStringExtra("permission"))
        return ask
    }

    @Test
    fun aRecordedClassIsUploadedWhenItEndsAndItsUrlSavedForTheStaffLesson() {
        val service = start()
        service.startWithMicOn()
        val ask = service.askedForTheMicrophone()
        // The grant must come before the permission screen is built, so its check finds the
        // permission already held.
        shadowOf(context as Application).grantPermissions(microphone)
        Robolectric.buildActivity(PermissionRequestActivity::class.java, ask).setup() // answers at once: allowed
        val live = waitFor("the class to start") { service.currentStaffLesson }
        assertTrue(service.waveformView.isRecording)
        val file = service.recordingFile!!
        // These bytes must come back unchanged from the upload URL.
        file.writeBytes(recorded)

        service.startClassButton.performClick()
        // The wait ends only once recording_url holds an https URL, so both the upload and the
        // save have finished.
        val url = waitFor("the recording URL") { JSONObject(staffLesson(live.staff_lesson_id)).optString("recording_url").takeIf { it.startsWith("https://") } }
        assertArrayEquals(recorded, http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() })
        // After a successful upload the local file is deleted and recording has stopped.
        assertFalse(file.exists())
        assertFalse(service.waveformView.isRecording)
    }

    @Test
    fun aRefusedMicrophoneLeavesTheClassRunningWithoutRecording() {
        val service = start()
        service.startWithMicOn()
        val ask = Robolectric.buildActivity(PermissionRequestActivity::class.java, service.askedForTheMicrophone()).setup().get()
        // The denial is delivered straight to the permission callback rather than through a system
        // dialog.
        ask.onRequestPermissionsResult(200, arrayOf(microphone), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("the class to start") { service.currentStaffLesson }
        // A refusal switches the mic off and leaves no recorder, while the class itself still
        // starts.
        assertFalse(service.micSwitch.isChecked)
        assertFalse(service.waveformView.isRecording)
        assertNull(service.mediaRecorder)
    }

    @Test
    fun anUploadTheStoreRefusesKeepsTheRecording() {
        // A zero-byte quota makes the backend refuse the upload.
        call("https://node.school-board.example/stub/storage-quota", """{"bytes":0}""")
        // Granted up front, so starting the class needs no permission screen.
        shadowOf(context as Application).grantPermissions(microphone)
        val service = start()
        service.startWithMicOn()
        val live = waitFor("the class to start") { service.currentStaffLesson }
        val file = service.recordingFile!!
        file.writeBytes(recorded)

        service.startClassButton.performClick()
        // The failure shows only in the service's log, found through ShadowLog by tag and message
        // prefix.
        waitFor("the upload to fail") { ShadowLog.getLogsForTag("FloatingWidgetService").find { it.msg.startsWith("Upload failed") } }
        // A failed upload keeps the file and saves no URL.
        assertTrue(file.exists())
        assertTrue(JSONObject(staffLesson(live.staff_lesson_id)).isNull("recording_url"))
    }
}
