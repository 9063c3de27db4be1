/*
 * Holds a schedule's id, name and next_time strings as a Parcelable object.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Schedule(var id: String, var name: String, var next_time: String) : Parcelable
