package com.torterel.pci.Models

/**
 * Holds one user's profile, contact and sign-in details plus their Organization. As a data class,
 * equality, hashCode and copy use every field. Only id is read-only, and no field is nullable, so
 * every value must be supplied.
 */
data class User(
    val id:String,
    var username:String,
    var first_name:String,
    var last_name:String,

    var email:String,
    var title:String,
    var timezone:String,
    var company_name:String,
    var url:String,
    var country: String,
    var address:String,
    var city:String,
    var state:String,

    var zipcode:String,
    var phone:String,
    var mobile_phone:String,

    var comment:String,
    var current_sign_in_at:String,
    var current_sign_in_ip:String,

    var last_sign_in_at:String,
    var last_sign_in_ip:String,
    var sign_in_count:Int,

    var organization:Organization,
    var app_type:String,
    var current_app_type:String

)
