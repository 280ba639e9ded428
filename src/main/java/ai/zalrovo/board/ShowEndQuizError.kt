/*
 * Shows a short toast with the exception's message when ending fails.
 */
package ai.zalrovo.board

import android.widget.Toast

// Show error message
fun showEndQuizError(activity: OnlineQuizActivity, e: Exception) {
    Toast.makeText(activity, "Error ending quiz: ${e.message}", Toast.LENGTH_SHORT).show()
}
