/*
 * Holds one scan record as mutable strings plus nullable nested objects; it is a plain class, not
 * a data class, so equality is by reference.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class Scan(
    var id: String,
    var name: String,
    var owner: String,
    var in_use: String,
    var alterable: String,
    var creation_time: String,
    var modification_time: String,
    var comment: String,
    var progress: String,
    var status: String,
    var notifications: List<Notification>?,
    var schedule: Schedule?,
    var target: TargetIn?,
    var config: Config?,
    var scanner: Scanner?,
    var reports: Report?,
    var last_report: LastReport?
) : Parcelable
