package ai.zalrovo.board.models

// Feature Model
data class Feature(
    val id: Int,
    val name: String,
    val icon: String
)
