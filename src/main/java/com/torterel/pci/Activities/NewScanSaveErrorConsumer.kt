package com.torterel.pci.Activities

import io.reactivex.functions.Consumer

//TODO add proper error handling.
internal object NewScanSaveErrorConsumer : Consumer<Throwable> {
    /**
     * Only prints the stack trace, and the user sees nothing.
     */
    override fun accept(error: Throwable) = error.printStackTrace()
}
