/*
 * Passes straight through to checkQuizCompletion on the activity and adds no logic.
 */
package ai.zalrovo.board

internal fun QuizActivity.runQuizCompletionCheck() {
    checkQuizCompletion()
}
