/*
 * Wraps classroom records with the response message, status code and timestamp.
 */
package ai.zalrovo.board.models

data class ClassroomApiResponse(
    val data: List<ClassroomApiData>,
    val message: String,
    val statusCode: Int,
    val timestamp: Long
)
