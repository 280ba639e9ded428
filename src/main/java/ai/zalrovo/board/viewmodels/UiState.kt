/*
 * Screen states that a slide load moves through: Loading, then Success, Empty or Error.
 */
package ai.zalrovo.board.viewmodels

import ai.zalrovo.board.models.StaffLessonSlide

sealed class UiState {
    object Loading : UiState()
    data class Success(val slides: List<StaffLessonSlide>) : UiState()
    data class Error(val message: String) : UiState()
    object Empty : UiState()
}
