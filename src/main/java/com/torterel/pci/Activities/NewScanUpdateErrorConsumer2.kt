/*
 * Error handler that only prints the stack trace; nothing is shown on screen.
 */
package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanUpdateErrorConsumer2 : Consumer<Throwable> {
    override fun accept(error: Throwable) = error.printStackTrace()
}
