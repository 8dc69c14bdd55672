package ai.telretix.net

/**
 * All fields are read-only; a new state comes from copy().
 */
data class AsksState(
    val asks: List<Ask> = emptyList(),
    /** Which ask is sending. */
    val sending: String? = null,
    /** A note to show with the asks. */
    val note: String? = null,
)
