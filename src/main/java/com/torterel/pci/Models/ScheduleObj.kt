/*
 * Holds one schedule as read-only values, where timing is split into a numeric period and
 * duration, each paired with its own unit string.
 */
package com.torterel.pci.Models

data class ScheduleObj(
    val id: String,
    val name: String,
    val owner: String,
    val in_use: Float,
    val tasks_used:Float,
    val timezone:String,
    val first_time:String,
    val next_time:String,
    val period:Float,
    val period_unit: String,
    val period_months: Float,
    val duration: Float,
    val duration_unit:String,
    val comment:String,
    val creation_time:String,
    val modification_time:String
)
