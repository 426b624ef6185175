package app.background.editor

import android.os.Build
import android.view.View
import b.b.k.v
import com.dranolio.backgroundreplacer.MainActivity

class PolicyLinkListener(private val activity: MainActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // Android N replaced the single configuration locale with a locale list, so newer
            // versions read its first entry and older ones the deprecated field.
            val lang =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) activity.resources.configuration.locales[0].language else activity.resources.configuration.locale.language
            activity.openUrl("http://www.policies-host.example/policies/background_replacer.php?hl=$lang")
        }
    }

class StartupAction(private val type: Int, private val obj: Any) : Runnable {
        override fun run() {
            // Type 0 replays a release at the stored press position; any type other than 0 or 1
            // throws.
            if (type == 0) {
                val bgEditor = obj as BackgroundEditorView
                bgEditor.onTouchUp(bgEditor.pressX, bgEditor.pressY)
            } else if (type == 1) {
                v.a(obj as MainActivity, "ars", true, false, 4)
            } else {
                throw NullPointerException()
            }
        }
    }
