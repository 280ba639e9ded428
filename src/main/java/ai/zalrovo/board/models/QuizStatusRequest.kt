/*
 * Carries classroom, subject, staff lesson and chapter ids as strings.
 */
package ai.zalrovo.board.models

data class QuizStatusRequest(
    val classroom_id: String,
    val subject_id: String,
    val staff_lesson_id: String,
    val chapter_id: String
)
