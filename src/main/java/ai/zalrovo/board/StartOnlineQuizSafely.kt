package ai.zalrovo.board

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CancellationException

/**
 * Any exception from loadQuizQuestions is logged and shown as a toast, not rethrown; a
 * cancellation is rethrown.
 */
suspend fun OnlineQuizActivity.startOnlineQuizSafely() {
    try {
        loadQuizQuestions()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("OnlineQuizActivity", "Error starting quiz: ${e.message}", e)
        Toast.makeText(this, "Error starting quiz", Toast.LENGTH_LONG).show()
    }
}
