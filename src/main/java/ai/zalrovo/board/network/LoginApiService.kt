/*
 * Declares two POST endpoints whose request objects are sent as the body: authenticate trades a
 * JwtRequest for a JwtResponse, and doLogin trades a LoginRequest for a LoginResponse.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.models.JwtRequest
import ai.zalrovo.board.models.JwtResponse
import ai.zalrovo.board.models.LoginRequest
import ai.zalrovo.board.models.LoginResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface LoginApiService {
    @POST("authenticate")
    suspend fun authenticate(@Body request: JwtRequest): Response<JwtResponse>

    @POST("user/do-login")
    suspend fun doLogin(@Body request: LoginRequest): Response<LoginResponse>
}
