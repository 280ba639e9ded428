/*
 * Drives the pop-quiz screens under Robolectric against stubbed HTTP endpoints. Before each test
 * the stub rooms are reset. Each test then either launches QuizActivity with the six lesson ids in
 * its intent, or builds an offline activity and feeds stream maps straight to handleSSEQuizData.
 * The end-to-end tests move the room forward with start and next calls. After each call they wait
 * until the expected fragment sits in the content container, so every round runs in the order
 * question, answers, results. The offline tests read and set the activity's own fields
 * (isQuizCompleted, quizResults, questionsAnswered, isQuestionActive) to check end-signal
 * detection, podium ranking and results-trigger counting.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.QuizAdapter
import ai.zalrovo.board.fragments.PodiumFragment
import ai.zalrovo.board.fragments.QrCodeFragment
import ai.zalrovo.board.fragments.QuizQuestionFragment
import ai.zalrovo.board.fragments.ResultsFragment
import ai.zalrovo.board.models.QuestionResult
import ai.zalrovo.board.models.Quiz
import ai.zalrovo.board.models.QuizResultsData
import ai.zalrovo.board.models.QuizResultsResponse
import ai.zalrovo.board.models.StudentResult
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs against the stand-in (stubs/), which plays the quiz server and the students. */
@RunWith(RobolectricTestRunner::class)
class PopQuizTest {


    /**
     * Posts one student's choice, as an option index, for the question with that quiz id. The
     * results and podium assertions later count these answers.
     */
    private fun answer(quizId: Int, studentId: Int, option: Int) =
        call("https://quiz.example/stub/answer", """{"quiz_id":$quizId,"student_id":$studentId,"option_index":$option}""")

    /**
     * Runs before every test so that rooms, answers and published quizzes from an earlier test
     * cannot leak in. The answered and correct counts and the podium scores in the end-to-end test
     * assume the room starts with no answers.
     */
    @Before
    fun resetStandIn() {
        call("https://quiz.example/stub/reset", "{}")
    }

    /**
     * Builds QuizActivity through setup(), so onCreate, onStart and onResume have all run before
     * the caller gets the controller. The six ids travel as Int extras under exactly these keys.
     */
    private fun launch(lesson: Int, classroom: Int, staff: Int, subject: Int, subSub: Int, chapter: Int): ActivityController<QuizActivity> =
        Robolectric.buildActivity(QuizActivity::class.java, Intent(ApplicationProvider.getApplicationContext(), QuizActivity::class.java)
            .putExtra("staffLessonId", lesson).putExtra("classroomId", classroom).putExtra("staffId", staff)
            .putExtra("subjectId", subject).putExtra("subjectSubId", subSub).putExtra("chapterId", chapter)).setup()

    /** An activity that stops in onCreate before any network call (an id of 0), for the rules below. */
    private fun offlineQuiz() = launch(0, 0, 0, 0, 0, 0).get()

