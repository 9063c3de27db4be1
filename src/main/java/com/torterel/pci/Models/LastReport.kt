/*
 * Strings naming a report and giving its scan end and timestamp.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A plain class, not a data class, so there is no generated equals or copy.
 */
@Parcelize
class LastReport(var id:String,var name: String, var scan_end: String,
                      var timestamp: String)
    : Parcelable
