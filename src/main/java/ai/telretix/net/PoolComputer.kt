package ai.telretix.net

/** One of your computers that can be asked; agent is its coding agent, or null when it has none. */
data class PoolComputer(
    val id: String,
    val name: String,
    val online: Boolean,
    val agent: String?,
)
