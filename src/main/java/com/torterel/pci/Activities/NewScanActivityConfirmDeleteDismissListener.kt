/*
 * Dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.torterel.pci.Activities

import android.content.DialogInterface

internal object NewScanActivityConfirmDeleteDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
