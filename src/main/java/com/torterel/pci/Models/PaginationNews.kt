/*
 * Paging counts for news lists; unlike the reports variant, it is not Parcelable.
 */
package com.torterel.pci.Models

data class PaginationNews(
    var total_count:Int,
    var total_pages:Int,
    var per_page:Int,
    var current_page:Int
)
