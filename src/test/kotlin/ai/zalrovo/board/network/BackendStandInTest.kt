/*
 * Runs the app's network code against HTTP services that are started outside the test. It signs in
 * and lists classrooms through the Retrofit clients while capturing OkHttp's log output. It checks
 * that a failed POST on the SSE client reaches a local JDK HttpServer only once. It also collects
 * a pop-quiz SSE flow whose room is moved on by /stub/ calls. After each test the stubbed rooms
 * are reset and the saved JWT cleared, so no state or token carries into the next test.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.adapters.QuizAdapter
import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.stub
import ai.zalrovo.board.util.Constants

import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.logging.StreamHandler

import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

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
    fun signedInTeacherGetsTheInstituteClassroomsThroughRetrofitClientAndNoPasswordOrTokenIsLogged() = runBlocking {
        val logged = ByteArrayOutputStream()
        val handler = StreamHandler(logged, SimpleFormatter())
        // The handler captures records logged under OkHttpClient's class name, the logger OkHttp's
        // platform logging writes to.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(handler)
        val jwt = RetrofitClient.loginApiService
            .authenticate(JwtRequest("asha.verma@riverside.example", "Chalk&Board25")).body()?.token
        // The classroom call that follows succeeds only if this saved token is sent with it.
        Constants.saveJwtToken(null, jwt)

        val response = RetrofitClient.apiService.getClassrooms(501).execute()
        // The handler is removed before asserting so it captures nothing later, and flush() is
        // needed because StreamHandler buffers output, which could otherwise leave logged empty.
        Logger.getLogger(OkHttpClient::class.java.name).removeHandler(handler)
        handler.flush()

        assertEquals(listOf(301, 302, 303), response.body()?.data?.map { it.classroom_id })
        assertTrue(logged.toString().contains("--> POST https://spring.school-board.example/authenticate"))
        // jwt!! throws if sign-in returned no token.
        assertFalse(logged.toString().contains("Board25") || logged.toString().contains(jwt!!))
    }

    @Test
    fun aPostThatGetsAServerErrorIsNotSentAgain() {
        val posts = AtomicInteger()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request is counted and answered 503 with no body, since -1 means no response body.
        server.createContext("/") { posts.incrementAndGet(); it.sendResponseHeaders(503, -1); it.close() }
        server.start()
        val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/submit").post("{}".toRequestBody()).build()

        RetrofitClient.sseOkHttpClient.newCall(request).execute().use { assertEquals(503, it.code) }
        server.stop(0)

        // A count of 1 shows the SSE client did not send the POST again after the 503.
        assertEquals(1, posts.get())
    }

    @Test
    fun popQuizRoomUpdatesArriveAsMapsAndTheEndSignalCompletesTheFlow() = runBlocking {
        // The room id is institute, classroom and quiz ids joined by underscores, the same three
        // numbers passed below.
        val room = "77_301_4101"
        val updates = withTimeout(30_000) {
            // onStart opens the room before collection begins, and each update received moves the
            // room one step, until the end signal completes the flow; withTimeout bounds the wait
            // at 30 s if that signal never arrives.
            QuizAdapter().startDynamicSSEStream(OkHttpClient(), 77, 301, 4101)
                .onStart { stub("rooms/$room/start") }
                .onEach { stub("rooms/$room/next") }
                .toList()
        }

        // Each update must carry its quiz as a map, otherwise the cast throws.
        val quizzes = updates.map { it["quiz"] as Map<*, *> }
        assertEquals("Which pigment traps sunlight in a leaf?", quizzes.first()["question_text"])
        // Three questions, each followed by its results trigger; the end signal is not passed on.
        assertEquals(List(3) { listOf("00:00:05", "00:00:00") }.flatten(), quizzes.map { it["question_time"] })
    }
}
