/*
 * Keeps one process-wide copy of the institute details and the JWT, backed by a private
 * SharedPreferences file. At startup, loadSavedInstituteData restores both from disk. After login,
 * updateFromStaffData merges the login payload over the current values and writes them to disk
 * synchronously. saveJwtToken keeps the token in memory and on disk independently of the institute
 * fields. clearSavedData wipes the file and resets memory to the built-in defaults. Until one of
 * these loaders runs, INSTITUTE_DATA returns the defaults declared below.
 */
package ai.zalrovo.board.util

import ai.zalrovo.board.models.instData

import android.content.Context
import android.util.Log

import java.util.Calendar

object Constants {

    // ✅ Default values (will be overridden by staff login data)
    private var _instituteData = InstituteData(
        institute_id = 0,
        institute_board_id = 10001, // CBSE
        institute_logo = "",
        institute_board_name = "CBSE",
        academic_year = "2025 - 2026",
        institute_academic_year_id = 1182,
        institute_name = "Sample Academy",
        institute_type_id = 10001
    )

    /**
     * Callers get whole snapshots: every update assigns a new immutable InstituteData instead of
     * changing fields, so a reference a caller already holds never changes underneath it.
     */
    val INSTITUTE_DATA: InstituteData
        get() = _instituteData

    // Staff login data
    var STAFF_DATA: instData? = null
        private set

    // JWT Token for API calls
    @Volatile
    var JWT_TOKEN: String? = null
        private set

    // Persistent storage keys
    private const val PREFS_NAME = "InstituteDataPrefs"
    /**
     * These keys are shared by save, load and clear, so renaming one leaves values written under
     * the old name unread.
     */
    private const val KEY_INSTITUTE_ID = "institute_id"
    private const val KEY_INSTITUTE_BOARD_ID = "institute_board_id"
    private const val KEY_INSTITUTE_LOGO = "institute_logo"
    private const val KEY_INSTITUTE_BOARD_NAME = "institute_board_name"
    private const val KEY_ACADEMIC_YEAR = "academic_year"
    private const val KEY_INSTITUTE_ACADEMIC_YEAR_ID = "institute_academic_year_id"
    private const val KEY_INSTITUTE_NAME = "institute_name"
    private const val KEY_INSTITUTE_TYPE_ID = "institute_type_id"
    /**
     * The token lives in the same preferences file as the institute fields, so clearSavedData
     * erases it too.
     */
    private const val KEY_JWT_TOKEN = "jwt_token"

