/*
 * Holds an alert's id, title, description, enabled flag, status string and string timestamps.
 */
package com.torterel.pci.Models

data class Alert(
    val id: String,
    val title: String,
    val description: String,
    val enabled: Boolean,
    val status: String,
    val created_at: String,
    val updated_at: String
)
