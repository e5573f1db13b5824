/*
 * Sends a license key and device details to an activation server as a JSON POST and turns the
 * reply into a Result. activate opens the connection, writes the body, reads the success or error
 * stream depending on the status code, and maps the JSON fields onto Result. Any exception along
 * the way becomes a failed Result with reachedServer false. Nothing is kept between calls.
 */
package com.eldafen.app.billing

import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Server-side license activation.
 *
 * After the offline signature check passes, the key is sent to the activation
 * server together with the device id, and the server's verdict is returned.
 */
object LicenseActivator {

    /**
     * When the reply omits a field, ok is false, type is empty and both counts are 0.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val type: String = "",
        val devicesUsed: Int = 0,
        val maxDevices: Int = 0,
        /** False when no verdict came back from the server. */
        val reachedServer: Boolean = true,
    )

    /**
     * Blocks the caller for up to the 20-second connect and read timeouts; on Android a call from
     * the main thread throws NetworkOnMainThreadException, which the catch turns into a
     * reachedServer-false result.
     */
    fun activate(
        key: String,
        deviceId: String,
        deviceLabel: String,
        channel: String,
    ): Result {
        val endpoint = "https://license-server.example/api/license/activate".trim()
        if (endpoint.isBlank() || endpoint == "UNSET") {
            return Result(ok = false, message = "Activation URL not configured in this build", reachedServer = false)
        }

        return try {
            val url = URL(endpoint)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }

            val payload = JSONObject()
                .put("key", key)
                .put("device_id", deviceId)
                .put("device_label", deviceLabel)
                .put("channel", channel)

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }

            val code = conn.responseCode
            // A non-2xx reply is still read through the error stream so the server's JSON reason
            // reaches the user; a null error stream yields empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            conn.disconnect()

            // A blank body becomes an empty object, so ok falls back to false; a non-JSON body
            // throws and ends in the catch below.
            val json = if (text.isNotBlank()) JSONObject(text) else JSONObject()
            val ok = json.optBoolean("ok", false)
            // Message priority is the server's message, then its error, then the status, e.g. a
            // 403 with no body gives "Activation failed (HTTP 403)".
            val msg = when {
                json.has("message") -> json.optString("message")
                json.has("error") -> json.optString("error")
                code !in 200..299 -> "Activation failed (HTTP $code)"
                else -> "Activation failed"
            }

            Result(
                ok = ok,
                message = msg,
                type = json.optString("type", ""),
                devicesUsed = json.optInt("devices_used", 0),
                maxDevices = json.optInt("max_devices", 0),
            )
        } catch (e: Exception) {
            // trim drops the trailing space when the exception has no message.
            Result(
                ok = false,
                message = "Need network to activate license (protects your purchase). ${e.message.orEmpty()}".trim(),
                reachedServer = false,
            )
        }
    }
}
