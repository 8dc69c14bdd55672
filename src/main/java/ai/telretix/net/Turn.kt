package ai.telretix.net

/**
 * Only question is required; reply, steps and flags start empty, zero or false.
 */
data class Turn(
    val question: String,
    val reply: String = "",
    val steps: Int = 0,
    val ended: Boolean = false,
    val done: Boolean = false,
)
