/*
 * Maps the JSON DoorOpeningEventList array into DoorEvent records.
 */
package it.cydenia.app.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class DoorEventList(
    @SerializedName("DoorOpeningEventList") val doorEventList : ArrayList<DoorEvent>
)
