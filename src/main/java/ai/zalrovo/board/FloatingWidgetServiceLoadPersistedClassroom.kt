/*
 * Checks whether a saved classroom id still matches a classroom that the server lists for the
 * current institute. On a match it restores that classroom on the main thread; otherwise it
 * deletes the saved id and name. A failed response or a thrown error leaves the preferences
 * unchanged.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants

import android.content.SharedPreferences
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun FloatingWidgetService.loadPersistedClassroom(
    prefs: SharedPreferences,
    persistedClassroomId: Int
) {
    try {
        // execute() blocks until the reply arrives, so callers must run this off the main thread.
        val response = RetrofitClient.apiService.getClassrooms(Constants.INSTITUTE_DATA.institute_id).execute()
        if (response.isSuccessful) {
            val classroomApiResponse = response.body()
            val classrooms = classroomApiResponse?.data
            
            val matchingClassroom = classrooms?.find { 
                it.classroom_id == persistedClassroomId 
            }
            
            // A null body or null data list also ends up here and clears the saved values.
            if (matchingClassroom != null) {
                withContext(Dispatchers.Main) {
                    updatePersistedClassroom(prefs, persistedClassroomId)
                }
            } else {
                // The saved classroom no longer exists, so forget it
                prefs.edit()
                    .remove("classroomId")
                    .remove("classroomName")
                    .apply()
            }
        }
    } catch (e: Exception) {
        // Network and parsing errors are only logged here.
        Log.e("FloatingWidgetService", "Error loading persisted classroom: ${e.message}")
    }
}
