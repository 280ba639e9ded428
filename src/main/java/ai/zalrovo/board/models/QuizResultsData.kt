package ai.zalrovo.board.models

import java.io.Serializable

// Quiz Results Data classes
data class QuizResultsData(
    val students: List<StudentResult>? = null,
    val correct: List<String> = emptyList(),
    val question: QuestionResult
) : Serializable
