/*
 * Forwards each streamed quiz data map to the activity's handleSSEQuizData on the main thread, so
 * the emitter suspends until the handler is done with it.
 */
package ai.zalrovo.board

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class SseDataCollector(
    private val activity: QuizActivity,
) : FlowCollector<Map<String, Any>> {

    override suspend fun emit(value: Map<String, Any>) {
        Log.d("QuizActivity", "🚀 SSE data received for Chapter ${activity.chapterId}")
        withContext(Dispatchers.Main) {
            activity.handleSSEQuizData(value)
        }
    }
}
