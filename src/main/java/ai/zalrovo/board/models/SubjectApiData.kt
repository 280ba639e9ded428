/*
 * Carries subject and sub ids with their names; all four fields are required.
 */
package ai.zalrovo.board.models

data class SubjectApiData(
    val subject_id: Int,
    val subject_sub_id: Int,
    val subject_name: String,
    val subject_sub_name: String
)
