/*
 * Three mutable flags, one per product, each settable after construction.
 */
package com.torterel.pci.Models

data class AvailableProducts(
    var pci: Boolean,
    var penetration: Boolean,
    var vrms: Boolean
)
