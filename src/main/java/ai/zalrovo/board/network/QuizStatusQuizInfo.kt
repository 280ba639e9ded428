/*
 * Holds a quiz ID and its published and ended flags, each defaulting to 0.
 */
package ai.zalrovo.board.network

data class QuizStatusQuizInfo(
    val quiz_id: Int = 0,
    val quiz_pub: Int = 0,
    val quiz_ended: Int = 0
)
