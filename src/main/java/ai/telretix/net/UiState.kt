/*
 * Immutable snapshot of sign-in and connection state; every field defaults to false, null, an
 * empty name or an empty computer list.
 */
package ai.telretix.net

data class UiState(
    val signedIn: Boolean = false,
    val userCode: String? = null,
    val verificationUri: String? = null,
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val ip: String? = null,
    val name: String = "",
    val computers: List<Computer> = emptyList(),
    val message: String? = null,
)
