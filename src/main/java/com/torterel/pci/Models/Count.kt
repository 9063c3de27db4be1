/*
 * Mutable asset totals, plus per-severity totals for high, medium and low.
 */
package com.torterel.pci.Models

data class Count (
    var total_assets : Int,
    var vulnerable_assets : Int,
    var total_high : Int,
    var total_medium : Int,
    var total_low : Int
)
