/*
 * Carries report counts as strings, parcelable for passing between Android components.
 */
package com.torterel.pci.Models

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
class ReportVuln(var reports_count :String ,var reports_finished :String) : Parcelable
