/*
 * Logs a stream error with its stack trace, then passes its message to onError on the main thread.
 */
package ai.zalrovo.board

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun QuizActivity.handleSseError(e: Throwable) {
    Log.e("QuizActivity", "SSE error: ${e.message}", e)
    withContext(Dispatchers.Main) {
        onError("Connection error: ${e.message}")
    }
}
