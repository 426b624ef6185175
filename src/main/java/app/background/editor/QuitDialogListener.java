/*
 * Quit confirmation handler: it puts the editor into Finishing mode, dismisses the dialog, stops
 * the render view's rendering and drawing, releases the editor's resources and finishes the
 * activity, in that order.
 */
package app.background.editor;

import android.content.DialogInterface;

import com.dranolio.framework.impl.AndroidFastRenderView;

public final class QuitDialogListener implements DialogInterface.OnClickListener {
    public final BackgroundEditorView editor;

    public QuitDialogListener(BackgroundEditorView editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        editor.setMode(BackgroundEditorView.Mode.Finishing);
        dialog.dismiss();
        AndroidFastRenderView renderView = editor.renderView;
        if (renderView != null) {
            // The render view must exist; stopRender and setDrawing(false) both run before
            // releaseResources, so resources are freed only after the view has been told to stop.
            renderView.stopRender();
        } else {
            throw new NullPointerException();
        }
        AndroidFastRenderView renderView2 = editor.renderView;
        if (renderView2 != null) {
            renderView2.setDrawing(false);
            editor.releaseResources();
            editor.activity.finish();
        } else {
            throw new NullPointerException();
        }
    }
}
