/*
 * Holds institute profile fields, each nullable and null by default, with a check on whether an
 * institute id is present.
 */
package ai.zalrovo.board.models

data class instData(
    val institute_name: String? = null,
    val institute_id: Int? = null,
    val institute_board_id: Int? = null,
    val institute_board_name: String? = null,
    val academic_year: String? = null,
    val institute_academic_year_id: Int? = null,
    val institute_type_id: Int? = null,
    val institute_logo: String? = null
){
    /**
     * Check if institute data is available
     */
    fun hasData(): Boolean {
        // Null, zero and negative ids all return false, so 7 gives true and 0 gives false.
        return institute_id != null && institute_id > 0
    }
}
