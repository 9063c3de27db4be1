/*
 * Holds a report's full details, mostly as strings, with nullable nested results, task, files and
 * pagination, parcelable for passing between Android components.
 */
package com.torterel.pci.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class ReportFull(var id: String, var name: String, var owner: String, var timezone: String, var timezone_abbrev: String,
                 var creation_time: String, var modification_time: String, var end_time: String,
                 var scan_run_status: String, var description: String, var compliance:Boolean, var severity_level: String, var vulns: String,
                 var results: Result?,
                 var task: Task?, var files : ArrayList<File>?, var pagination: PaginationInReports?) : Parcelable
