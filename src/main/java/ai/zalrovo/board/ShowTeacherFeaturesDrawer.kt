/*
 * On the Main thread, hides the features drawer and shows the main drawer in its teachers state,
 * listing the teacher's classroom and storing its name before requesting focus.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.Teacher

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FloatingWidgetService.showTeacherFeaturesDrawer(teacher: Teacher) {
    withContext(Dispatchers.Main) {
        featuresDrawer.visibility = View.GONE
        mainDrawer.visibility = View.VISIBLE
        currentDrawerState = FloatingWidgetService.DrawerState.TEACHERS
        setupTeachersList(teacher.classroomId, teacher.classroomStd)
        currentClassroomName = teacher.classroom
        mainDrawer.requestFocus()
    }
}
