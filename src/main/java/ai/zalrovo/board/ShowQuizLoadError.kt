/*
 * Reports a failed quiz load twice: in the status line with the exception's message, and in a long
 * toast with a fixed network hint.
 */
package ai.zalrovo.board

import android.graphics.Color
import android.widget.Toast

/** The error step of runDynamicQuizFlow. */
internal fun dynamicQuizFlowError(activity: QuizActivity, e: Exception) = activity.run {
    updateStatus("Error loading quiz: ${e.message}", Color.parseColor("#F44336"))
    Toast.makeText(
        this,
        "Error loading quiz. Please check network.",
        Toast.LENGTH_LONG
    ).show()
}
