/*
 * Mutable record of one file's processing: type, status, name, elapsed time, timestamps and
 * exception text, all as strings.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class File(var type:String,
           var status:String,
           var filename:String,
           var elapsed_time:String,
           var created_at:String,
           var updated_at:String,
           var exception:String) : Parcelable
