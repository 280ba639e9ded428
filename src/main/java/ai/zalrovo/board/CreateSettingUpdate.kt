/*
 * Replaces the service's in-memory attendance setting with the given one, without persisting it.
 */
package ai.zalrovo.board

import ai.zalrovo.board.util.AttendanceSetting

class CreateSettingUpdate(
    private val service: FloatingWidgetService,
    private val setting: AttendanceSetting
) {
    operator fun invoke() {
            service.attendanceSetting = setting
        }
}
