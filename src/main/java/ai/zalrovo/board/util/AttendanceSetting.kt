package ai.zalrovo.board.util

/**
 * Data class mirroring the fields we care about from the
 * get-institute-attendance-setting API response.
 */
data class AttendanceSetting(
    val manualChoice: Int,
    val manualSelection: Int,   // 0 = Class Teacher only, otherwise all teachers
    val autoSelection: Int
)
