/*
 * Resets the button label, then lets validateForm recheck its state.
 */
package ai.zalrovo.board

fun FloatingWidgetService.resetLoginButton() {
    btnLogin.apply {
        isEnabled = true
        text = "Sign In"
    }
    validateForm()
}
