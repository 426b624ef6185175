/*
 * Restores a saved session on a background thread. The first image is decoded with its EXIF
 * rotation and a sample size, and a tiled background is built from it. If it cannot be loaded, the
 * editor state is reset and a ReloadTask is posted. Otherwise the optional second image and a
 * saved mask are restored, and on the UI thread the spinner is hidden and a new editor is
 * installed in Update mode, unless an editor is already the current screen.
 */
package app.background.editor

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.widget.ProgressBar
import androidx.exifinterface.media.ExifInterface
import app.background.util.hide
import app.background.util.putBooleanPref
import com.dranolio.backgroundreplacer.R
import com.dranolio.backgroundreplacer.MainActivity
import com.dranolio.framework.impl.AndroidFastRenderView

class BackgroundLoader(private val activity: MainActivity) : Runnable {
        override fun run() {
            activity.loadSession()
            if (activity.image1.path != null) {
                val pathA = activity.image1.path!!
                val opts = BitmapFactory.Options()
                // Reads only the dimensions, without allocating pixels.
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(pathA, opts)
                var finalW = opts.outWidth
                var finalH = opts.outHeight
                try {
                    // orientations 5..8 are rotated by 90 degrees, so width and height swap
                    when (ExifInterface(pathA).getAttributeInt("Orientation", 1)) {
                        5, 6, 7, 8 -> {
                            val tmp = finalH
                            finalH = finalW
                            finalW = tmp
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val info = ImageInfo(finalW, finalH, opts.outMimeType)
                // The sample size uses the dimensions after the rotation swap, so a portrait photo
                // stored sideways is sized by its displayed shape.
                val inSampleSize = MainActivity.computeSampleSize(activity, info.width, info.height)
                val decoded = ImageUtils.loadOrientedBitmap(pathA, inSampleSize, null)
                activity.image1.setContents(decoded, info.mimeType, pathA)
                if (activity.image1.bitmap != null) {
                    activity.buildTiledBackground()
                }
                activity.setBarShown(true)
            }

            // A failed or absent first image clears the frame, fill modes, both paths and the
            // "ars" preference.
            if (activity.image1.bitmap == null) {
                activity.barShown = false
                putBooleanPref(activity, "ars", false)
                val graphics = activity.graphics
                graphics.solidFill = false
                graphics.tiled = false
                graphics.frameRect.setEmpty()
                activity.image1.path = null
                activity.image2.path = null
                activity.handler.post(
                    ReloadTask(
                        activity
                    )
                )
                return
            }

            // The second image is optional; when it fails to decode, image2Shown is left
            // unchanged.
            if (activity.image2.path != null) {
                val pathB = activity.image2.path!!
                val opts2 = BitmapFactory.Options()
                opts2.inJustDecodeBounds = true
                BitmapFactory.decodeFile(pathB, opts2)
                var outW = opts2.outWidth
                var outH = opts2.outHeight
                try {
                    when (ExifInterface(pathB).getAttributeInt("Orientation", 1)) {
                        5, 6, 7, 8 -> {
                            val t = outH
                            outH = outW
                            outW = t
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val info2 = ImageInfo(outW, outH, opts2.outMimeType)
                val sampleSize2 = MainActivity.computeSampleSize(activity, info2.width, info2.height)
                val decoded2 = ImageUtils.loadOrientedBitmap(pathB, sampleSize2, null)
                activity.image2.setContents(decoded2, info2.mimeType, pathB)
                if (decoded2 != null) {
                    activity.setImage2Shown(true)
                }
            }

            // A saved mask replaces the painter's mask, and the flag tells the editor's Update
            // step not to rebuild it.
            val loadedMask = activity.loadMaskBitmap()
            if (loadedMask != null) {
                val graphics2 = activity.graphics
                graphics2.maskBitmap = loadedMask
                graphics2.maskCanvas = Canvas(loadedMask)
                activity.setMaskRestored(true)
            }
            activity.runOnUiThread {
                val spinner = activity.findViewById<ProgressBar>(R.id.global_loading_indicator)
                spinner.hide()
                // An editor that is already showing is left alone, so a second one is not built.
                if (activity.screen is BackgroundEditorView) return@runOnUiThread
                val renderView = activity.findViewById<AndroidFastRenderView>(R.id.render_view)
                renderView.post {
                    // Setting Update and calling update(0) at once applies the loaded images and
                    // sizes the frame before the first invalidate.
                    activity.setScreen(BackgroundEditorView(activity))
                    (activity.screen as BackgroundEditorView).mode = BackgroundEditorView.Mode.Update
                    (activity.screen as BackgroundEditorView).update(0.0F)
                    val rv = activity.findViewById<AndroidFastRenderView>(R.id.render_view)
                    rv.invalidate()
                }
            }
        }
    }
