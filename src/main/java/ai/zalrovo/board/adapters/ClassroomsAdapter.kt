/*
 * Lists classrooms for picking; a tap hands the tapped ClassroomApiData to the caller's callback.
 */
package ai.zalrovo.board.adapters

import ai.zalrovo.board.R
import ai.zalrovo.board.models.ClassroomApiData
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of the classroom picker (classroom_item): the class name and its section.
 */
class ClassroomsAdapter(
    private val classrooms: List<ClassroomApiData>,
    private val onClassroomClick: (ClassroomApiData) -> Unit
) : RecyclerView.Adapter<ClassroomsAdapter.ViewHolder>() {

    /**
     * The holder looks up its two text views once, so binding only sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val className: TextView = view.findViewById(R.id.className)
        val classSection: TextView = view.findViewById(R.id.classSection)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.classroom_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions map one to one onto the list passed in.
        val classroom = classrooms[position]
        holder.className.text = classroom.classroom_name
        holder.classSection.text = classroom.classroom_section
        // Reassigned at every bind, so a recycled row reports the classroom it now shows.
        holder.itemView.setOnClickListener { onClassroomClick(classroom) }
    }

    override fun getItemCount() = classrooms.size
}
