/*
 * Builds SlidePresentationViewModel from the seven lesson identifiers it holds, so that a
 * ViewModelProvider can create a model that needs constructor arguments.
 */
package ai.zalrovo.board.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SlidePresentationViewModelFactory(
    private val classroomId: Int,
    private val subjectSubId: Int,
    private val staffId: Int,
    private val lsnId: Int,
    private val academicYearId: Int,
    private val lpbpabId: Int,
    private val day: Int
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts SlidePresentationViewModel or any supertype of it; any other class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(SlidePresentationViewModel::class.java)) {
            return SlidePresentationViewModel(classroomId, subjectSubId, staffId, lsnId, academicYearId, lpbpabId, day) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
