package ai.zalrovo.board

/** One entry of the 3D panel: a lesson topic (LessonTopics) and the model asked for it. */
data class Diagram3D(
    val id: String,
    val name: String,
    val description: String,
    val category: String,
    val topic: String,
    val grade: String,
    val color: String,
    val modelId: String
)
