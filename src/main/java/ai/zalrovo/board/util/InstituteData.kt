/*
 * Immutable snapshot of institute and academic-year details that Constants replaces wholesale on
 * every login, load or clear.
 */
package ai.zalrovo.board.util

data class InstituteData(
    val institute_id: Int,
    val institute_board_id: Int,
    val institute_logo: String,
    val institute_board_name: String,
    val academic_year: String,
    val institute_academic_year_id: Int,
    val institute_name: String,
    val institute_type_id: Int
)
