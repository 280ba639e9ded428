/*
 * Holds one classroom record with its subjects; snake_case property names match the payload keys
 * directly.
 */
package ai.zalrovo.board.models

data class ClassroomApiData(
    val classroom_color: String,
    val classroom_id: Int,
    val is_batch: Int,
    val classroom_section: String,
    val classroom_name: String,
    val classroom_std: Int,
    val subjects: List<SubjectApiData>,
    val created_date: String
)
