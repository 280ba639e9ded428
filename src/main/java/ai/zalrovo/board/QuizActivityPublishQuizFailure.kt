package ai.zalrovo.board

import android.graphics.Color
import android.widget.Toast

/** Status UI for a failure during the quiz-publishing flow. */
fun QuizActivity.showPublishFailure(e: Exception) {
    updateStatus("Failed to publish quiz: ${e.message}", Color.parseColor("#F44336"))
    // The toast omits the exception message. The details go to the status line.
    Toast.makeText(this, "Failed to publish quiz", Toast.LENGTH_LONG).show()
}
