package ai.telretix.net

/**
 * Progress defaults to null, which stays distinct from a progress of 0.
 */
data class UpdateState(
    val latest: String? = null,
    val progress: Int? = null,
    val checking: Boolean = false,
    val message: String? = null,
)
