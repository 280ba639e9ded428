/*
 * Checks the classroom and today's-lessons drawers of the floating widget service against the test
 * server, and TeachersAdapter and TeacherLoadCallback directly. Each test starts from cleared
 * saved data, signs in and waits for three classrooms. It taps rows in lists laid out by hand so
 * their view holders exist. A restart is a freshly created service: it reads the saved classroom
 * id to skip the picker, falls back to the picker when the id is stale, and shows a retry message
 * on a server error.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.TeachersAdapter
import ai.zalrovo.board.models.Teacher
import ai.zalrovo.board.models.TeacherApiData
import ai.zalrovo.board.models.instData
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ClassroomsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The widget's preference file that holds the chosen classroomId and classroomName.
     */
    private val prefs = context.getSharedPreferences("FloatingWidgetPrefs", Context.MODE_PRIVATE)

    @Before
    fun clear() = Constants.clearSavedData(context)

    private fun FloatingWidgetService.list(id: Int) = drawersView.findViewById<RecyclerView>(id).apply {
        // An exact 1000 by 4000 px measure and layout make the RecyclerView bind rows, so
        // findViewHolderForAdapterPosition finds them.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 4000)
    }

    private fun FloatingWidgetService.row(id: Int, position: Int) = list(id).findViewHolderForAdapterPosition(position)!!.itemView

    private fun FloatingWidgetService.text(id: Int) = drawersView.findViewById<TextView>(id).text.toString()

    private fun signedIn() = signIn("asha.verma@riverside.example", "Chalk&Board25").also { service ->
        waitFor { service.list(R.id.classroomsRecyclerView).adapter?.itemCount == 3 }
    }

    /**
     * create() runs the service's start-up, which restores any saved classroom.
     */
    private fun restart() = Robolectric.buildService(FloatingWidgetService::class.java).create().get()

    @Test
    fun aPickedClassroomShowsTodaysLessonsRunningOneFirstAndLiveAndARestartGoesStraightThere() {
        val service = signedIn()
        assertEquals("Grade 8", service.row(R.id.classroomsRecyclerView, 0).findViewById<TextView>(R.id.className).text.toString())
        assertEquals("A", service.row(R.id.classroomsRecyclerView, 0).findViewById<TextView>(R.id.classSection).text.toString())
        service.row(R.id.classroomsRecyclerView, 0).performClick()

        waitFor { service.teachersRecyclerView.adapter?.itemCount == 3 }
        assertEquals(FloatingWidgetService.DrawerState.TEACHERS, service.currentDrawerState)
        assertEquals(301, service.currentClassroomId)
        assertEquals("Grade 8A · Today's lessons", service.text(R.id.teacherClassroomTitle))
        val first = service.row(R.id.teachersRecyclerView, 0)
        assertEquals("Asha Verma", first.findViewById<TextView>(R.id.teacherName).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.liveBadge).visibility)
        assertEquals(View.GONE, service.row(R.id.teachersRecyclerView, 1).findViewById<View>(R.id.liveBadge).visibility)
        // The cached list for classroom 301 also has the running lesson first.
        assertTrue(service.cachedTeachersMap[301]!!.first().isCurrent)
        // The picked classroom is saved so a restart can reopen it.
        assertEquals(301, prefs.getInt("classroomId", -1))

        service.row(R.id.teachersRecyclerView, 0).performClick()
        assertEquals(9001, service.selectedTeacher!!.lessonId)
        // Selecting a lesson alone shows no live bubble. It appears only after the class is marked
        // started for that teacher and the list refreshes.
        assertEquals(View.GONE, first.findViewById<View>(R.id.liveBubble).visibility)
        service.isClassStarted = true // the teacher started this lesson's class
        service.activeClassTeacher = service.selectedTeacher
        service.drawersView.findViewById<View>(R.id.teacherRefreshBtn).performClick()
        waitFor { service.teachersRecyclerView.visibility == View.VISIBLE &&
            service.row(R.id.teachersRecyclerView, 0).findViewById<View>(R.id.liveBubble).visibility == View.VISIBLE }
        assertEquals(View.GONE, service.row(R.id.teachersRecyclerView, 2).findViewById<View>(R.id.liveBubble).visibility)

        val again = restart()
        waitFor { again.teachersRecyclerView.adapter?.itemCount == 3 }
        assertEquals(301, again.currentClassroomId)
        // The picker stays hidden after a restart with a saved classroom.
        assertEquals(View.GONE, again.drawersView.findViewById<View>(R.id.classroomsContainer).visibility)
    }

    @Test
    fun aStaleSavedClassroomFallsBackToThePickerAndAServerErrorShowsRetryUntilRefresh() {
        signedIn()
        prefs.edit().putInt("classroomId", 999).putString("classroomName", "Gone").apply()
        val stale = restart()
        waitFor { stale.currentDrawerState == FloatingWidgetService.DrawerState.CLASSROOMS && stale.list(R.id.classroomsRecyclerView).adapter?.itemCount == 3 }
        // An unknown saved id removes both keys and brings back the picker.
        assertFalse(prefs.contains("classroomId") || prefs.contains("classroomName"))

        stale.row(R.id.classroomsRecyclerView, 2).performClick() // Grade 9 A has no lessons
        waitFor { stale.drawersView.findViewById<View>(R.id.noTeachersMessage).visibility == View.VISIBLE }
        assertEquals("No teachers for this classroom today", stale.text(R.id.noTeachersMessage))
        // A classroom without lessons is not saved.
        assertFalse(prefs.contains("classroomId"))

        prefs.edit().putInt("classroomId", 301).apply()
        // An institute id the server does not know makes the lessons request fail.
        Constants.updateFromStaffData(context, instData(institute_id = 999)) // the server doesn't know it
        val failing = restart()
        waitFor { failing.teachersLoading.text.startsWith("Couldn't load") }
        assertEquals(View.VISIBLE, failing.teachersLoading.visibility)
        // The saved classroom survives the failure, so refresh retries the same classroom once the
        // institute is valid.
        assertEquals(301, prefs.getInt("classroomId", -1))
        Constants.updateFromStaffData(context, instData(institute_id = 501))
        failing.drawersView.findViewById<View>(R.id.teacherRefreshBtn).performClick()
        waitFor { failing.teachersRecyclerView.adapter?.itemCount == 3 }
    }

    @Test
    fun aFailedOrNon2xxLessonsReplyLeavesAnEmptyListAndTheCachesAlone() {
        val service = signedIn()
        val callback = TeacherLoadCallback(service, 301, 8)
        val call = RetrofitClient.apiService.getTeachers(301)
        // A prior cache entry lets the test show that error replies neither replace nor add
        // entries.
        service.cachedTeachersMap[301] = emptyList()
        // A 500 and a thrown failure both leave an empty list with the spinner hidden.
        callback.onResponse(call, Response.error(500, "{}".toResponseBody(null)))
        assertEquals(0, service.teachersRecyclerView.adapter!!.itemCount)
        assertEquals(View.GONE, service.teachersLoading.visibility)
        service.teachersLoading.visibility = View.VISIBLE
        callback.onFailure(call, RuntimeException("offline"))
        assertEquals(0, service.teachersRecyclerView.adapter!!.itemCount)
        assertEquals(View.GONE, service.teachersLoading.visibility)
        assertEquals(listOf(301), service.cachedTeachersMap.keys.toList())
        assertFalse(service.cachedApiTeachersMap.containsKey(301))
    }

    private fun lesson(staff: Int, sub: Int, period: Int) =
        Teacher(staff, "T$staff", "8A", "S$sub", "S$sub", "", 301, 1, sub, 8, 9000 + period, period)

    /** The backend's times: India time marked as UTC. */
    private fun row(staff: Int, period: Int, fromMinutes: Int, toMinutes: Int): TeacherApiData {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // 19_800_000 ms is 5 h 30 min. Adding it and formatting as UTC gives India's wall time
        // with a Z suffix; fromMinutes -10 is ten minutes before now.
        fun at(minutes: Int) = format.format(Date(System.currentTimeMillis() + 19_800_000L + minutes * 60_000L))
        return TeacherApiData("", "T$staff", null, 1, period, 301, null, "", at(toMinutes), null, null, 9000 + period,
            "", null, null, 1, at(fromMinutes), staff, "", "", false, "", "")
    }

    @Test
    fun theAdapterDropsRepeatsAndPutsTheRunningLessonFirst() {
        // The third entry repeats the first one's staff, subject and period and is dropped.
        val teachers = listOf(lesson(1, 10, 1), lesson(2, 20, 2), lesson(1, 10, 1), lesson(3, 30, 3))
        val today = listOf(row(1, 1, -90, -45), row(2, 2, -10, 30), row(3, 3, 60, 90))
        val adapter = TeachersAdapter(teachers, today, onTeacherClick = { })
        // Only the second lesson's window, -10 to +30 minutes, contains now, so it moves first and
        // the rest keep their order.
        assertEquals(listOf(2, 1, 3), adapter.filteredTeachers.map { it.id })
        assertEquals(2, adapter.getActiveTeacher()!!.id)

        val none = TeachersAdapter(teachers, listOf(row(1, 1, -90, -45)), onTeacherClick = { })
        // With no running lesson, the order is the input's minus the repeat.
        assertEquals(listOf(1, 2, 3), none.filteredTeachers.map { it.id })
    }

    @Test
    fun aRowRecycledForALessonWithoutANameShowsTheFallbackCardWhichOpensNothing() {
        val opened = mutableListOf<Teacher>()
        val adapter = TeachersAdapter(listOf(lesson(1, 10, 1), lesson(2, 20, 2).copy(name = "")), emptyList()) { opened += it }
        val row = adapter.createViewHolder(FrameLayout(context), 0)
        adapter.bindViewHolder(row, 0)
        // Binding the nameless second lesson over the first checks that the recycled row is reset,
        // not left with the old name and click.
        adapter.bindViewHolder(row, 1)
        row.itemView.performClick()
        assertEquals("Unknown Teacher", row.name.text.toString())
        // The fallback card opens nothing, so the click callback never runs.
        assertEquals(emptyList<Teacher>(), opened)
    }
}
