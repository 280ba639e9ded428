package ai.zalrovo.board.util

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Singleton that calls the get-institute-attendance-setting API and caches
 * the result in memory. All callers read from the cache.
 *
 * Typical usage:
 *   // From a coroutine:
 *   val setting = AttendanceSettingManager.fetchSetting(instituteId, academicYearId)
 *
 *   // Anywhere else (no network cost):
 *   val setting = AttendanceSettingManager.cachedSetting
 *
 * Call [clearCache] so the next fetch loads fresh data.
 */
object AttendanceSettingManager {

    private const val TAG      = "AttendanceSettingMgr"
    private const val BASE_URL =
        "https://api.example/get-institute-attendance-setting-secured/"

    /** The cached setting, or null if not yet fetched. */
    @Volatile
    var cachedSetting: AttendanceSetting? = null
        private set

    /**
     * Fetches attendance settings from the API and caches the result.
     * Safe to call multiple times — second call returns cached value instantly.
     *
     * @param instituteId     institute_id query parameter
     * @param academicYearId  institute_academic_year_id query parameter
     * @return [AttendanceSetting] — always returns a value (never null) using a
     *         safe restrictive default if the network call fails.
     */
    suspend fun fetchSetting(
        instituteId: Int,
        academicYearId: Int
    ): AttendanceSetting {
        // Return cache if already fetched
        cachedSetting?.let {
            // A cached value is returned even when it came from the restrictive default, so one
            // failed fetch sticks until clearCache runs. Two callers that both miss the cache each
            // fetch, and the last to finish wins.
            Log.d(TAG, "Returning cached setting → choice=${it.manualChoice}, selection=${it.manualSelection}")
            return it
        }

        val url =
            "$BASE_URL?institute_id=$instituteId&institute_academic_year_id=$academicYearId"

        val jwt = Constants.JWT_TOKEN
        // A blank or missing JWT skips the network call, and the default is cached too.
        if (jwt.isNullOrBlank()) {
            Log.w(TAG, "No session JWT available — using restrictive default")
            return restrictiveDefault()
        }

        Log.d(TAG, "Calling API → $url")

        // The blocking connection work runs on the IO dispatcher so the calling coroutine's thread
        // is not blocked.
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    setRequestProperty("Authorization", jwt)
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = 15_000
                    readTimeout    = 15_000
                }

                // Reading responseCode sends the request. A timeout or connect failure throws here
                // and falls into the catch below.
                val statusCode = connection.responseCode
                Log.d(TAG, "HTTP $statusCode for institute_id=$instituteId, academic_year_id=$academicYearId")

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    val body = connection.inputStream.bufferedReader().readText()
                    Log.d(TAG, "Response body: $body")
                    parseAndCache(body)
                } else {
                    // Session JWT rejected — clear it
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.e(TAG, "401 — session JWT rejected/expired; clearing it")
                        // Only the token is cleared. The default cached below stays in place, so
                        // later calls return it without calling the API.
                        Constants.clearJwtToken()
                    }
                    Log.e(TAG, "Non-200 response: $statusCode — using restrictive default")
                    restrictiveDefault()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Fetch failed: ${e.message} — using restrictive default", e)
                restrictiveDefault()
            } finally {
                // Closes the connection and its open stream, whatever the outcome
                connection?.disconnect()
            }
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun parseAndCache(body: String): AttendanceSetting {
        return try {
            val json = JSONObject(body)
            val dataArray = json.optJSONArray("data")

            // Only the first element of the data array is used. Missing keys fall back to 0, 0, 1,
            // the same values as the restrictive default.
            if (dataArray != null && dataArray.length() > 0) {
                val settingJson = dataArray.getJSONObject(0)
                val setting = AttendanceSetting(
                    manualChoice    = settingJson.optInt("attendance_manual_choice",    0),
                    manualSelection = settingJson.optInt("attendance_manual_selection", 0),
                    autoSelection   = settingJson.optInt("attendance_auto_selection",   1)
                )
                cachedSetting = setting
                Log.d(TAG, "Parsed & cached → choice=${setting.manualChoice}, selection=${setting.manualSelection}, auto=${setting.autoSelection}")
                setting
            } else {
                Log.w(TAG, "Empty data array in response — using restrictive default")
                restrictiveDefault()
            }
        } catch (e: Exception) {
            Log.e(TAG, "JSON parse error: ${e.message} — using restrictive default", e)
            restrictiveDefault()
        }
    }

    /**
     * Restrictive default used when the setting cannot be loaded:
     * manual_choice=0, manual_selection=0 → Class Teacher only
     */
    private fun restrictiveDefault(): AttendanceSetting {
        val default = AttendanceSetting(
            manualChoice    = 0,
            manualSelection = 0,   // Class Teacher only
            autoSelection   = 1
        )
        // The fallback is cached so later calls skip the network until clearCache.
        cachedSetting = default
        Log.d(TAG, "Using restrictive default → choice=0, selection=0")
        return default
    }

    /**
     * Clears the in-memory cache so the next fetch re-loads fresh data.
     */
    fun clearCache() {
        cachedSetting = null
        Log.d(TAG, "Cache cleared — will re-fetch on next login")
    }

    // ── permission logic ─────────────────────────────────────────────────────

    /**
     * Returns whether a teacher may mark attendance given the setting.
     *
     *  - choice 0 or 1 with selection 0 → only the class teacher.
     *  - choice 0 or 1 with any other selection → allow.
     *  - choice 2 → allow.
     *  - any other choice → deny.
     */
    fun canTeacherMarkAttendance(setting: AttendanceSetting, isClassTeacher: Boolean): Boolean {
        // For example, choice 1 with selection 0 allows only a class teacher. Choice 1 with
        // selection 3 allows anyone, and choice 3 denies everyone.
        return when (setting.manualChoice) {
            0, 1 -> when (setting.manualSelection) {
                0 -> isClassTeacher                      // class teacher only
                else -> true
            }
            2 -> true
            else -> false
        }
    }
}
