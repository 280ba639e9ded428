/*
 * Builds EndQuizRequest objects for three ways a quiz can end: manual, automatic after every
 * question, and timeout. Each builder passes the identifiers through unchanged, leaving subject,
 * sub-subject and chapter at 0 unless given, and fixes its own action and reason pair. The
 * timestamp is the current epoch milliseconds as a decimal string, read when the builder is
 * called.
 */
package ai.zalrovo.board.models

/**
 * Factory for creating EndQuizRequest instances
 */
object EndQuizRequestFactory {
    
    /**
     * Creates a manual end request
     */
    fun createManualEnd(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int = 0,
        subjectSubId: Int = 0,
        chapterId: Int = 0
    ): EndQuizRequest {
        // The reason here is "instructor_ended_manually", not the constructor default
        // "instructor_ended", so a request built directly with defaults carries a different reason
        // than one from this builder.
        return EndQuizRequest(
            staffLessonId = staffLessonId,
            classroomId = classroomId,
            staffId = staffId,
            subjectId = subjectId,
            subjectSubId = subjectSubId,
            chapterId = chapterId,
            action = "manual_end",
            reason = "instructor_ended_manually",
            timestamp = System.currentTimeMillis().toString()
        )
    }
    
    /**
     * Creates an automatic end request when all questions are completed
     */
    fun createAutoEnd(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int = 0,
        subjectSubId: Int = 0,
        chapterId: Int = 0
    ): EndQuizRequest {
        // The "auto_end" action is paired with "all_questions_completed" for the case where the
        // quiz runs out of questions.
        return EndQuizRequest(
            staffLessonId = staffLessonId,
            classroomId = classroomId,
            staffId = staffId,
            subjectId = subjectId,
            subjectSubId = subjectSubId,
            chapterId = chapterId,
            action = "auto_end",
            reason = "all_questions_completed",
            timestamp = System.currentTimeMillis().toString()
        )
    }
    
    /**
     * Creates a timeout end request when the session times out
     */
    fun createTimeoutEnd(
        staffLessonId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int = 0,
        subjectSubId: Int = 0,
        chapterId: Int = 0
    ): EndQuizRequest {
        // The "timeout_end" action is paired with "session_timeout" as the reason.
        return EndQuizRequest(
            staffLessonId = staffLessonId,
            classroomId = classroomId,
            staffId = staffId,
            subjectId = subjectId,
            subjectSubId = subjectSubId,
            chapterId = chapterId,
            action = "timeout_end",
            reason = "session_timeout",
            timestamp = System.currentTimeMillis().toString()
        )
    }
}
