/*
 * Error handler that only prints the stack trace, with no user feedback.
 */
package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanRetrieveSchedulesErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) = error.printStackTrace()
}
