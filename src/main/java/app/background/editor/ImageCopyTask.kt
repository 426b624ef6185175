package app.background.editor

import android.net.Uri
import android.webkit.MimeTypeMap
import com.dranolio.backgroundreplacer.MainActivity
import com.dranolio.backgroundreplacer.R
import java.io.File
import java.io.FileOutputStream

class ImageCopyTask(private val host: PathList, private val uris: List<Uri>, private val listener: PathList.Listener) : Runnable {
    override fun run() {
        val activity = host.activity
        val total = uris.size
        var done = 0
        var lastPct = -1
        for (uri in uris) {
            val resolver = activity.contentResolver
            // The extension comes from the resolver's MIME type and is null when the type is
            // unknown.
            var ext =
                MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
            var nameOut: String? = null
            var srcName = "image"
            // The run block yields the copied file's path, or null if the query or the copy fails.
            var copiedPath: String? = run {
                val cursor = try {
                    resolver.query(uri, null, null, null, null)
                } catch (e: Exception) {
                    return@run null
                }
                if (cursor != null) {
                    try {
                        val startIdx = cursor.getColumnIndex("_display_name")
                        cursor.moveToFirst()
                        nameOut = cursor.getString(startIdx)
                        // Strips any path segments and the extension from the display name:
                        // "a/b/photo.jpg" gives "photo".
                        val fileName = nameOut!!.substring(nameOut!!.lastIndexOf("/") + 1)
                        val endIdx = fileName.lastIndexOf(".")
                        val baseName = fileName.substring(0, if (endIdx == -1) fileName.length else endIdx)
                        cursor.close()
                        srcName = baseName
                    } catch (e: Exception) {
                        e.printStackTrace()
                        cursor.close()
                    }
                }
                // No MIME extension: take it from the display name, or fall back to png when there is no name
                if (ext == null) {
                    if (nameOut != null && (nameOut as String).isNotEmpty()) {
                        val endIdx = (nameOut as String).lastIndexOf(".")
                        if (endIdx != -1) ext = (nameOut as String).substring(endIdx + 1)
                    } else {
                        ext = "png"
                    }
                }
                val dir = File(activity.filesDir, "images")
                dir.mkdir()
                val children = dir.listFiles()
                // The images directory is wiped before a batch's first copy once it holds more than
                // five entries, so the cache stays small but copies from earlier batches can vanish.
                if (done == 0 && children != null && children.size > 5) ImageUtils.deleteRecursively(dir)
                // Every "%" in the name becomes "_": "my%20pic.jpg" becomes "my_20pic.jpg".
                val filename = "$srcName.$ext".split("%").joinToString("_")
                val dest = File(dir, filename)
                // An existing file with the same name is reused without copying, so two sources
                // with the same display name resolve to one copy.
                if (dest.exists()) {
                    return@run dest.absolutePath
                }
                try {
                    val input = resolver.openInputStream(uri)
                    var out: FileOutputStream? = null
                    try {
                        out = FileOutputStream(dest)
                        val data = ByteArray(4096)
                        var count = input!!.read(data, 0, data.size)
                        while (count >= 0) {
                            out.write(data, 0, count)
                            count = input.read(data, 0, data.size)
                        }
                        out.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        out?.close()
                        // A failed copy leaves no file behind, so no later run reuses a partial one.
                        dest.delete()
                    }

                    input?.close()
                    if (dest.exists()) dest.absolutePath else null
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

            if (copiedPath != null) {
                host.paths.add("file://$copiedPath")
            }
            done++
            val pct = ((done / (total.toFloat() * 1.0f)) * 100).toInt()
            if (pct != lastPct) {
                activity.runOnUiThread { listener.onProgress(pct) }
                lastPct = pct
            }
        }
        activity.runOnUiThread {
            val paths = host.paths
            activity.progressDiag!!.dismiss()
            if (paths.size > 0) {
                val first = paths[0]
                // strip the "file://" prefix
                val path = first.substring(7)
                activity.showProgressDialog()
                // Only the first copied path is loaded.
                Thread(ImageLoadTask(activity, path)).start()
            } else {
                activity.showToastById(R.string.something_went_wrong)
            }
        }
    }
}
