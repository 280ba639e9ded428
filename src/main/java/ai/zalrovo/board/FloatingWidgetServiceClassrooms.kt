/*
 * Opens the classroom step of the drawers and fills its list with the institute's classrooms. It
 * switches the main drawer to the classrooms view with a loading line, enqueues the Retrofit call
 * for Constants.INSTITUTE_DATA's institute, and on a good answer swaps that line for a
 * ClassroomsAdapter whose taps go to applyClassroomSelection.
 */
package ai.zalrovo.board

import ai.zalrovo.board.adapters.ClassroomsAdapter
import ai.zalrovo.board.models.ClassroomApiResponse
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The classroom picker: loads the institute's classrooms into the classrooms drawer. A pick shows
 * that classroom's lessons for today.
 */
fun FloatingWidgetService.setupClassroomsList() {
    showMainDrawer()
    drawersView.findViewById<View>(R.id.defaultHeader).visibility = View.VISIBLE
    drawersView.findViewById<View>(R.id.teacherHeader).visibility = View.GONE
    drawersView.findViewById<View>(R.id.teachersContainer).visibility = View.GONE
    drawersView.findViewById<View>(R.id.classroomsContainer).visibility = View.VISIBLE
    val loading = drawersView.findViewById<TextView>(R.id.classroomsLoading)
    val list = drawersView.findViewById<RecyclerView>(R.id.classroomsRecyclerView)
    // Set only once, since onCreate and handleSuccessfulLogin can both open this step.
    if (list.layoutManager == null) list.layoutManager = LinearLayoutManager(this)
    loading.text = "Loading classrooms…"
    loading.visibility = View.VISIBLE
    list.visibility = View.GONE

    // Retrofit delivers Android callbacks on the main thread, so the views are set directly.
    RetrofitClient.apiService.getClassrooms(Constants.INSTITUTE_DATA.institute_id).enqueue(object : Callback<ClassroomApiResponse> {
        override fun onResponse(call: Call<ClassroomApiResponse>, response: Response<ClassroomApiResponse>) {
            val classrooms = response.body()?.data
            // A non-2xx status or a missing data list goes through onFailure, so it shows the same
            // message and the list stays hidden.
            if (!response.isSuccessful || classrooms == null) return onFailure(call, Exception("HTTP ${response.code()}"))
            loading.visibility = View.GONE
            list.visibility = View.VISIBLE
            list.adapter = ClassroomsAdapter(classrooms) { applyClassroomSelection(it, it.classroom_id) }
        }

        override fun onFailure(call: Call<ClassroomApiResponse>, t: Throwable) {
            loading.text = "Couldn't load the classrooms. Sign in again or try later."
        }
    })
}
