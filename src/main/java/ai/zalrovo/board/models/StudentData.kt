/*
 * Wraps one optional student id; its null default allows StudentData() with no argument.
 */
package ai.zalrovo.board.models

data class StudentData(val student_id:Int? =null)
