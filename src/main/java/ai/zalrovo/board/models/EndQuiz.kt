/*
 * Single-id body; with no annotation its JSON key stays id.
 */
package ai.zalrovo.board.models

data class EndQuiz(
    val id: Int
)
