package it.cydenia.app.data

import com.google.gson.annotations.SerializedName as c_2

import java.io.Serializable

/**
 * optional is non-null and must hold a Serializable value, or serializing fails.
 */
data class DynamicMenuItem(
    @c_2("Id") val id: Int,
    @c_2("Rank") val rank : Int,
    @c_2("Type") val type: Int,
    @c_2("Title") val title : String,
    @c_2("Target") val target: String,
    @c_2("Optional") val optional: Any
):Serializable
