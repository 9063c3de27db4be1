/*
 * Groups a status, an IP count, Pagination, Settings, targets and scans into one mutable data
 * class.
 */
package com.torterel.pci.Models

data class TargetStats(
    var status: String,
    var status_text: String,
    var ips_count: Int,

    var pagination: Pagination,
    var settings: Settings,
    var targets: List<Target>,
    var scans: List<Scan>
)
