/*
 * Holds one target record with every field kept as a string, even counts and times.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates parcel code from each constructor property, so new fields travel too.
 */
@Parcelize
data class Target(
    val id: String, val name: String, val creation_time: String,val modification_time: String,
    val in_use: String,
    val tasks_used: String,
    val owner: String,
    val hosts: String,
    val exclude_hosts: String,
    val max_hosts: String,
    val comment: String

) : Parcelable
