package it.cydenia.app.data

import com.google.gson.annotations.SerializedName as c_2

import java.io.Serializable

/**
 * Every field must stay Serializable, or serializing a Company fails; no field is nullable.
 */
data class Company(
    @c_2("CompanyID") val id: Int,
    @c_2("CompanyName") val name:String,
    @c_2("CompanyStreet") val street:String,
    @c_2("CompanyCity") val city:String,
    @c_2("CompanyCap") val cap:String,
    @c_2("CompanyCountry") val country:String,
    @c_2("CompanyTel") val tel:String,
    @c_2("CompanyMail") val mail:String,
    @c_2("CompanyHomepage") val homepage:String

):Serializable
