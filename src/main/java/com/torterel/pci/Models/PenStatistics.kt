/*
 * Dashboard totals bundled with nested FamilyCategories and Filters objects, carried inside
 * Pen_Dashboard_Response.
 */
package com.torterel.pci.Models

data class PenStatistics(
    var total_number:Int,
    var total_ips:Int,
    var total_limit_hosts:Int,
    var unlimited_licenses:Boolean,
    var total_scans:Int,
    var family_categories:FamilyCategories,
    var filters:Filters
) {
}
