package ai.telretix.net

/** What the Agent screen shows: the computers, the session and its turns. */
data class AgentState(
    val computers: List<PoolComputer> = emptyList(),
    val pick: String? = null,
    val sessionId: String? = null,
    val sessionOn: String? = null,
    val turns: List<Turn> = emptyList(),
    val sending: Boolean = false,
    val error: String? = null,
) {
    /**
     * Working while a send is pending or any turn is still not done.
     */
    val working get() = sending || turns.any { !it.done }
    val picked get() = computers.firstOrNull { it.id == pick }
}
