/*
 * Fetches one set of staff lesson slides for the identifiers fixed at construction and publishes
 * the outcome as a UiState through LiveData. loadSlides sets Loading, runs the request on the IO
 * dispatcher, then switches to Main to store the slides and post Success, Empty or Error.
 */
package ai.zalrovo.board.viewmodels

import ai.zalrovo.board.models.StaffLessonSlide
import ai.zalrovo.board.network.RetrofitClient
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SlidePresentationViewModel(
    private val classroomId: Int,
    private val subjectSubId: Int,
    private val staffId: Int,
    private val lsnId: Int,
    private val academicYearId: Int,
    private val lpbpabId: Int,
    private val day: Int
) : ViewModel() {

    private val _uiState = MutableLiveData<UiState>()
    val uiState: LiveData<UiState> = _uiState

    var slides: List<StaffLessonSlide> = emptyList()
        private set

    fun loadSlides() {
        // Skips refetching once slides have loaded, for example after a configuration change; a
        // previous Error or Empty state still allows a retry.
        if (_uiState.value is UiState.Success) return
        _uiState.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.lessonPlanService.getStaffLessonSlides(
                    classroomId, subjectSubId, staffId, lsnId, academicYearId, lpbpabId, day
                )
                // LiveData.value may only be set on the main thread, so results are posted after
                // switching back.
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        // A null body is treated as an empty list, which produces Empty rather
                        // than Success.
                        val list = response.body() ?: emptyList()
                        slides = list
                        _uiState.value = if (list.isEmpty()) UiState.Empty else UiState.Success(list)
                    } else {
                        _uiState.value = UiState.Error("Failed to load slides (${response.code()})")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _uiState.value = UiState.Error("Network error: ${e.message}")
                }
            }
        }
    }
}
