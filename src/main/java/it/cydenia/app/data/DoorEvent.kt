package it.cydenia.app.data

import com.google.gson.annotations.SerializedName as c_2

/**
 * The opening time stays a raw String; no date parsing happens here.
 */
data class DoorEvent (
    @c_2("OpeningResult") val openingResult :Boolean,
    @c_2("Door") val door :String,
    @c_2("ReservationCode") val reservationCode :String,
    @c_2("OpeningDateTime") val openingTimeDate :String
)
