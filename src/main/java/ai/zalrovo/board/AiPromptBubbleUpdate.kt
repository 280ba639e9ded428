/*
 * Hides the loading indicator and shows the assistant's reply in the bubble once a request has
 * finished. Non-blank content is turned from markdown into HTML by the service and colored by
 * theme, while null or blank content shows a fixed failure message.
 */
package ai.zalrovo.board

import android.graphics.Color
import android.text.Html
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

class AiPromptBubbleUpdate(
    private val service: FloatingWidgetService,
    private val parsedContent: String?,
    private val assistantBubble: TextView,
    private val scrollView: ScrollView?
) {
    operator fun invoke(): Boolean? {
        service.aiLoadingIndicator.visibility = View.GONE
        if (!parsedContent.isNullOrBlank()) {
            val formatted = service.formatMarkdownToHtml(parsedContent)
            assistantBubble.text = Html.fromHtml(formatted, Html.FROM_HTML_MODE_LEGACY)
            assistantBubble.setTextColor(
                Color.parseColor(
                    if (service.isDarkTheme) "#F8FAFC" else "#0F172A"
                )
            )
        } else {
            assistantBubble.text =
                "I couldn't retrieve a response from Vidya. Please check your connection and try again."
            assistantBubble.setTextColor(Color.parseColor("#EF4444"))
        }
        // Returns null without a scroll view, otherwise whether the scroll was queued; posting
        // runs it after the new text is handled.
        return scrollView?.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
