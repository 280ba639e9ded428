/*
 * Holds the classroom, subject, staff lesson and chapter identifiers as four required strings.
 */
package ai.zalrovo.board.network

data class QuizStatusRequest(
    val classroom_id: String,
    val subject_id: String,
    val staff_lesson_id: String,
    val chapter_id: String
)
