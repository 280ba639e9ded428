/*
 * Turns a login response into a call to either handleSuccessfulLogin or showLoginError.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.LoginResponse
import ai.zalrovo.board.models.instData

import retrofit2.Response

fun FloatingWidgetService.handleLoginResponse(response: Response<LoginResponse>?) {
    if (response?.isSuccessful == true && response.body() != null) {
        val loginResponse = response.body()!!
        // Only the exact status "auth-success" counts as a login.
        if (loginResponse.data?.login_status?.login_status == "auth-success") {
            val data = loginResponse.data
            // Prefer HOD data, then institute data, then build it from the staff record
            val instData = (data.hod?.takeIf { it.hasData() }?.toInstData()
                ?: data.institute?.takeIf { it.hasData() }
                ?: data.staff?.takeIf { it.hasData() }?.let { staff ->
                    instData(
                        null,
                        staff.institute_id,
                        staff.institute_board_id,
                        null,
                        null,
                        staff.institute_academic_year_id,
                        staff.institute_type_id,
                        staff.institute_photo
                    )
                })
            // This is null only when none of the three records has data.
            if (instData != null) {
                handleSuccessfulLogin(instData)
            } else {
                showLoginError("Login succeeded but institute data not found.")
            }
        } else {
            showLoginError("Authentication failed. Please try again.")
        }
    } else {
        // A null code means the response itself was null. For example, 403 shows "Login failed: "
        // followed by the HTTP message.
        val errorMsg = when (response?.code()) {
            401 -> "Invalid email or password"
            404 -> "User not found"
            500 -> "Server error. Please try again later."
            null -> "No response from server"
            else -> "Login failed: ${response?.message() ?: "Unknown error"}"
        }
        showLoginError(errorMsg)
    }
}
