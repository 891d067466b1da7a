package it.cydenia.app.data

import com.google.gson.annotations.SerializedName as c_2

import java.util.ArrayList

/**
 * Holds the events in a mutable ArrayList, so holders can change it in place.
 */
data class DoorEventList(
    @c_2("DoorOpeningEventList") val doorEventList : ArrayList<DoorEvent>
)
