/*
 * Describes one quiz question along with counts of student attempts and correct answers, and can
 * go through Java serialization because every property is Int or String.
 */
package ai.zalrovo.board.models

import java.io.Serializable

/**
 * Only quiz_question_id is required; the rest default to zero, empty strings, or "00:00:30" for
 * question_time.
 */
data class QuestionResult(
    val quiz_question_id: Int,
    val quiz_id: Int = 0,
    val quiz_question_type_id: Int = 0,
    val question_text: String = "",
    val question_url: String = "",
    val question_topic_text: String = "",
    val question_pts: Int = 0,
    val question_status: Int = 0,
    val question_time: String = "00:00:30",
    val student_attmp: Int = 0,
    val student_correct: Int = 0,
    val created_date: String = "",
    val timestamp: String = ""
) : Serializable
