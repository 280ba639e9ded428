package ai.zalrovo.board

import android.graphics.Color
import android.widget.Toast

/** Status UI for failures while loading the quiz. */
fun QuizActivity.showQuizLoadError(e: Exception) {
    updateStatus("Error loading quiz: ${e.message}", Color.parseColor("#F44336"))
    // The toast gives a generic network hint. The exception message appears only in the status
    // line.
    Toast.makeText(this, "Error loading quiz. Please check network.", Toast.LENGTH_LONG).show()
}
