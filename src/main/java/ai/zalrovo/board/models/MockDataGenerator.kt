package ai.zalrovo.board.models

import kotlin.random.Random

/**
 * Mock Data Generator for testing quiz results
 */
object MockDataGenerator {
    
    /**
     * Generate mock quiz results for testing
     */
    fun generateMockQuizResults(quizId: Int, studentCount: Int = 5): QuizResultsResponse {
        // Yields an empty list when studentCount is zero or negative. result is drawn
        // independently of selected_option, so the two need not agree.
        val results = (1..studentCount).map { index ->
            StudentResult(
                student_id = index,
                student_name = "Student $index",
                selected_option = Random.nextInt(0, 4), // Options 0-3
                result = if (Random.nextBoolean()) "Correct" else "Wrong"
            )
        }
        
        // Four texts, one for each index 0-3 that Random.nextInt(0, 4) can return.
        val optionsText = listOf("Option A", "Option B", "Option C", "Option D")
        
        // quiz_question_id echoes quizId, so the results can be tied to the requested quiz.
        val questionData = QuestionResult(
            quiz_question_id = quizId,
            question_text = "Mock question for testing"
        )
        
        val data = QuizResultsData(results, optionsText, questionData)
        
        // timestamp is the current epoch time in milliseconds, as a string.
        return QuizResultsResponse(
            message = "Success",
            data = data,
            statusCode = 200,
            timestamp = System.currentTimeMillis().toString()
        )
    }
    
    /**
     * Generate mock quiz data for testing
     */
    fun generateMockQuiz(questionNumber: Int = 1): Quiz {
        // Exactly one option has isCorrect = 1, and each index matches its list position.
        val mockOptions = listOf(
            Option(
                text = "The volume decreases",
                isCorrect = 1,
                optionId = null,
                index = 0
            ),
            Option(
                text = "The volume increases",
                isCorrect = 0,
                optionId = null,
                index = 1
            ),
            Option(
                text = "The volume remains constant",
                isCorrect = 0,
                optionId = null,
                index = 2
            ),
            Option(
                text = "The volume first increases then decreases",
                isCorrect = 0,
                optionId = null,
                index = 3
            )
        )
        
        // Only quizQuestionId and questionNumber follow the argument. totalQuestions stays 5, so a
        // questionNumber above 5 exceeds the total.
        return Quiz(
            quizQuestionId = questionNumber,
            quizId = 1001,
            quizQuestionTypeId = 201,
            chapterId = 15843,
            staffLessonId = 101,
            subjectSubId = 1442,
            staffId = 1,
            subjectId = 11,
            classroomId = 101,
            questionText = "What happens to the volume of a gas when its temperature decreases at constant pressure?",
            options = mockOptions,
            type = "MCQ",
            timeLimit = 30,
            title = "Physics Quiz",
            questionNumber = questionNumber,
            totalQuestions = 5
        )
    }
    
    /**
     * Generate mock True/False quiz question
     */
    fun generateMockTrueFalseQuiz(questionNumber: Int = 1): Quiz {
        val mockOptions = listOf(
            Option(
                text = "True",
                isCorrect = 0,
                optionId = null,
                index = 0
            ),
            Option(
                text = "False",
                isCorrect = 1,
                optionId = null,
                index = 1
            )
        )
        
        // The +100 keeps quizQuestionId apart from the MCQ mock's quizQuestionId for the same questionNumber.
        return Quiz(
            quizQuestionId = questionNumber + 100,
            quizId = 1002,
            quizQuestionTypeId = 202,
            chapterId = 15844,
            staffLessonId = 102,
            subjectSubId = 1443,
            staffId = 2,
            subjectId = 22,
            classroomId = 102,
            questionText = "Water boils at 100°C at all altitudes.",
            options = mockOptions,
            type = "TrueFalse",
            timeLimit = 20,
            title = "Science True/False",
            questionNumber = questionNumber,
            totalQuestions = 3
        )
    }
    
    /**
     * Generate mock end quiz response for testing
     */
    fun generateMockEndQuizResponse(success: Boolean = true): EndQuizResponse {
        // On failure, code is 500 and data is null. timestamp and endedAt read the clock
        // separately, so they may differ slightly.
        return EndQuizResponse(
            success = success,
            message = if (success) "Quiz ended successfully" else "Failed to end quiz",
            timestamp = System.currentTimeMillis().toString(),
            statusCode = if (success) 200 else 500,
            data = if (success) EndQuizData(
                staffLessonId = 15843,
                classroomId = 1442,
                affectedStudents = 5,
                questionsCompleted = 3,
                endedBy = "instructor",
                endedAt = System.currentTimeMillis().toString()
            ) else null
        )
    }
}
