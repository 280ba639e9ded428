/*
 * Binds each attendance entry's student into a tile showing roll number and name, coloured by
 * whether the student's id is in the absent set. The adapter only reads that set. The click
 * callback receives the Student, and whoever owns the set changes it.
 */
package ai.zalrovo.board.adapters

import ai.zalrovo.board.R
import ai.zalrovo.board.models.AttendanceResponse
import ai.zalrovo.board.models.Student
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The attendance grid: one tile per student, red when absent, green otherwise. The set of absent
 * ids is the fragment's own, read at every bind, so notifyItemChanged shows a toggle.
 */
class AttendanceAdapter(
    private val attendanceList: List<AttendanceResponse>,
    private val absentStudentIds: Set<Int>,
    private val isDarkTheme: Boolean,
    private val onStudentClick: (Student) -> Unit
) : RecyclerView.Adapter<AttendanceAdapter.StudentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_student, parent, false)
        return StudentViewHolder(view)
    }

    override fun onBindViewHolder(holder: StudentViewHolder, position: Int) {
        val student = attendanceList[position].student
        val absent = student.student_id in absentStudentIds
        holder.rollNumber.text = student.roll_no
        holder.name.text = student.student_name
        holder.itemView.setBackgroundColor(when {
            // Opaque ARGB values: one pair for absent and one for present, picked by theme.
            absent -> if (isDarkTheme) 0xFF7F1D1D.toInt() else 0xFFFECACA.toInt()
            else -> if (isDarkTheme) 0xFF14532D.toInt() else 0xFFBBF7D0.toInt()
        })
        // The text colour depends only on the theme, not on attendance.
        val textColor = if (isDarkTheme) 0xFFF5F4EF.toInt() else 0xFF1A1915.toInt()
        holder.rollNumber.setTextColor(textColor)
        holder.name.setTextColor(textColor)
        // Set again at every bind, so a recycled holder calls back with the student it now shows.
        holder.itemView.setOnClickListener { onStudentClick(student) }
    }

    override fun getItemCount(): Int = attendanceList.size

    class StudentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rollNumber: TextView = view.findViewById(R.id.rollNumber)
        val name: TextView = view.findViewById(R.id.name)
    }
}
