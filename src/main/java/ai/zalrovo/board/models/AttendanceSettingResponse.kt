package ai.zalrovo.board.models

// Wrapper for the API response
data class AttendanceSettingResponse(
    val data: List<AttendanceSettingData>
)
