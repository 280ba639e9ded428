/*
 * Carries lesson, chapter and classroom ids, serialized under lesson_id, chapter_id and
 * classroom_id keys.
 */
package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EndDayQuizRequest(
    @SerializedName("lesson_id") val lessonId: Int,
    @SerializedName("chapter_id") val chapterId: Int,
    @SerializedName("classroom_id") val classroomId: Int
) : Serializable
