/*
 * Immutable record of one feed: its id, name, URL, description, enabled flag, sync and audit
 * dates, type and sync problem text.
 */
package com.torterel.pci.Models

import java.util.Date

/**
 * Every field is val, so a changed feed needs copy().
 */
data class Feed(val id:Int,
                val name:String,
                val url:String,
                val description:String,
                val enabled:Boolean,
                val last_sync:Date,
                val created_at:Date,
                val updated_at:Date,
                val feed_type:String,
                val sync_problem:String)
