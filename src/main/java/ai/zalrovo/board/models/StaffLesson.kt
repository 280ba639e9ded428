/*
 * Holds one staff lesson record as an immutable value; every property is a required constructor
 * parameter, and the data class derives equality, hashing and copy from all of them.
 */
package ai.zalrovo.board.models

/**
 * Flags stay Int and dates stay String, so callers compare numbers and parse text themselves.
 */
data class StaffLesson(val publisher_lessonplan_id: Int,
                       val subject_id: Int,
                       val classroom_id: Int,
                       val staff_lesson_is_live: Int,
                       val staff_lesson_comments: String,
                       val staff_lesson_status: Int,
                       val staff_lesson_quiz_active: Int,
                       val staff_lesson_published: Int,
                       val staff_lesson_id: Int,
                       val staff_lesson_ended: Int,
                       val subject_sub_id: Int,
                       val staff_id: Int,
                       val chapter_id: Int,
                       val topic_id: Int,
                       val created_date: String,
                       val staff_lesson_topic: String,
                       val staff_lesson_is_cam: Int,
                       val timestamp: String
)
