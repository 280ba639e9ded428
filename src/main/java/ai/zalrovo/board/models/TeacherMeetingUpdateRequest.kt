/*
 * Like TeacherMeetingRequest, but without the sub-subject, chapter, topic and lesson ids.
 */
package ai.zalrovo.board.models

data class TeacherMeetingUpdateRequest(
    val staff_id: Int,
    val is_publish: Int,
    val classroom_id: Int,
    val subject_id: Int,
    val slesson_id: Int
)
