/*
 * Carries one institute's configuration as Gson reads it from JSON; every field is nullable, so a
 * key missing from the payload leaves that property null instead of failing the parse.
 */
package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName

/**
 * teach_mode and teachMode map to two separate JSON keys, so either one, both or neither may be
 * filled.
 */
data class InstituteConfig(
    @SerializedName("institute_config_id")
    val institute_config_id: Int?,
    @SerializedName("institute_academic_year_id")
    val institute_academic_year_id: Int?,
    val teach_mode: String?,
    val attendance_type: String?,
    val student_count: Int?,
    val weekday_number: Int?,
    val exam_subject_type: Int?,
    @SerializedName("institute_id")
    val institute_id: Int?,
    val storage_plan_id: Int?,
    val aws_attendance: Int?,
    @SerializedName("created_date")
    val created_date: String?,
    val timestamp: String?,
    val login_from: String?,
    val login_to: String?,
    val logout_from: String?,
    val logout_to: String?,
    val teachMode: String?
)
