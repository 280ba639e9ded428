package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Response from the end quiz endpoint
 */
data class EndQuizResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("timestamp")
    val timestamp: String = "",
    @SerializedName("statusCode")
    val statusCode: Int = 200,
    @SerializedName("data")
    val data: EndQuizData? = null
) : Serializable
