/*
 * Holds one flag that reports whether a quiz has ended.
 */
package ai.zalrovo.board.models

data class QuizStatusResponse(
    val is_ended: Boolean
)
