/*
 * Shows a long publish-failure toast, then calls restoreStartScreenOnError.
 */
package ai.zalrovo.board

import android.widget.Toast

private fun OnlineQuizActivity.onQuizPublishFailed() {
        Toast.makeText(this, "Failed to publish quiz", Toast.LENGTH_LONG).show()
        restoreStartScreenOnError()
    }
