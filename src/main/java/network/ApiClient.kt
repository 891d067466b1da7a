/*
 * Every public call funnels into send, differing only in HTTP method and body: GETs send no body,
 * the credential and door-event POSTs send Gson JSON, and checkReservation POSTs an empty body.
 * send opens one HttpURLConnection per call, reads the status and then the stream that status
 * allows, and always disconnects before returning. The caller gets null for I/O failures, so a
 * status of its own choosing is never invented here.
 */
package network

import com.google.gson.Gson
import it.cydenia.app.data.DoorEventList
import it.cydenia.app.data.PhoneCredentials
import it.cydenia.app.data.ServerResponseTuple
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking calls to the hotel backend, made on the request tasks' worker threads. Each answer is the
 * HTTP status with the body (read for every status); null when the server cannot be reached.
 */
class ApiClient {

    /**
     * A POST with no JSON, so send still sets the JSON Content-Type but writes zero bytes.
     */
    fun checkReservation(url: String): ServerResponseTuple? = send(url, "POST", null)

    fun fetchCompany(url: String): ServerResponseTuple? = send(url, "GET", null)

    fun fetchMenu(url: String): ServerResponseTuple? = send(url, "GET", null)

    fun fetchReservationInfo(url: String): ServerResponseTuple? = send(url, "GET", null)

    fun fetchStyle(url: String): ServerResponseTuple? = send(url, "GET", null)

    /**
     * A fresh Gson is built per call; the credentials object's fields become the request body.
     */
    fun fetchReservation(url: String, credentials: PhoneCredentials): ServerResponseTuple? =
        send(url, "POST", Gson().toJson(credentials))

    fun sendDoorEvents(url: String, events: DoorEventList): ServerResponseTuple? =
        send(url, "POST", Gson().toJson(events))

    private fun send(url: String, method: String, json: String?): ServerResponseTuple? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            // Only POST enables output, since HttpURLConnection refuses an output stream while
            // doOutput is false.
            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write((json ?: "").toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // For 400 and above inputStream throws, so errorStream is read instead; it can be
            // null, giving for example ServerResponseTuple(404, null) with the status kept.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val body = stream?.use { String(it.readBytes(), Charsets.UTF_8) }
            ServerResponseTuple(status, body)
        } catch (e: IOException) {
            null
        } finally {
            // Runs on success and failure alike; the body is already a String by now.
            connection?.disconnect()
        }
    }

    private companion object {
        /**
         * Milliseconds, applied separately to connecting and to reading.
         */
        const val TIMEOUT_MS = 15000
    }
}
