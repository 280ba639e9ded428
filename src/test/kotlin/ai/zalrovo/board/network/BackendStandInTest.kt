package ai.zalrovo.board.network

import ai.zalrovo.board.adapters.QuizAdapter
import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.stub
import ai.zalrovo.board.util.Constants

import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs the first commit's network code against the backend stand-in (stubs/), which the test
 * command starts. The /stub/ calls stand for the quiz server's side of the room.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BackendStandInTest {

    @After
    fun resetStandIn() {
        stub("reset")
        Constants.clearJwtToken()
    }

    @Test
    fun signedInTeacherGetsTheInstituteClassroomsThroughRetrofitClient() = runBlocking {
        val jwt = RetrofitClient.loginApiService
            .authenticate(JwtRequest("asha.verma@riverside.example", "Chalk&Board25")).body()?.token
        Constants.saveJwtToken(null, jwt)

        val response = RetrofitClient.apiService.getClassrooms(501).execute()

        assertEquals(listOf(301, 302, 303), response.body()?.data?.map { it.classroom_id })
    }

    @Test
    fun popQuizRoomUpdatesArriveAsMapsAndTheEndSignalCompletesTheFlow() = runBlocking {
        val room = "77_301_4101"
        val updates = withTimeout(30_000) {
            QuizAdapter().startDynamicSSEStream(OkHttpClient(), 77, 301, 4101)
                .onStart { stub("rooms/$room/start") }
                .onEach { stub("rooms/$room/next") }
                .toList()
        }

        val quizzes = updates.map { it["quiz"] as Map<*, *> }
        assertEquals("Which pigment traps sunlight in a leaf?", quizzes.first()["question_text"])
        // Three questions, each followed by its results trigger; the end signal is not passed on.
        assertEquals(List(3) { listOf("00:00:05", "00:00:00") }.flatten(), quizzes.map { it["question_time"] })
    }
}
