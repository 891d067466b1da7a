/*
 * Holds a company's ID, name, address and contact details mapped from JSON by Gson, where each
 * property reads the key named in its SerializedName. Implementing Serializable allows the record
 * to go through Java serialization.
 */
package it.cydenia.app.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Company(
    @SerializedName("CompanyID") val id: Int,
    @SerializedName("CompanyName") val name:String,
    @SerializedName("CompanyStreet") val street:String,
    @SerializedName("CompanyCity") val city:String,
    @SerializedName("CompanyCap") val cap:String,
    @SerializedName("CompanyCountry") val country:String,
    @SerializedName("CompanyTel") val tel:String,
    @SerializedName("CompanyMail") val mail:String,
    @SerializedName("CompanyHomepage") val homepage:String

):Serializable
