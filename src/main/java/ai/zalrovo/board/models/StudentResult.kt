/*
 * Holds one student's selected option and result; Serializable so instances can be passed whole.
 */
package ai.zalrovo.board.models

import java.io.Serializable

data class StudentResult(
    val student_id: Int,
    val student_name: String = "",
    val student_image: String = "",
    val selected_option: Int,
    val result: String = ""
) : Serializable
