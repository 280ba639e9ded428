/*
 * Every field is nullable and defaults to null, so missing keys stay null. `diagram` keeps its
 * JSON unparsed as a `JsonObject`.
 */
package ai.zalrovo.board.network

import com.google.gson.JsonObject

data class Diagram3DResponse(
    val status: String? = null,
    val cached: Boolean? = null,
    val key: String? = null,
    val diagram: JsonObject? = null,
    val message: String? = null
)
