/*
 * Shows the message built by getDetailedErrorMessage for the exception.
 */
package ai.zalrovo.board

fun FloatingWidgetService.showDetailedLoginError(e: Exception) {
    showLoginError(getDetailedErrorMessage(e))
}
