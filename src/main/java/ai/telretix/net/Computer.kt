/*
 * Plain record: a computer's name, host, ip, two status flags, via.
 */
package ai.telretix.net

data class Computer(
    val name: String,
    val host: String,
    val ip: String,
    val online: Boolean,
    val connected: Boolean,
    val via: String,
)
