/*
 * Error handler that only prints the stack trace; no message is shown.
 */
package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanGetUserProfileErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) = error.printStackTrace()
}
