/*
 * Loads the attendance records for one lesson and date, and sends one student's attendance mark,
 * both through the attendance API service. fetchAttendance publishes its outcome through
 * attendanceList and errorMessage. markAttendance reports through the caller's callbacks instead.
 * When a mark succeeds it reloads the same lesson and date, so attendanceList shows the change.
 */
package ai.zalrovo.board.viewmodels

import ai.zalrovo.board.models.AttendanceResponse
import ai.zalrovo.board.network.RetrofitClient
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AttendanceViewModel : ViewModel() {
    private val _attendanceList = MutableLiveData<List<AttendanceResponse>>()
    val attendanceList: LiveData<List<AttendanceResponse>> = _attendanceList

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    fun fetchAttendance(
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        lessonId: Int,
        attendanceDate: String
    ) {
        // The coroutine runs in viewModelScope, so it is cancelled when the ViewModel is cleared,
        // and the LiveData value assignments happen on the main thread.
        viewModelScope.launch {
            try {
                val response = RetrofitClient.attendanceApiService.getAttendance(
                    classroomId, staffId, subjectId, subjectSubId, lessonId, attendanceDate
                )
                _attendanceList.value = response
                // Clearing the error after a successful load stops observers from still showing an
                // earlier failure.
                _errorMessage.value = null
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message
            }
        }
    }

    fun markAttendance(
        studentId: Int,
        classroomId: Int,
        staffId: Int,
        subjectId: Int,
        subjectSubId: Int,
        hasAttended: Int,
        hasAttendedFinal: Int,
        attendanceDate: String,
        lessonId: Int,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.attendanceApiService.markAttendance(
                    studentId, classroomId, staffId, subjectId, subjectSubId,
                    hasAttended, hasAttendedFinal, attendanceDate, lessonId
                )

                // Retrofit's isSuccessful is true only for 2xx status codes, so other responses
                // reach onFailure without throwing.
                if (response.isSuccessful) {
                    onSuccess()  // Call success callback
                    // The refresh starts its own coroutine after onSuccess has returned. If the
                    // refresh fails, the error goes to errorMessage, not to onFailure.
                    fetchAttendance(classroomId, staffId, subjectId, subjectSubId, lessonId, attendanceDate)
                } else {
                    // For example, a 500 reply with the message "Internal Server Error" gives "API
                    // error: 500 - Internal Server Error".
                    onFailure("API error: ${response.code()} - ${response.message()}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onFailure("Error: ${e.message}")
            }
        }
    }
}
