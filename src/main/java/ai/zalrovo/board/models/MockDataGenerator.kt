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
        // Yields an empty list when studentCount is zero or negative. Attempt_Status is drawn
        // independently of Quest_Opted_Index, so the two need not agree.
        val results = (1..studentCount).map { index ->
            StudentResult(
                SLNo = index,
                Name = "Student $index",
                Last_Answer_Date = "",
                Quest_Opted_Index = Random.nextInt(0, 4), // Options 0-3
                Attempt_Status = if (Random.nextBoolean()) "Correct" else "Wrong"
            )
        }
        
        // Four texts, one for each index 0-3 that Random.nextInt(0, 4) can return.
        val optionsText = listOf("Option A", "Option B", "Option C", "Option D")
        
        // schqbId echoes quizId, so the results can be tied to the requested quiz.
        val questionData = QuestionResult(
            schqbId = quizId,
            quest = "Mock question for testing"
        )
        
        val data = QuizResultsData(results, optionsText, questionData)
        
        // timestamp is the current epoch time in milliseconds, as a string.
        return QuizResultsResponse(
            status = "Success",
            data = data,
            code = 200,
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
        
        // Only schqbId and globalQuestionIndex follow questionNumber. totalQuestions stays 5, so a
        // questionNumber above 5 exceeds the total.
        return Quiz(
            schqbId = questionNumber,
            quizId = 1001,
            crtId = 201,
            chapRefId = 15843,
            icc_dayId = 101,
            topicId = 1442,
            quest_num = 1,
            book_id = 11,
            crt_day_num = 101,
            question = "What happens to the volume of a gas when its temperature decreases at constant pressure?",
            options = mockOptions,
            q_type = "MCQ",
            duration = 30,
            chapter_name = "Physics Quiz",
            globalQuestionIndex = questionNumber,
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
        
        // The +100 keeps schqbId apart from the MCQ mock's schqbId for the same questionNumber.
        return Quiz(
            schqbId = questionNumber + 100,
            quizId = 1002,
            crtId = 202,
            chapRefId = 15844,
            icc_dayId = 102,
            topicId = 1443,
            quest_num = 2,
            book_id = 22,
            crt_day_num = 102,
            question = "Water boils at 100°C at all altitudes.",
            options = mockOptions,
            q_type = "TrueFalse",
            duration = 20,
            chapter_name = "Science True/False",
            globalQuestionIndex = questionNumber,
            totalQuestions = 3
        )
    }
    
    /**
     * Generate mock end quiz response for testing
     */
    fun generateMockEndQuizResponse(success: Boolean = true): EndQuizResponse {
        // On failure, code is 500 and data is null. timestamp and endTime read the clock
        // separately, so they may differ slightly.
        return EndQuizResponse(
            success = success,
            message = if (success) "Quiz ended successfully" else "Failed to end quiz",
            timestamp = System.currentTimeMillis().toString(),
            code = if (success) 200 else 500,
            data = if (success) EndQuizData(
                aral_level_nxt = 15843,
                topicId = 1442,
                noOfStudents = 5,
                status = 3,
                endedBy = "instructor",
                endTime = System.currentTimeMillis().toString()
            ) else null
        )
    }
}
