/*
 * Splits a teacher's lesson entries into separate lists for today and tomorrow.
 */
package ai.zalrovo.board.models

data class TeacherApiDataWrapper(
    val today: List<TeacherApiData>,
    val tomorrow: List<TeacherApiData>
)
