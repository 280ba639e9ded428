/*
 * Holds one academic year of an institute as parsed by Gson. The start and end dates stay raw
 * strings and are not checked or converted, and every field is nullable, so a missing key simply
 * stays null.
 */
package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName

data class InstituteAcademicYear(
    @SerializedName("institute_academic_year_id") val institute_academic_year_id: Int?,
    @SerializedName("institute_id") val institute_id: Int?,
    val academic_year: String?,
    @SerializedName("academic_year_startdate") val academic_year_startdate: String?,
    @SerializedName("academic_year_enddate") val academic_year_enddate: String?,
    @SerializedName("academic_year_current") val academic_year_current: Int?,
    @SerializedName("created_date") val created_date: String?,
    val timestamp: String?
)
