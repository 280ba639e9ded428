/*
 * Wraps a TeacherMeetingData payload with a message, timestamp and status code.
 */
package ai.zalrovo.board.models

data class TeacherMeetingResponse(
    val data: TeacherMeetingData,
    val message: String,
    val timestamp: Long,
    val statusCode: Int
)
