/*
 * Serializable, Gson-mapped reservation for a door that keeps the check-out date and time as raw
 * server strings. The two check-out getters parse those strings with fixed patterns and reformat
 * them in the short style, falling back to the raw text when parsing fails. The setters only
 * replace the raw values, so formatting happens fresh on each read.
 */
package it.cydenia.app.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import android.content.Context
import android.util.Log
import java.io.Serializable
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

data class Reservation(
    @field:SerializedName("DoorId")
    private var doorID: String,

    @field:SerializedName("InvitationCode")
    val invitationCode: String?,

    @field:Expose(deserialize = false)
    var reservationCode: String,

    @field:SerializedName("CheckInDate")
    var checkInDate: String,

    @field:SerializedName("CheckInTime")
    var checkInTime: String,

    @field:SerializedName("CheckOutDate")
    private var checkOutDate: String,

    @field:SerializedName("CheckOutTime")
    private var checkOutTime: String,

    @field:SerializedName("CompanyID")
    val companyID: Int,

    @field:SerializedName("LockProvider")
    val lockProvider: Int,

    @field:SerializedName("SaltoKey")
    var saltoKey: String?
) : Serializable {

    /**
     * Used only to parse the stored strings; the output formatters use the default locale instead.
     */
    private fun getLocal(context: Context): Locale {
        val configuration = context.resources.configuration
        return configuration.locales[0]!!
    }

    fun getCheckOutDate(context: Context): String {
        try {
            // A value that does not fit yyyy-MM-dd makes parse throw ParseException, so the stored
            // string is returned unformatted.
            val sdf = SimpleDateFormat("yyyy-MM-dd", this.getLocal(context))
            val date = sdf.parse(checkOutDate)
            val sdf2 = DateFormat.getDateInstance(DateFormat.SHORT)
            return sdf2.format(date)!!
        } catch (ex: ParseException) {
            Log.e("CYDENIA_APP", "getCheckOutDate FAILED", ex)
            return checkOutDate
        }
    }

    fun getCheckOutTime(context: Context): String {
        try {
            // The stored value must include seconds to parse, though the short time style drops
            // them on output.
            val sdf = SimpleDateFormat("HH:mm:ss", this.getLocal(context))
            val date = sdf.parse(checkOutTime)
            val sdf2 = DateFormat.getTimeInstance(DateFormat.SHORT)
            return sdf2.format(date)!!
        } catch (ex: ParseException) {
            Log.e("CYDENIA_APP", "getCheckOutTime FAILED", ex)
            return checkOutTime
        }
    }

    // Door ID without anything from the first underscore on
    fun getDoorID(): String {
        // The check is > 0 rather than >= 0, so an ID that starts with an underscore is left
        // whole: "12_A" gives "12", while "_12" stays "_12".
        if (this.doorID.indexOf("_") > 0) {
            return this.doorID.substring(0, this.doorID.indexOf("_"))
        }
        return this.doorID
    }

    fun setCheckOutDate(date: String) {
        checkOutDate = date
    }

    fun setCheckOutTime(time: String) {
        checkOutTime = time
    }

    /**
     * Stores the full ID; any underscore suffix is cut off only when the ID is read back through
     * getDoorID.
     */
    fun setDoorID(id: String) {
        doorID = id
    }
}
