/*
 * Sends the enrollment code, public key and app and OS versions as one JSON POST and returns the
 * reply's JSON body; a status of 400 or above is thrown as an IOException instead.
 */
package nz.co.belrarix.dpc

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class EnrollmentApi {

    fun completeEnrollment(token: String, publicKey: String, appVersion: String, osVersion: String): JSONObject {
        // The system property picks the server; when it is unset, requests go to localhost port
        // 8080.
        val base = System.getProperty("enrollment.url", "http://localhost:8080")
        val connection = URL("$base/api/enroll/complete").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write(JSONObject().put("token", token).put("public_key", publicKey)
                .put("app_version", appVersion).put("os_version", osVersion).toString().toByteArray())
        }
        val status = connection.responseCode
        // The message is the error body's "error" field, or "HTTP " plus the status when that body
        // cannot be read that way.
        if (status >= 400) throw IOException(runCatching {
            JSONObject(connection.errorStream.reader().readText()).getString("error")
        }.getOrDefault("HTTP $status"))
        return JSONObject(connection.inputStream.reader().readText())
    }
}
