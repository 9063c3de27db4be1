/*
 * Immutable Parcelable id-and-name pair; the lint suppression covers the CREATOR that Parcelize
 * generates.
 */
package com.torterel.pci.Models

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class TaskVuln(val id: String, val name: String) : Parcelable
