package com.torterel.pci.Models

/**
 * The my_details answer: a status pair and the signed-in user's profile.
 */
data class UserDetail(
    var status: String,
    var status_text: String,
    var details: User
)
