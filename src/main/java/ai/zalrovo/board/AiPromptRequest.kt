/*
 * Sends the prompt and its context to the AI backend and passes the outcome to the bubble updaters
 * on the main thread. The network call runs on whatever dispatcher the caller uses, and only the
 * UI steps switch to Dispatchers.Main. A parsed reply goes to AiPromptBubbleUpdate, and any
 * exception thrown along the way goes to AiPromptErrorUpdate, so the loading indicator is hidden
 * on either path.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.AiApiService
import ai.zalrovo.board.network.AiContentRequest
import android.util.Log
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
    suspend operator fun invoke() {
            try {
                Log.d("VidyaAI", "Sending request to Vidya AI -> Topic: $topic, Prompt: $finalPrompt")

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
                // A missing body becomes an empty string, so the request does not fail at this
                // step; what parseContent returns for it decides whether the fallback message
                // appears.
                val rawBody = response.body()?.string() ?: ""
                Log.d("VidyaAI", "Raw JSON Response: $rawBody")

                val parsedContent = AiApiService.parseContent(rawBody)

                withContext(Dispatchers.Main) {
                    AiPromptBubbleUpdate(service, parsedContent, assistantBubble, scrollView)()
                }
            } catch (e: Exception) {
                Log.e("VidyaAI", "AI generation exception: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    AiPromptErrorUpdate(service, assistantBubble, e, scrollView)()
                }
            }
        }
}
