package ai.zalrovo.board.models

// Request bodies
data class EndQuestionRequest(
    val id: Int
)
