/*
 * Shows the drawer's lessons step for a classroom and fills it. A picked classroom loads through
 * TeacherLoadCallback, and the saved one loads through validateAndLoadTeachers. Both entry points
 * first call showTeachersStep and hand it themselves as the refresh action, so the refresh button
 * repeats exactly the same load with the same ids.
 */
package ai.zalrovo.board

import ai.zalrovo.board.network.RetrofitClient

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Looked up in drawersView on every access; nothing is cached.
 */
val FloatingWidgetService.teachersLoading: TextView
    get() = drawersView.findViewById(R.id.teachersLoading)

val FloatingWidgetService.teachersRecyclerView: RecyclerView
    get() = drawersView.findViewById(R.id.teachersRecyclerView)

/**
 * Today's lessons of a classroom: shows the lessons step and loads it through TeacherLoadCallback.
 * The refresh button loads it again.
 */
fun FloatingWidgetService.setupTeachersList(classroomId: Int, classroomStd: Int) {
    showTeachersStep { setupTeachersList(classroomId, classroomStd) }
    // The request runs asynchronously, and the step keeps its loading text until the callback acts
    // on the answer.
    RetrofitClient.apiService.getTeachers(classroomId).enqueue(TeacherLoadCallback(this, classroomId, classroomStd))
}

/**
 * At start, the saved classroom: checked against the server (validateAndLoadTeachers) on the
 * lessons step, whose refresh button checks again.
 */
fun FloatingWidgetService.loadSavedClassroom(classroomId: Int) {
    showTeachersStep { loadSavedClassroom(classroomId) }
    serviceScope.launch(Dispatchers.IO) { validateAndLoadTeachers(classroomId) }
}

private fun FloatingWidgetService.showTeachersStep(reload: () -> Unit) {
    currentDrawerState = FloatingWidgetService.DrawerState.TEACHERS
    showMainDrawer()
    drawersView.findViewById<View>(R.id.classroomsContainer).visibility = View.GONE
    drawersView.findViewById<View>(R.id.teachersContainer).visibility = View.VISIBLE
    drawersView.findViewById<View>(R.id.noTeachersMessage).visibility = View.GONE
    drawersView.findViewById<View>(R.id.defaultHeader).visibility = View.GONE
    drawersView.findViewById<View>(R.id.teacherHeader).visibility = View.VISIBLE
    drawersView.findViewById<TextView>(R.id.teacherClassroomTitle).text = formatClassroomTitle(currentClassroomName)
    // Replaces any earlier listener, so the button repeats the load of whichever entry point ran
    // last.
    drawersView.findViewById<View>(R.id.teacherRefreshBtn).setOnClickListener { reload() }
    // Set only on the first showing, so later refreshes reuse the same layout manager.
    if (teachersRecyclerView.layoutManager == null) teachersRecyclerView.layoutManager = LinearLayoutManager(this)
    teachersLoading.text = "Loading today's lessons…"
    teachersLoading.visibility = View.VISIBLE
    teachersRecyclerView.visibility = View.GONE
}

fun FloatingWidgetService.getCurrentDateString(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

fun FloatingWidgetService.formatClassroomTitle(classroomName: String?): String =
    "${classroomName.orEmpty()} · Today's lessons"

/**
 * Keeps a saved classroom that the server still lists as the current one.
 */
fun FloatingWidgetService.updatePersistedClassroom(prefs: SharedPreferences, classroomId: Int) {
    // The in-memory id is set before ClassroomIdPersist is built and invoked with the preferences.
    currentClassroomId = classroomId
    ClassroomIdPersist(prefs, classroomId)()
}
