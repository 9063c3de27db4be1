/*
 * Holds one record's read-only values, nested with the Feed it belongs to.
 */
package com.torterel.pci.Models

import java.util.Date

/**
 * published stays a String, unlike the Date-typed created_at and updated_at.
 */
data class Attributes(
    val id: Int,
    val feed_id: Int,
    val title: String,
    val published: String,
    val summary: String,
    val content: String,
    val url: String,
    val author: String,
    val enabled: Boolean,
    val created_at: Date,
    val updated_at: Date,
    val feed: Feed
)
