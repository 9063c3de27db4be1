/*
 * Describes an organization with its licensing flags, an expiry date kept as a string, and a
 * nested AvailableProducts value.
 */
package com.torterel.pci.Models

data class Organization(
    val name: String,
    var uuid: String,
    var company_name: String,
    var unlimited_licenses: Boolean,
    var penetration: Boolean,
    var active_licenses: Boolean,
    var license_expired_date: String,
    var available_products: AvailableProducts
)
