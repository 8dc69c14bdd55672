/*
 * Sends one JSON request to the gateway and returns the parsed reply. Any status of 400 or above
 * becomes an ApiError, using the reply's error field when present.
 */
package ai.telretix.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {

    /** One JSON call. Throws [ApiError] with the server's own words. */
    @Throws(ApiError::class, IOException::class)
    fun call(method: String, path: String, key: String?, body: JSONObject? = null): JSONObject {
        val conn = URL(Net.GATEWAY + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        if (key != null) conn.setRequestProperty("Authorization", "Bearer $key")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = conn.responseCode
        // Statuses of 400 and up read errorStream; if that stream is null the text stays empty.
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        // An empty or non-JSON body becomes an empty object instead of throwing.
        val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        if (code >= 400) {
            // A 401 ignores the body's error field.
            if (code == 401) throw ApiError("Your sign-in expired. Sign in again.")
            throw ApiError(json.optString("error").ifEmpty { "Telretix answered $code" })
        }
        return json
    }
}
