/*
 * This is the JSON body for `generateContent`. Only `prompt` and `generatedText` must be supplied;
 * the other fields keep their defaults. Every field is sent under the snake_case name in its
 * `@SerializedName`.
 */
package ai.zalrovo.board.network

import com.google.gson.annotations.SerializedName

data class AiContentRequest(
    @SerializedName("prompt") val prompt: String,
    @SerializedName("generated_text") val generatedText: String,
    @SerializedName("engine") val engine: String = "gpt-4o-mini",
    @SerializedName("max_tokens") val maxTokens: Int = 500,
    @SerializedName("temperature") val temperature: Double = 0.3,
    @SerializedName("top_p") val topP: Double = 1.0,
    @SerializedName("freq_penalty") val freqPenalty: Double = 0.0,
    @SerializedName("presence_penalty") val presencePenalty: Double = 0.0,
    @SerializedName("n") val n: Int = 1
)
