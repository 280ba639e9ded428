/*
 * Exercises the random-recall screen under Robolectric against a stubbed school server. Before
 * each test the stub is reset and a freshly obtained JWT is stored. A test then builds the
 * activity, waits for the pick button's ready label, clicks it and runs the main looper until the
 * result shows. The tests check four things. A pick names a student from the roll map together
 * with a question in one of the server's forms. Without a server question the activity uses one of
 * its fallbacks. A tap during the reveal adds no second pick. Roll-number text parses to a number.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RandomRecallTest {

    /**
     * Maps roll number to name for the classroom the drawer opens. Each pick's name is looked up
     * by the roll split out of the displayed line.
     */
    private val rolls = mapOf("1" to "Aarav Shah", "2" to "Diya Nair", "3" to "Kabir Rao", "4" to "Meera Iyer", "5" to "Rohan Das")

    @Before
    fun signIn() = runBlocking {
        // The reset call is executed and closed before login, so sign-in always runs against a
        // freshly reset stub.
        OkHttpClient().newCall(Request.Builder().url("https://node.school-board.example/stub/reset").post("".toRequestBody()).build()).execute().close()
        val jwt = RetrofitClient.loginApiService.authenticate(JwtRequest("asha.verma@riverside.example", "Chalk&Board25")).body()?.token
        // Stores the token without a context. If login fails, the token is null and that null is
        // stored.
        Constants.saveJwtToken(null, jwt)
    }

    /** Runs the main looper until [done] holds (the network calls answer on other threads). */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 passes of 100 ms looper time plus a 20 ms sleep: about 30 s of simulated time
        // and at least 6 s of real time before it throws.
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives background threads time to deliver network answers, which
            // idling the looper alone does not wait for.
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Opens recall with [intent], picks a student and returns (student line, question). */
    private fun pick(intent: Intent): Pair<RandomRecallActivity, Pair<String, String>> {
        val activity = Robolectric.buildActivity(RandomRecallActivity::class.java, intent).setup().get()
        val pickButton = activity.findViewById<Button>(R.id.pickButton)
        // The click waits for the button's ready label; clicking before it appears is not tested
        // here.
        waitFor { pickButton.text == "Pick Student" }
        pickButton.performClick()
        // The result container becomes visible at the end of the reveal, after which both text
        // views hold the pick.
        waitFor { activity.findViewById<View>(R.id.resultContainer).visibility == View.VISIBLE }
        return activity to (activity.findViewById<TextView>(R.id.studentInfoDisplay).text.toString()
            to activity.findViewById<TextView>(R.id.questionDisplay).text.toString())
    }

    @Test
    fun aPickShowsAStudentOfTheClassWithTheServersQuestion() {
        val (activity, result) = pick(startedFromDrawer(R.id.recallTimerChip))
        // The student line has the form "name  |  Roll No. roll", so splitting on that separator
        // gives the name and the roll.
        val (name, roll) = result.first.split("  |  Roll No. ")
        assertEquals(rolls[roll], name)          // roll-number mapping: the blank roll (Zoya Khan) is never picked
        assertEquals(roll, activity.findViewById<TextView>(R.id.rollNumberDisplay).text.toString())
        assertTrue(result.second, Regex("(What do you remember about|Explain|Give an example that shows) .+").matches(result.second))
    }

    @Test
    fun aTapDuringTheRevealShowsNoSecondStudent() {
        val activity = Robolectric.buildActivity(RandomRecallActivity::class.java, startedFromDrawer(R.id.recallTimerChip)).setup().get()
        val pickButton = activity.findViewById<Button>(R.id.pickButton)
        waitFor { pickButton.text == "Pick Student" }
        pickButton.performClick()
        // 4.6 s of looper time places the tap after the flashing has finished and while the reveal
        // is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_600))   // 40 flashes (about 4 s), then the reveal is under way
        activity.findViewById<View>(R.id.animationContainer).performClick()
        waitFor { activity.findViewById<View>(R.id.resultContainer).visibility == View.VISIBLE }
        // Twenty passes give 6 s of looper time and 1 s of real time, enough for a second reveal
        // to finish if one had started. A single toast means only one pick was announced.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Thread.sleep(50) }   // time for a second reveal to end
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun withNoQuestionFromTheServerAFallbackOneIsAsked() {
        val (activity, result) = pick(Intent(ApplicationProvider.getApplicationContext(), RandomRecallActivity::class.java)
            .putExtra("classroom_id", 301).putExtra("staff_id", 71).putExtra("subject_id", 13).putExtra("subject_sub_id", 131))
        assertTrue(result.first.substringBefore("  |") in rolls.values)
        // 300 draws gather the fallback pool, and the question shown must be one of them.
        val fallbacks = List(300) { activity.getRandomFallbackQuestion() }.toSet()
        assertTrue(result.second, result.second in fallbacks)
    }

    @Test
    fun rollNumbersAreReadFromTheirDigitsAndOthersCountAsNone() {
        // Leading zeros and surrounding spaces are dropped: "09" gives 9 and " 63 " gives 63.
        // Blank or non-numeric text gives 0.
        fun roll(text: String) = RandomRecallActivity.RecallStudent(1, "", "", text, "", "", "", "").rollNumber
        assertEquals(listOf(9, 63, 0, 0), listOf(roll("09"), roll(" 63 "), roll(""), roll("A-3")))
    }
}
