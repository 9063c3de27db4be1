/*
 * Holds one configuration record: id, name, comment, string timestamps, an integer type and two
 * integer counts.
 */
package com.torterel.pci.Models

data class ActiveConfig(
    val id: String,
    val name: String,
    val comment: String,
    val creation_time: String,
    val modification_time: String,
    val type: Int,
    val family_count: Int,
    val nvt_count: Int,
    val app_type: String
)
