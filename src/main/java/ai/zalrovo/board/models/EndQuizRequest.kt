package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Request payload for ending a quiz
 */
data class EndQuizRequest(
    @SerializedName("staff_lesson_id")
    val staffLessonId: Int,
    
    @SerializedName("classroom_id")
    val classroomId: Int,
    
    @SerializedName("staff_id")
    val staffId: Int,
    
    @SerializedName("subject_id")
    val subjectId: Int = 0,
    
    @SerializedName("subject_sub_id")
    val subjectSubId: Int = 0,
    
    @SerializedName("chapter_id")
    val chapterId: Int = 0,
    
    // Additional context for quiz termination
    @SerializedName("action")
    val action: String = "manual_end",
    
    @SerializedName("reason")
    val reason: String = "instructor_ended",
    
    @SerializedName("timestamp")
    val timestamp: String = System.currentTimeMillis().toString()
) : Serializable
