package ai.zalrovo.board.models

// Body of user/do-login
data class LoginRequest(
    val email: String,
    val password: String
)
