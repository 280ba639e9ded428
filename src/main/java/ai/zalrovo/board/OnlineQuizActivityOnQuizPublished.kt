/*
 * Shows a short publish-success toast and changes no other state.
 */
package ai.zalrovo.board

import android.widget.Toast

private fun OnlineQuizActivity.onQuizPublished() {
        Toast.makeText(this, "Quiz published! Loading questions...", Toast.LENGTH_SHORT).show()
    }
