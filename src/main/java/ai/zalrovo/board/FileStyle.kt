/*
 * Holds the symbol and the accent colour string used to draw a slide card.
 */
package ai.zalrovo.board

data class FileStyle(
    val symbol: String,
    val accent: String
)
