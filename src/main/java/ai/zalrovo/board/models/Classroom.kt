/*
 * Immutable classroom record of five non-null fields, compared by value as a data class.
 */
package ai.zalrovo.board.models

data class Classroom(
    val id: Int,
    val name: String,
    val section: String,
    val grade: String,
    val classroomStd: Int
)
