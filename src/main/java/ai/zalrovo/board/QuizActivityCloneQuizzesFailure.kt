package ai.zalrovo.board

import android.graphics.Color
import android.widget.Toast

/** Status UI for a failure during quiz preparation. */
fun QuizActivity.showCloneFailure(e: Exception) {
    // A null message renders as the literal text "null".
    updateStatus("Failed to prepare quiz: ${e.message}", Color.parseColor("#F44336"))
    // The toast shows only a generic message. The details appear in the status line.
    Toast.makeText(this, "Failed to prepare quiz", Toast.LENGTH_LONG).show()
}
