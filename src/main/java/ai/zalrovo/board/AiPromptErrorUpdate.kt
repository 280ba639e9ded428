/*
 * Shows a failed request's exception message in the assistant bubble and hides the loading
 * indicator. It uses the same error color as the empty-reply case, then scrolls to the bottom.
 */
package ai.zalrovo.board

import android.graphics.Color
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

class AiPromptErrorUpdate(
    private val service: FloatingWidgetService,
    private val assistantBubble: TextView,
    private val e: Exception,
    private val scrollView: ScrollView?
) {
    operator fun invoke(): Boolean? {
        service.aiLoadingIndicator.visibility = View.GONE
        assistantBubble.text = "Could not reach Vidya AI: ${e.message ?: "Connection timeout"}"
        assistantBubble.setTextColor(Color.parseColor("#EF4444"))
        return scrollView?.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
