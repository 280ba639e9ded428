package ai.zalrovo.board

// Advance to the next question, or show the final results after the last one
fun advanceToNextQuestion(activity: OnlineQuizActivity) {
    // Drops every pending handler callback before changing questions.
    activity.handler.removeCallbacksAndMessages(null)
    activity.currentQuestionNumber++
    if (activity.currentQuestionNumber <= activity.totalQuestionsInSession) {
        activity.showNextQuestion()
    } else {
        activity.showFinalResults()
    }
}
