/*
 * Holds one slide record as an immutable value, keyed by staff_lesson_slide_id and carrying the
 * same staff_lesson_id field name as StaffLesson.
 */
package ai.zalrovo.board.models

/**
 * Path, name and type are unparsed Strings, while size is an Int.
 */
data class StaffLessonSlide(val staff_lesson_slide_id: Int,
                            val staff_lesson_id: Int,
                            val lpbpab_id: Int,
                            val staff_id: Int,
                            val classroom_id: Int,
                            val academic_year_id: Int,
                            val subject_sub_id: Int,
                            val staff_lesson_slide_path: String,
                            val staff_lesson_slide_name: String,
                            val staff_lesson_slide_type: String,
                            val staff_lesson_slide_size: Int,
                            val created_date: String,
                            val timestamp: String
)
