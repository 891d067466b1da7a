/*
 * Holds a menu definition from JSON with its enabled flag, image string, untyped Optional value
 * and DynamicMenuItem entries.
 */
package it.cydenia.app.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class DynamicMenu(
    @SerializedName("Cid") private val companyID : Int,
    @SerializedName("Enabled") val enabled: Boolean,
    @SerializedName("Img") val buttonImage: String,
    @SerializedName("Optional") val optional: Any?,
    @SerializedName("DynamicMenuList") val itemList : ArrayList<DynamicMenuItem>
):Serializable