    /**
     * Returns the fragment now in the content container, or null before the first one is
     * committed. Both the waits and text() go through it.
     */
    private fun QuizActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.contentContainer)
    /**
     * Reads the status line. The tests poll it for a "Connected" prefix before they push the room
     * forward.
     */
    private fun QuizActivity.status() = findViewById<TextView>(R.id.statusIndicator).text.toString()
    /**
     * Assumes a fragment is shown and its view is created, and throws otherwise. Call it only
     * after a wait or after idling the main looper.
     */
    private fun QuizActivity.text(id: Int) = shown()!!.requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun quizSelectionOpensEitherQuizWithTheLessonIdsAndItsCloseBringsTheDrawersBack() {
        // The helper builds a fresh selection screen each time because a card click or a close
        // finishes the activity. Unlike launch, it passes only four ids.
        fun selection() = Robolectric.buildActivity(QuizSelectionActivity::class.java, Intent(ApplicationProvider.getApplicationContext(), QuizSelectionActivity::class.java)
            .putExtra("staffLessonId", 9001).putExtra("classroomId", 301).putExtra("staffId", 71).putExtra("chapterId", 4101)).setup()
        // Both cards must forward the same four lesson ids and finish the selection screen. The
        // target class is the only difference between them.
        for ((card, screen) in listOf(R.id.popQuizCard to QuizActivity::class.java, R.id.onlineQuizCard to OnlineQuizActivity::class.java)) {
            val selection = selection().get()
            selection.findViewById<View>(card).performClick()
            // nextStartedActivity pops the intent Robolectric recorded, so each pass reads only
            // the start made by its own click.
            val opened = shadowOf(selection).nextStartedActivity
            assertEquals(screen.name, opened.component?.className)
            assertEquals(listOf(9001, 301, 71, 4101), listOf("staffLessonId", "classroomId", "staffId", "chapterId").map { opened.getIntExtra(it, 0) })
            assertTrue(selection.isFinishing)
        }
        // The close button and the back key each tell the drawers once, through the destroy too.
        for ((i, close) in listOf<(QuizSelectionActivity) -> Unit>({ it.findViewById<View>(R.id.closeButton).performClick() }, { it.onBackPressed() }).withIndex()) {
            // Each pass uses a new controller, but the application's broadcast list is kept across
            // both passes. So pass i expects i + 1 close broadcasts in total: 1 after the button,
            // 2 after the back key.
            val controller = selection()
            close(controller.get())
            assertTrue(controller.get().isFinishing)
            controller.pause().stop().destroy()
            // An extra send from the destroy step would raise the count above i + 1 and fail here.
            assertEquals(i + 1, shadowOf(controller.get().application).broadcastIntents.count { it.action == "ai.zalrovo.board.QUIZ_SELECTION_CLOSED" })
        }

        // In the light theme the close button's focus tints stay light under its dark ink.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("FloatingWidgetPrefs", 0).edit().putBoolean("isDarkTheme", false).commit()
        // The theme preference is committed before the screen is built so it is already in place
        // when the activity is created.
        val close = selection().get().findViewById<Button>(R.id.closeButton)
        for (focused in listOf(true, false)) {
            // Calls the focus listener directly for both states. A luminance above 0.5 means the
            // background tint stays on the light side whether or not the button is focused.
            close.onFocusChangeListener.onFocusChange(close, focused)
            assertTrue(Color.luminance(close.backgroundTintList!!.defaultColor) > 0.5f)
        }
    }

    @Test
    fun popQuizShowsQrQuestionsResultsAndPodiumThenClosesBackToTheDrawers() {
        // These ids give the room key 9001_301_4101 (lesson, classroom, chapter) that the start
        // and next URLs below address.
        val controller = launch(9001, 301, 71, 11, 111, 4101)
        val quiz = controller.get()
        // Waits until the QR image holds a BitmapDrawable, so the code has been drawn and not just
        // the fragment attached.
        waitFor("the QR code") { (quiz.shown() as? QrCodeFragment)?.view?.findViewById<android.widget.ImageView>(R.id.qrCodeImage)?.drawable as? BitmapDrawable }
        // Refreshed for another chapter and back: the latest code is the one shown
        val qr = quiz.shown() as QrCodeFragment
        // Reads the drawable afresh on each call. A held reference would not show that it was
        // replaced.
        fun shownCode() = quiz.findViewById<android.widget.ImageView>(R.id.qrCodeImage).drawable
        // Switching to chapter 4102 and back must put a new drawable object in place.
        // assertNotSame compares object identity, not pixels.
        qr.refreshQRCode(9001, 301, 71, 11, 111, 4102, 1182)
        val other = shownCode()
        qr.refreshQRCode(9001, 301, 71, 11, 111, 4101, 1182)
        assertNotSame(other, shownCode())
        // The start call comes only after the status shows Connected, so the first question
        // arrives over an open stream.
        waitFor("the stream to connect") { quiz.status().takeIf { it.startsWith("Connected") } }
        call("https://quiz.example/stub/rooms/9001_301_4101/start", "{}")

        // Each round: the question, the students' answers, the results trigger, the results counted.
        val rounds = listOf(
            Triple(801, "Which pigment traps sunlight in a leaf?", mapOf(1001 to 0, 1002 to 0, 1003 to 1)) to "3 answered, 2 correct",
            Triple(802, "Plants take in carbon dioxide through the stomata.", mapOf(1001 to 0, 1002 to 1)) to "2 answered, 1 correct",
            Triple(803, "Which gas do plants give out during photosynthesis?", emptyMap<Int, Int>()) to "0 answered, 0 correct")
        // Collects each question's type id from the shown fragment's arguments, to check the mix
        // of question kinds after the loop.
        val typeIds = mutableListOf<Int>()
        // Each round runs in this order: next (except in round one, where start already sent the
        // question), wait for the question, post the answers, next to trigger results, then check
        // the results title.
        for ((i, round) in rounds.withIndex()) {
            val (quizId, question, answers) = round.first
            if (i > 0) call("https://quiz.example/stub/rooms/9001_301_4101/next", "{}")
            // A question counts as shown only once its text matches and its option rows are
            // inflated. Text alone could match before the options are added.
            waitFor("question $quizId") { (quiz.shown() as? QuizQuestionFragment)?.view
                ?.takeIf { it.findViewById<TextView>(R.id.questionText).text == question && it.findViewById<LinearLayout>(R.id.optionsContainers).childCount > 0 } }
            typeIds += (quiz.shown()!!.requireArguments().getSerializable("quiz") as Quiz).quizQuestionTypeId
            // In round one, 1001 and 1002 pick option 0 and 1003 picks 1, giving 3 answered and 2
            // correct. Round three posts nothing, and its title must still read 0 answered.
            answers.forEach { (student, option) -> answer(quizId, student, option) }
            call("https://quiz.example/stub/rooms/9001_301_4101/next", "{}")
            // Matching the results view by question text keeps the previous round's
            // ResultsFragment from passing the wait.
            val results = waitFor("results of $quizId") { (quiz.shown() as? ResultsFragment)?.view?.takeIf { it.findViewById<TextView>(R.id.questionText).text == question } }
            assertEquals("Results: ${round.second}", results.findViewById<TextView>(R.id.resultsTitle).text.toString())
        }
        assertEquals(listOf(201, 202, 201), typeIds) // MCQ, True/False, MCQ
        // After the loop, the results shown are those of question 803. Its second bar row is
        // option B with zero votes and the ✓ mark.
        val bars = (quiz.shown() as ResultsFragment).requireView().findViewById<LinearLayout>(R.id.barGraphContainer)
        assertEquals("B. Oxygen: 0  ✓", (bars.getChildAt(1) as TextView).text.toString())

        call("https://quiz.example/stub/rooms/9001_301_4101/next", "{}") // the end signal
        // Over the three rounds one student has two correct answers, one has one and one has none.
        // So each podium place holds a single student.
        val podium = waitFor("the podium") { (quiz.shown() as? PodiumFragment)?.view }
        assertEquals("1st: 1 student" to "2 points", quiz.text(R.id.firstPlaceName) to quiz.text(R.id.firstPlaceScore))
        assertEquals("2nd: 1 student" to "1 point", quiz.text(R.id.secondPlaceName) to quiz.text(R.id.secondPlaceScore))
        assertEquals("3rd: 1 student" to "0 points", quiz.text(R.id.thirdPlaceName) to quiz.text(R.id.thirdPlaceScore))
        assertEquals("🎉 3 students participated! 🎉", quiz.text(R.id.podiumFooter))

        // Closing from the podium must finish the activity. QUIZ_CLOSED is checked only after
        // destroy, so a send from either the click or the teardown is counted.
        podium.findViewById<View>(R.id.closePodiumButton).performClick()
        assertTrue(quiz.isFinishing)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(quiz.application).broadcastIntents.any { it.action == "ai.zalrovo.board.QUIZ_CLOSED" })
    }

    @Test
    fun anUnpublishedQuizIsPublishedFirstAndAChapterWithoutOneSaysSo() {
        // For lesson 9002 the quiz for this chapter is still unpublished. Reaching Connected means
        // the activity published it before opening the stream.
        val controller = launch(9002, 301, 72, 12, 121, 4201)
        waitFor("the stream after publishing") { controller.get().status().takeIf { it.startsWith("Connected") } }
        // Reads the published list straight from the classroom server: this chapter has two
        // entries after publishing.
        assertEquals(2, JSONArray(call("https://node.classroom.example/quiz/get-pub-quiz2-day/9002/301/72/12/121/4201")).length())
        controller.pause().stop().destroy()

        // Chapter 4301 has no quiz at all, so the status must name the chapter instead of showing
        // Connected.
        val none = launch(9004, 302, 71, 11, 111, 4301).get()
        waitFor("the no-quiz status") { none.status().takeIf { it == "No quiz available for Chapter 4301" } }
    }

    @Test
    fun endSignalsInStreamDataEndTheSessionButAQuestionDoesNot() {
        val quiz = offlineQuiz()
        val question = mapOf("quiz" to mapOf("quiz_id" to 801, "quiz_question_id" to 8011, "question_text" to "Q?", "question_time" to "00:00:05",
            "quiz_ended" to 0, "timestamp" to "t1"), "options" to listOf(mapOf("question_option_text" to "A", "question_option_index" to 0)))
        // A well-formed question with quiz_ended set to 0 must leave the session running.
        quiz.handleSSEQuizData(question)
        assertFalse(quiz.isQuizCompleted)
        // A question or option that only mentions an end phrase is still a question.
        quiz.handleSSEQuizData(mapOf("quiz" to mapOf("quiz_id" to 802, "quiz_question_id" to 8021, "question_text" to "Who rings the bell at the quiz end?",
            "question_time" to "00:00:05", "timestamp" to "t2"), "options" to listOf(mapOf("question_option_text" to "The teacher, when the quiz finished"))))
        assertFalse(quiz.isQuizCompleted)
        // Each end shape starts from a cleared flag, so one signal's effect cannot carry over to
        // the next assertion. The last shape ends the quiz through a quiz map with empty text and
        // quiz_ended 1.
        for (end in listOf(mapOf("event" to "quiz_ended"), mapOf("quiz_ended" to 1), mapOf("status" to "ended"),
                mapOf("success" to true, "message" to "Quiz finished"), mapOf("quiz" to mapOf("question_text" to "", "quiz_ended" to 1)))) {
            quiz.isQuizCompleted = false
            quiz.handleSSEQuizData(end)
            assertTrue("$end ends the session", quiz.isQuizCompleted)
        }

        // isQuizEndSignal is private, so reflection reaches it using its exact parameter types
        // (JSONObject, Map). A changed signature breaks this lookup when the test runs, not when
        // it compiles.
        val isEnd = QuizAdapter::class.java.getDeclaredMethod("isQuizEndSignal", JSONObject::class.java, Map::class.java).apply { isAccessible = true }
        fun adapterEnds(json: String, map: Map<String, Any>) = isEnd.invoke(QuizAdapter(), JSONObject(json), map) as Boolean
        assertTrue(adapterEnds("""{"event":"quiz_ended"}""", emptyMap()))
        assertTrue(adapterEnds("{}", mapOf("message" to "Quiz completed by teacher")))
        assertTrue(adapterEnds("{}", mapOf("quiz" to mapOf("quiz_ended" to 1, "question_text" to "Q?"))))
        // Question text equal to the literal string "null" counts as an end, unlike an ordinary
        // text such as "Q?".
        assertTrue(adapterEnds("{}", mapOf("quiz" to mapOf("question_text" to "null"))))
        assertTrue(adapterEnds("""{"action":"end_quiz"}""", emptyMap()))
        // Both the JSON and the map carry an ordinary question, so neither source may report an
        // end.
        assertFalse(adapterEnds("""{"quiz":{"question_text":"Q?"}}""", question))
    }

    /**
     * Builds one round of results. Each student's id is their position in the argument list,
     * everyone picks option 0, and only the Correct or Incorrect label differs.
     */
    private fun results(vararg students: Pair<String, Boolean>) = QuizResultsResponse(data = QuizResultsData(
        students = students.mapIndexed { i, (name, right) -> StudentResult(i, name, selected_option = 0, result = if (right) "Correct" else "Incorrect") },
        question = QuestionResult(quiz_question_id = 1)))

    @Test
    fun podiumRanksScoresWithTiesAndPadsToThreeRows() {
        val quiz = offlineQuiz()
        // Across two rounds the first two students score 2, the third scores 1 and the fourth,
        // present only in round one, scores 0. That gives a two-way tie for first, the zero score
        // in third place and four participants.
        quiz.quizResults += results("Asha" to true, "Ben" to true, "Cara" to false, "Dev" to false)
        quiz.quizResults += results("Asha" to true, "Ben" to true, "Cara" to true)
        quiz.showPodiumForced()
        // The podium is read only after the main looper has idled, so any pending fragment commit
        // has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1st: 2 students tied", quiz.text(R.id.firstPlaceName))
        assertEquals("3rd: 1 student" to "0 points", quiz.text(R.id.thirdPlaceName) to quiz.text(R.id.thirdPlaceScore))
        assertEquals("🎉 4 students participated! 🎉", quiz.text(R.id.podiumFooter))

        quiz.quizResults.clear()
        // A single round with two correct students ties them at one point. The empty second and
        // third places show "No one", and second also shows "No score".
        quiz.quizResults += results("Asha" to true, "Ben" to true)
        quiz.showPodiumForced()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1st: 2 students tied" to "1 point", quiz.text(R.id.firstPlaceName) to quiz.text(R.id.firstPlaceScore))
        assertEquals("2nd: No one" to "No score", quiz.text(R.id.secondPlaceName) to quiz.text(R.id.secondPlaceScore))
        assertEquals("3rd: No one", quiz.text(R.id.thirdPlaceName))
    }

    @Test
    fun resultsTriggerCountsOnceAfterAnActiveQuestionWhoseTimeIsParsed() {
        val quiz = offlineQuiz()
        fun round(time: String, stamp: String) = mapOf("quiz" to mapOf("quiz_id" to 801, "quiz_question_id" to 8011, "question_text" to "Q?",
            "question_time" to time, "timestamp" to stamp, "total_questions" to 3), "options" to listOf(mapOf("question_option_text" to "A")))
        // A zero question time marks a results trigger. With no question active yet it must not be
        // counted.
        quiz.handleSSEQuizData(round("00:00:00", "t0")) // a results trigger with no active question
        assertEquals(0, quiz.questionsAnswered)
        // "00:01:15" parses to 75 seconds, the time limit checked below.
        quiz.handleSSEQuizData(round("00:01:15", "t1"))
        assertTrue(quiz.isQuestionActive)
        // Advances the main looper three seconds so the question fragment is in the container
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val shown = quiz.supportFragmentManager.findFragmentById(R.id.contentContainer) as QuizQuestionFragment
        assertEquals(75, (shown.requireArguments().getSerializable("quiz") as Quiz).timeLimit)

        // The first trigger after an active question counts one answered question and switches to
        // results. The repeated trigger (t3) and the repeated question (same stamp t1) must change
        // nothing, so the count stays at 1.
        quiz.handleSSEQuizData(round("00:00:00", "t2"))
        quiz.handleSSEQuizData(round("00:00:00", "t3")) // the trigger repeated
        quiz.handleSSEQuizData(round("00:01:15", "t1")) // the question repeated
        assertEquals(1, quiz.questionsAnswered)
        assertTrue(quiz.isShowingResults)
        assertFalse(quiz.isQuestionActive)
    }
}
