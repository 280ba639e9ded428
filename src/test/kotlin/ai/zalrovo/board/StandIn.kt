package ai.zalrovo.board

import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import java.time.Duration

private val http = OkHttpClient()

/** Calls the stand-in directly (its own /stub/ endpoints stand for the other parties); POSTs when [body] is given. */
fun call(url: String, body: String? = null): String =
    http.newCall(Request.Builder().url(url).apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build())
        .execute().use { it.body!!.string() }

/** One of the stand-in's own quiz-server calls: reset, rooms/<room>/start, rooms/<room>/next. */
fun stub(path: String) = call("https://quiz.example/stub/$path", "{}")

/** Lets the main looper (simulated time) and the network (real time) move until [check] holds. */
fun <T> waitFor(what: String, check: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        check()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}
