/*
 * Pairs a string id with a name as an immutable value.
 */
package com.torterel.pci.Models

data class ActiveScanner(
    val id: String,
    val name: String
)
