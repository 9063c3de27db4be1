/*
 * Holds severity-level result values as strings, compared by value as a data class.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Result(var high:String, var medium:String, var low:String, var high_and_medium:String,
                  var denial_of_service:String) : Parcelable
