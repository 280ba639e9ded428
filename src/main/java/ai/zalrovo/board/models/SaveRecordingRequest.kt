/*
 * Pairs a lesson id with a recording URL as one immutable value.
 */
package ai.zalrovo.board.models

data class SaveRecordingRequest(
    val lesson_id: Int,
    val recording_url: String
)
