package ai.zalrovo.board.models

import java.io.Serializable

// Server-sent quiz payload: the quiz and its options
data class QuizSSEResponse(
    val quiz: QuizData,
    val options: List<QuizOption>
) : Serializable
