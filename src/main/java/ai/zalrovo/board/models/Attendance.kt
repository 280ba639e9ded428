/*
 * Immutable value holder with a single nullable integer, has_attended.
 */
package ai.zalrovo.board.models

data class Attendance(
    val has_attended: Int?
)
