/*
 * Holds the integer ids for a teacher meeting, from staff and classroom down to lesson, plus a
 * publish value.
 */
package ai.zalrovo.board.models

data class TeacherMeetingRequest(
    val staff_id: Int,
    val is_publish: Int,
    val classroom_id: Int,
    val subject_id: Int,
    val subject_sub_id: Int,
    val chapter_id: Int,
    val topic_id: Int,
    val lesson_id: Int,
    val slesson_id: Int
)
