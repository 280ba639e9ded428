/*
 * Loads gallery items for a classroom, sub-subject, staff member and lesson plan through
 * GalleryRepository, which returns a Result. The outcome is exposed as three LiveData values: the
 * items, a loading flag and an error message.
 */
package ai.zalrovo.board.viewmodels

import ai.zalrovo.board.models.GalleryItem
import ai.zalrovo.board.models.LessonPlanResponse
import ai.zalrovo.board.network.GalleryRepository
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class GalleryViewModel : ViewModel() {

    private val repository = GalleryRepository()

    private val _galleryItems = MutableLiveData<List<GalleryItem>>()
    val galleryItems: LiveData<List<GalleryItem>> = _galleryItems

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    fun loadGallery(
        classroomId: Int,
        subjectSubId: Int,
        staffId: Int,
        lessonPlan: LessonPlanResponse
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clearing the error before the request means a failure from an earlier load is not
            // shown while this one runs.
            _errorMessage.value = null

            val result = repository.fetchGalleryItems(classroomId, subjectSubId, staffId, lessonPlan)

            // The loading flag is cleared before the result is examined, so both the success and
            // the failure paths end with it set to false.
            _isLoading.value = false

            result
                .onSuccess { items ->
                    Log.d("GalleryViewModel", "Loaded ${items.size} gallery items")
                    _galleryItems.value = items
                }
                .onFailure { error ->
                    Log.e("GalleryViewModel", "Error: ${error.message}", error)
                    // On failure, galleryItems keeps whatever list it held before. The fallback
                    // text is used when the error carries no message.
                    _errorMessage.value = error.message ?: "Unknown error loading gallery"
                }
        }
    }
}
