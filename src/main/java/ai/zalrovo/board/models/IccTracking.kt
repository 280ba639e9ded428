/*
 * Holds a tracking row of ids, status codes and timestamps; every property has a default, so
 * omitted values become 0 or null.
 */
package ai.zalrovo.board.models

data class IccTracking(
    val icc_tracking_id: Int = 0,
    val icc_id: Int = 0,
    val staff_id: Int = 0,
    val classroom_id: Int = 0,
    val icc_status: Int = 0,
    val icc_active_status: Int = 0,
    val created_user_id: Int = 0,
    val created_date: String? = null,
    val modified_user_id: Int = 0,
    val timestamp: String? = null
)
