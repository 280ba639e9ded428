package ai.zalrovo.board.models

import java.io.Serializable

/**
 * Implements java.io.Serializable, so any field added here must be serializable too.
 */
data class Option(
    val text: String,
    val isCorrect: Int, // 1 for correct, 0 for incorrect
    val optionId: Int? = null, // Optional ID
    val index: Int = 0 // Position of the option in the list
) : Serializable
