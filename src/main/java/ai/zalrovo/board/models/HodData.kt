/*
 * Holds an institute record parsed by Gson: institute, board, academic-year and role ids, plus a
 * nested academic year and config. Every field is nullable, so a missing JSON key becomes null
 * rather than failing. toInstData copies a subset into instData, and hasData checks whether a real
 * institute id arrived.
 */
package ai.zalrovo.board.models

import com.google.gson.annotations.SerializedName

data class HodData(
    @SerializedName("institute_logo") val institute_logo: String?,
    @SerializedName("institute_academic_year_id") val institute_academic_year_id: Int?,
    @SerializedName("institute_id") val institute_id: Int?,
    @SerializedName("institute_name") val institute_name: String?,
    @SerializedName("user_role_id") val user_role_id: Int?,
    @SerializedName("institute_board_id") val institute_board_id: Int?,
    @SerializedName("institute_board_name") val institute_board_name: String?,
    val academic_year: String?,
    @SerializedName("role_id") val role_id: Int?,
    @SerializedName("institute_admin_id") val institute_admin_id: Int?,
    @SerializedName("institute_type_id") val institute_type_id: Int?,
    @SerializedName("institute_academic_year") val institute_academic_year: InstituteAcademicYear?,
    @SerializedName("institute_config") val institute_config: InstituteConfig?
) {
    /**
     * Passes eight values by position, so their order must match instData's constructor. The role
     * ids, the nested year and the config are not carried over.
     */
    fun toInstData(): instData {
        return instData(
            institute_name,
            institute_id,
            institute_board_id,
            institute_board_name,
            academic_year,
            institute_academic_year_id,
            institute_type_id,
            institute_logo

        )
    }
    fun hasData(): Boolean{
        // Null, zero or negative ids all count as no data; for example, institute_id 0 returns
        // false.
        return institute_id!=null && institute_id>0
    }
}
