package ai.zalrovo.board.models

// Body of authenticate: the same credentials, answered with a JWT
data class JwtRequest(
    val username: String,
    val password: String
)
