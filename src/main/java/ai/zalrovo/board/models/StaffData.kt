/*
 * Holds a staff member's profile with every field nullable, and hasData judges presence by the
 * institute id alone.
 */
package ai.zalrovo.board.models

data class StaffData(
    val staff_name: String?,
    val address: String?,
    val institute_academic_year_id: Int?,
    val institute_id: Int?,
    val expertise: String?,
    val staff_photo: String?,
    val institute_board_id: Int?,
    val staff_phone: String?,
    val staff_id: Int?,
    val employee_id: String?,
    val date_of_joining: String?,
    val staff_email: String?,
    val institute_photo: String?,
    val institute_type_id: Int?
) {
    // Helper function to check if response has data
    fun hasData(): Boolean {
        // The null check lets the comparison use institute_id as an Int, so null, 0 or -3 give
        // false and 7 gives true.
        return this.institute_id != null && institute_id > 0
    }
}
