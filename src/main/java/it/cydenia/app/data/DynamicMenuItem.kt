/*
 * Holds one menu entry from JSON: its id, rank, numeric type, title, target string, and an untyped
 * Optional value.
 */
package it.cydenia.app.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class DynamicMenuItem(
    @SerializedName("Id") val id: Int,
    @SerializedName("Rank") val rank : Int,
    @SerializedName("Type") val type: Int,
    @SerializedName("Title") val title : String,
    @SerializedName("Target") val target: String,
    @SerializedName("Optional") val optional: Any
):Serializable
