package ai.zalrovo.board.models

/**
 * Enum representing different phases of quiz flow
 */
enum class QuizPhase {
    /**
     * WAITING is the default phase of a new QuizFlowState.
     */
    WAITING,                // No quiz running, waiting for new quiz
    QUESTION_HOLD,          // Quiz received, not yet started
    ANSWERING,           // Students are answering
    RESULTS,             // Showing quiz results
    TRANSITIONING
}
