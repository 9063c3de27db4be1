/*
 * Parcelable record pairing an id and name with a scan profile; all fields are mutable vars.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Task(var id: String, var name: String, var scan_profile: ScanProfile) : Parcelable
