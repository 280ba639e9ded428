package ai.zalrovo.board

import ai.zalrovo.board.network.AiApiService
import ai.zalrovo.board.network.AiContentRequest
import android.graphics.Color
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AiPromptRequest(
    private val topic: String,
    private val finalPrompt: String,
    private val contextText: String,
    private val service: FloatingWidgetService,
    private val assistantBubble: TextView,
    private val scrollView: ScrollView?
) {
    /**
     * Must run inside a coroutine. The request runs on the caller's dispatcher, and only the view
     * updates switch to the main thread.
     */
    suspend operator fun invoke() {
            try {
                Log.d("VidyaAI", "Sending request to Vidya AI -> Topic: $topic, Prompt: $finalPrompt")

                // Arguments are positional, so their order must match the AiContentRequest
                // constructor.
                val request =
                    AiContentRequest(
                        finalPrompt,
                        contextText,
                        "gpt-4o-mini",
                        600,
                        0.30
                    )
                val response = AiApiService.instance.generateContent(request)

                Log.d("VidyaAI", "Response Code: ${response.code()}, isSuccessful: ${response.isSuccessful}")
                // A null body becomes an empty string, so parsing still runs. The response code is
                // only logged and never checked.
                val rawBody = response.body()?.string() ?: ""
                Log.d("VidyaAI", "Raw JSON Response: $rawBody")

                val parsedContent = AiApiService.parseContent(rawBody)

                withContext(Dispatchers.Main) {
                    service.aiLoadingIndicator.visibility = View.GONE
                    // A blank or null parse result shows the fallback message in red instead of an
                    // empty bubble.
                    if (!parsedContent.isNullOrBlank()) {
                        val formatted = service.formatMarkdownToHtml(parsedContent)
                        assistantBubble.text = Html.fromHtml(formatted, Html.FROM_HTML_MODE_LEGACY)
                        assistantBubble.setTextColor(
                            Color.parseColor(
                                if (service.isDarkTheme) "#F8FAFC" else "#0F172A"
                            )
                        )
                    } else {
                        assistantBubble.text = "I couldn't retrieve a response from Vidya. Please check your connection and try again."
                        assistantBubble.setTextColor(Color.parseColor("#EF4444"))
                    }
                    // post defers the scroll until the new text is laid out, so it reaches the
                    // real bottom.
                    scrollView?.post { scrollView.fullScroll(View.FOCUS_DOWN) }
                }
            } catch (e: Exception) {
                Log.e("VidyaAI", "AI generation exception: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    service.aiLoadingIndicator.visibility = View.GONE
                    // When the exception has no message, "Connection timeout" is shown instead.
                    assistantBubble.text = "Could not reach Vidya AI: ${e.message ?: "Connection timeout"}"
                    assistantBubble.setTextColor(Color.parseColor("#EF4444"))
                    scrollView?.post { scrollView.fullScroll(View.FOCUS_DOWN) }
                }
            }
        }
}
