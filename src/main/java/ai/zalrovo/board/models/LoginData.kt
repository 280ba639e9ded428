/*
 * Bundles a required LoginStatus with nullable role-specific data and role names; no property has
 * a default.
 */
package ai.zalrovo.board.models

data class LoginData(
    val login_status: LoginStatus,
    val parent: ParentData?,
    val student: StudentData?,
    val staff: StaffData?,
    val institute: instData?,
    val hod: HodData?,
    val user_roles: List<String>?
)
