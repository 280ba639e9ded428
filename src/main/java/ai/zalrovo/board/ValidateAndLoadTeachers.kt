package ai.zalrovo.board

import ai.zalrovo.board.FloatingWidgetService.DrawerState
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Validates a classroom id persisted from a previous session against the live server
// before committing to the Teachers view.
suspend fun FloatingWidgetService.validateAndLoadTeachers(persistedClassroomId: Int) {
    try {
        // execute() blocks, so this must run off the main thread; only the UI updates below switch
        // to Main.
        val response = RetrofitClient.apiService.getClassrooms(
            Constants.INSTITUTE_DATA.institute_id
        ).execute()

        if (response.isSuccessful) {
            // A null body, null data or a missing id all yield null, which clears the persisted
            // classroom.
            val classroom = response.body()?.data?.firstOrNull {
                it.classroom_id == persistedClassroomId
            }
            // UI changes happen on the main thread
            withContext(Dispatchers.Main) {
                applyClassroomSelection(classroom, persistedClassroomId)
            }
        } else {
            // Server failure: show a retry instead of sending the teacher back to the classroom picker.
            withContext(Dispatchers.Main) {
                showTeachersLoadError()
            }
        }
    } catch (e: Exception) {
        // Exceptions also show the retry state and keep the persisted classroom.
        withContext(Dispatchers.Main) {
            showTeachersLoadError()
        }
    }
}

/**
 * Stays on Teachers with the list hidden, so only the retry message shows.
 */
private fun FloatingWidgetService.showTeachersLoadError() {
    currentDrawerState = DrawerState.TEACHERS
    teachersLoading.text = "Couldn't load today's lessons. Tap refresh to retry."
    teachersLoading.visibility = View.VISIBLE
    teachersRecyclerView.visibility = View.GONE
}
