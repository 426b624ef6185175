/*
 * Animation listener for the render view that only keeps a reference to its editor.
 */
package app.background.editor;

import com.dranolio.framework.impl.AndroidFastRenderView;

public final class RenderListener implements AndroidFastRenderView.AnimationListener {

    public final BackgroundEditorView editor;

    public RenderListener(BackgroundEditorView editor) {
        this.editor = editor;
    }
}
