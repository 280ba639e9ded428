/*
 * Shows a short toast saying the results could not be loaded.
 */
package ai.zalrovo.board

import android.widget.Toast

// Show error message
fun showResultsLoadError(activity: OnlineQuizActivity) {
    Toast.makeText(activity, "Error loading results", Toast.LENGTH_SHORT).show()
}
