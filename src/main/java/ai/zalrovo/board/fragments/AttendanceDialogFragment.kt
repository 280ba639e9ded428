/*
 * Shows a full-screen dialog for marking one lesson's attendance as a six-column grid of students,
 * where tapping a student toggles between absent and present. When the view is created it reads
 * the lesson identifiers from the arguments, fetches the roster from the attendance API, sorts it
 * by roll number and fills the absent set either from SharedPreferences or from the API's
 * has_attended flags. The shared state is absentStudentIds: the adapter is built with it,
 * updateCounts derives both totals from it, and every change saves it under a key built from date,
 * classroom, subject, sub-subject and lesson. A toggle updates local state, storage and UI first,
 * then sends the change to the server and reverses it if the call fails or throws.
 */
package ai.zalrovo.board.fragments

import ai.zalrovo.board.R
import ai.zalrovo.board.adapters.AttendanceAdapter
import ai.zalrovo.board.models.AttendanceResponse
import ai.zalrovo.board.models.Student
import ai.zalrovo.board.network.RetrofitClient

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Theme and lesson identifiers come from the arguments bundle; the identifiers are passed from
 * method to method as parameters rather than kept in fields.
 */
class AttendanceDialogFragment : DialogFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var titleText: TextView
    private lateinit var closeButton: Button
    private lateinit var attendanceAdapter: AttendanceAdapter
    /**
     * Roster sorted by roll number; it stays empty until a fetch succeeds, so the grid and the
     * total are empty before then.
     */
    private var attendanceList: List<AttendanceResponse> = emptyList()
    /**
     * Ids of students marked absent; a student counts as present exactly when their id is missing
     * here. Merge, toggle and rollback all change this one instance in place, and this same
     * instance is handed to the adapter.
     */
    private val absentStudentIds = mutableSetOf<Int>()
    private lateinit var presentCountText: TextView
    private lateinit var absentCountText: TextView
    private lateinit var dateText: TextView
    /**
     * Dark is used when the argument is missing.
     */
    private var isDarkTheme: Boolean = true

    private val colorBgDeep = 0xFF1A1915.toInt()
    private val colorBgPage = 0xFFF5F4EF.toInt()
    private val colorInkInvert = 0xFFF5F4EF.toInt()
    private val colorInkDefault = 0xFF1A1915.toInt()

    /**
     * One preferences file holds the absent sets of every lesson; only the key tells them apart.
     */
    private val PREFS_NAME = "attendance_prefs"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog)
        // A null arguments bundle also falls back to dark.
        isDarkTheme = arguments?.getBoolean("is_dark_theme", true) ?: true
        val intent = Intent("ai.zalrovo.board.CLOSE_DRAWER")
        context?.sendBroadcast(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_attendance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.attendanceRecyclerView)
        titleText = view.findViewById(R.id.titleText)
        closeButton = view.findViewById(R.id.closeButton)
        presentCountText = view.findViewById(R.id.presentCountText)
        absentCountText = view.findViewById(R.id.absentCountText)
        dateText = view.findViewById(R.id.dateText)

        // Must run after the findViewById calls, since applyTheme reads the lateinit views and
        // would throw before they are set.
        applyTheme(view)

        val columnCount = 6
        val layoutManager = GridLayoutManager(context, columnCount)
        recyclerView.layoutManager = layoutManager

        // Bundle.getInt already returns 0 for a missing key, and the elvis covers a null bundle,
        // so an absent id is 0 either way.
        val classroomId = arguments?.getInt("classroom_id") ?: 0
        val staffId = arguments?.getInt("staff_id") ?: 0
        val subjectId = arguments?.getInt("subject_id") ?: 0
        val subjectSubId = arguments?.getInt("subject_sub_id") ?: 0
        val lessonId = arguments?.getInt("lesson_id") ?: 0
        val attdDate = arguments?.getString("attd_date") ?: "2025-06-06"

        // Shows the device's current date, not attdDate; only attdDate reaches the API and the
        // storage keys.
        setupCorrectTodaysDate()
        titleText.text = "Mark Attendance"
        // Finishes the hosting activity instead of only dismissing the dialog.
        closeButton.setOnClickListener { activity?.finish() }

        loadAttendanceState(attdDate, classroomId, subjectId, subjectSubId, lessonId)

        // fetch from API and merge with local state
        fetchAttendanceList(classroomId, staffId, subjectId, subjectSubId, lessonId, attdDate)
    }

    /**
     * Dark mode pairs the deep background with inverted ink, light mode the page background with
     * default ink; the grid gets its own background. A root view that is not a ViewGroup keeps its
     * background.
     */
    private fun applyTheme(view: View) {
        val backgroundColor = if (isDarkTheme) colorBgDeep else colorBgPage
        val textColor = if (isDarkTheme) colorInkInvert else colorInkDefault
        val recyclerBackgroundColor = if (isDarkTheme) 0xFF24231E.toInt() else 0xFFFFFFFF.toInt()

        (view as? ViewGroup)?.setBackgroundColor(backgroundColor)
        titleText.setTextColor(textColor)
        dateText.setTextColor(textColor)
        recyclerView.setBackgroundColor(recyclerBackgroundColor)
    }

    private fun setupCorrectTodaysDate() {
        try {
            // Get CORRECT current date from system
            val calendar = Calendar.getInstance()

            val dayNames = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
            val monthNames = arrayOf("January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December")

            val dayOfWeek = dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1] // Calendar is 1-based
            // MONTH is already zero-based, so January is 0 and indexes monthNames directly.
            val month = monthNames[calendar.get(Calendar.MONTH)]
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val year = calendar.get(Calendar.YEAR)

            // Produces "Weekday, Month D, YYYY" with the day not zero-padded.
            val formattedDate = "$dayOfWeek, $month $day, $year"
            dateText.text = formattedDate

            // Debug log
            Log.d("DateFix", "=== CORRECT DATE DEBUG ===")
            Log.d("DateFix", "System date: ${calendar.time}")
            Log.d("DateFix", "Formatted date: $formattedDate")
            Log.d("DateFix", "Day of week: $dayOfWeek")
            Log.d("DateFix", "Day of month: $day")
            Log.d("DateFix", "Month: $month")
            Log.d("DateFix", "Year: $year")
            Log.d("DateFix", "=== END DATE DEBUG ===")

        } catch (e: Exception) {
            Log.e("DateFix", "Error setting date: ${e.message}")
            // Any failure above leaves a plain label instead of a blank field.
            dateText.text = "Today"
        }
    }

    private fun updateCounts() {
        // Present is derived, not counted: 30 roster entries with 3 absent ids show 27 and 3.
        val totalStudents = attendanceList.size
        val absentCount = absentStudentIds.size
        val presentCount = totalStudents - absentCount

        presentCountText.text = "$presentCount"
        absentCountText.text = "$absentCount"
    }

    /**
     * Fetches the roster, then on the main thread sorts it, merges the absent set, builds the
     * adapter and refreshes counts; on failure it still builds the grid and counts from whatever
     * is in attendanceList.
     */
    private fun fetchAttendanceList(classroomId: Int, staffId: Int, subjectId: Int, subjectSubId: Int, lessonId: Int, attdDate: String) {
        // Tied to the view: closing or recreating the dialog cancels the request, and a new view
        // fetches again.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.attendanceApiService.getAttendance(
                    classroomId = classroomId,
                    staffId = staffId,
                    subjectId = subjectId,
                    subjectSubId = subjectSubId,
                    lessonId = lessonId,
                    attendanceDate = attdDate
                )
                withContext(Dispatchers.Main) {
                    // Roll numbers are strings; non-numeric ones sort last. For "10", "2", "B",
                    // "1" the order is 1, 2, 10, B, and sortedBy is stable, so several non-numeric
                    // entries keep the server's order.
                    attendanceList = response.sortedBy { it.student.roll_no.toIntOrNull() ?: Int.MAX_VALUE }

                    // MERGE API state with local state - local state takes priority
                    mergeAttendanceStateFromAPI(attdDate, classroomId, subjectId, subjectSubId, lessonId)

                    // Built after the merge so the adapter starts with the merged absent set.
                    setupRecyclerView(classroomId, staffId, subjectId, subjectSubId, lessonId, attdDate)
                    updateCounts()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.e("AttendanceDialogFragment", "Error fetching attendance: ${e.message}", e)
                    Toast.makeText(context, "Error fetching attendance: ${e.message}", Toast.LENGTH_SHORT).show()
                    // Without a roster the grid is empty and the counts reflect only the current
                    // set.
                    setupRecyclerView(classroomId, staffId, subjectId, subjectSubId, lessonId, attdDate)
                    updateCounts()
                }
            }
        }
    }

    /**
     * Local storage wins over the server: the API flags are used only when nothing non-empty is
     * stored for this lesson.
     */
    private fun mergeAttendanceStateFromAPI(attdDate: String, classroomId: Int, subjectId: Int, subjectSubId: Int, lessonId: Int) {
        val localAbsentIds = loadAttendanceState(attdDate, classroomId, subjectId, subjectSubId, lessonId)

        // A missing key and a stored empty string both load as empty, so a lesson saved with
        // nobody absent is filled from the API again on the next open.
        if (localAbsentIds.isNotEmpty()) {
            // Use local state if it exists
            absentStudentIds.clear()
            absentStudentIds.addAll(localAbsentIds)
        } else {
            // Initialize from API only if no local state exists
            absentStudentIds.clear()
            for (item in attendanceList) {
                val student = item.student
                val attendance = item.attendance
                // A student with no attendance record is treated as present.
                val hasAttended = attendance?.has_attended ?: 1
                // has_attended = 0 means ABSENT, has_attended = 1 means PRESENT
                if (hasAttended == 0) {
                    absentStudentIds.add(student.student_id)
                }
                Log.d("AttendanceInit", "${student.student_name} (${student.roll_no}) = ${if (hasAttended == 0) "ABSENT" else "PRESENT"}")
            }

            // Save this initial state
            saveAttendanceState(attdDate, classroomId, subjectId, subjectSubId, lessonId)
        }

        Log.d("AttendanceInit", "Total students: ${attendanceList.size}, Absent: ${absentStudentIds.size}, Present: ${attendanceList.size - absentStudentIds.size}")
    }

    /**
     * Errors are logged and swallowed, so a failed save never stops a toggle or a rollback.
     */
    private fun saveAttendanceState(attdDate: String, classroomId: Int, subjectId: Int, subjectSubId: Int, lessonId: Int) {
        try {
            val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // With classroom 3, subject 5, sub-subject 0 and lesson 9 the key is
            // "absent_students_<attdDate>_3_5_0_9"; loadAttendanceState must build it identically.
            val key = "absent_students_${attdDate}_${classroomId}_${subjectId}_${subjectSubId}_${lessonId}"
            // A set {12, 15} is stored as "12,15"; an empty set as an empty string.
            val absentIdsString = absentStudentIds.joinToString(",")
            editor.putString(key, absentIdsString)
            editor.apply()
            Log.d("AttendanceState", "Saved absent students for $key: $absentIdsString")
        } catch (e: Exception) {
            Log.e("AttendanceState", "Error saving state: ${e.message}")
        }
    }

    private fun loadAttendanceState(attdDate: String, classroomId: Int, subjectId: Int, subjectSubId: Int, lessonId: Int): Set<Int> {
        // requireContext throws when the fragment is detached; the catch turns that into an empty
        // set.
        return try {
            val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val key = "absent_students_${attdDate}_${classroomId}_${subjectId}_${subjectSubId}_${lessonId}"
            val absentIdsString = prefs.getString(key, "") ?: ""

            if (absentIdsString.isNotEmpty()) {
                // Entries that are not integers are dropped: "12,x,15" gives {12, 15}.
                absentIdsString.split(",").mapNotNull { it.toIntOrNull() }.toSet()
            } else {
                emptySet()
            }
        } catch (e: Exception) {
            Log.e("AttendanceState", "Error loading state: ${e.message}")
            emptySet()
        }
    }

    private fun setupRecyclerView(classroomId: Int, staffId: Int, subjectId: Int, subjectSubId: Int, lessonId: Int, attdDate: String) {
        // A new adapter is built on each fetch; its tap callback carries the lesson ids so
        // markStudentAttendance can persist and send the change.
        attendanceAdapter = AttendanceAdapter(attendanceList, absentStudentIds, isDarkTheme) { student ->
            markStudentAttendance(student, classroomId, staffId, subjectId, subjectSubId, lessonId, attdDate)
        }
        recyclerView.adapter = attendanceAdapter
    }

    /**
     * Flips one student optimistically, saves and redraws at once, then confirms with the server
     * and reverses the flip on a failed response or exception.
     */
    private fun markStudentAttendance(student: Student, classroomId: Int, staffId: Int, subjectId: Int, subjectSubId: Int, lessonId: Int, attdDate: String) {
        // Determine new attendance status BEFORE changing local state
        val wasAbsent = absentStudentIds.contains(student.student_id)
        val newHasAttended = if (wasAbsent) 1 else 0  // Toggle: if was absent, now present(1) and vice versa

        // UPDATE LOCAL STATE IMMEDIATELY
        if (newHasAttended == 1) {
            absentStudentIds.remove(student.student_id)
        } else {
            absentStudentIds.add(student.student_id)
        }

        // SAVE LOCAL STATE IMMEDIATELY
        saveAttendanceState(attdDate, classroomId, subjectId, subjectSubId, lessonId)

        // Update UI IMMEDIATELY
        val position = attendanceList.indexOfFirst { it.student.student_id == student.student_id }
        if (position != -1) {
            recyclerView.adapter?.notifyItemChanged(position)
        }
        updateCounts()

        val statusText = if (newHasAttended == 0) "ABSENT" else "PRESENT"
        Log.d("AttendanceAPI", "Calling API for ${student.student_name}: has_attended=$newHasAttended ($statusText)")

        // Runs on a scope of its own rather than the view's, so closing the dialog does not cancel
        // the request; the context checks below decide whether the result can still touch the
        // screen.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.attendanceApiService.markAttendance(
                    studentId = student.student_id,
                    classroomId = classroomId,
                    staffId = staffId,
                    subjectId = subjectId,
                    subjectSubId = subjectSubId,
                    hasAttended = newHasAttended,
                    hasAttendedFinal = newHasAttended,
                    attendanceDate = attdDate,
                    lessonId = lessonId
                )
                withContext(Dispatchers.Main) {
                    // The dialog may be closed before the answer comes: then there is no screen,
                    // nor context, left to update.
                    if (context == null) return@withContext
                    if (response.isSuccessful) {
                        Log.d("AttendanceAPI", "✅ SUCCESS: ${student.student_name} marked as $statusText")
                        Toast.makeText(context, "${student.student_name} marked $statusText", Toast.LENGTH_SHORT).show()

                        // State is already saved, just confirm
                        saveAttendanceState(attdDate, classroomId, subjectId, subjectSubId, lessonId)

                    } else {
                        Log.e("AttendanceAPI", "❌ API FAILED: ${response.code()} - ${response.message()}")

                        // ROLLBACK on API failure - restore previous state
                        if (newHasAttended == 0) {
                            absentStudentIds.remove(student.student_id)  // Remove from absent
                        } else {
                            absentStudentIds.add(student.student_id)     // Add back to absent
                        }

                        // Save rollback state and update UI
                        saveAttendanceState(attdDate, classroomId, subjectId, subjectSubId, lessonId)
                        val pos = attendanceList.indexOfFirst { it.student.student_id == student.student_id }
                        if (pos != -1) {
                            recyclerView.adapter?.notifyItemChanged(pos)
                        }
                        updateCounts()

                        Toast.makeText(context, "Failed to mark attendance for ${student.student_name}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // The exception path repeats the same context check and rollback as a
                    // non-successful response.
                    if (context == null) return@withContext
                    Log.e("AttendanceAPI", "❌ EXCEPTION: ${e.message}", e)

                    // ROLLBACK on exception - restore previous state
                    if (newHasAttended == 0) {
                        absentStudentIds.remove(student.student_id)  // Remove from absent
                    } else {
                        absentStudentIds.add(student.student_id)     // Add back to absent
                    }

                    // Save rollback state and update UI
                    saveAttendanceState(attdDate, classroomId, subjectId, subjectSubId, lessonId)
                    val pos = attendanceList.indexOfFirst { it.student.student_id == student.student_id }
                    if (pos != -1) {
                        recyclerView.adapter?.notifyItemChanged(pos)
                    }
                    updateCounts()

                    Toast.makeText(context, "Error marking attendance: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog's window exists by then; it stretches the dialog to
        // fill the screen.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}
