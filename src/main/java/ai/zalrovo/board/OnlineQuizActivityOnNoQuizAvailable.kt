/*
 * Shows a long no-quiz-for-this-chapter toast, then calls restoreStartScreenOnError.
 */
package ai.zalrovo.board

import android.widget.Toast

private fun OnlineQuizActivity.onNoQuizAvailable() {
        Toast.makeText(this, "No quiz available for this chapter", Toast.LENGTH_LONG).show()
        restoreStartScreenOnError()
    }
