/*
 * Retrofit endpoint that posts a SaveRecordingRequest as the request body.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.models.SaveRecordingRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * API Service for recording-related endpoints
 */
interface RecordingApiService {
    /**
     * The path has no leading slash, so it resolves against the base URL, and the raw Response
     * lets callers check the status before reading the map body.
     */
    @POST("slesson/save-recording")
    suspend fun saveRecording(
        @Body request: SaveRecordingRequest
    ): Response<Map<String, Any>>
}
