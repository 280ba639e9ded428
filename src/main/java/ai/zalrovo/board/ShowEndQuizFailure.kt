/*
 * Shows a short toast with the HTTP status message of an unsuccessful end-quiz reply.
 */
package ai.zalrovo.board

import android.widget.Toast

import retrofit2.Response

fun showEndQuizFailure(activity: OnlineQuizActivity, response: Response<Map<String, Any>>) {
    Toast.makeText(activity, "Failed to end quiz: ${response.message()}", Toast.LENGTH_SHORT).show()
}
