/*
 * Groups three mutable integer totals in a data class with generated equality.
 */
package com.torterel.pci.Models

data class Stats (
    var total_number: Int,
    var total_scans: Int,
    var total_ips: Int
)
