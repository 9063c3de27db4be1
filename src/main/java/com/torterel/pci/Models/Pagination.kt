/*
 * Records paging state: overall totals, page size, the current page number and how many results
 * that page holds.
 */
package com.torterel.pci.Models

data class Pagination(
    var total_count:Int,
    var total_pages: Int,
    var per_page: Int,
    var current_page: Int,
    var current_page_results: Int
)
