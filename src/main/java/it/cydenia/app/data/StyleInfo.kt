package it.cydenia.app.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The hotel's look for the scanner pages: colours as hex without '#' (empty keeps the default) and
 * Base64 images.
 */
data class StyleInfo(
    @SerializedName("ColorLabelDoorNumber") val colorLabelDoorNumber: String,
    @SerializedName("ColorLabelCheckoutInfo") val colorLabelCheckoutInfo: String,
    @SerializedName("ColorLabelPlacePhoneOnReaderUpdating") val colorLabelPlacePhoneOnReaderUpdating: String,
    @SerializedName("ColorLabelPlacePhoneOnReaderActive") val colorLabelPlacePhoneOnReaderActive: String,
    @SerializedName("ColorButtonAddress") val colorButtonAddress: String?,
    @SerializedName("ColorButtonRefresh") val colorButtonRefresh: String?,
    @SerializedName("ColorButtonCall") val colorButtonCall: String?,
    @SerializedName("ColorButtonCheckOut") val colorButtonCheckOut: String?,
    @SerializedName("ImageBackground") var imageBackground: String?,
    @SerializedName("ImageHeader") var imageHeader: String?
) : Serializable
