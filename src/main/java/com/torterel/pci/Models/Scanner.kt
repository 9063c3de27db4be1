package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The scanner a Scan runs on; written inside a Scan's parcel.
 */
@Parcelize
class Scanner(var id: String, var name: String) : Parcelable
