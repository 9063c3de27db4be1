/*
 * Error handler that only prints the stack trace, without telling the user.
 */
package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanGetTargetsErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) = error.printStackTrace()
}
