/*
 * Carries a login status string plus user roles, which default to null.
 */
package ai.zalrovo.board.models

data class LoginStatus(
    val login_status : String,
    val user_roles : List<String>? = null
)
