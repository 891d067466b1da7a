package it.cydenia.app.data

import com.google.gson.annotations.SerializedName as c_2

/**
 * Both values are non-null; empty strings are not rejected here.
 */
data class PhoneCredentials(
    @field:c_2("EndPointID")
    val endPointID: String,
    @field:c_2("ReservationCode")
    val reservationCode: String
)
