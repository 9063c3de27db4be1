package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

internal object NewScanSaveErrorConsumer2 : Consumer<Throwable> {
    /**
     * Only prints the stack trace, and nothing is shown to the user.
     */
    override fun accept(error: Throwable) = error.printStackTrace()
}
