/*
 * Authentication reply whose token may be null when none comes back.
 */
package ai.zalrovo.board.models

data class JwtResponse(
    val token: String?
)
