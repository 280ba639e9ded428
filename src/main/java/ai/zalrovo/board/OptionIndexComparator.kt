package ai.zalrovo.board

import ai.zalrovo.board.models.Option

/**
 * Comparator to sort options by their 'index' property.
 */
internal val optionIndexComparator = compareBy<Option> { it.index }
