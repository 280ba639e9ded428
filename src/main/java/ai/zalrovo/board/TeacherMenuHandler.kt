package ai.zalrovo.board

import ai.zalrovo.board.models.Teacher

/**
 * TeachersAdapter's isLive for the first fill of the lessons list: a row is live when the class
 * running on the service is this very slot (teacher and period).
 */
class TeacherMenuHandler(private val service: FloatingWidgetService) : (Teacher) -> Boolean {
    override fun invoke(teacher: Teacher): Boolean = service.isClassStarted &&
        service.activeClassTeacher?.let { it.id == teacher.id && it.timingIndex == teacher.timingIndex } == true
}

/**
 * TeachersAdapter's isLive for the filled list: every row of the running class's teacher and
 * subject counts as live; the adapter puts the bubble on one of them.
 */
class TeacherMenuCompactHandler(private val service: FloatingWidgetService) : (Teacher) -> Boolean {
    override fun invoke(teacher: Teacher): Boolean = service.isClassStarted &&
        service.activeClassTeacher?.let { it.id == teacher.id && it.subjectSubId == teacher.subjectSubId } == true
}
