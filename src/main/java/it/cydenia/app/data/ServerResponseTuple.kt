/*
 * Pairs a server response code with an optional JSON body string.
 */
package it.cydenia.app.data

data class ServerResponseTuple(
    val responseCode: Int,
    val jsonData: String?
)
