/*
 * Writes the given classroom ID to shared preferences under the key classroomId; apply() saves
 * asynchronously without blocking the caller.
 */
package ai.zalrovo.board

import android.content.SharedPreferences

class ClassroomIdPersist(
    private val prefs: SharedPreferences,
    private val persistedClassroomId: Int
) {
    operator fun invoke() {
            // Save classroom ID
            prefs.edit().putInt("classroomId", persistedClassroomId).apply()
        }
}
