/*
 * Holds a scan profile's name, id and description as Parcelable, value-compared data.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ScanProfile(var name: String, var id: String, var description: String) : Parcelable