    /**
     * A null or blank token becomes null, which clears the memory copy and removes the stored key.
     * With a null context only memory changes. apply() writes in the background, so the catch only
     * covers errors raised while opening or editing the file.
     */
    fun saveJwtToken(context: Context?, token: String?) {
        JWT_TOKEN = token?.takeIf { it.isNotBlank() }
        if (context == null) return
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            if (JWT_TOKEN != null) editor.putString(KEY_JWT_TOKEN, JWT_TOKEN)
            else editor.remove(KEY_JWT_TOKEN)
            editor.apply()
            // Only the token length is logged, never the token itself.
            Log.d("JwtToken", if (JWT_TOKEN != null) "JWT saved (${JWT_TOKEN!!.length} chars)" else "JWT cleared")
        } catch (e: Exception) {
            Log.e("JwtToken", "Failed to persist JWT: ${e.message}")
        }
    }

    /**
     * Signed in means a JWT is held, in memory or saved by an earlier session.
     */
    fun isAuthenticated(context: Context): Boolean = !(JWT_TOKEN
        ?: context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_JWT_TOKEN, null)).isNullOrBlank()

    /**
     * Without a context the stored token survives, so isAuthenticated still falls back to it and
     * loadSavedInstituteData brings it back.
     */
    fun clearJwtToken(context: Context? = null) = saveJwtToken(context, null)

    // ✅ Update with staff login data
    fun updateFromStaffData(context: Context, instData: instData) {
        try {
            Log.d("Constants", "Updating institute data from login response")

            // Log current input data for debugging
            val instituteId = instData.institute_id
            val instituteName = instData.institute_name
            Log.d("Constants", "Input instData - id: $instituteId, name: $instituteName")

            // Store raw staff/institute payload
            STAFF_DATA = instData

            // Numeric fields replace the current value only when present and positive, and text
            // fields only when non-blank. Otherwise the old value stays. academic_year is the
            // exception: a missing or blank value becomes the current calendar span, for example
            // "2025 - 2026" during 2025, rather than keeping the previous value.
            _instituteData = InstituteData(
                // institute_id <= 0 means the caller didn't provide a valid id —
                // fall back to the existing value instead of resetting to 0.
                institute_id = instData.institute_id?.takeIf { it > 0 } ?: _instituteData.institute_id,
                institute_name = instData.institute_name?.takeIf { it.isNotBlank() } ?: _instituteData.institute_name,
                institute_logo = instData.institute_logo?.takeIf { it.isNotBlank() } ?: _instituteData.institute_logo,
                institute_board_id = instData.institute_board_id?.takeIf { it > 0 } ?: _instituteData.institute_board_id,
                institute_board_name = instData.institute_board_name?.takeIf { it.isNotBlank() } ?: _instituteData.institute_board_name,
                institute_academic_year_id = instData.institute_academic_year_id?.takeIf { it > 0 } ?: _instituteData.institute_academic_year_id,
                institute_type_id = instData.institute_type_id?.takeIf { it > 0 } ?: _instituteData.institute_type_id,
                academic_year = instData.academic_year?.takeIf { it.isNotBlank() } ?: "${getCurrentYear()} - ${getCurrentYear() + 1}"
            )

            Log.d("InstituteUpdate", "Successfully updated institute data:")
            Log.d("InstituteUpdate", "  - ID: ${_instituteData.institute_id}")
            Log.d("InstituteUpdate", "  - Name: ${_instituteData.institute_name}")
            Log.d("InstituteUpdate", "  - Logo: ${_instituteData.institute_logo}")
            Log.d("InstituteUpdate", "  - Academic Year: ${_instituteData.academic_year}")
            Log.d("InstituteUpdate", "  - Academic Year ID: ${_instituteData.institute_academic_year_id}")
            Log.d("InstituteUpdate", "  - Board: ${_instituteData.institute_board_name}")

            // Save to persistent storage
            try {
                // Memory is updated before saving, so if the save throws, the new values still
                // hold for this process. This inner catch keeps a storage failure from being
                // logged as a failed update.
                saveInstituteData(context)
                Log.d("InstituteUpdate", "Successfully saved institute data to SharedPreferences")
            } catch (e: Exception) {
                Log.e("InstituteUpdate", "Error saving institute data to SharedPreferences: ${e.message}")
            }

        } catch (e: Exception) {
            Log.e("InstituteUpdate", "Error updating institute data: ${e.message}", e)
        }
    }

    // Load saved data from SharedPreferences
    fun loadSavedInstituteData(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // The token is restored first and regardless of whether any institute fields were saved; a
        // blank stored token counts as none.
        val savedJwt = prefs.getString(KEY_JWT_TOKEN, null)?.takeIf { it.isNotBlank() }
        JWT_TOKEN = savedJwt
        Log.d("InstituteLoad", "Restored JWT: ${if (savedJwt != null) "yes (${savedJwt.length} chars)" else "none"}")

        // Institute fields are restored only when a positive id was saved. The save path writes
        // whatever id is in memory, so it can store 0, and a 0 here keeps the defaults. Any
        // missing key falls back to the current in-memory value. Name and logo also fall back when
        // blank, but board name and academic year accept a stored blank string.
        if (prefs.contains(KEY_INSTITUTE_ID)) {
            val savedId = prefs.getInt(KEY_INSTITUTE_ID, 0)
            if (savedId > 0) {
                _instituteData = InstituteData(
                    institute_id = savedId,
                    institute_name = prefs.getString(KEY_INSTITUTE_NAME, _instituteData.institute_name)
                        ?.takeIf { it.isNotBlank() } ?: _instituteData.institute_name,
                    institute_logo = prefs.getString(KEY_INSTITUTE_LOGO, _instituteData.institute_logo)
                        ?.takeIf { it.isNotBlank() } ?: _instituteData.institute_logo,
                    institute_board_id = prefs.getInt(KEY_INSTITUTE_BOARD_ID, _instituteData.institute_board_id),
                    institute_board_name = prefs.getString(KEY_INSTITUTE_BOARD_NAME, _instituteData.institute_board_name)
                        ?: _instituteData.institute_board_name,
                    institute_academic_year_id = prefs.getInt(KEY_INSTITUTE_ACADEMIC_YEAR_ID, _instituteData.institute_academic_year_id),
                    institute_type_id = prefs.getInt(KEY_INSTITUTE_TYPE_ID, _instituteData.institute_type_id),
                    academic_year = prefs.getString(KEY_ACADEMIC_YEAR, _instituteData.academic_year)
                        ?: _instituteData.academic_year
                )
                Log.d("InstituteLoad", "Loaded saved institute name: ${_instituteData.institute_name}")
                Log.d("InstituteLoad", "Loaded saved institute logo: ${_instituteData.institute_logo}")
            } else {
                Log.d("InstituteLoad", "Saved institute ID is 0 — skipping load, keeping defaults")
            }
        } else {
            Log.d("InstituteLoad", "No saved institute data found, using defaults")
        }
    }

    // Save data to SharedPreferences
    private fun saveInstituteData(context: Context) {
        try {
            // commit() blocks until the write finishes and reports success as a boolean. A false
            // result is only logged, while exceptions are rethrown.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            with(prefs.edit()) {
                putInt(KEY_INSTITUTE_ID, _instituteData.institute_id)
                putInt(KEY_INSTITUTE_BOARD_ID, _instituteData.institute_board_id)
                putString(KEY_INSTITUTE_LOGO, _instituteData.institute_logo)
                putString(KEY_INSTITUTE_BOARD_NAME, _instituteData.institute_board_name)
                putString(KEY_ACADEMIC_YEAR, _instituteData.academic_year)
                putInt(KEY_INSTITUTE_ACADEMIC_YEAR_ID, _instituteData.institute_academic_year_id)
                putString(KEY_INSTITUTE_NAME, _instituteData.institute_name)
                putInt(KEY_INSTITUTE_TYPE_ID, _instituteData.institute_type_id)

                val success = commit()

                if (success) {
                    Log.d("InstituteSave", "Successfully saved institute data:")
                    Log.d("InstituteSave", "  - Name: ${_instituteData.institute_name}")
                    Log.d("InstituteSave", "  - Logo: ${_instituteData.institute_logo}")
                } else {
                    Log.e("InstituteSave", "Failed to save institute data to SharedPreferences")
                }
            }
        } catch (e: Exception) {
            Log.e("InstituteSave", "Error saving institute data: ${e.message}", e)
            // The rethrow lets updateFromStaffData log the failure in its own save handler.
            throw e
        }
    }

    // Clear saved data
    fun clearSavedData(context: Context) {
        // clear() removes every key in this file, including the token, and apply() does not wait
        // for the disk write before memory is reset below.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
        STAFF_DATA = null
        JWT_TOKEN = null
        // These literals repeat the initial _instituteData defaults, so both places must change
        // together.
        _instituteData = InstituteData(
            institute_id = 0,
            institute_board_id = 10001,
            institute_logo = "",
            institute_board_name = "CBSE",
            academic_year = "2025 - 2026",
            institute_academic_year_id = 1182,
            institute_name = "Sample Academy",
            institute_type_id = 10001
        )
    }

    /**
     * Calendar.getInstance() uses the device's default time zone, so the year can differ from the
     * server's around New Year.
     */
    private fun getCurrentYear(): Int {
        return Calendar.getInstance().get(Calendar.YEAR)
    }

    /**
     * This is true only after updateFromStaffData in the current process. loadSavedInstituteData
     * restores the id but never STAFF_DATA, so a session restored from disk reports false.
     */
    fun isDynamicDataLoaded(): Boolean = (STAFF_DATA != null && _instituteData.institute_id > 0)
}
