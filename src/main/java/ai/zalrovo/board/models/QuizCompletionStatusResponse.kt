package ai.zalrovo.board.models

/**
 * Answer of quiz/get-quiz-completion-status: one entry per lesson session; session_completed is 1
 * once quiz/mark-quiz-completed was sent for it.
 */
data class QuizCompletionStatusResponse(
    val success: Boolean = false,
    val data: List<QuizCompletionStatus>? = null
)

data class QuizCompletionStatus(
    val session_completed: Int = 0
)
