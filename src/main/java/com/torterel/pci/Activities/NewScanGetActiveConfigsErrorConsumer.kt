/*
 * Error handler that only prints the stack trace; the user sees nothing.
 */
package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanGetActiveConfigsErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) = error.printStackTrace()
}
