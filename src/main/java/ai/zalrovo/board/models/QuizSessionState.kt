/*
 * Serializable snapshot of a quiz session's lifecycle flags and counters; by default it starts
 * active and endable, with nothing answered.
 */
package ai.zalrovo.board.models

import java.io.Serializable

data class QuizSessionState(
    val isActive: Boolean = true,
    val isEnding: Boolean = false,
    val isEnded: Boolean = false,
    val canBeEnded: Boolean = true,
    val hasActiveQuestion: Boolean = false,
    val totalQuestionsAnswered: Int = 0,
    val connectedStudents: Int = 0,
    val lastActivity: Long = System.currentTimeMillis()
) : Serializable
