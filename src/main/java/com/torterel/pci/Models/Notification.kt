/*
 * Holds a notification's id and name as a parcelable value that can be passed between Android
 * components.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Notification(
    var id: String,
    var name: String
):Parcelable
