/*
 * Tests OnlineQuizActivity, the screen where a teacher runs a lesson's live quiz, against a test
 * backend that students answer through over HTTP. The end-to-end test walks through starting,
 * questions, answer counts, leaderboards, skipping, ending and the podium. It then checks that the
 * server marks the quiz complete and that a reopened screen shows it ended. The other tests set
 * the activity's fields directly to check podium scoring, theme and recreation, the results
 * polling loop and timers left from earlier questions. Every test resets the backend first, and
 * open builds the activity from the extras the selection screen sends.
 */
package ai.zalrovo.board

import ai.zalrovo.board.fragments.OnlineQuizQuestionFragment
import ai.zalrovo.board.fragments.OnlineQuizResultsFragment
import ai.zalrovo.board.fragments.PodiumFragment
import ai.zalrovo.board.fragments.QuestionLeaderboardFragment
import ai.zalrovo.board.models.QuestionResult
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizResultsData
import ai.zalrovo.board.models.QuizResultsResponse
import ai.zalrovo.board.models.StudentResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

// Runs against the backend stand-in (stubs/), which `mvn test` starts before the tests.
@RunWith(RobolectricTestRunner::class)
class OnlineQuizTest {

    private val http = OkHttpClient()

    /**
     * Sends JSON synchronously and returns the status code with the body text; use closes the
     * response.
     */
    private fun post(url: String, json: String) = http.newCall(Request.Builder().url(url)
        .post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { it.code to it.body!!.string() }

    // A student answering on their own device.
    private fun answer(quizId: Int, studentId: Int, option: Int) =
        post("https://quiz.example/stub/answer", """{"quiz_id":$quizId,"student_id":$studentId,"option_index":$option}""").first

    @Before
    fun resetStandIn() {
        post("https://quiz.example/stub/reset", "{}")
    }

    // The extras QuizSelectionActivity passes for a lesson (Biology, chapter 4101 of classroom 301).
    private fun open(staffId: Int = 71, subjectId: Int = 11, subjectSubId: Int = 111, chapterId: Int = 4101): OnlineQuizActivity {
        // The defaults are the first test's lesson; staff lesson 5001 is what the completion check
        // later asks about. Other values give another lesson.
        val intent = Intent(ApplicationProvider.getApplicationContext(), OnlineQuizActivity::class.java)
            .putExtra("staffLessonId", 5001).putExtra("classroomId", 301).putExtra("staffId", staffId)
            .putExtra("subjectId", subjectId).putExtra("subjectSubId", subjectSubId).putExtra("chapterId", chapterId)
            .putExtra("classroomStd", 7).putExtra("lessonId", 9001).putExtra("teacherName", "Anita Menon")
            .putExtra("fromSelection", true)
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(OnlineQuizActivity::class.java, intent).setup().get()
    }

    /**
     * Unlike waitFor, this idles the main looper before every check and gives up after 15 s of
     * real time, naming what it awaited.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * The fragment in the content container if it has the asked type, else null, so waits can poll
     * for a screen change.
     */
    private inline fun <reified F : Fragment> OnlineQuizActivity.shown(): F? =
        supportFragmentManager.findFragmentById(R.id.contentContainer) as? F

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun OnlineQuizActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun OnlineQuizActivity.waitForQuestion(text: String) = waitUntil("question '$text'") {
        shown<OnlineQuizQuestionFragment>()?.view?.text(R.id.questionText) == text
    }

    @Test
    fun teacherRunsTheLessonsOnlineQuizToThePodiumAndItReopensAsEnded() {
        val activity = open()
        waitUntil("the start screen") { activity.findViewById<View>(R.id.startQuizButton).isShown }
        activity.click(R.id.startQuizButton)
        // Start loads the day's questions; this quiz has three.
        waitUntil("the questions") { activity.availableQuestions.size == 3 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.waitForQuestion("Which pigment traps sunlight in a leaf?")

        // Question 1: two answers, the options shown and the 5 s timer runs out.
        assertEquals(200, answer(801, 1003, 2))
        // Both answers arrive before the options are shown, and both must be counted.
        assertEquals(200, answer(801, 1001, 0))
        activity.click(R.id.showOptionsButton)
        // Six seconds of looper time runs past the 5 s timer, which brings up the results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitUntil("2 counted answers") { activity.shown<OnlineQuizResultsFragment>()?.getCurrentStudentCount() == 2 }
        // The first bar's first child is its count: of the two answers, one chose option 0.
        val optionA = (activity.findViewById<ViewGroup>(R.id.barGraphContainer).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals("1", optionA.text.toString())
        // A late answer still counts, because the results keep polling until the count reaches 3.
        assertEquals(200, answer(801, 1002, 0))
        waitUntil("the results to grow to 3") { activity.shown<OnlineQuizResultsFragment>()?.getCurrentStudentCount() == 3 }

        // Next: the question's leaderboard, correct answers first; polling stops.
        activity.click(R.id.nextButton)
        waitUntil("the leaderboard") { activity.shown<QuestionLeaderboardFragment>()?.view != null }
        assertFalse(activity.isPollingResults)
        val rows = activity.findViewById<ViewGroup>(R.id.leaderboardContainer)
        // The two correct students come before the incorrect one.
        assertEquals(listOf("1. Aarav Shah ✔", "2. Diya Nair ✔", "3. Kabir Rao ✘"),
            (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() })

        // Next Question ends question 1 on the stand-in; question 2 is skipped.
        activity.click(R.id.nextQuestionButton)
        activity.waitForQuestion("Plants take in carbon dioxide through the stomata.")
        // Question 1 has ended on the server, so a further answer gets 409.
        assertEquals(409, answer(801, 1004, 0))
        activity.click(R.id.skipButton)
        activity.waitForQuestion("Which gas do plants give out during photosynthesis?")

        // Question 3: Show Graph, then End Quiz from its leaderboard, confirmed.
        assertEquals(200, answer(803, 1001, 1))
        activity.click(R.id.showOptionsButton)
        // Show Graph brings up the results without waiting for the timer.
        activity.click(R.id.showGraphButton)
        waitUntil("1 counted answer") { activity.shown<OnlineQuizResultsFragment>()?.getCurrentStudentCount() == 1 }
        activity.click(R.id.nextButton)
        waitUntil("the leaderboard") { activity.shown<QuestionLeaderboardFragment>()?.view != null }
        // End Quiz asks for confirmation in a dialog window; the positive button confirms.
        activity.click(R.id.endQuizButton)
        val dialog = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(Context.WINDOW_SERVICE)).views.last()
        assertEquals("End Quiz?", dialog.text(R.id.dialogTitle))
        dialog.findViewById<View>(R.id.btnPositive).performClick()

        val podium = activity.shown<PodiumFragment>()!!.requireView()
        assertEquals("1st: Aarav Shah", podium.text(R.id.firstPlaceName))
        assertEquals("2 points", podium.text(R.id.firstPlaceScore))
        assertEquals("2nd: Diya Nair", podium.text(R.id.secondPlaceName))
        assertEquals("3rd: Kabir Rao", podium.text(R.id.thirdPlaceName))
        // Three students answered across the quiz, so all three count as participants.
        assertEquals("🎉 3 students participated! 🎉", podium.text(R.id.podiumFooter))

        // Reopened, the lesson's quiz shows as ended; another lesson still offers Start.
        waitUntil("the completion to reach the stand-in") {
            // Polled until the server reports the session completed for this staff lesson and
            // chapter.
            post("https://node.classroom.example/quiz/get-quiz-completion-status",
                """{"classroom_id":"301","subject_id":"11","staff_lesson_id":"5001","chapter_id":"4101"}""").second.contains("\"session_completed\":1")
        }
        // The day's quiz is ended on the server: students' answers are refused.
        waitUntil("the quiz to end on the stand-in") {
            post("https://node.classroom.example/quiz/check-quiz-status",
                """{"classroom_id":"301","subject_id":"11","chapter_id":"4101"}""").second.contains("\"is_ended\":true")
        }
        // Once the quiz has ended, the server refuses answers to it.
        assertEquals(409, answer(803, 1002, 0))
        val reopened = open()
        waitUntil("the ended screen") { reopened.findViewById<View>(R.id.lessonNameText).isShown }
        assertEquals("Quiz ended", reopened.findViewById<TextView>(R.id.lessonNameText).text.toString())
        assertFalse(reopened.findViewById<View>(R.id.startQuizButton).isShown)
        // A different staff, subject and chapter is unaffected and still offers Start.
        val other = open(staffId = 72, subjectId = 12, subjectSubId = 121, chapterId = 4201)
        waitUntil("the other lesson's start screen") { other.findViewById<View>(R.id.startQuizButton).isShown }
    }

    @Test
    fun podiumTakesTheTopThreeScoresGroupingTiesAndFillsInWhenNobodyAnswered() {
        // One question's results: each student's id is their position, and only the result string
        // affects scoring.
        fun results(vararg answers: Pair<String, String>) = QuizResultsResponse(data = QuizResultsData(
            students = answers.mapIndexed { i, (name, result) -> StudentResult(i, name, selected_option = 0, result = result) },
            question = QuestionResult(1)))
        val activity = open()
        // Totals: two students correct on both questions score 2, one correct once scores 1, and
        // two never correct score 0. Ties share a place, so the places hold 2, 1 and 0 points, and
        // all five count as participants.
        activity.quizResults += results("Aarav" to "Correct", "Diya" to "Correct", "Kabir" to "Correct", "Meera" to "Incorrect", "Rohan" to "Incorrect")
        activity.quizResults += results("Aarav" to "Correct", "Diya" to "Correct", "Kabir" to "Incorrect")
        activity.showFinalResults()
        val podium = activity.shown<PodiumFragment>()!!.requireView()
        assertEquals(listOf("1st: 2 students tied", "2 points", "2nd: Kabir", "1 point", "3rd: 2 students tied", "0 points"),
            listOf(R.id.firstPlaceName, R.id.firstPlaceScore, R.id.secondPlaceName, R.id.secondPlaceScore,
                R.id.thirdPlaceName, R.id.thirdPlaceScore).map { podium.text(it) })
        assertEquals("🎉 5 students participated! 🎉", podium.text(R.id.podiumFooter))

        val early = open()
        // With no results recorded, the podium reports no participants.
        early.showFinalResults()
        assertEquals("1st: No participants", early.shown<PodiumFragment>()!!.requireView().text(R.id.firstPlaceName))
    }

    @Test
    fun inTheLightThemeTheResultsNextButtonReadsAndStillAdvancesAfterTheScreenIsRecreated() {
        // The light theme comes from the prefs the floating widget writes; commit saves it before
        // the activity is built.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)
            .edit().putBoolean("isDarkTheme", false).commit()
        // A controller keeps hold of the screen, so it can be recreated.
        val controller = Robolectric.buildActivity(OnlineQuizActivity::class.java, open().intent).setup()
        controller.get().showPlaceholderResults(Quiz(8011, 801, 1, 5001, 71, 301, 11, 111, 4101, "q", emptyList(), "MCQ"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0xFF1A1915.toInt(), controller.get().findViewById<TextView>(R.id.nextButton).currentTextColor) // dark ink
        val activity = controller.recreate().get() // e.g. rotated
        // After recreation the button still leads to the leaderboard.
        activity.click(R.id.nextButton)
        waitUntil("the leaderboard") { activity.shown<QuestionLeaderboardFragment>()?.view != null }
        // Recreated again on the leaderboard, End Quiz still opens its dialog.
        val again = controller.recreate().get()
        again.click(R.id.endQuizButton)
        val dialog = Shadow.extract<ShadowWindowManagerImpl>(again.getSystemService(Context.WINDOW_SERVICE)).views.last()
        assertEquals("End Quiz?", dialog.text(R.id.dialogTitle))
    }

    @Test
    fun resultsPollingEndsOnceTheResultsAreNoLongerShownOrItIsCancelled() {
        val activity = open()
        val quiz = Quiz(8011, 801, 1, 5001, 71, 301, 11, 111, 4101, "q", emptyList(), "MCQ")
        // Polling is on but no results are shown, so the loop must return by itself within 2 s and
        // clear the polling flag.
        activity.isPollingResults = true
        activity.isShowingResults = false
        runBlocking {
            withTimeout(2000) {
                activity.pollDynamicResults(quiz)
            }
        }
        assertFalse(activity.isPollingResults)

        // Cancelled (the screen destroyed) while both flags still hold, the loop ends too.
        activity.isPollingResults = true
        activity.isShowingResults = true
        // UNDISPATCHED runs the loop on this thread up to its first suspension, so the cancel hits
        // a loop that is already running.
        val poll = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { activity.pollDynamicResults(quiz) }
        poll.cancel()
        // Joining within 2 s shows the loop ends on cancellation.
        runBlocking { withTimeout(2000) { poll.join() } }
    }

    @Test
    fun movingOnBeforeTheTimerOrTheFirstResultsLeavesThemBehind() {
        val activity = open()
        fun quiz(questionId: Int, quizId: Int) = Quiz(questionId, quizId, 201, 5001, 71, 301, 11, 111, 4101, "q$quizId", emptyList(), "MCQ")
        activity.availableQuestions += listOf(quiz(8011, 801), quiz(8021, 802))
        activity.currentQuestionNumber = 1
        // Two questions queued, and the first is shown.
        activity.showNextQuestion()
        // Question 1 skipped a minute in: its five-minute timer must not bring its results over question 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        activity.click(R.id.skipButton)
        // 60 s before the skip plus 270 s after is 330 s, past the first question's five minutes,
        // yet no results may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(270))
        assertFalse(activity.isShowingResults)

        // Question 2's results, left for its leaderboard before their first request returns: they are
        // kept, but do not replace the leaderboard.
        activity.showPlaceholderResults(activity.availableQuestions[1])
        activity.showQuestionLeaderboard(activity.availableQuestions[1], QuizResultsResponse(data = QuizResultsData(question = QuestionResult(8021))))
        waitUntil("the first results") { activity.quizResults.isNotEmpty() }
        assertTrue(activity.shown<QuestionLeaderboardFragment>() != null)
    }
}
