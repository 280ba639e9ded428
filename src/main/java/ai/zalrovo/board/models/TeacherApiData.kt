/*
 * Holds one timetable lesson entry for a teacher as an immutable value type, combining date and
 * timing, subject, classroom, staff and lesson details.
 */
package ai.zalrovo.board.models

/**
 * Properties with a null default can be omitted when constructing. staff_photo is nullable but has
 * no default, so it must always be passed. staff_lesson is typed Any?, so its shape is not fixed
 * here.
 */
data class TeacherApiData(
    val date             : String,
    val staff_name       : String,
    val timing_id        : Int? = null,
    val subject_id       : Int,
    val timing_index     : Int,
    val classroom_id     : Int,
    val chapter          : ChapterData? = null,
    val subject_type     : String,
    val lesson_end_time  : String? = null,
    val staff_lesson     : Any? = null,
    val current_class    : Boolean? = null,
    val lesson_id        : Int,
    val subject_sub_name : String,
    val staff_photo      : String?,
    val current_time_status : String? = null,
    val subject_sub_id   : Int,
    val lesson_start_time: String? = null,
    val staff_id         : Int,
    val subject_name     : String,
    val time_to_go       : String,
    val is_current       : Boolean,
    val day              : String,
    val class_name       : String


)
