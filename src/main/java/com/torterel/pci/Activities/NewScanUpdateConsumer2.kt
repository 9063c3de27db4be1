/*
 * Logs every reply. Only a "200" status shows the updated toast and finishes the activity; any
 * other status leaves the screen open with no message.
 */
package com.torterel.pci.Activities

import android.util.Log
import android.widget.Toast

import com.torterel.pci.Models.Authenticate

import io.reactivex.functions.Consumer

internal class NewScanUpdateConsumer2(private val activity: NewScanActivity) : Consumer<Authenticate> {
    override fun accept(result: Authenticate) {
        Log.d("Result", result.toString())
        if (result.status == "200") {
            Toast.makeText(activity, "Scan has been successfully updated.", Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
