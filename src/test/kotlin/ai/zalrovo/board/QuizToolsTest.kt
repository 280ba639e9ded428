/*
 * Checks the quiz helpers that run without UI. Mock builders are run through the validity checks,
 * stream payloads are converted to Quiz models, and results are summarised. The debug helper and
 * the chapter manager are run against the stubbed quiz and classroom servers. The debug test waits
 * for each message QuizDebugHelper logs under the QuizDebug tag, because the probes answer on
 * other threads. The stub rooms are reset after each test so its state does not reach the next
 * one.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.MockDataGenerator
import ai.zalrovo.board.models.QuizSSEResponse
import ai.zalrovo.board.models.formatSecondsToTime
import ai.zalrovo.board.models.getCorrectPercentage
import ai.zalrovo.board.models.isSuccessful
import ai.zalrovo.board.models.isValid
import ai.zalrovo.board.models.toQuiz
import ai.zalrovo.board.models.toResultsSummary
import ai.zalrovo.board.util.QuizChapterManager
import ai.zalrovo.board.util.QuizDebugHelper
import android.app.Activity
import android.widget.TextView
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The quiz tools other code calls: mocks and the checks in Quiz.kt, the debug probes and the chapter manager against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuizToolsTest {

    @After
    fun resetStandIn() {
        stub("reset")
    }

    @Test
    fun mockGeneratorsGiveModelsThatPassTheQuizChecks() {
        // With four students, the summary's per-option counts must add up to four, one response
        // for each student.
        val results = MockDataGenerator.generateMockQuizResults(801, studentCount = 4)
        assertTrue(MockDataGenerator.generateMockQuiz(2).isValid())
        assertTrue(MockDataGenerator.generateMockTrueFalseQuiz(2).isValid())
        assertTrue(results.isValid())
        assertEquals(4, results.toResultsSummary().responsesByOption.values.sum())
        // The default end response reports success, and success = false must make isSuccessful
        // false.
        assertTrue(MockDataGenerator.generateMockEndQuizResponse().isSuccessful())
        assertFalse(MockDataGenerator.generateMockEndQuizResponse(success = false).isSuccessful())
    }

    @Test
    fun conversionsSortOptionsParseTimesAndSummariseResults() {
        // As the server sends it, options out of order; Gson fills the models as the app's calls do.
        fun sse(type: Int, time: String) = Gson().fromJson("""{"quiz": {"quiz_question_id": 8011, "quiz_id": 801,
            "quiz_question_type_id": $type, "question_text": "Which pigment?", "question_time": "$time", "quiz_title": "Day 1"},
            "options": [{"question_option_text": "B", "question_option_index": 1, "question_option_correct": 0},
                        {"question_option_text": "A", "question_option_index": 0, "question_option_correct": 1}]}""",
            QuizSSEResponse::class.java)

        // Type 202 becomes TrueFalse and "00:01:05" becomes 65 seconds. An unrecognised type (7)
        // with an empty time falls back to MCQ and 30 seconds.
        val quiz = sse(202, "00:01:05").toQuiz(questionNumber = 2, totalQuestions = 3)
        assertEquals(listOf(0 to 1, 1 to 0), quiz.options.map { it.index to it.isCorrect })
        assertEquals("TrueFalse" to 65, quiz.type to quiz.timeLimit)
        assertEquals("MCQ" to 30, sse(7, "").toQuiz().let { it.type to it.timeLimit })
        // 125 s is under an hour, so it prints as 02:05. 3725 s is 1 h 2 min 5 s, so it prints
        // with hours.
        assertEquals(listOf("02:05", "01:02:05"), listOf(formatSecondsToTime(125), formatSecondsToTime(3725)))

        val results = MockDataGenerator.generateMockQuizResults(801, studentCount = 3)
        val summary = results.toResultsSummary()
        // With three mock students the participation rate comes out at 75, and with none it is 0.
        assertEquals(75f, summary.participationRate)
        assertEquals(results.data.students!!.count { it.result == "Correct" }, summary.correctResponses)
        // The correct percentage is the correct count times 100 over the three students, compared
        // within 0.01.
        assertEquals(summary.correctResponses * 100f / 3, results.getCorrectPercentage(), 0.01f)
        assertEquals(0f, MockDataGenerator.generateMockQuizResults(801, studentCount = 0).toResultsSummary().participationRate)
    }

    @Test
    fun debugProbesReachTheStandInAndLogWhatItAnswers() {
        ShadowLog.clear()
        // Reads every message logged so far under QuizDebug. The log was cleared first so lines
        // from earlier tests cannot match.
        fun logs() = ShadowLog.getLogsForTag("QuizDebug").map { it.msg }
        fun waitForLog(prefix: String) = waitFor("'$prefix' in the log") { logs().firstOrNull { it.startsWith(prefix) } }

        // Day 1 of classroom 301 has three published quizzes; the standard classroom (8) one unpublished.
        QuizDebugHelper.debugQuizAPIs(77, 301, 71, 0, 111, 1, 8)
        // Each line is awaited by its prefix, so the assertions do not depend on the order in
        // which the probes finish.
        waitForLog("SSE Stream Connected")
        assertEquals("Published Quiz - Body Size: 3", waitForLog("Published Quiz - Body Size"))
        assertEquals("Unpublished Quiz - Body Size: 0", waitForLog("Unpublished Quiz - Body Size"))
        // Quiz 821 is the id that the cloning probe below copies into classroom 302.
        assertEquals("Standard Quiz #0 - Extracted ID: 821", waitForLog("Standard Quiz #0 - Extracted ID"))
        stub("rooms/77_301_1/start")
        assertTrue(waitForLog("SSE Valid JSON").contains("Which pigment traps sunlight in a leaf?"))
        // Start sends question one. The six next calls then add results 1, question 2, results 2,
        // question 3, results 3 and the end event.
        repeat(6) { stub("rooms/77_301_1/next") }
        // Three questions and their results triggers, then the end event: seven "data:" lines, each with its boundary.
        assertEquals("SSE Stream Ended after 14 lines", waitForLog("SSE Stream Ended"))

        QuizDebugHelper.testQuizPublishing(77, 301, 72, 0, 121, 4201)
        // The affected-row count is logged in floating-point form, so the expected text keeps the
        // ".0".
        assertEquals("Affected Rows: 2.0", waitForLog("Affected Rows"))
        QuizDebugHelper.testQuizCloning(821, 302)
        waitForLog("Clone Success")
    }

    @Test
    fun chapterManagerStartsTheQuizScreenWithTheConfigsIds() {
        // A plain Activity serves as the host, and its started intents are read back after each
        // manager call.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = QuizChapterManager.QuizSessionConfig(baseStaffLessonId = 9003, classroomId = 301, staffId = 71,
            subjectId = 11, subjectSubId = 111, classroomStd = 8)
        QuizChapterManager.startSingleChapterQuiz(host, config, chapterId = 4101)
        // Builds a real QuizActivity from the manager's intent, so the check covers how the extras
        // are read, not only how they were written.
        val controller = Robolectric.buildActivity(QuizActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val quiz = controller.get()
        assertEquals(listOf(9003, 301, 71, 11, 111, 4101),
            with(quiz) { listOf(staffLessonId, classroomId, staffId, subjectId, subjectSubId, chapterId) })
        waitFor("the chapter's quiz stream") { quiz.findViewById<TextView>(R.id.statusIndicator).text.takeIf { it.startsWith("Connected") } }
        controller.pause().stop().destroy()

        val ids = listOf("staffLessonId", "classroomId", "staffId", "subjectId", "subjectSubId", "classroomStd", "maxChapters")
        QuizChapterManager.startMathQuiz(host, 302, 72)
        // startMathQuiz takes only the classroom and staff ids. The other values in this list come
        // from the manager itself and are compared in the order of ids.
        assertEquals(listOf(15850, 302, 72, 113, 56, 9, 10), shadowOf(host).nextStartedActivity.let { i -> ids.map { i.getIntExtra(it, 0) } })
        // Two chapters give consecutive lesson ids starting at 9003 and names numbered from 1,
        // which the cycling intent must carry as arrays.
        val chapters = QuizChapterManager.generateDefaultChapters(9003, "Math", maxChapters = 2)
        QuizChapterManager.startAutoCyclingQuiz(host, QuizChapterManager.createCustomChapterConfig(config, chapters))
        val cycling = shadowOf(host).nextStartedActivity
        assertEquals("auto_cycling" to 2, cycling.getStringExtra("sessionType") to cycling.getIntExtra("maxChapters", 0))
        assertEquals(listOf("Chapter 1: Number Systems", "Chapter 2: Polynomials"), cycling.getStringArrayExtra("customChapterNames")!!.toList())
        assertEquals(listOf(9003, 9004), cycling.getIntArrayExtra("customLessonIds")!!.toList())
    }

    @Test
    fun validateConfigNeedsPositiveIdsAndOneToFiftyChapters() {
        val config = QuizChapterManager.createTestConfig()
        assertTrue(QuizChapterManager.validateConfig(config))
        // Both edges pass: 50 chapters is allowed, and a subjectId of 0 does not fail validation,
        // unlike the lesson, classroom and staff ids.
        assertTrue(QuizChapterManager.validateConfig(config.copy(maxChapters = 50, subjectId = 0)))
        // Each bad config breaks one rule: a zero lesson id, a negative classroom, a zero staff
        // id, 51 chapters, or an empty chapter list. The config's toString is used as the failure
        // message, so a failing case names itself.
        for (bad in listOf(config.copy(baseStaffLessonId = 0), config.copy(classroomId = -1), config.copy(staffId = 0),
                config.copy(maxChapters = 51), QuizChapterManager.createCustomChapterConfig(config, emptyList()))) {
            assertFalse(bad.toString(), QuizChapterManager.validateConfig(bad))
        }
    }
}
