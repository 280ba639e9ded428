package ai.zalrovo.board

import ai.zalrovo.board.util.AttendanceSetting

class LoginSettingUpdate(
    private val service: FloatingWidgetService,
    private val setting: AttendanceSetting
) {
    /**
     * Replaces the service's setting in memory; nothing is persisted.
     */
    operator fun invoke() {
            // Store the freshly fetched setting in memory
            service.attendanceSetting = setting
        }
}
