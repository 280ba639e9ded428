/*
 * Runs the quiz flow's I/O step on the IO dispatcher and routes failures: cancellation is only
 * logged, while other exceptions go to the error handler on the main thread.
 */
package ai.zalrovo.board

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun QuizActivity.runDynamicQuizFlow() {
    try {
        withContext(Dispatchers.IO) { dynamicQuizFlowIo(this@runDynamicQuizFlow) }
    } catch (e: CancellationException) {
        Log.d("QuizActivity", "Request cancelled: ${e.message}")
    } catch (e: Exception) {
        Log.e("QuizActivity", "Error in quiz flow: ${e.message}", e)
        withContext(Dispatchers.Main) { dynamicQuizFlowError(this@runDynamicQuizFlow, e) }
    }
}
