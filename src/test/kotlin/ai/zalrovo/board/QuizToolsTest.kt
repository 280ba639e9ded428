package ai.zalrovo.board

import ai.zalrovo.board.models.MockDataGenerator
import ai.zalrovo.board.models.QuizSSEResponse
import ai.zalrovo.board.models.formatSecondsToTime
import ai.zalrovo.board.models.getCorrectPercentage
import ai.zalrovo.board.models.isSuccessful
import ai.zalrovo.board.models.isValid
import ai.zalrovo.board.models.toQuiz
import ai.zalrovo.board.models.toResultsSummary
import ai.zalrovo.board.util.QuizDebugHelper
import android.os.Looper
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The quiz tools other code calls: mocks and the checks in Quiz.kt, and the debug probes against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuizToolsTest {

    private fun stub(path: String) = OkHttpClient().newCall(
        Request.Builder().url("https://quiz.example/stub/$path").post(ByteArray(0).toRequestBody()).build()
    ).execute().use { it.code }

    @After
    fun resetStandIn() {
        stub("reset")
    }

    @Test
    fun mockGeneratorsGiveModelsThatPassTheQuizChecks() {
        val results = MockDataGenerator.generateMockQuizResults(801, studentCount = 4)
        assertTrue(MockDataGenerator.generateMockQuiz(2).isValid())
        assertTrue(MockDataGenerator.generateMockTrueFalseQuiz(2).isValid())
        assertTrue(results.isValid())
        assertEquals(4, results.toResultsSummary().responsesByOption.values.sum())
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

        val quiz = sse(202, "00:01:05").toQuiz(questionNumber = 2, totalQuestions = 3)
        assertEquals(listOf(0 to 1, 1 to 0), quiz.options.map { it.index to it.isCorrect })
        assertEquals("TrueFalse" to 65, quiz.type to quiz.timeLimit)
        assertEquals("MCQ" to 30, sse(7, "").toQuiz().let { it.type to it.timeLimit })
        assertEquals(listOf("02:05", "01:02:05"), listOf(formatSecondsToTime(125), formatSecondsToTime(3725)))

        val results = MockDataGenerator.generateMockQuizResults(801, studentCount = 3)
        val summary = results.toResultsSummary()
        assertEquals(75f, summary.participationRate)
        assertEquals(results.data.students!!.count { it.result == "Correct" }, summary.correctResponses)
        assertEquals(summary.correctResponses * 100f / 3, results.getCorrectPercentage(), 0.01f)
        assertEquals(0f, MockDataGenerator.generateMockQuizResults(801, studentCount = 0).toResultsSummary().participationRate)
    }

    @Test
    fun debugProbesReachTheStandInAndLogWhatItAnswers() {
        ShadowLog.clear()
        fun logs() = ShadowLog.getLogsForTag("QuizDebug").map { it.msg }
        fun waitForLog(prefix: String): String {
            val end = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                logs().firstOrNull { it.startsWith(prefix) }?.let { return it }
                Thread.sleep(50)
            }
            throw AssertionError("timed out waiting for '$prefix' in ${logs()}")
        }

        // Day 1 of classroom 301 has three published quizzes; the standard classroom (8) one unpublished.
        QuizDebugHelper.debugQuizAPIs(77, 301, 71, 0, 111, 1, 8)
        waitForLog("SSE Stream Connected")
        assertEquals("Published Quiz - Body Size: 3", waitForLog("Published Quiz - Body Size"))
        assertEquals("Unpublished Quiz - Body Size: 0", waitForLog("Unpublished Quiz - Body Size"))
        assertEquals("Standard Quiz #0 - Extracted ID: 821", waitForLog("Standard Quiz #0 - Extracted ID"))
        stub("rooms/77_301_1/start")
        assertTrue(waitForLog("SSE Valid JSON").contains("Which pigment traps sunlight in a leaf?"))
        repeat(6) { stub("rooms/77_301_1/next") }
        // Three questions and their results triggers, then the end event: seven "data:" lines, each with its boundary.
        assertEquals("SSE Stream Ended after 14 lines", waitForLog("SSE Stream Ended"))

        QuizDebugHelper.testQuizPublishing(77, 301, 72, 0, 121, 4201)
        assertEquals("Affected Rows: 2.0", waitForLog("Affected Rows"))
        QuizDebugHelper.testQuizCloning(821, 302)
        waitForLog("Clone Success")
    }
}
