/*
 * Describes an ended quiz by staff lesson and classroom, with completion counts and who ended it
 * and when.
 */
package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only the two ids are required when built in Kotlin; the other four fields fall back to their
 * declared defaults.
 */
data class EndQuizData(
    @SerializedName("staff_lesson_id") val staffLessonId: Int,
    @SerializedName("classroom_id") val classroomId: Int,
    @SerializedName("affected_students") val affectedStudents: Int = 0,
    @SerializedName("questions_completed") val questionsCompleted: Int = 0,
    @SerializedName("ended_by") val endedBy: String = "instructor",
    @SerializedName("ended_at") val endedAt: String = ""
) : Serializable
