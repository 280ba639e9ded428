/*
 * Signs a user in from the floating widget service: the credentials are posted up to three times,
 * a JWT is fetched only after a successful login, and the UI is then updated on the main thread. A
 * failed JWT fetch is only logged, so the login response alone decides what is shown. Any
 * exception that escapes the retries ends in the outer catch, which shows error details, a toast
 * and the login UI.
 */
package ai.zalrovo.board

import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.models.LoginRequest
import ai.zalrovo.board.models.LoginResponse
import ai.zalrovo.board.network.RetrofitClient
import ai.zalrovo.board.util.Constants

import android.util.Log
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import retrofit2.Response

suspend fun FloatingWidgetService.performLoginFlow(email: String, password: String) {
    try {
        val loginRequest = LoginRequest(email, password)

        // Login with retry logic
        var response: Response<LoginResponse>? = null
        var retryCount = 0
        val maxRetries = 2

        // With maxRetries at 2, the loop makes at most three calls (retryCount 0, 1 and 2), one
        // second apart, and stops early once a response has a body.
        while (retryCount <= maxRetries && (response == null || !response.isSuccessful || response.body() == null)) {
            try {
                response = RetrofitClient.loginApiService.doLogin(loginRequest)
                // On the last attempt the loop breaks even on a failed response, so the checks
                // below see that response instead of null.
                if ((response.isSuccessful && response.body() != null) || retryCount >= maxRetries) {
                    break
                }
                retryCount++
                delay(1000)
            } catch (e: Exception) {
                // A third exception raises retryCount to 3, which rethrows it to the outer catch.
                retryCount++
                if (retryCount > maxRetries) throw e
                delay(1000)
            }
        }

        // Fetch JWT token
        if (response?.isSuccessful == true && response.body() != null) {
            try {
                val jwtResponse = RetrofitClient.loginApiService.authenticate(
                    JwtRequest(email, password)
                )
                val token = jwtResponse.body()?.token
                // The token is saved only when the call succeeds and the token is not blank;
                // otherwise sign-in goes on without one.
                if (jwtResponse.isSuccessful && !token.isNullOrBlank()) {
                    Constants.saveJwtToken(this@performLoginFlow, token)
                } else {
                    Log.w("FloatingWidgetService", "JWT fetch failed: HTTP ${jwtResponse.code()}")
                }
            } catch (e: Exception) {
                Log.e("FloatingWidgetService", "JWT fetch error: ${e.message}", e)
            }
        }

        withContext(Dispatchers.Main) {
            // Reads the body: the institute data and the next step, or the message for the status
            handleLoginResponse(response)
            if (response?.isSuccessful == true && response.body() != null) {
                // Login successful
                if (!Constants.isAuthenticated(this@performLoginFlow)) {
                    showLoginUI()
                } else {
                    // Don't re-add the widget if it's already visible
                    if (widgetView == null) showWidget()
                }
            } else {
                // Login failed
                Toast.makeText(
                    this@performLoginFlow,
                    "Sign in failed. Please try again.",
                    Toast.LENGTH_SHORT
                ).show()
                showLoginUI()
            }
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showDetailedLoginError(e)
            Toast.makeText(
                this@performLoginFlow,
                "Sign in failed. Please try again.",
                Toast.LENGTH_SHORT
            ).show()
            showLoginUI()
        }
    }
}
