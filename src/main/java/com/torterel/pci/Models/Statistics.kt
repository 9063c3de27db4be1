/*
 * Holds a status string and its text alongside a nested Stats value, all reassignable.
 */
package com.torterel.pci.Models

data class Statistics(
    var status: String,
    var status_text: String,
    var statistics: Stats
)
