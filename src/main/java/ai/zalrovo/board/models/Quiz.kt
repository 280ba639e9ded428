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

/**
 * Extension function to convert QuizSSEResponse to Quiz
 */
fun QuizSSEResponse.toQuiz(questionNumber: Int = 1, totalQuestions: Int = 1): Quiz {
    // Options are ordered by question_option_index, so the order the server sends them in does not
    // matter.
    return Quiz(
        quizQuestionId = quiz.quiz_question_id,
        questionText = quiz.question_text,
        options = options.sortedBy { it.question_option_index }.map { option ->
            Option(
                text = option.question_option_text,
                isCorrect = option.question_option_correct,
                optionId = option.quiz_question_option_id,
                index = option.question_option_index
            )
        },
        type = when (quiz.quiz_question_type_id) {
            // Only 202 maps to TrueFalse; any other type id is shown as MCQ.
            201 -> "MCQ"
            202 -> "TrueFalse"
            else -> "MCQ"
        },
        timeLimit = parseTimeToSeconds(quiz.question_time),
        title = quiz.quiz_title,
        questionNumber = questionNumber,
        totalQuestions = totalQuestions,
        quizId = quiz.quiz_id,
        quizQuestionTypeId = quiz.quiz_question_type_id,
        staffLessonId = quiz.staff_lesson_id,
        staffId = quiz.staff_id,
        classroomId = quiz.classroom_id,
        subjectId = quiz.subject_id,
        subjectSubId = quiz.subject_sub_id,
        chapterId = quiz.chapter_id
    )
}

/**
 * Extension function to convert QuizResultsResponse to ResultsSummary
 */
fun QuizResultsResponse.toResultsSummary(): ResultsSummary {
    // A null student list counts as no responses. With 3 students, participationRate is 3 / 4 * 100 =
    // 75.
    val students = data.students ?: emptyList()
    val totalResponses = students.size
    val correctResponses = students.count { it.result.equals("Correct", ignoreCase = true) }
    // Options that no student picked do not appear as keys in the distribution.
    val optionDistribution = students.groupBy { it.selected_option }
        .mapValues { it.value.size }

    // Response rate is estimated from the received response count alone
    return ResultsSummary(
        totalResponses = totalResponses,
        correctResponses = correctResponses,
        responsesByOption = optionDistribution,
        participationRate = if (totalResponses > 0) (totalResponses.toFloat() / (totalResponses + 1)) * 100f else 0f
    )
}

/**
 * Validation extension for Quiz objects
 */
fun Quiz.isValid(): Boolean {
    // Sub-subject and chapter ids may be 0; every other id must be positive.
    return quizQuestionId > 0 &&
           quizId > 0 &&
           quizQuestionTypeId > 0 &&
           staffLessonId > 0 &&
           staffId > 0 &&
           classroomId > 0 &&
           subjectId > 0 &&
           subjectSubId >= 0 &&
           chapterId >= 0 &&
           questionText.isNotBlank() &&
           options.isNotEmpty() &&
           timeLimit > 0
}

/**
 * Parses a time string in HH:MM:SS format to seconds
 */
private fun parseTimeToSeconds(timeString: String): Int {
    return try {
        val parts = timeString.split(":")
        val hours = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minutes = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // Missing hours or minutes count as 0 but missing seconds count as 30, so "00:01" gives 90
        // and "" gives 30.
        val seconds = parts.getOrNull(2)?.toIntOrNull() ?: 30

        hours * 3600 + minutes * 60 + seconds
    } catch (e: Exception) {
        30 // Default fallback
    }
}

/**
 * Formats seconds to a time string (HH:MM:SS, or MM:SS below one hour)
 */
fun formatSecondsToTime(seconds: Int): String {
    // 3725 gives "01:02:05"; 125 gives "02:05".
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val remainingSeconds = seconds % 60

    return if (hours > 0) {
        String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds)
    } else {
        String.format("%02d:%02d", minutes, remainingSeconds)
    }
}

/**
 * Extension function to check if quiz results contain valid student data
 */
fun QuizResultsResponse.hasValidStudentData(): Boolean {
    return data.students?.isNotEmpty() ?: false
}

/**
 * Extension function to get student count from quiz results
 */
fun QuizResultsResponse.getStudentCount(): Int {
    return data.students?.size ?: 0
}

/**
 * Extension function to calculate correct response percentage
 */
fun QuizResultsResponse.getCorrectPercentage(): Float {
    val students = data.students ?: return 0f
    // Returns 0 instead of dividing by zero when there are no students.
    if (students.isEmpty()) return 0f

    val correctCount = students.count { it.result.equals("Correct", ignoreCase = true) }
    return (correctCount.toFloat() / students.size) * 100f
}

/**
 * Validation extension for EndQuizRequest
 */
fun EndQuizRequest.isValid(): Boolean {
    return staffLessonId > 0 &&
           classroomId > 0 &&
           staffId > 0 &&
           action.isNotBlank() &&
           reason.isNotBlank()
}

/**
 * Validation extension for EndQuizResponse
 */
fun EndQuizResponse.isSuccessful(): Boolean {
    // The success flag alone is not enough; the status code must also be 2xx.
    return success && statusCode in 200..299
}

/**
 * Validation extension for QuizResultsResponse
 */
fun QuizResultsResponse.isValid(): Boolean {
    return statusCode in 200..299 &&
           data.question.quiz_question_id > 0
}
