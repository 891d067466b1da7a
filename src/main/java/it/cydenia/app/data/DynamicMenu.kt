package it.cydenia.app.data

import com.google.gson.annotations.SerializedName as c_2

import java.io.Serializable
import java.util.ArrayList

/**
 * companyID is private, yet still counts in equals, hashCode, copy and serialization.
 */
data class DynamicMenu(
    @c_2("Cid") private val companyID : Int,
    @c_2("Enabled") val enabled: Boolean,
    @c_2("Img") val buttonImage: String,
    @c_2("Optional") val optional: Any?,
    @c_2("DynamicMenuList") val itemList : ArrayList<DynamicMenuItem>
):Serializable
