/*
 * One request with offered files; isSend holds only when kind is "send".
 */
package ai.telretix.net

data class Ask(
    val id: String,
    val kind: String,
    val reason: String,
    val max: Int,
    val from: String,
    val uploadUrl: String,
    val files: List<Offered> = emptyList(),
) {
    val isSend get() = kind == "send"
}
