/*
 * Every field has a default, so omitted constructor arguments become false, false and null.
 */
package ai.zalrovo.board.network

data class QuizStatusResponse(
    val is_ended: Boolean = false,
    val exists: Boolean = false,
    val quiz: QuizStatusQuizInfo? = null
)
