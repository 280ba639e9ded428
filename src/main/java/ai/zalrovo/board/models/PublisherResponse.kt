/*
 * Pairs a message string with exactly one PublisherData record, not a list.
 */
package ai.zalrovo.board.models

data class PublisherResponse(
    val message: String,
    val data: PublisherData
)
