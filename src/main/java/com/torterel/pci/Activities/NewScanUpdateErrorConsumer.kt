/*
 * Error handler that only prints the stack trace; the user is not told.
 */
package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanUpdateErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) = error.printStackTrace()
}
