/*
 * Handles the Retrofit reply for a classroom's teachers. On success it builds one Teacher per
 * entry in today's lessons and marks the entry the adapter reports as active. It moves that entry
 * to the front, caches the list per classroom on the service, saves the cache date and fills the
 * teacher list and header views. An unsuccessful status or a transport failure hides the loader
 * and shows an empty list.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.TeachersAdapter
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.TeacherApiResponse

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * classroomId keys the service caches and the saved preference. classroomStd is copied into every
 * Teacher as given, not read from the API entries.
 */
class TeacherLoadCallback(
    private val service: FloatingWidgetService,
    private val classroomId: Int,
    private val classroomStd: Int
) : Callback<TeacherApiResponse> {

    override fun onResponse(
        call: Call<TeacherApiResponse>,
        response: Response<TeacherApiResponse>
    ) {
        service.teachersLoading.visibility = View.GONE
        if (response.isSuccessful) {
            // A missing body or data leaves fullTeachers empty, which ends in the no-teachers
            // message further down.
            val body = response.body()?.data
            val fullTeachers = mutableListOf<Teacher>()
            if (body != null) {
                // Entries keep API order, and a null today list yields none. A missing photo
                // becomes an empty string, and a missing chapter gives an empty name and day 0.
                for (apiData in body.today ?: emptyList()) {
                    val lesson = Teacher(
                        id = apiData.staff_id,
                        name = apiData.staff_name,
                        classroom = apiData.class_name,
                        subject = apiData.subject_sub_name.toString(),
                        subjectSubName = apiData.subject_sub_name,
                        avatarUrl = apiData.staff_photo ?: "",
                        classroomId = apiData.classroom_id,
                        subjectId = apiData.subject_id,
                        subjectSubId = apiData.subject_sub_id,
                        classroomStd = classroomStd,
                        lessonId = apiData.lesson_id,
                        timingIndex = apiData.timing_index,
                        chapterName = apiData.chapter?.chapter_name ?: "",
                        chapterDay = apiData.chapter?.day ?: 0,
                        lessonStartTime = apiData.lesson_start_time,
                        lessonEndTime = apiData.lesson_end_time
                    )
                    fullTeachers.add(lesson)
                }
            }
            val todayTeachers = body?.today ?: emptyList()
            // This adapter gets a no-op click handler and is never attached to a view; it is built
            // only to call getActiveTeacher.
            val activeTeacher = TeachersAdapter(
                fullTeachers, todayTeachers, service.isDarkTheme,
                onTeacherClick = { }
            ).getActiveTeacher()

            // A teacher is flagged only when both id and timingIndex match. For example, staff id
            // 7 teaching at timingIndex 2 and 5, with the active one at 5, flags only the second
            // entry.
            val processedTeachers = fullTeachers.map { teacher ->
                val isActive = activeTeacher != null && activeTeacher.id == teacher.id &&
                              activeTeacher.timingIndex == teacher.timingIndex
                teacher.copy(isCurrent = isActive)
            }.toMutableList()

            // remove deletes the first element equal to the flagged copy, and the copy is then
            // inserted at index 0, so [A, B*, C] becomes [B*, A, C].
            if (activeTeacher != null) {
                // The list holds the active teacher already marked as active
                processedTeachers.remove(activeTeacher.copy(isCurrent = true))
                processedTeachers.add(0, activeTeacher.copy(isCurrent = true))

            }
            // Both caches are overwritten on every successful load for this classroom, and the
            // date saved just after is stored alongside them.
            service.cachedTeachersMap[classroomId] = processedTeachers
            service.cachedApiTeachersMap[classroomId] = body?.today ?: emptyList()

            service.getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE).edit()
                .putString("cacheDate", service.getCurrentDateString())
                .apply()

            // Show the teachers list
            service.teachersRecyclerView.visibility = View.VISIBLE
            // This adapter uses TeacherMenuHandler; when the list is not empty it is replaced
            // below by one using TeacherMenuCompactHandler.
            service.teachersRecyclerView.adapter = TeachersAdapter(
                processedTeachers,
                body?.today ?: emptyList(),
                service.isDarkTheme,
                isLive = TeacherMenuHandler(service),
                onTeacherClick = { teacher ->
                    service.selectTeacherAndLoadPlan(teacher)
                }
            )
            service.teachersRecyclerView.requestFocus()
            service.applyTheme(service.isDarkTheme)
            service.drawersView.findViewById<LinearLayout>(R.id.defaultHeader).visibility = View.GONE
            service.drawersView.findViewById<LinearLayout>(R.id.teacherHeader).visibility = View.VISIBLE
            val classroomTitle = service.drawersView.findViewById<TextView>(R.id.teacherClassroomTitle)
            classroomTitle.text = service.formatClassroomTitle(service.currentClassroomName)

            if (processedTeachers.isNotEmpty()) {
                service.teachersRecyclerView.visibility = View.VISIBLE
                service.teachersRecyclerView.adapter = TeachersAdapter(
                    processedTeachers,
                    body?.today ?: emptyList(),
                    service.isDarkTheme,
                    isLive = TeacherMenuCompactHandler(service),
                    onTeacherClick = { teacher ->
                        service.selectTeacherAndLoadPlan(teacher)
                    }
                )
                service.applyTheme(service.isDarkTheme)
                // The classroom id and name are saved to preferences only when at least one
                // teacher was found.
                service.getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE).edit()
                    .putInt("classroomId", classroomId)
                    .putString("classroomName", service.currentClassroomName)
                    .apply()
            } else {
                // With no teachers, the message gets fixed grey-on-dark colours whatever
                // isDarkTheme is set to.
                service.teachersRecyclerView.visibility = View.GONE
                val noTeachersMsg = service.drawersView.findViewById<TextView>(R.id.noTeachersMessage)
                noTeachersMsg.text = "No teachers for this classroom today"
                noTeachersMsg.visibility = View.VISIBLE
                noTeachersMsg.setTextColor(Color.parseColor("#AAAAAA"))
                noTeachersMsg.setBackgroundColor(Color.parseColor("#1E1E1E"))
            }

        } else {
            // An unsuccessful status shows an empty list and leaves the caches and preferences
            // unchanged.
            service.teachersRecyclerView.visibility = View.VISIBLE
            service.teachersRecyclerView.adapter = TeachersAdapter(
                emptyList(), emptyList(), service.isDarkTheme,
                onTeacherClick = { }
            )
        }
    }
    /**
     * A network or conversion failure is shown the same way as an unsuccessful status: loader
     * hidden, empty list, no cache update.
     */
    override fun onFailure(call: Call<TeacherApiResponse>, t: Throwable) {
        service.teachersLoading.visibility = View.GONE
        service.teachersRecyclerView.visibility = View.VISIBLE
        service.teachersRecyclerView.adapter = TeachersAdapter(
            emptyList(), emptyList(), service.isDarkTheme,
            onTeacherClick = { }
        )
    }
}
