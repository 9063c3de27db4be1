/*
 * Holds paging counts for report lists; @Parcelize generates the Parcelable code so instances can
 * travel in Bundles.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PaginationInReports(
    var total_count:Int,
    var total_pages:Int,
    var per_page:Int,
    var current_page:Int,
    var current_page_results:Int
): Parcelable
