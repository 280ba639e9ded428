/*
 * Carries a single required StaffLesson value, with no other fields.
 */
package ai.zalrovo.board.models

data class TeacherMeetingData(
    val staff_lesson: StaffLesson
)
