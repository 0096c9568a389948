package app.auth

import kotlinx.coroutines.CoroutineScope
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class FormPostRequest(private val params: Map<String, String>, private val url: String) :
    suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        // Each key and value is form-encoded, so {"a": "x y"} becomes "a=x+y".
        val query = params.entries.joinToString("&") { (key, v) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connect and read each time out after 15 seconds.
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }

        connection.outputStream.use { output ->
            output.write(query.toByteArray(Charsets.UTF_8))
        }

        // A non-2xx body is read from the error stream and returned like a success, and a null
        // stream gives "".
        val responseText =
            (
                if (connection.responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                )?.use { input ->
                input.readBytes().toString(Charsets.UTF_8)
            }.orEmpty()

        return responseText
    }
}
