package ai.zalrovo.board.models

import java.io.Serializable

/**
 * State container for managing quiz flow across the application
 */
data class QuizFlowState(
    val currentPhase: QuizPhase = QuizPhase.WAITING,
    val currentQuiz: Quiz? = null,
    val hasStudentResponses: Boolean = false,
    val resultsDisplayed: Boolean = false,
    val sessionActive: Boolean = true
) : Serializable
