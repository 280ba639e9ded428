/*
 * Immutable attendance-setting record whose every field has a default, so no-argument construction
 * works.
 */
package ai.zalrovo.board.models

/**
 * Integers default to 0 except attendance_auto_selection, which is 1; the four time strings
 * default to null.
 */
data class AttendanceSettingData(
    val institute_attendance_setting_id: Int = 0,
    val institute_id: Int = 0,
    val institute_academic_year_id: Int = 0,
    val attendance_manual_choice: Int = 0,
    val attendance_manual_selection: Int = 0,
    val attendance_auto_selection: Int = 1,
    val login_from: String? = null,
    val login_to: String? = null,
    val logout_from: String? = null,
    val logout_to: String? = null
)
