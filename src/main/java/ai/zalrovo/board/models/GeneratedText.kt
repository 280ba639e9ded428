package ai.zalrovo.board.models

// Generated Content Models
data class GeneratedText(
    val text: String = "",
    val time: Int = 10,
    val day: String = "",
    val topics: List<Topic>? = null
)
