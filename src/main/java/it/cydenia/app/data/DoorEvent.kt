/*
 * Holds one door opening from JSON: whether it succeeded, the door, the reservation code, and the
 * time as an unparsed string.
 */
package it.cydenia.app.data

import com.google.gson.annotations.SerializedName

data class DoorEvent (
    @SerializedName("OpeningResult") val openingResult :Boolean,
    @SerializedName("Door") val door :String,
    @SerializedName("ReservationCode") val reservationCode :String,
    @SerializedName("OpeningDateTime") val openingTimeDate :String
)
