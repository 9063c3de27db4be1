/*
 * Error handler that only prints the stack trace; the screen is left unchanged.
 */
package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanRetrieveNotificationsErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) = error.printStackTrace()
}
