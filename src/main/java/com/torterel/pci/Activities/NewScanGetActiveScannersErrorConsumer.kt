/*
 * Error handler that only prints the stack trace; nothing reaches the screen.
 */
package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanGetActiveScannersErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) = error.printStackTrace()
}
