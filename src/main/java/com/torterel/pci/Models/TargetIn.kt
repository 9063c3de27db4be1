/*
 * Holds a target's id, name and next time, which can be passed through a Parcel.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class TargetIn(
    var id: String,
    var name: String,
    var next_time: String
) : Parcelable
