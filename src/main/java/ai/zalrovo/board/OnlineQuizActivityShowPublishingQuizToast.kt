/*
 * Shows a short publishing-in-progress toast and changes no other state.
 */
package ai.zalrovo.board

import android.widget.Toast

private fun OnlineQuizActivity.showPublishingQuizToast() {
        Toast.makeText(this, "Publishing quiz...", Toast.LENGTH_SHORT).show()
    }
