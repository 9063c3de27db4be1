/*
 * Carries a full notification record: owner, usage figures as floats, a severity threshold, a
 * status, and timestamps kept as plain strings.
 */
package com.torterel.pci.Models

data class NotificationObj(
    val id: String,
    val name: String,
    val owner: String,
    val in_use: Float,
    val tasks_used: Float,
    val severity_at_least: String,
    val status_changed: String,
    val creation_time: String,
    val modification_time: String
)
