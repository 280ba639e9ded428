package ai.zalrovo.board

/**
 * Builds the user-facing text with getDetailedErrorMessage before showing it.
 */
fun FloatingWidgetService.showDetailedLoginError(e: Exception) {
    val detailedMsg = getDetailedErrorMessage(e)
    showLoginError(detailedMsg)
}
