/*
 * Shows a single-choice list of the two image names; each tap stores that row's index in selected,
 * and OK goes to ReplaceConfirmListener, which can read the index through getSelectedIndex.
 */
package app.dialog

import android.app.AlertDialog
import com.dranolio.backgroundreplacer.MainActivity
import com.dranolio.backgroundreplacer.R

/**
 * Asks which image a newly shared photo replaces: Image 1 or Image 2.
 */
class ReplaceDialog(private val activity: MainActivity) {
    var listener: MainActivity? = null
    /**
     * Starts at 0, so OK without a tap picks Image 1.
     */
    private var selected = 0

    fun show() {
        val items = arrayOf(activity.getString(R.string.image1), activity.getString(R.string.image2))
        AlertDialog.Builder(activity)
            .setSingleChoiceItems(items, selected) { _, which -> selected = which }
            .setPositiveButton(android.R.string.ok, ReplaceConfirmListener(this))
            .show()
    }

    companion object {
        @JvmStatic
        fun getSelectedIndex(dialog: ReplaceDialog): Int = dialog.selected
    }
}
