package ai.zalrovo.board

import android.widget.Toast

private fun OnlineQuizActivity.handleLoadedQuestions() {
        if (availableQuestions.isNotEmpty()) {
            totalQuestionsInSession = availableQuestions.size // Set total for the session.

            // Update the quiz title with lesson information
            updateQuizTitleWithLessonInfo()

            startQuestionSequence()
        } else {
            // An empty list only shows a toast; the title and question sequence are left as they
            // are.
            Toast.makeText(this, "No questions found", Toast.LENGTH_LONG).show()
        }
    }
