/*
 * Booking details that Gson reads from JSON keys with a Res prefix, with no logic attached. The
 * room number key fills doorID. SaltoKey is the only nullable field and uses the same key name as
 * Reservation.
 */
package it.cydenia.app.data

import com.google.gson.annotations.SerializedName

data class ReservationInfo(
    @field:SerializedName("ResBookingCode")
    val bookingCode: String,

    @field:SerializedName("ResCheckInDate")
    val checkInDate: String,

    @field:SerializedName("ResCheckInTime")
    val checkInTime: String,

    @field:SerializedName("ResCheckOutDate")
    val checkOutDate: String,

    @field:SerializedName("ResCheckOutTime")
    val checkOutTime: String,

    @field:SerializedName("ResKeyType")
    val keyType: String,

    @field:SerializedName("ResMail")
    val mail: String,

    @field:SerializedName("ResName")
    val name: String,

    @field:SerializedName("ResReference")
    val reference: String,

    @field:SerializedName("ResRoomNumber")
    val doorID: String,

    @field:SerializedName("SaltoKey")
    val saltoKey: String?
)
