/*
 * Shows a long quiz-preparation error toast, then calls restoreStartScreenOnError.
 */
package ai.zalrovo.board

import android.widget.Toast

private fun OnlineQuizActivity.cloneQuizzesFromStandardFailure() {
        Toast.makeText(this, "Failed to prepare quiz", Toast.LENGTH_LONG).show()
        restoreStartScreenOnError()
    }
