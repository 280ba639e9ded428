/*
 * Pairs the today/tomorrow lesson lists with a message, status code and numeric timestamp.
 */
package ai.zalrovo.board.models

data class TeacherApiResponse(
    val data: TeacherApiDataWrapper,
    val message   : String,
    val statusCode: Int,
    val timestamp : Long
)
