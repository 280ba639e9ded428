/*
 * Request body holding one lesson id, serialized under the lesson_id key.
 */
package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EndAllQuizRequest(
    @SerializedName("lesson_id") val lessonId: Int
) : Serializable
