/*
 * Holds an endpoint ID and reservation code, which Gson maps to PascalCase JSON keys.
 */
package it.cydenia.app.data

import com.google.gson.annotations.SerializedName

data class PhoneCredentials(
    @field:SerializedName("EndPointID")
    val endPointID: String,
    @field:SerializedName("ReservationCode")
    val reservationCode: String
)
