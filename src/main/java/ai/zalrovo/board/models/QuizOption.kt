package ai.zalrovo.board.models

import java.io.Serializable

/**
 * Quiz option data class for individual answer choices
 */
data class QuizOption(
    val quiz_question_option_id: Int,
    val quiz_question_id: Int,
    val question_option_text: String,
    val question_option_url: String,
    val question_option_index: Int,
    val question_option_correct: Int,
    val created_date: String,
    val timestamp: String
) : Serializable
