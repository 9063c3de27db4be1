/*
 * Immutable, string-only record that @Parcelize makes Parcelable, so instances can travel in
 * Android Intents or Bundles.
 */
package com.torterel.pci.Models

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class nvt(
    val oid: String,
    val name: String,
    val family: String,
    val cvss_base: String,
    val cve: String,
    val bid: String,
    val xref: String,
    val tags: String,
    val creation_time: String,
    val modification_time: String
):Parcelable
