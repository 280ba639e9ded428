/*
 * Two Robolectric checks. ErrorFragment shows the message passed to newInstance. Constants keeps
 * institute data and the JWT in preferences, so they return after in-memory values are wiped and
 * are gone after clearSavedData.
 */
package ai.zalrovo.board

import ai.zalrovo.board.fragments.ErrorFragment
import ai.zalrovo.board.models.instData
import ai.zalrovo.board.util.Constants
import android.content.Context
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {

    @Test
    fun errorFragmentInflatesItsLayoutAndShowsItsMessage() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its view exists for the lookup right
        // after.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ErrorFragment.newInstance("No quiz for this chapter"))
            .commitNow()

        val text = activity.findViewById<TextView>(R.id.errorTextView)
        assertEquals("No quiz for this chapter", text.text.toString())
    }

    @Test
    fun instituteDataAndTokenSurviveARestartUntilCleared() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Sets the institute both in memory and in preferences, which the later reload depends on.
        Constants.updateFromStaffData(context, instData(institute_name = "Hillside School", institute_id = 42))
        Constants.saveJwtToken(context, "jwt-1")

        Constants.saveJwtToken(null, null) // a restart: memory gone, prefs kept
        Constants.loadSavedInstituteData(context)
        // Both the token and the institute fields come back from preferences alone.
        assertEquals("jwt-1", Constants.JWT_TOKEN)
        assertEquals(42, Constants.INSTITUTE_DATA.institute_id)
        assertEquals("Hillside School", Constants.INSTITUTE_DATA.institute_name)

        Constants.clearSavedData(context)
        Constants.loadSavedInstituteData(context)
        assertNull(Constants.JWT_TOKEN)
        // After clearing, loading yields a null token and institute id 0.
        assertEquals(0, Constants.INSTITUTE_DATA.institute_id)
    }
}
