/*
 * Per-category integer counts; Gson maps web_app to the JSON key "Web App".
 */
package com.torterel.pci.Models

import com.google.gson.annotations.SerializedName

data class FamilyCategories(
    @SerializedName("Web App") var web_app : Int,
    var Application : Int,
    var General : Int
)
