/*
 * Mutable holder pairing a status, its text and a description with one Count and one Host.
 */
package com.torterel.pci.Models

data class vrms_dashboard_response(
    var status: String,
    var status_text: String,
    var description: String,
    var count: Count,
    var hosts: Host
)
