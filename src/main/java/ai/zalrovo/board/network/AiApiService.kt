/*
 * Sends a prompt to a remote content-generation endpoint through one lazily built Retrofit client,
 * then pulls the generated text out of whichever JSON layout comes back. Callers get `instance`
 * and call the suspend `generateContent`. `parseContent` takes the response body as a string. The
 * client logs whole request and response bodies under one tag and allows 90 seconds each for
 * connect, read and write. `parseContent` tries its layouts in a fixed order and returns the first
 * text it finds, a notice for a server-reported error, or null.
 */
package ai.zalrovo.board.network

import android.util.Log

import com.google.gson.JsonParser

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface AiApiService {
    
    @Headers("Content-Type: application/json")
    @POST("api/generate-content-auto/")
    suspend fun generateContent(@Body request: AiContentRequest): Response<ResponseBody>

    companion object {
        private const val TAG = "VidyaAI"
        private const val AI_BASE_URL = "https://content.service.example/"

        // Built on first access and then reused; `lazy` synchronizes by default, so concurrent
        // first calls still build a single client.
        val instance: AiApiService by lazy {
            // At BODY level, every prompt and every generated reply is written in full to Logcat.
            val logger = HttpLoggingInterceptor { message ->
                Log.d(TAG, "[HTTP] $message")
            }.apply { level = HttpLoggingInterceptor.Level.BODY }

            val client = OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(logger)
                .build()

            // Retrofit resolves the relative `@POST` path against this base URL, which must end in
            // "/". The Gson converter turns `AiContentRequest` into the JSON body.
            Retrofit.Builder()
                .baseUrl(AI_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AiApiService::class.java)
        }

        // Checks run in this order: an error inside a "data" object, a "data" array of key/value
        // tuples, a "choices" array of objects, then top-level "generated_text" and "content". For
        // example, {"choices":[{"message":{"content":"Hi"}}]} returns "Hi", and
        // {"data":{"error":"quota"}} returns "AI Service Notice: quota". Input that is not a JSON
        // object, or that matches no layout, gives null.
        fun parseContent(rawJson: String): String? {
            Log.d(TAG, "Parsing AI Raw Response length: ${rawJson.length}")
            try {
                val rootElement = JsonParser.parseString(rawJson)
                if (!rootElement.isJsonObject) {
                    Log.w(TAG, "Raw response is not a JsonObject")
                    return null
                }
                val rootObject = rootElement.asJsonObject
                
                // 0. Check for an error reported inside a "data" object
                if (rootObject.has("data") && rootObject.get("data").isJsonObject) {
                    val dataObject = rootObject.getAsJsonObject("data")
                    if (dataObject.has("error")) {
                        // If "error" is an object or an array, `asString` throws here. The catch
                        // block then returns null instead of the notice.
                        val errorMessage = dataObject.get("error").asString
                        Log.e(TAG, "Server returned error in data: $errorMessage")
                        return "AI Service Notice: $errorMessage"
                    }
                }

                // 1. Check for the key/value tuple format inside a "data" array
                val dataElement = rootObject.get("data")
                if (dataElement != null && dataElement.isJsonArray) {
                    val dataArray = dataElement.asJsonArray
                    for (item in dataArray) {
                        if (item.isJsonArray) {
                            val itemArray = item.asJsonArray
                            // Look for ["choices", [ [ ["message", [ ["content", "TEXT"] ] ] ] ] ]
                            if (itemArray.size() >= 2 && itemArray[0].asString == "choices") {
                                val choicesValue = itemArray[1]
                                if (choicesValue.isJsonArray && choicesValue.asJsonArray.size() > 0) {
                                    val firstChoiceItem = choicesValue.asJsonArray[0]
                                    if (firstChoiceItem.isJsonArray) {
                                        val firstChoiceArray = firstChoiceItem.asJsonArray
                                        for (choiceProp in firstChoiceArray) {
                                            if (choiceProp.isJsonArray) {
                                                val propArray = choiceProp.asJsonArray
                                                if (propArray.size() >= 2 && propArray[0].asString == "message") {
                                                    val messageValue = propArray[1]
                                                    if (messageValue.isJsonArray) {
                                                        for (messageProp in messageValue.asJsonArray) {
                                                            if (messageProp.isJsonArray) {
                                                                val messagePropArray = messageProp.asJsonArray
                                                                if (messagePropArray.size() >= 2 && messagePropArray[0].asString == "content") {
                                                                    // A null "content" is skipped, and the loops go on
                                                                    // to later message and choice properties before
                                                                    // falling through to the next layout.
                                                                    if (!messagePropArray[1].isJsonNull) {
                                                                        val content = messagePropArray[1].asString
                                                                        Log.d(TAG, "Extracted content (tuple strategy): length ${content.length}")
                                                                        return content
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 2. Standard object format with "choices"
                if (rootObject.has("choices")) {
                    // Gson casts here, so a "choices" value that is not an array throws and the
                    // method returns null.
                    val choices = rootObject.getAsJsonArray("choices")
                    if (choices != null && choices.size() > 0) {
                        val firstChoice = choices[0]
                        if (firstChoice.isJsonObject) {
                            // If "message" is absent this gives null, which the check below
                            // handles.
                            val message = firstChoice.asJsonObject.getAsJsonObject("message")
                            if (message != null && message.has("content") && !message.get("content").isJsonNull) {
                                val content = message.get("content").asString
                                Log.d(TAG, "Extracted content (standard object strategy): length ${content.length}")
                                return content
                            }
                        }
                    }
                }

                // 3. Simple top-level fields
                if (rootObject.has("generated_text") && !rootObject.get("generated_text").isJsonNull) {
                    val content = rootObject.get("generated_text").asString
                    Log.d(TAG, "Extracted generated_text: length ${content.length}")
                    return content
                }
                if (rootObject.has("content") && !rootObject.get("content").isJsonNull) {
                    val content = rootObject.get("content").asString
                    Log.d(TAG, "Extracted content: length ${content.length}")
                    return content
                }

            } catch (e: Exception) {
                // Malformed JSON and every cast failure above end here, are logged, and fall
                // through to null.
                Log.e(TAG, "Error parsing AI response: ${e.message}", e)
            }
            return null
        }
    }
}
