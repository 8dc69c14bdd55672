package ai.telretix.net

/** A file that a send offers: saved under name, fetched from url. */
data class Offered(
    val name: String,
    val url: String,
)
