/*
 * Groups a teacher's display strings with classroom, subject and lesson ids and chapter details.
 */
package ai.zalrovo.board.models

/**
 * Only the trailing status, chapter and time fields have defaults; both lesson times default to
 * null.
 */
data class Teacher(
    val id: Int,
    val name: String,
    val classroom: String,
    val subject: String,
    val subjectSubName: String,
    val avatarUrl: String,
    val classroomId: Int,
    val subjectId: Int,
    val subjectSubId: Int,
    val classroomStd: Int,
    val lessonId: Int,
    val timingIndex: Int,
    
    // Status
    val isCurrent: Boolean = false,
    
    val chapterName: String="",
    val chapterDay: Int = 0,
    val lessonStartTime: String? = null,
    val lessonEndTime: String? = null
)
