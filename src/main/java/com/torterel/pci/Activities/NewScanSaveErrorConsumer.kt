package com.torterel.pci.Activities

import android.widget.Toast

import io.reactivex.functions.Consumer

internal class NewScanSaveErrorConsumer(private val activity: NewScanActivity) : Consumer<Throwable> {
    /**
     * Prints the stack trace and shows the error's message, so the user knows the scan was not
     * saved.
     */
    override fun accept(error: Throwable) {
        error.printStackTrace()
        Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
    }
}
