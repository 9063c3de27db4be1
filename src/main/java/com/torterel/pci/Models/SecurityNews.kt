/*
 * Groups an id and a type string with a nested Attributes value, all read-only.
 */
package com.torterel.pci.Models

data class SecurityNews(
    val id:String,
    val type: String,
    val attributes: Attributes
    )
