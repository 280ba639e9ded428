package ai.zalrovo.board.models

import java.io.Serializable

/**
 * Serializing fails unless Option is also Serializable. The defaults describe a single question,
 * numbered 1 of 1.
 */
data class Quiz(
    val quizQuestionId: Int,
    val quizId: Int,
    val quizQuestionTypeId: Int,
    val staffLessonId: Int,
    val staffId: Int,
    val classroomId: Int,
    val subjectId: Int,
    val subjectSubId: Int,
    val chapterId: Int,
    val questionText: String,
    val options: List<Option>,
    val type: String,
    val timeLimit: Int = 30,
    val title: String = "",
    val questionNumber: Int = 1,
    val totalQuestions: Int = 1
) : Serializable
