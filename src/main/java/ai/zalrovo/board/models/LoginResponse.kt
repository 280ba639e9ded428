/*
 * Wraps LoginData with a message, status code and Long timestamp; every property must be supplied.
 */
package ai.zalrovo.board.models

data class LoginResponse(
    val data: LoginData,
    val message: String,
    val statusCode: Int,
    val timestamp: Long
)
