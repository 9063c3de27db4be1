/*
 * Groups a status code and text, pagination, configuration list, counts and scanner list into one
 * immutable value.
 */
package com.torterel.pci.Models

data class ActiveConfigsResponse(
    val status: Int,
    val status_text: String,
    val pagination: Pagination,
    val configs: List<ActiveConfig>,
    val count: Counts,
    val scanners: List<ActiveScanner>
)
