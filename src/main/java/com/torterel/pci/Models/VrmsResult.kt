package com.torterel.pci.Models

/**
 * Severity counts of one vulnerable host.
 */
data class VrmsResult(var high: Int, var medium: Int, var low: Int)
