/*
 * Parcelable report counts held as strings; as a plain class, it gets no generated equals or copy.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Report(
    var reports_count:String,
    var reports_finished:String
):Parcelable
