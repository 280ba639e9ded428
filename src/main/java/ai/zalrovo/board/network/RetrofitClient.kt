/*
 * Builds the app's HTTP stack: one Retrofit instance per backend, each bound to an OkHttp client,
 * and exposes the Retrofit service interfaces lazily. Clients from createHttpClient send each call
 * through header logging, then RetryInterceptor, then an interceptor that sets User-Agent and,
 * depending on the client, an Authorization value taken from Constants.JWT_TOKEN. The clients
 * configured here check TLS through a wrapper around the platform default trust manager that only
 * adds logging. Eager fields are initialized top to bottom when the object is first touched, so
 * the logging interceptor, trust manager and SSL context must stay above the clients built from
 * them.
 */
package ai.zalrovo.board.network

import ai.zalrovo.board.util.Constants
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit's baseUrl rejects a URL without a trailing slash, so each URL passed to baseUrl
     * here ends in one; the login Retrofit uses BASE_URL, which equals LOGIN_BASE_URL.
     */
    private const val BASE_URL = "https://spring.school-board.example/"
    const val POPQUIZ_BASE_URL = "https://quiz.school-board.example"
    private const val LESSON_PLAN_BASE_URL = "https://platform.school-board.example/"
    private const val RECORDING_BASE_URL = "https://node.school-board.example/"
    private const val QUIZ_API_BASE_URL = "https://node.school-board.example/"
    private const val LOGIN_BASE_URL = "https://spring.school-board.example/"
    private const val ONTOLOGY_BASE_URL = "https://ai.school-board.example/ontology/"
    
    // Default timeout values in seconds
    private const val DEFAULT_CONNECT_TIMEOUT = 90L
    private const val DEFAULT_READ_TIMEOUT = 90L
    private const val DEFAULT_WRITE_TIMEOUT = 90L
    
    // Timeouts in seconds for TV clients
    private const val TV_CONNECT_TIMEOUT = 90L
    /**
     * These equal the defaults, so the isForTv choice in createHttpClient gives 90 seconds on
     * either branch.
     */
    private const val TV_READ_TIMEOUT = 90L
    private const val TV_WRITE_TIMEOUT = 90L

    // Logs request and response lines and headers, not bodies, which carry passwords and issued
    // tokens; the auth token is kept out of the log
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Added first as an application interceptor, it sees each call once, before retries and
        // before the Authorization header is set, and logs only the response RetryInterceptor
        // finally returns.
        level = HttpLoggingInterceptor.Level.HEADERS
        redactHeader("Authorization")
    }

    private val sseDispatcher = Dispatcher().apply {
        maxRequests = 20
        maxRequestsPerHost = 10
    }

    // Retry interceptor with exponential backoff
    private class RetryInterceptor : Interceptor {
        /**
         * Makes at most maxRetries (4) attempts. 2xx responses and 4xx other than 408 are returned
         * at once; 5xx, 408 and IOExceptions are retried. A POST (or other non-idempotent method)
         * gets one attempt, as the server may already have processed it.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()


            // Kept across iterations so that a last 5xx or 408 response can be returned after the
            // loop; an earlier one is closed at the top of the next attempt, because an unclosed
            // body keeps its connection busy.
            var response: Response? = null
            var exception: IOException? = null
            // Only the listed methods are retried; PATCH or POST gets maxRetries 1, so it makes
            // one attempt and never sleeps.
            val maxRetries = if (originalRequest.method in listOf("GET", "HEAD", "PUT", "DELETE", "OPTIONS")) 4 else 1
            var tryCount = 0

            while (tryCount < maxRetries) {
                try {
                    // Close previous response if exists
                    response?.close()

                    val requestBuilder = originalRequest.newBuilder()
                    
                    // Force a fresh connection for subsequent attempts
                    if (tryCount > 0) {
                        // Asks both ends to drop the connection once this response is done, so it
                        // does not go back into the pool.
                        requestBuilder.header("Connection", "close")
                    }
                    
                    val newRequest = requestBuilder.build()

                    // Execute the request
                    response = chain.proceed(newRequest)

                    // Check if successful
                    if (response.isSuccessful) {

                        return response
                    }

                    // Don't retry for client errors (4xx) except for 408 (timeout)
                    if (response.code in 400..499 && response.code != 408) {
                        // A 401 or 404, for example, reaches the caller after one attempt; a 5xx
                        // or 408 falls through with the response kept and the loop tries again.
                        return response
                    }

                } catch (e: SocketTimeoutException) {
                    // SocketTimeoutException is an IOException, so it must be caught first; both
                    // branches rethrow on the last attempt and otherwise remember the error and
                    // retry.
                    if (tryCount == maxRetries - 1) {
                        throw e
                    }
                    exception = e

                } catch (e: IOException) {
                    exception = e
                    if (tryCount == maxRetries - 1) {
                        throw e
                    }

                }

                // With maxRetries 4, tryCount runs 1 to 4; the sleep below happens after attempts
                // 1, 2 and 3 only.
                tryCount++

                // Exponential backoff (1s, 2s, 4s)
                if (tryCount < maxRetries) {
                    // tryCount 1 gives 1 shl 0 = 1000 ms, 2 gives 2000 ms, 3 gives 4000 ms, each
                    // plus 0 to 499 ms of jitter, so one call can block its thread for about 7 to
                    // 8.5 seconds of sleep alone.
                    val backoffDelay = (1 shl (tryCount - 1)) * 1000L // 2^(n-1) seconds
                    try {
                        Thread.sleep(backoffDelay + (Math.random() * 500).toLong()) // Add jitter
                    } catch (ie: InterruptedException) {
                        // Restores the interrupt flag and converts to IOException, the type OkHttp
                        // reports as a failed call.
                        Thread.currentThread().interrupt()
                        throw IOException("Retry interrupted", ie)
                    }
                }
            }

            // All retries failed

            return response ?: throw (exception ?: IOException("Unknown network error on TV"))
        }
    }

    // Trust manager that delegates to the platform default and logs validation failures
    private val trustManager = object : X509TrustManager {
        // Taken from a factory initialized with a null KeyStore, which selects the platform's
        // default trust store.
        private val defaultTrustManager = getDefaultTrustManager()

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            try {
                // Failures are logged and rethrown, so the trust decision is exactly the default
                // manager's.
                defaultTrustManager.checkClientTrusted(chain, authType)
            } catch (e: java.security.cert.CertificateException) {
                Log.w("SSL", "Client certificate validation failed: ${e.message}")
                throw e
            }
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType)
            } catch (e: java.security.cert.CertificateException) {
                // The first entry is the server's own certificate; an empty chain logs "unknown".
                val serverCert = chain.firstOrNull()
                val subject = serverCert?.subjectDN?.name ?: "unknown"
                Log.w("SSL", "Server certificate validation failed for $subject: ${e.message}")
                throw e
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = 
            defaultTrustManager.acceptedIssuers

        private fun getDefaultTrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            // first throws NoSuchElementException if the factory offers no X509TrustManager, which
            // would fail initialization of this object.
            return factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        }
    }

    // SSL context using the trust manager above
    private val sslContext = SSLContext.getInstance("TLS").apply {
        // Null key managers mean no client certificate is presented; null SecureRandom lets the
        // provider choose its default.
        init(null, arrayOf<TrustManager>(trustManager), null)
    }

    /**
     * Bearer client shared by the main, recording and quiz Retrofit instances; it must be created
     * after the fields above it, since createHttpClient reads them during object initialization.
     */
    private val okHttpClient: OkHttpClient = createHttpClient(isForTv = true, authScheme = "bearer")
    /**
     * Sends the token with no scheme prefix; used by the lesson plan and ontology Retrofit
     * instances.
     */
    private val lessonPlanOkHttpClient: OkHttpClient = createHttpClient(isForTv = true, authScheme = "raw")
    
    // Special HTTP client for Server-Sent Events (SSE) streaming
    val sseOkHttpClient: OkHttpClient by lazy {
        // A read timeout of 0 means no read timeout, so a stream can stay open indefinitely; this
        // client has logging and retries but no interceptor adding User-Agent or Authorization.
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(RetryInterceptor())

            // SSL configuration for SSE
            .sslSocketFactory(sslContext.socketFactory, trustManager)

            // Long-lived streaming timeouts for SSE
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(0L, TimeUnit.SECONDS) // No read timeout for streaming
            .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)

            // Streaming-optimized settings
            .pingInterval(30, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(5, 30, TimeUnit.SECONDS))
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(true)
            .dispatcher(Dispatcher().apply {
                // Up to 20 calls run at once on this client and 10 per host; further enqueued
                // calls wait in the queue.
                maxRequests = 20
                maxRequestsPerHost = 10
            })
            .build()
    }
    /**
     * authScheme null skips the Authorization header entirely, so login requests carry only
     * User-Agent.
     */
    private val loginOkHttpClient: OkHttpClient = createHttpClient(isForTv = true, authScheme = null)

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            // enqueue callbacks touch views: the main thread, as Retrofit picks on a device (the
            // JVM host would run them on OkHttp's threads)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
    }

    private val lessonPlanRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(LESSON_PLAN_BASE_URL)
            .client(lessonPlanOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())

            .build()
    }

    private val recordingRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(RECORDING_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())

            .build()
    }

    private val loginRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(loginOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    

    private val quizRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(QUIZ_API_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Goes through the streaming client, so these calls inherit its unlimited read timeout and
     * lack of Authorization.
     */
    private val quizResultsRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("https://quiz.school-board.example/")
            .client(sseOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * With no client set, Retrofit builds a plain OkHttpClient, so these requests skip every
     * interceptor, timeout and trust setting in this object.
     */
    private val attendanceRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("https://node.school-board.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }

    val lessonPlanService: LessonPlanApiService by lazy {
        lessonPlanRetrofit.create(LessonPlanApiService::class.java)
    }

    val recordingApiService: RecordingApiService by lazy {
        recordingRetrofit.create(RecordingApiService::class.java)
    }

    val loginApiService: LoginApiService by lazy {
        loginRetrofit.create(LoginApiService::class.java)
    }

    val quizApiService: QuizApiService by lazy {
        // Built directly rather than through Retrofit's create.
        QuizApiServiceImpl()
    }

    val attendanceApiService: AttendanceApiService by lazy {
        attendanceRetrofit.create(AttendanceApiService::class.java)
    }

    /**
     * Declaring this above ontologyRetrofit works because both are lazy and resolve only on first
     * access, after initialization of this object is complete.
     */
    val ontologyService: OntologyApiService by lazy {
        ontologyRetrofit.create(OntologyApiService::class.java)
    }

    private val ontologyRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ONTOLOGY_BASE_URL)
            .client(lessonPlanOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * The three interceptors run in the order added, so each retry passes again through the header
     * interceptor and rebuilds Authorization from the current token.
     */
    private fun createHttpClient(isForTv: Boolean, authScheme: String?): OkHttpClient {
        val connectTimeout = if (isForTv) TV_CONNECT_TIMEOUT else DEFAULT_CONNECT_TIMEOUT
        val readTimeout = if (isForTv) TV_READ_TIMEOUT else DEFAULT_READ_TIMEOUT
        val writeTimeout = if (isForTv) TV_WRITE_TIMEOUT else DEFAULT_WRITE_TIMEOUT

        return OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .addInterceptor(RetryInterceptor())
            .addInterceptor { chain ->
                val requestBuilder = chain.request().newBuilder()
                // Identify the app to the server
                .header("User-Agent", "SchoolBoard-App/1.0 (Android TV)")
                // With token "abc", "bearer" sends "Bearer abc", "raw" sends "abc", and any other
                // non-null scheme falls back to "Bearer abc"; a null or blank token adds no
                // header.
                if (authScheme != null) {
                    // Read on every request rather than captured when the client is built.
                    val token = Constants.JWT_TOKEN
                    if (!token.isNullOrBlank()) {
                        val authValue = when (authScheme) {
                            "bearer" -> "Bearer ${token}"
                            "raw" -> token
                            else -> "Bearer ${token}"
                        }
                        // header replaces any Authorization value already on the request.
                        requestBuilder.header("Authorization", authValue)
                    }
                }
                chain.proceed(requestBuilder.build())
            }
            
            // SSL configuration
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            
            // TV-specific timeouts
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            
            // Connection settings
            .pingInterval(30, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(5, 30, TimeUnit.SECONDS))
            .protocols(listOf(Protocol.HTTP_1_1)) // HTTP/1.1 only
            .retryOnConnectionFailure(true)
            
            .build()
    }

    // Evicts the pooled connections of all clients
    fun clearConnectionPools() {
        // evictAll closes idle pooled connections only; connections in use stay open until their
        // calls finish. Reading sseOkHttpClient here builds it if it was never used.
        try {
            okHttpClient.connectionPool.evictAll()
            lessonPlanOkHttpClient.connectionPool.evictAll()
            sseOkHttpClient.connectionPool.evictAll()
            loginOkHttpClient.connectionPool.evictAll()
            // Blocks the calling thread for 200 ms after eviction.
            Thread.sleep(200L)
        } catch (e: Exception) {
            // An exception from one pool skips the pools after it, and is logged rather than
            // rethrown.
            Log.e("RetrofitClient", "Error clearing connection pools: ${e.message}")
        }
    }

    // Returns a summary of the network configuration
    fun performNetworkDiagnostics(): String {
        // Built from the constants, not from the live clients, so it changes only when the text or
        // constants here change.
        val diagnostics = StringBuilder()
        diagnostics.appendLine("=== Network Diagnostics ===")
        diagnostics.appendLine("Base URLs:")
        diagnostics.appendLine("  - Main: $BASE_URL")
        diagnostics.appendLine("  - Lesson Plan: $LESSON_PLAN_BASE_URL")
        diagnostics.appendLine("  - Recording: $RECORDING_BASE_URL")
        diagnostics.appendLine("  - Login: $BASE_URL")
        diagnostics.appendLine("Timeout Configuration:")
        diagnostics.appendLine("  - Connect: ${TV_CONNECT_TIMEOUT}s (TV optimized)")
        diagnostics.appendLine("  - Read: ${TV_READ_TIMEOUT}s (TV optimized)")
        diagnostics.appendLine("  - Write: ${TV_WRITE_TIMEOUT}s (TV optimized)")
        diagnostics.appendLine("Features:")
        diagnostics.appendLine("  - Retry Interceptor: Enabled (3 attempts)")
        diagnostics.appendLine("  - SSL Compatibility: Enhanced for TV devices")
        diagnostics.appendLine("  - Connection Pooling: Active")
        return diagnostics.toString()
    }
}
