package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The scan config a Scan refers to; written inside a Scan's parcel.
 */
@Parcelize
class Config(var id: String, var name: String) : Parcelable
