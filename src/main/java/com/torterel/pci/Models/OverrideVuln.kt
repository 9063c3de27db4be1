/*
 * Holds a status and type pair as an immutable parcelable value; the lint suppression is there
 * because @Parcelize generates the CREATOR itself.
 */
package com.torterel.pci.Models

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class OverrideVuln(
    val status: String,
    val type: String
):Parcelable
