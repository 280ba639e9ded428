/*
 * Holds one lesson-plan record; every property has a default, so an instance can be built with no
 * arguments.
 */
package ai.zalrovo.board.models

/**
 * Ids and counters default to 0 rather than null, so an absent value reads the same as a real 0.
 */
data class LessonPlanItem(
    val icc_id: Int = 0,
    val institute_id: Int = 0,
    val institute_academic_year_id: Int = 0,
    val classroom_std: Int = 0,
    val staff_id: Int = 0,
    val subject_id: Int = 0,
    val subject_sub_id: Int = 0,
    val chapter_id: Int = 0,
    val topic_id: Int = 0,
    val lpbpab_id: Int = 0,
    val generated_text: String = "",
    val icc_day: Int = 0,
    val icc_status: Int = 0,
    val active_status: Int = 0,
    val created_user_id: Int = 0,
    val created_date: String? = null,
    val modified_user_id: Int = 0,
    val timestamp: String? = null,
    val icc_tracking: IccTracking? = null,
    val lpbpab_name: String = ""
)
