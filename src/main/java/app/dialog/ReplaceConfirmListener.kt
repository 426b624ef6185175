/*
 * Forwards a dialog button click to the dialog's listener, passing the dialog and its selected
 * index.
 */
package app.dialog

import android.content.DialogInterface

class ReplaceConfirmListener(val dialog: ReplaceDialog) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val listener = dialog.listener
        // When no listener is set, the click does nothing.
        if (listener != null) {
            val index = ReplaceDialog.getSelectedIndex(dialog)
            listener.onImageLoaded(dialog, index)
        }
    }
}
