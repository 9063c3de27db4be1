/*
 * Groups authentication result fields: status, role, session value, error text and a nested
 * Setting.
 */
package com.torterel.pci.Models

data class Authenticate (
    val status: String,
    val role: String,
    val session_value: String,
    val message: String,
    val status_text: String,
    val id: String,
    val error: String,
    val settings: Setting
)
