/*
 * Top-level dashboard reply: two status strings plus the nested PenStatistics payload.
 */
package com.torterel.pci.Models

data class Pen_Dashboard_Response (
    var status:String,
    var status_text:String,
    var statistics:PenStatistics
)
