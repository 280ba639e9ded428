/*
 * Pairs a required Student with an Attendance that may be null.
 */
package ai.zalrovo.board.models

data class AttendanceResponse(
    val student: Student,
    val attendance: Attendance?
)
