package app.dialog

import android.content.DialogInterface

/**
 * Forwards a dialog button press to the dialog's listener, passing the currently selected index.
 */
class ReplaceConfirmListener(val dialog: ReplaceDialog) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val source = dialog
        val listener = source.listener
        // With no listener set, the click does nothing.
        if (listener != null) {
            val index = ReplaceDialog.getSelectedIndex(source)
            listener.onImageLoaded(source, index)
        }
    }
}
