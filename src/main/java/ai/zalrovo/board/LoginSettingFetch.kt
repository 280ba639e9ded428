/*
 * Fetches the attendance setting for an institute and its academic year, then stores it on the
 * service from the main thread through LoginSettingUpdate.
 */
package ai.zalrovo.board

import ai.zalrovo.board.util.AttendanceSettingManager
import ai.zalrovo.board.util.InstituteData
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginSettingFetch(
    private val updatedData: InstituteData,
    private val service: FloatingWidgetService
) {
    suspend operator fun invoke() {
        try {
            val setting = AttendanceSettingManager
                .fetchSetting(updatedData.institute_id, updatedData.institute_academic_year_id)
            withContext(Dispatchers.Main) {
                LoginSettingUpdate(service, setting)()
            }
        } catch (e: Exception) {
            // A failed fetch is only logged, so the service keeps whatever attendance setting it
            // already had.
            Log.e("FloatingWidgetService", "Could not fetch attendance setting: ${e.message}")
        }
    }
}
