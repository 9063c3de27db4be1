/*
 * Wraps a single read-only integer total in a data class.
 */
package com.torterel.pci.Models

data class Counts(
    val total: Int
)
