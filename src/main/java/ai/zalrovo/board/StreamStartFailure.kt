/*
 * Passes the exception message, with a prefix, to onError on the calling thread.
 */
package ai.zalrovo.board

internal fun QuizActivity.reportStreamStartFailure(e: Exception) {
    onError("Failed to start quiz stream: ${e.message}")
}
