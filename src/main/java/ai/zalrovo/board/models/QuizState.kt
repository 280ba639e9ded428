/*
 * Serializable quiz display state: whether a quiz runs or shows results, its id, the question time
 * text and question progress counters.
 */
package ai.zalrovo.board.models

import java.io.Serializable

data class QuizState(
    val isActive: Boolean = false,
    val isShowingResults: Boolean = false,
    val currentQuizId: Int? = null,
    val currentQuestionTime: String = "00:00:30",
    val lastProcessedTimestamp: String? = null,
    val studentCount: Int = 0,
    val totalQuestions: Int = 1,
    val currentQuestionNumber: Int = 1
) : Serializable
