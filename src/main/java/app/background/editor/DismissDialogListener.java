/*
 * Dialog click handler shared through one static instance; whichever button was pressed, it just
 * dismisses the dialog that reported the click.
 */
package app.background.editor;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener instance = new DismissDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
