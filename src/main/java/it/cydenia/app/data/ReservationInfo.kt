package it.cydenia.app.data

import com.google.gson.annotations.SerializedName as c_2

/**
 * doorID carries the ResRoomNumber value; only saltoKey is nullable, every other field is
 * required.
 */
data class ReservationInfo(
    @field:c_2("ResBookingCode")
    val bookingCode: String,

    @field:c_2("ResCheckInDate")
    val checkInDate: String,

    @field:c_2("ResCheckInTime")
    val checkInTime: String,

    @field:c_2("ResCheckOutDate")
    val checkOutDate: String,

    @field:c_2("ResCheckOutTime")
    val checkOutTime: String,

    @field:c_2("ResKeyType")
    val keyType: String,

    @field:c_2("ResMail")
    val mail: String,

    @field:c_2("ResName")
    val name: String,

    @field:c_2("ResReference")
    val reference: String,

    @field:c_2("ResRoomNumber")
    val doorID: String,

    @field:c_2("SaltoKey")
    val saltoKey: String?
)
