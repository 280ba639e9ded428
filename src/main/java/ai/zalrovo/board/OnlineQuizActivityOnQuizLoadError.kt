/*
 * Shows a long quiz-load error toast, then calls restoreStartScreenOnError.
 */
package ai.zalrovo.board

import android.widget.Toast

private fun OnlineQuizActivity.onQuizLoadError() {
        Toast.makeText(this, "Error loading quiz", Toast.LENGTH_LONG).show()
        restoreStartScreenOnError()
    }
