package ai.zalrovo.board

import ai.zalrovo.board.FloatingWidgetService.DrawerState
import ai.zalrovo.board.models.ClassroomApiData
import android.content.Context

// Shows the teachers of the validated classroom, or clears the persisted classroom and
// falls back to the classroom picker when it no longer exists.
fun FloatingWidgetService.applyClassroomSelection(
    classroom: ClassroomApiData?,
    persistedClassroomId: Int
) {
    if (classroom != null) {
        currentClassroomId = persistedClassroomId
        // Name and section are joined with no separator, e.g. "10" and "A" give "10A".
        currentClassroomName = "${classroom.classroom_name}${classroom.classroom_section}"
        currentDrawerState = DrawerState.TEACHERS
        setupTeachersList(persistedClassroomId, classroom.classroom_std)
    } else {
        // The persisted classroom id is stale; remove it from disk.
        getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)
            .edit()
            .remove("classroomId")
            .remove("classroomName")
            .apply()
        currentDrawerState = DrawerState.CLASSROOMS
        setupClassroomsList()
    }
}
