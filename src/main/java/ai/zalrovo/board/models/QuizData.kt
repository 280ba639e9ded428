/*
 * Holds one quiz question record: its text, points, time, status and attempt counts, with the
 * lesson, staff, classroom, subject and chapter ids it belongs to.
 */
package ai.zalrovo.board.models

import java.io.Serializable

/**
 * Every field is required, with no defaults, and question_time stays a string rather than seconds.
 */
data class QuizData(
    val quiz_question_id: Int,
    val quiz_id: Int,
    val quiz_question_type_id: Int,
    val question_text: String,
    val question_url: String,
    val question_topic_text: String,
    val question_pts: Int,
    val question_status: Int,
    val question_time: String,
    val student_attmp: Int,
    val student_correct: Int,
    val created_date: String,
    val timestamp: String,
    val staff_lesson_id: Int,
    val staff_id: Int,
    val classroom_id: Int,
    val subject_id: Int,
    val subject_sub_id: Int,
    val chapter_id: Int,
    val quiz_title: String,
    val scheduled_date: String,
    val quiz_pub: Int,
    val quiz_ended: Int
) : Serializable
