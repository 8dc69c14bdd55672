/*
 * Optional version, progress and message plus a loading flag, all null or false by default.
 */
package ai.telretix.net

data class UpdateState(
    val version: String? = null,
    val progress: Int? = null,
    val loading: Boolean = false,
    val message: String? = null,
)
