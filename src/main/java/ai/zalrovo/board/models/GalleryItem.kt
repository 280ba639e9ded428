package ai.zalrovo.board.models

// Gallery Asset Model
data class GalleryItem(
    val id: Int,
    val name: String,
    val type: String,
    val url: String,
    val thumbnailUrl: String? = null
)
