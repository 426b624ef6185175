/*
 * Runs an image editor screen with two tabs on a shared render view. Tab 1 shows the first image
 * and lets the user paint strokes onto it. Tab 2 places a second image, a solid colour or a tiled
 * pattern inside a frame that can be dragged by eight handles or set from presets. update() drains
 * queued touch events while in Ready mode and steps Loading into Update or Error from
 * activity.resultMode, while onTouchDown, onTouchUp and onDoubleTap handle taps, button presses,
 * tab switches and zoom. present() rebuilds the overlay canvas when needsRender is set, and draw()
 * paints either the source menu or the crop outline and the active tab's buttons. Saving
 * compresses the render view's frame buffer on a worker thread, into MediaStore or a public
 * Pictures folder, and hands the resulting Uri back on the UI thread.
 */
package app.background.editor

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.background.assets.MaskPainter
import app.background.screen.Screen
import app.background.screen.TouchEvent
import app.background.util.getStringPref
import app.background.util.hide
import app.background.util.putBooleanPref
import app.background.util.putStringPref
import com.dranolio.backgroundreplacer.MainActivity
import com.dranolio.backgroundreplacer.R
import com.dranolio.framework.impl.AndroidFastRenderView
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Opens the policy page, passing the UI language code as a query parameter; API N and later read
 * the first entry of the locale list, and older versions read the single configuration locale.
 */
class PolicyLinkListener(private val activity: MainActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            val lang =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) activity.resources.configuration.locales[0].language else activity.resources.configuration.locale.language
            activity.openUrl("http://www.policies-host.example/policies/background_replacer.php?hl=$lang")
        }
    }

/**
 * Type 0 replays onTouchUp at the editor's stored press position and is the editor's refreshTask,
 * run on the UI thread after every queued touch-up. Type 1 sets the "ars" boolean preference and
 * is posted two seconds after the editor is built.
 */
class StartupAction(private val type: Int, private val obj: Any) : Runnable {
        override fun run() {
            if (type == 0) {
                val bgEditor = obj as BackgroundEditorView
                bgEditor.onTouchUp(bgEditor.pressX, bgEditor.pressY)
            } else if (type == 1) {
                putBooleanPref(obj as MainActivity, "ars", true)
            } else {
                throw NullPointerException()
            }
        }
    }

/**
 * Holds all editor state. handleTouch runs from update() while the input event list is locked, and
 * onTouchUp reaches the UI thread through refreshTask, so the fields below are shared between
 * those two paths.
 */
class BackgroundEditorView(activity: MainActivity) : Screen(activity) {

    /**
     * Its srcRect (bitmap pixels) and dstRectF (screen pixels) define the mapping that every
     * bitmap-to-screen conversion in this class uses.
     */
    lateinit var renderView: AndroidFastRenderView
    /**
     * The activity's painter. It holds frameRect in bitmap coordinates, clipRect in screen
     * coordinates, the mask colour, the bar alpha and the canvas rebuilt by present().
     */
    private lateinit var overlay: MaskPainter
    /**
     * Assigned overlay.clipRect in init, so it is the same object: handle drags edit the painter's
     * screen-space frame directly.
     */
    lateinit var cropRect: Rect
    /**
     * Snapshot of cropRect at touch start. Drag deltas are measured from touch-down, so they are
     * applied to this snapshot rather than to the live rect, which would compound them.
     */
    private lateinit var dragStartRect: Rect
    /**
     * Touch-up position stored by handleTouch for StartupAction type 0 to pass back into
     * onTouchUp.
     */
    var pressX: Int = 0
    var pressY: Int = 0
    /**
     * Result of zoneAt at touch-down. A tab switch fires only if the touch-up lands in the same
     * zone.
     */
    private var touchZone: Int = 0
    /**
     * Touch-down position used by onTouchUp to measure how far a tap moved.
     */
    private var touchX: Int = 0
    private var touchY: Int = 0
    /**
     * Drag origin set on TOUCH_DOWN. dragDx and dragDy are offsets from this point, not from the
     * previous event.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0
    private var dragDx: Int = 0
    private var dragDy: Int = 0
    private lateinit var refreshTask: Runnable
    /**
     * present() rebuilds the overlay canvas only while this is true and mode is Ready, then clears
     * it.
     */
    var needsRender = true
    /**
     * Passed to drawBackground. It is false between the start of a save and its callback.
     */
    private var showBuffer = true
    /**
     * One of the three conditions that let requestRenderIfNeeded start rendering when no drag or
     * tool is active.
     */
    private var needsRedraw = false
    /**
     * While true, tapping a menu item in onTouchUp skips its action; onMenuAction sets it after
     * launching a source picker.
     */
    var actionPending = false
    /**
     * -1 means no tool. Button 3 sets 0 and button 2 sets 1; the value is passed to
     * overlay.drawStroke.
     */
    private var tool: Int = -1
    /**
     * Stored when switching to tab 2 and restored into tool when switching back to tab 1.
     */
    private var previousTool: Int = -1
    /**
     * Either 1 or 2; it selects cropState.current and the drawing branch in present().
     */
    private var selectedTab: Int = 1
    /**
     * Bitmap pixels per screen pixel, computed as srcRect.height / dstRectF.height; e.g. 2000 /
     * 1580 ≈ 1.266.
     */
    var zoomScale: Float = 0.0f
    var scaleFactor: Float = 1.0f
    /**
     * Base brush size in pixels, scaled in init by the screen's vertical dpi.
     */
    var handleSize: Int = 32
    /**
     * 0 for no crop drag, 1 to 8 for the handle returned by hitTestCropHandle, 9 for moving the
     * whole rect.
     */
    var dragMode: Int = 0
    /**
     * Largest movement in pixels that still counts as a tap: 16 dp, so 32 at density 2.
     */
    var touchSlop: Int = 0
    /**
     * System.nanoTime at touch-down, used for the 0.33 s tap window.
     */
    private var touchTime: Long = 0L
    /**
     * When true, draw() shows the crop outline and handles, and touches are hit-tested against
     * them.
     */
    private var cropMode: Boolean = false
    /**
     * Blocks requestRenderIfNeeded while set; FlingEndCallback clears it.
     */
    var busy: Boolean = false
    private var hasExtraSource: Boolean = false
    /**
     * Holds the forcePng argument while saveImage waits for the storage permission.
     */
    var pendingSave: Boolean = false
    var mode: Mode = Mode.Ready
    /**
     * Holds image1, image2 and the current one of the two, plus a scroll position.
     */
    private val cropState: TouchState = TouchState(activity)
    /**
     * Slot i holds the button whose id is i, so onButtonClicked can switch on the id. Slot 5 is
     * never assigned, so loops over the array must skip nulls.
     */
    private val buttons: Array<ImageButton2?> = arrayOfNulls(14)
    /**
     * Slots 0, 1 and 4 are always filled; slots 2 and 3 stay null when layoutMenuItems leaves
     * their source out.
     */
    private val menuItems: Array<ImageTextButton?> = arrayOfNulls(5)

    /**
     * Ready processes touches. Menu2 shows the source menu. Loading waits for activity.resultMode.
     * Update applies newly loaded images and returns to Ready. Error waits for a tap in a fixed
     * box. Iddle is set by releaseResources; update() has no branch for Iddle or Finishing, so
     * nothing happens in those modes.
     */
    enum class Mode {
        Ready, Menu2, Finishing, Error, Update, Loading, Iddle
    }

    /**
     * Installed as the input's fling callback. When a fling ends it clears busy and tries to start
     * a render.
     */
    class FlingEndCallback(@JvmField val editor: BackgroundEditorView) : TouchHandler.FlingCallback {
        fun onFlingEnd() {
            editor.busy = false
            editor.requestRenderIfNeeded()
        }
    }

    init {
        // Setup order matters: the buttons need the render view's size, and the menu layout needs
        // the button sheet.
        renderView = activity.findViewById(R.id.render_view)
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)
        // Scales the brush by screen density: ydpi 460 gives 460 / 230 × 32 = 64.
        handleSize = Math.rint((dm.ydpi / 230.0f * 32).toDouble()).toInt()
        touchSlop = (activity.resources.displayMetrics.density * 16.0f).toInt()
        overlay = activity.graphics
        val bmp = GameAssets.buttonsPixmap.bitmap!!
        // The sprite sheet is cut into square cells whose side is half the sheet width, so cell
        // (column, row) starts at (column × halfW, row × halfW). Button 0 uses cell (1, 2).
        val halfW = bmp.width / 2
        val halfH = halfW
        val cropTab = Rect(halfW, halfH * 2, halfW + halfW, halfH * 2 + halfW)
        buttons[0] = ImageButton2(bmp, Rect(), cropTab, 0)
        buttons[1] = ImageButton2(bmp, Rect(), Rect(0, 0, halfW, halfH), 1)
        buttons[3] = ImageButton2(bmp, Rect(), Rect(halfW, 0, halfW + halfW, halfH), 3)
        buttons[2] = ImageButton2(bmp, Rect(), Rect(0, halfW, halfW, halfW + halfW), 2)
        buttons[4] = ImageButton2(bmp, Rect(), Rect(halfW, halfW, halfW + halfW, halfW + halfW), 4)
        // The save button starts dimmed until a stroke or a frame change re-shows it.
        buttons[4]!!.dim()
        // Buttons 6 to 13 belong to tab 2. They start locked so buttonAt and onTouchBegin ignore
        // them while tab 1 is active, even though some share screen positions with tab 1 buttons.
        buttons[6] = ImageButton2(bmp, Rect(), Rect(0, 0, halfW, halfH), 6)
        buttons[6]!!.locked = true
        val botY1 = halfW * 5
        buttons[7] = ImageButton2(bmp, Rect(), Rect(halfW, botY1, halfW + halfW, botY1 + halfW), 7)
        buttons[7]!!.locked = true
        val botY2 = halfW * 6
        buttons[12] = ImageButton2(bmp, Rect(), Rect(0, botY2, halfW, botY2 + halfW), 12)
        buttons[12]!!.locked = true
        buttons[13] = ImageButton2(bmp, Rect(), Rect(halfW, botY2, halfW + halfW, botY2 + halfW), 13)
        buttons[13]!!.locked = true
        val botY3 = halfW * 4
        buttons[8] = ImageButton2(bmp, Rect(), Rect(0, botY3, halfW, botY3 + halfW), 8)
        buttons[8]!!.locked = true
        buttons[9] = ImageButton2(bmp, Rect(), Rect(halfW, botY3, halfW + halfW, botY3 + halfW), 9)
        buttons[9]!!.locked = true
        buttons[10] = ImageButton2(bmp, Rect(), Rect(0, botY1, halfW, botY1 + halfW), 10)
        buttons[10]!!.locked = true
        val botY4 = halfW * 3
        buttons[11] = ImageButton2(bmp, Rect(), Rect(halfW, botY4, halfW + halfW, botY4 + halfW), 11)
        buttons[11]!!.locked = true
        // layoutButtons gives every button its frame before updateButtonStates locks, dims or
        // shows them for tab 1.
        layoutButtons()
        updateButtonStates()
        layoutMenuItems(activity)
        // Aliases the painter's clip rect, as described on cropRect.
        cropRect = overlay.clipRect
        dragStartRect = Rect()
        refreshTask = StartupAction(0, this)
        (activity.layout.findViewById<View>(R.id.privacy_policy) as TextView).apply {
            visibility = View.VISIBLE
            val policySpan = SpannableString(activity.getString(R.string.privacy_policy))
            policySpan.setSpan(UnderlineSpan(), 0, policySpan.length, 0)
            text = policySpan
            setOnClickListener(PolicyLinkListener(activity))
        }
        // Must be set before any fling completes, otherwise busy would stay set and block
        // rendering.
        activity.input.flingCallback = FlingEndCallback(this)
        activity.setupAds()
        // updateFrameRect reads the frame buffer's size, so it only runs when the render view
        // reports a buffer is shown.
        if (renderView.showBuff) updateFrameRect()
        renderView.postDelayed(StartupAction(1, activity), 2000L)
    }

    /**
     * Puts the button set into its tab 1 state: tab 1 buttons unlocked and tab 2 buttons locked.
     * With a first image present, button 0 is dimmed and 1 and 3 are shown, while 2 and 4 keep
     * their current look; without one, 3, 2 and 4 are dimmed as well.
     */
    private fun updateButtonStates() {
        buttons[0]!!.locked = false
        buttons[1]!!.locked = false
        buttons[3]!!.locked = false
        buttons[2]!!.locked = false
        buttons[4]!!.locked = false
        buttons[6]!!.locked = true
        buttons[7]!!.locked = true
        buttons[12]!!.locked = true
        buttons[13]!!.locked = true
        if (cropState.image1.pixmap.bitmap != null) {
            buttons[0]!!.dim()
            buttons[1]!!.show()
            buttons[3]!!.show()
        } else {
            buttons[0]!!.dim()
            buttons[1]!!.show()
            buttons[3]!!.dim()
            buttons[2]!!.dim()
            buttons[4]!!.dim()
        }
    }

    /**
     * The inverse of updateButtonStates for tab 2. With no second image and no solid fill, button
     * 12 is dimmed, the preset row is hidden and crop mode is off. Otherwise button 12 is shown,
     * crop mode is on, and the preset row appears only if a second image exists.
     */
    private fun updateMenuButtons() {
        buttons[0]!!.locked = true
        buttons[1]!!.locked = true
        buttons[3]!!.locked = true
        buttons[2]!!.locked = true
        buttons[4]!!.locked = true
        buttons[6]!!.locked = false
        buttons[7]!!.locked = false
        buttons[12]!!.locked = false
        buttons[13]!!.locked = false
        if (cropState.image2.pixmap.bitmap == null && !overlay.solidFill) {
            buttons[6]!!.show()
            buttons[7]!!.show()
            buttons[12]!!.dim()
            setButtonsVisible(false)
            cropMode = false
        } else {
            buttons[6]!!.show()
            buttons[7]!!.show()
            buttons[12]!!.show()
            setButtonsVisible(cropState.image2.pixmap.bitmap != null)
            cropMode = true
        }
    }

    /**
     * Fits the frame buffer into the view, less 40 dp in width and 170 dp in height, centred 10 dp
     * above the view centre. Only the longer side is clamped and the other is derived from the
     * aspect ratio. Example: buffer 1000×2000, view 1080×1920, density 2 gives maxH 1580, ratio 2,
     * size 790×1580, centre (540, 940) and dst (145, 150, 935, 1730).
     */
    private fun updateFrameRect() {
        val fbW = renderView.frameBuffer!!.width
        val fbH = renderView.frameBuffer!!.height
        val maxW = renderView.width - (activity.resources.displayMetrics.density * 40.0f).toInt()
        val maxH = renderView.height - (170.0f * activity.resources.displayMetrics.density).toInt()
        val ratio = fbH / (fbW * 1.0f)
        val scaledH: Int
        val scaledW: Int
        if (ratio > 1.0f) {
            // The buffer is never enlarged: if it is smaller than the limit, it keeps its native
            // size.
            scaledH = if (fbH > maxH) maxH else fbH
            scaledW = (scaledH / ratio).toInt()
        } else {
            scaledW = if (fbW > maxW) maxW else fbW
            scaledH = (scaledW * ratio).toInt()
        }
        val cx = renderView.width / 2
        val cy = (renderView.height / 2) - (activity.resources.displayMetrics.density * 10.0f).toInt()
        val left = cx - scaledW / 2
        val top = cy - scaledH / 2
        val right = cx + scaledW / 2
        val bottom = cy + scaledH / 2
        renderView.dstRectF.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        renderView.srcRect.set(0, 0, fbW, fbH)
        // Pins both images' origins to the destination's top-left corner, since stroke mapping in
        // handleTouch subtracts the current image's origin.
        cropState.scrollX = renderView.dstRectF.left.toInt()
        cropState.image1.originX = cropState.scrollX
        cropState.scrollY = renderView.dstRectF.top.toInt()
        cropState.image1.originY = cropState.scrollY
        cropState.scrollX = renderView.dstRectF.left.toInt()
        cropState.image2.originX = cropState.scrollX
        cropState.scrollY = renderView.dstRectF.top.toInt()
        cropState.image2.originY = cropState.scrollY
    }

    // 1-8: corner and edge handles, 9: inside the rect, 0: outside
    private fun hitTestCropHandle(x: Int, y: Int): Int {
        // Snapshots the rect before any early return, so every drag starts from the rect as it is
        // now.
        dragStartRect.set(cropRect)
        // maskColor carries the result to draw(). Cyan is shown for a handle, magenta for the
        // interior and green for outside. Touch-up and drag-end reset it to green.
        overlay.maskColor = Color.CYAN
        // Tested in order: corners, then edge midpoints, then the interior. When the rect is
        // smaller than two touch radii the boxes overlap and the first match wins, e.g. top-left
        // beats top-middle.
        if (isNear(x, y, cropRect.left, cropRect.top)) return 1
        if (isNear(x, y, cropRect.left + cropRect.width() / 2, cropRect.top)) return 2
        if (isNear(x, y, cropRect.right, cropRect.top)) return 3
        if (isNear(x, y, cropRect.left, cropRect.top + cropRect.height() / 2)) return 4
        if (isNear(x, y, cropRect.right, cropRect.top + cropRect.height() / 2)) return 5
        if (isNear(x, y, cropRect.left, cropRect.bottom)) return 6
        if (isNear(x, y, cropRect.left + cropRect.width() / 2, cropRect.bottom)) return 7
        if (isNear(x, y, cropRect.right, cropRect.bottom)) return 8
        if (x > cropRect.left && x < cropRect.right && y > cropRect.top && y < cropRect.bottom) {
            overlay.maskColor = Color.MAGENTA
            return 9
        }
        overlay.maskColor = Color.GREEN
        return 0
    }

    /**
     * Splits the top bar into left (1) and right (2) halves. A point exactly on the centre line,
     * or below the bar, gives 0.
     */
    private fun zoneAt(x: Int, y: Int): Int = when {
        x < renderView.width / 2 && y < overlay.barHeight -> 1
        x > renderView.width / 2 && y < overlay.barHeight -> 2
        else -> 0
    }

    /**
     * Closes any menu and forces a redraw. If no render could start, invalidating lets the view's
     * normal draw pass paint the change.
     */
    fun resetMode() {
        mode = Mode.Ready
        needsRedraw = true
        needsRender = true
        if (!requestRenderIfNeeded()) {
            renderView.invalidate()
        }
    }

    /**
     * Locking is the only thing that separates tab 1 and tab 2 buttons placed at the same
     * position; among unlocked buttons the lowest index wins.
     */
    private fun buttonAt(x: Int, y: Int): ImageButton2? =
        buttons.firstOrNull { it != null && !it.locked && it.frame.contains(x, y) }

    private fun menuItemAt(x: Int, y: Int): ImageTextButton? =
        menuItems.firstOrNull { it != null && it.frame.contains(x, y) }

    fun getOverlay(): MaskPainter = overlay

    fun refreshView() {
        if (!requestRenderIfNeeded()) {
            renderView.setDrawing(false)
            renderView.invalidate()
        }
    }

    /**
     * Starts a render only when something is active (a crop drag, a tool, or needsRedraw) and
     * nothing is blocking it: busy, an animation, an interstitial or an open panel. With tool -1,
     * dragMode 0 and needsRedraw false it returns false, and callers fall back to invalidate().
     */
    fun requestRenderIfNeeded(): Boolean {
        val shouldRender = !(dragMode == 0 && tool < 0 && !needsRedraw) &&
                !busy && !renderView.animating && !activity.isInterstitialShown && !activity.isPanelVisible
        if (shouldRender) {
            // Draws one frame immediately, then posts startRender so continuous rendering begins
            // after the current callback returns.
            if (!renderView.willNotDraw()) {
                renderView.setDrawing(true)
                renderView.drawFrame()
            }
            renderView.post { renderView.startRender() }
        }
        return shouldRender
    }

    /**
     * Tests a square box of side 2 × touchRadius around (x2, y2), with strict bounds on both axes.
     */
    private fun isNear(x1: Int, y1: Int, x2: Int, y2: Int): Boolean {
        return abs(x1 - x2) < MainActivity.touchRadius && abs(y1 - y2) < MainActivity.touchRadius
    }

    /**
     * Lays out the bottom row and the row above it. Example: density 2, buttonSize 100, view
     * 1080×1920 gives padding 8, bottom row y 1804 and five tab 1 buttons starting at x 274, 382,
     * 490, 598 and 706.
     */
    fun layoutButtons() {
        ImageButton2.pressOffset = (activity.resources.displayMetrics.density * 3.0f).toInt()
        val padding = (activity.resources.displayMetrics.density * 4.0f).toInt()
        val dimension = MainActivity.buttonSize
        val totalWidth = padding * 4 + dimension * 5
        val bottomY = renderView.height - (dimension + (padding * 2.0f).toInt())
        val leftEdge = (renderView.width - totalWidth) / 2
        // Screen order is 0, 1, 3, 2, 4: slot 3 takes the third position and slot 2 the fourth.
        buttons[0]!!.frame.set(leftEdge, bottomY, leftEdge + dimension, bottomY + dimension)
        buttons[1]!!.frame.set(
            leftEdge + dimension + padding,
            bottomY,
            leftEdge + dimension + padding + dimension,
            bottomY + dimension
        )
        val thirdX = leftEdge + (dimension + padding) * 2
        buttons[3]!!.frame.set(thirdX, bottomY, thirdX + dimension, bottomY + dimension)
        val fourthX = leftEdge + (dimension + padding) * 3
        buttons[2]!!.frame.set(fourthX, bottomY, fourthX + dimension, bottomY + dimension)
        val fifthX = leftEdge + (dimension + padding) * 4
        buttons[4]!!.frame.set(fifthX, bottomY, fifthX + dimension, bottomY + dimension)
        // Tab 2 has three buttons centred in the bottom row; in the example they start at x 382.
        val smallWidth = padding * 2 + dimension * 3
        val smallLeft = (renderView.width - smallWidth) / 2
        buttons[6]!!.frame.set(smallLeft, bottomY, smallLeft + dimension, bottomY + dimension)
        val secondSmallX = smallLeft + dimension + padding
        buttons[7]!!.frame.set(secondSmallX, bottomY, secondSmallX + dimension, bottomY + dimension)
        val thirdSmallX = secondSmallX + dimension + padding
        buttons[12]!!.frame.set(thirdSmallX, bottomY, thirdSmallX + dimension, bottomY + dimension)
        val biggerWidth = padding * 3 + dimension * 4
        val biggerLeft = (renderView.width - biggerWidth) / 2
        // The four preset buttons sit one button height plus padding above the bottom row: y 1696
        // and x from 328 in the example.
        val secondRowY = bottomY - (dimension + padding)
        buttons[8]!!.frame.set(biggerLeft, secondRowY, biggerLeft + dimension, secondRowY + dimension)
        val step = dimension + padding
        val ninthX = biggerLeft + step
        buttons[9]!!.frame.set(ninthX, secondRowY, ninthX + dimension, secondRowY + dimension)
        val tenthX = ninthX + step
        buttons[10]!!.frame.set(tenthX, secondRowY, tenthX + dimension, secondRowY + dimension)
        val eleventhX = tenthX + step
        buttons[11]!!.frame.set(eleventhX, secondRowY, eleventhX + dimension, secondRowY + dimension)
    }

    /**
     * Builds the source menu as a vertical stack of fixed-height rows with a sound toggle beneath
     * them. A row is added for the package probed below only if its icon can be loaded, and the
     * "other" row is added on KitKat and later.
     */
    private fun layoutMenuItems(context: Context) {
        val minisBitmap = GameAssets.minisPixmap.bitmap
        val barOnBitmap = GameAssets.barOnPixmap.bitmap
        val buttonsBitmap = GameAssets.buttonsPixmap.bitmap
        val midX1 = minisBitmap!!.width / 2
        val midY1 = minisBitmap.height
        val buttonsHalfW = buttonsBitmap!!.width / 2
        ImageButton2.pressOffset = (activity.resources.displayMetrics.density * 3.0f).toInt()

        val packageManager = activity.packageManager
        var photosInstalled = false
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; the
            // empty catch simply leaves the flag false.
            packageManager.getPackageInfo("com.google.android.apps.photos", PackageManager.GET_ACTIVITIES)
            photosInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val menuGPhotos: Bitmap? = if (photosInstalled) {
            try {
                val gPhotosIcon = packageManager.getApplicationIcon("com.google.android.apps.photos")
                // Launcher icons may be adaptive or vector drawables, so the icon is rendered into
                // a bitmap that the menu item can draw from a source rect.
                drawableToBitmap(gPhotosIcon)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        // Counts the rows including the sound button: load and take, plus the optional icon row,
        // plus the optional "other" row, plus sound.
        var itemCount = if (menuGPhotos != null) 4 else 3
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            itemCount++
            hasExtraSource = true
        }

        // Rows are 50 dp tall with 20 dp gaps, and the menu is 4.5 rows wide. Example: density 2
        // with all five rows gives 5 × 100 + 4 × 40 = 660, so at view height 1920 the first row
        // starts at y 630.
        val menuHeight = (activity.resources.displayMetrics.density * 20.0f).toInt()
        val spacing = (activity.resources.displayMetrics.density * 50.0f).toInt()
        val menuWidth = (spacing * 4.5f).toInt()
        val itemsHeight = spacing * itemCount
        // The decrement turns the row count into the number of gaps between rows.
        itemCount--
        val topEdge0 = (renderView.height - (itemCount * menuHeight + itemsHeight)) / 2
        val menuLeftEdge = (renderView.width - menuWidth) / 2
        val menuRightEdge = menuWidth + menuLeftEdge

        val photosRect = Rect(menuLeftEdge, topEdge0, menuRightEdge, topEdge0 + spacing)
        val minisIconRect = Rect(0, 0, midX1, midY1)
        menuItems[0] = ImageTextButton(minisBitmap, barOnBitmap!!, photosRect, minisIconRect, ImageTextButton.LOAD_PHOTO, context.getString(R.string.loadphoto))

        val step = spacing + menuHeight
        var currentY = topEdge0 + step
        val takePhotosRect = Rect(menuLeftEdge, currentY, menuRightEdge, currentY + spacing)
        val takeIconRect = Rect(midX1, 0, midX1 + midX1, midY1)
        menuItems[1] = ImageTextButton(minisBitmap, barOnBitmap, takePhotosRect, takeIconRect, ImageTextButton.TAKE_PHOTO, context.getString(R.string.takephoto))

        // currentY only advances for rows that exist, so a missing optional row leaves no gap, but
        // the items keep their fixed array slots.
        if (menuGPhotos != null) {
            currentY += step
            val gPhotosRect = Rect(menuLeftEdge, currentY, menuRightEdge, currentY + spacing)
            val gPhotoOwnIconRect = Rect(0, 0, menuGPhotos.width, menuGPhotos.height)
            menuItems[2] = ImageTextButton(menuGPhotos, barOnBitmap, gPhotosRect, gPhotoOwnIconRect, ImageTextButton.GOOGLE_PHOTOS, context.getString(R.string.googlephotos))
        }

        if (hasExtraSource) {
            currentY += step
            val otherRect = Rect(menuLeftEdge, currentY, menuRightEdge, currentY + spacing)
            val miniRect = Rect(0, 0, midX1, midY1)
            menuItems[3] = ImageTextButton(null, barOnBitmap, otherRect, miniRect, ImageTextButton.OTHER, context.getString(R.string.other))
        }

        val soundButtonSize = (activity.resources.displayMetrics.density * 50.0f).toInt()
        // The sound button is 50 dp square, the same as spacing, so subtracting half of spacing
        // centres it horizontally.
        val soundLeft = renderView.width / 2 - spacing / 2
        val soundTop = currentY + step
        val menuHomeRect = Rect(soundLeft, soundTop, soundLeft + soundButtonSize, soundButtonSize + soundTop)
        val soundIconTop = buttonsHalfW * 3
        // The sound icon comes from sprite sheet cell (0, 3).
        val miniRect = Rect(0, soundIconTop, buttonsHalfW, soundIconTop + buttonsHalfW)
        menuItems[4] = ImageTextButton(buttonsBitmap, barOnBitmap, menuHomeRect, miniRect, ImageTextButton.SOUND, "")
        menuItems[4]!!.muted = !activity.isSoundOn
    }

    /**
     * Applies one queued touch event. A drag either reshapes the crop rect or paints a stroke,
     * touch-down records the drag origin and hit-tests the handles, and touch-up hands off to
     * onTouchUp on the UI thread.
     */
    private fun handleTouch(event: TouchEvent) {
        val type = event.type
        if (type != TouchEvent.TOUCH_UP) {
            if (type == TouchEvent.TOUCH_DRAGGED) {
                val newX = event.x
                // Offsets are measured from touch-down. Example: down at (100, 100), now at (130,
                // 90) gives dx 30 and dy -10, so mode 1 moves the left edge to start.left + 30 and
                // the top edge to start.top - 10.
                dragDx = newX - lastX
                val newY = event.y
                dragDy = newY - lastY
                if (dragMode != 0) {
                    val dx = dragDx
                    val dy = dragDy
                    val startRect = dragStartRect
                    val r = cropRect
                    when (dragMode) {
                        1 -> r.set(startRect.left + dx, startRect.top + dy, startRect.right, startRect.bottom)
                        2 -> r.set(startRect.left, startRect.top + dy, startRect.right, startRect.bottom)
                        3 -> r.set(startRect.left, startRect.top + dy, startRect.right + dx, startRect.bottom)
                        4 -> r.set(startRect.left + dx, startRect.top, startRect.right, startRect.bottom)
                        5 -> r.set(startRect.left, startRect.top, startRect.right + dx, startRect.bottom)
                        6 -> r.set(startRect.left + dx, startRect.top, startRect.right, startRect.bottom + dy)
                        7 -> r.set(startRect.left, startRect.top, startRect.right, startRect.bottom + dy)
                        8 -> r.set(startRect.left, startRect.top, startRect.right + dx, startRect.bottom + dy)
                        9 -> {
                            // Mode 9 moves the whole rect without resizing it.
                            r.set(startRect)
                            r.offsetTo(startRect.left + dx, startRect.top + dy)
                        }
                    }
                    // keep the rect normalized when a handle is dragged past its opposite edge
                    val ra = cropRect
                    if (ra.right < ra.left) {
                        val right = ra.right
                        ra.right = ra.left
                        ra.left = right
                    }
                    val rb = cropRect
                    if (rb.bottom < rb.top) {
                        val bottom = rb.bottom
                        rb.bottom = rb.top
                        rb.top = bottom
                    }
                    // Converts the edited screen rect back into the bitmap-space frameRect that
                    // present() draws into.
                    updateCropFromZoom(false)
                    if (buttons[2]!!.isActive()) {
                        refreshSaveButton()
                    }
                } else if (tool >= 0) {
                    val touch = cropState.current!!
                    // Maps screen to bitmap pixels through the current image's origin. Example:
                    // origin x 145, touch x 545 and zoomScale 1.266 give px 506.
                    val px = ((newX - touch.originX).toFloat() * zoomScale).toInt()
                    val py = ((newY - touch.originY).toFloat() * zoomScale).toInt()
                    // The stroke radius is in bitmap pixels, so it grows as the view zooms out.
                    val radius = zoomScale * handleSize * scaleFactor
                    val canvasW = activity.image1.width
                    val canvasH = activity.image1.height
                    // Strokes whose centre is more than one radius outside the first image are
                    // skipped, but the save button is still re-shown.
                    if (px.toFloat() < -radius || px.toFloat() >= canvasW.toFloat() + radius ||
                        py.toFloat() < -radius || py.toFloat() >= canvasH.toFloat() + radius) {
                        refreshSaveButton()
                    } else {
                        overlay.drawStroke(px, py, tool, radius)
                        // Tool 1 is set by button 2, which stays dimmed while that tool is in use;
                        // any other tool re-shows button 2 after a stroke.
                        if (tool != 1) {
                            buttons[2]!!.show()
                        }
                        refreshSaveButton()
                    }
                }
                needsRender = true
            } else if (event.type == TouchEvent.TOUCH_DOWN) {
                lastX = event.x
                lastY = event.y
                val renderH = renderView.srcRect.height().toFloat()
                val renderW = renderView.dstRectF.height() * 1.0f
                // srcRect height over dstRectF height, the same ratio used throughout; renderW
                // actually holds the destination height.
                zoomScale = renderH / renderW
                if (cropMode) {
                    dragMode = hitTestCropHandle(event.x, event.y)
                }
                cropState.onPointerMove(event.x)
                cropState.onPointerCancel(event.y)
                val current = cropState.current!!
                // Starts the scroll position from the current image's origin and clears stale drag
                // offsets before any TOUCH_DRAGGED event arrives.
                cropState.scrollX = current.originX
                cropState.scrollY = current.originY
                dragDx = 0
                dragDy = 0
                cropState.onPointerDown(0)
                cropState.onPointerUp(0)
            }
        } else {
            // Touch-up ends any handle drag and resets the outline to green here. The tap logic
            // runs on the UI thread through refreshTask, which reads pressX and pressY.
            pressX = event.x
            pressY = event.y
            activity.runOnUiThread(refreshTask)
            dragMode = 0
            overlay.maskColor = Color.GREEN
            activity.saveSessionThrottled()
        }
    }

    /**
     * Dispatches on the button id, which equals its array slot. Every click marks the overlay for
     * rebuilding.
     */
    private fun onButtonClicked(button: ImageButton2) {
        needsRender = true
        when (button.id) {
            0 -> {
                // Id 0 leaves tool mode: tool buttons are re-shown, button 0 is dimmed and the bar
                // goes fully opaque.
                resetToolButtons()
                buttons[0]!!.dim()
                buttons[1]!!.show()
                tool = -1
                overlay.barAlpha = 255
            }
            1 -> {
                mode = Mode.Menu2
                renderView.setDrawing(false)
            }
            2 -> {
                resetToolButtons()
                buttons[2]!!.dim()
                buttons[1]!!.dim()
                tool = 1
            }
            3 -> {
                resetToolButtons()
                buttons[3]!!.dim()
                buttons[1]!!.dim()
                tool = 0
                // The hint is shown only once. The flag is cleared immediately and the preference
                // is written on the UI thread together with the toast.
                if (activity.showQuickHelp) {
                    activity.showQuickHelp = false
                    activity.runOnUiThread {
                        putBooleanPref(activity, "showQuickHelp", false)
                        activity.showToastById(R.string.drag_your_finger, false, true)
                    }
                }
            }
            4 -> {
                val rect = Rect(0, 0, activity.image1.width, activity.image1.height)
                // && binds tighter than ||, so PNG is requested when there is neither a second
                // image nor a solid fill, or when the frame does not cover the whole first image.
                // Example: frame (0, 667, 1000, 1333) over a 1000×2000 image does not contain (0,
                // 0, 1000, 2000), so PNG is used.
                saveImage(activity.image2.bitmap == null && !overlay.solidFill || !overlay.frameRect.contains(rect))
                activity.isPanelVisible = true
                buttons[4]!!.dim()
            }
            6 -> mode = Mode.Menu2
            7 -> activity.showSizeDialog()
            // Presets 1 to 3 switch off tiling before applying; preset 4 turns tiling on inside
            // applyCropPreset.
            8 -> { overlay.tiled = false; applyCropPreset(1) }
            9 -> { overlay.tiled = false; applyCropPreset(2) }
            10 -> { overlay.tiled = false; applyCropPreset(3) }
            11 -> applyCropPreset(4)
            12 -> {
                activity.image2Shown = false
                overlay.tiled = false
                overlay.solidFill = false
                // Id 12 hides the second image and recycles the current pixmap before recomputing
                // the tab 2 buttons, which then see no bitmap.
                cropState.current?.pixmap?.recycle()
                updateMenuButtons()
            }
            13 -> setButtonsVisible(true)
        }
    }

    override fun onResume(requestCode: Int) {
        if (activity.isPanelVisible) {
            activity.showCreatedImage()
        }
    }

    /**
     * Each menu action passes its own request code to the picker and blocks further menu actions.
     */
    fun onMenuAction(action: Int) {
        when (action) {
            1 -> { activity.pickImageSource(5); actionPending = true }
            2 -> { activity.pickImageSource(6); actionPending = true }
            3 -> { activity.pickImageSource(7); actionPending = true }
            4 -> { activity.pickImageSource(8); actionPending = true }
        }
    }

    /**
     * Sets frameRect in first-image pixels from the aspect ratio of the fill source: the first
     * image under solid fill, otherwise the second image. Example below: first image 1000×2000,
     * second image aspect 1.5.
     */
    private fun applyCropPreset(preset: Int) {
        val srcAspect: Float = if (overlay.solidFill) {
            cropState.image1.pixmap.width.toFloat() / (cropState.image1.pixmap.height * 1.0f)
        } else {
            cropState.image2.pixmap.width.toFloat() / (cropState.image2.pixmap.height * 1.0f)
        }
        when (preset) {
            1 -> {
                // Preset 1 uses the full width, centred vertically: h = 666 and top = 667, giving
                // frame (0, 667, 1000, 1333).
                val w = cropState.image1.pixmap.width
                val h = (w / srcAspect).toInt()
                val top = (cropState.image1.pixmap.height - h) / 2
                overlay.frameRect.set(0, top, w, top + h)
            }
            2 -> {
                // Preset 2 uses the full height: w2 = 3000 and left = -1000, so the frame can
                // extend beyond both sides of the image.
                val h2 = cropState.image1.pixmap.height
                val w2 = (h2 * srcAspect).toInt()
                val left = (cropState.image1.pixmap.width - w2) / 2
                overlay.frameRect.set(left, 0, left + w2, h2)
            }
            3 -> {
                // Preset 3 stretches the frame over the whole first image, ignoring the aspect
                // ratio.
                overlay.frameRect.set(0, 0, cropState.image1.pixmap.width, cropState.image1.pixmap.height)
            }
            4 -> {
                val h3: Int
                val w3: Int
                // Preset 4 halves the shorter dimension and derives the other from the aspect
                // ratio: for a portrait 1000×2000, w3 = 500 and h3 = 333, anchored at (0, 0) with
                // tiling on.
                if (cropState.image1.pixmap.height < cropState.image1.pixmap.width) {
                    h3 = cropState.image1.pixmap.height / 2
                    w3 = (h3 * srcAspect).toInt()
                } else {
                    w3 = cropState.image1.pixmap.width / 2
                    h3 = (w3 / srcAspect).toInt()
                }
                overlay.frameRect.set(0, 0, w3, h3)
                overlay.tiled = true
            }
        }
        // Pushes the new bitmap frame out to the on-screen clip rect.
        updateCropFromZoom(true)
        if (buttons[2]!!.isActive()) {
            refreshSaveButton()
        }
    }

    /**
     * Strict bounds that also drop the last pixel row and column: a box at (105, 370) of size
     * 270×60 accepts x from 106 to 373.
     */
    private fun isInsideButton(event: TouchEvent, x: Int, y: Int, w: Int, h: Int): Boolean =
        event.x > x && event.x < x + w - 1 && event.y > y && event.y < y + h - 1

    /**
     * Counts a release as a tap only if it comes within 0.33 s of touch-down and moved less than
     * touchSlop on both axes. Example: 200 ms with a move of (10, 25) against a slop of 32 is a
     * tap. The cleanup after the tap branch runs on every release.
     */
    override fun onTouchUp(x: Int, y: Int) {
        val elapsedSec = (System.nanoTime() - touchTime) / 1.0E9f
        val dist = max(abs(x - touchX), abs(y - touchY))
        if (elapsedSec < 0.33f && dist < touchSlop) {
            val btn = buttonAt(x, y)
            if (mode == Mode.Menu2) {
                val menuItem = menuItemAt(x, y)
                // Only an item that is still pressed fires, so a press that slid onto another item
                // does nothing.
                if (menuItem != null && menuItem.pressed) {
                    if (!actionPending) {
                        renderView.invalidate()

                        // Each source needs the read permission first. requestPermission returns
                        // true only if the action can proceed now, and its request code 1 to 4
                        // matches the action.
                        if (menuItem.state == ImageTextButton.LOAD_PHOTO) {
                            if (activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE", 1)) {
                                onMenuAction(1)
                            }
                        } else if (menuItem.state == ImageTextButton.TAKE_PHOTO) {
                            if (activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE", 2)) {
                                onMenuAction(2)
                            }
                        } else if (menuItem.state == ImageTextButton.GOOGLE_PHOTOS) {
                            if (activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE", 3)) {
                                onMenuAction(3)
                            }
                        } else if (menuItem.state == ImageTextButton.OTHER) {
                            if (activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE", 4)) {
                                onMenuAction(4)
                            }
                        } else if (menuItem.state == ImageTextButton.SOUND) {
                            activity.toggleSound()
                            menuItem.muted = !activity.isSoundOn
                            renderView.invalidate()
                        }
                    }
                    if (activity.isSoundOn) {
                        GameAssets.clickSound.playSound()
                    }
                } else {
                    // A tap outside the panel closes the menu. The box is the one draw() paints:
                    // 25 dp around item 0's width, from item 0's top to the sound item's bottom.
                    val padding = (activity.resources.displayMetrics.density * 25.0f).toInt()
                    val boxLeft = menuItems[0]!!.frame.left - padding
                    val boxTop = menuItems[0]!!.frame.top - padding
                    val boxWidth = padding * 2 + menuItems[0]!!.frame.width()
                    val boxHeight = menuItems[4]!!.frame.bottom - boxTop + padding
                    if (x <= boxLeft || x >= boxLeft + boxWidth || y <= boxTop || y >= boxTop + boxHeight) {
                        resetMode()
                    }
                }
            } else if (btn != null && btn.isActive() && btn.highlighted) {
                if (activity.isSoundOn) {
                    GameAssets.clickSound.playSound()
                }
                onButtonClicked(btn)
            } else if (touchZone != 0) {
                val zone = zoneAt(x, y)
                // A tab switch needs the same zone at press and release, a tab other than the
                // current one, and a bar whose alpha is not 64.
                if (zone == 1 && zone == touchZone && selectedTab != 1 && overlay.barAlpha != 64) {
                    if (activity.isSoundOn) GameAssets.clickSound.playSound()
                    selectedTab = 1
                    // Clicking button 0 first ends any tool through the normal path; tool is then
                    // restored from previousTool.
                    if (tool != -1) onButtonClicked(buttons[0]!!)
                    tool = previousTool
                    overlay.visible = true
                    activity.setMode(selectedTab)
                    // With selectedTab just set, this always selects the image for that tab.
                    cropState.current = if (selectedTab == 1) cropState.image1 else cropState.image2
                    cropMode = false
                    updateButtonStates()
                    needsRender = true
                    renderView.setDrawing(false)
                } else if (zone == 2 && zone == touchZone && selectedTab != 2 && overlay.barAlpha != 64) {
                    if (activity.isSoundOn) GameAssets.clickSound.playSound()
                    selectedTab = 2
                    if (tool != -1) onButtonClicked(buttons[0]!!)
                    overlay.visible = false
                    previousTool = tool
                    tool = -1
                    activity.setMode(selectedTab)
                    cropState.current = if (selectedTab == 1) cropState.image1 else cropState.image2
                    updateMenuButtons()
                    needsRender = true
                    renderView.setDrawing(false)
                }
            }
        }
        // Reverses the press offset added in onTouchDown for every highlighted button, whether or
        // not it fired, so frames go back to their laid-out positions.
        for (btn2 in buttons) {
            if (btn2 != null && btn2.highlighted) {
                btn2.highlighted = false
                btn2.frame.offset(-ImageButton2.pressOffset, -ImageButton2.pressOffset)
            }
        }
        for (menuItem in menuItems) {
            menuItem?.unpress()
        }
        if (!requestRenderIfNeeded()) {
            renderView.invalidate()
        }
        if (buttons[2]!!.isActive()) {
            activity.barShown = true
        }
        // Repeats the cropState calls from touch-down so the next gesture starts from a clean
        // state.
        cropState.onPointerDown(0)
        cropState.onPointerUp(0)
    }

    /**
     * Returns true when the touch starts on an unlocked button, on a menu item while the menu is
     * open, or when nothing is active. Returns false when a crop drag or a tool stroke begins;
     * drawing is then switched on and one frame is drawn immediately.
     */
    override fun onTouchBegin(x: Int, y: Int): Boolean {
        touchX = x
        touchY = y
        for (button in buttons) {
            if (button != null && !button.locked && button.frame.contains(x, y)) {
                renderView.setDrawing(false)
                return true
            }
        }
        if (mode == Mode.Menu2) {
            for (menuItem in menuItems) {
                if (menuItem != null && menuItem.frame.contains(x, y)) {
                    renderView.setDrawing(false)
                    return true
                }
            }
        }
        // Handles are hit-tested here as well as in handleTouch's TOUCH_DOWN, so dragMode is known
        // before the queued event is processed.
        zoomScale = renderView.srcRect.height().toFloat() / (renderView.dstRectF.height() * 1.0f)
        if (cropMode) {
            dragMode = hitTestCropHandle(x, y)
        }
        val idle = dragMode == 0 && tool == -1
        if (idle) {
            renderView.setDrawing(false)
        } else if (!renderView.willNotDraw()) {
            renderView.setDrawing(true)
            renderView.drawFrame()
        }
        return idle
    }

    /**
     * Highlights an active button and shifts its frame by pressOffset once; the !highlighted check
     * prevents stacking offsets, and onTouchUp undoes the shift. Also records the start of the
     * gesture for the tap test.
     */
    override fun onTouchDown(x: Int, y: Int) {
        val btn = buttonAt(x, y)
        if (btn != null) {
            if (btn.isActive() && !btn.highlighted) {
                btn.highlighted = true
                btn.frame.offset(ImageButton2.pressOffset, ImageButton2.pressOffset)
            }
            renderView.invalidate()
        }
        if (mode == Mode.Menu2) {
            val menuItem = menuItemAt(x, y)
            if (menuItem != null) {
                menuItem.press()
                renderView.invalidate()
            }
        }
        touchX = x
        touchY = y
        needsRedraw = false
        touchZone = zoneAt(x, y)
        touchTime = System.nanoTime()
    }

    /**
     * Toggles zoom, but only with no tool active and a frame buffer present. If the image fits
     * within 90% of the width and 80% of the height and the tap lands on the image, it zooms in on
     * the tapped point; otherwise it animates back to the fitted rect.
     */
    override fun onDoubleTap(x: Int, y: Int) {
        if (renderView.frameBuffer == null || tool != -1) return
        renderView.stopRender()
        var topOffset = if (tool != -1) buttons[0]!!.frame.height() else 0
        val fbW = renderView.frameBuffer!!.width
        val fbH = renderView.frameBuffer!!.height
        val maxW = (renderView.width * 0.9f).toInt()
        val maxH = (renderView.height * 0.8f).toInt() - topOffset
        val ratio = fbH / (fbW * 1.0f)
        val fitH: Int
        val fitW: Int
        if (ratio > 1.0f) {
            fitH = if (fbH > maxH) maxH else fbH
            fitW = (fitH / ratio).toInt()
        } else {
            fitW = if (fbW > maxW) maxW else fbW
            fitH = (fitW * ratio).toInt()
        }
        // The vertical space left after the fitted image and one button height; half of it becomes
        // the top margin, centring the image above the bottom row.
        val totalH = renderView.height - buttons[0]!!.frame.height() - fitH
        val left = (renderView.width - fitW) / 2
        topOffset /= 2
        val boundsTop = totalH / 2 + topOffset
        val boundsRect = RectF(left.toFloat(), boundsTop.toFloat(), (left + fitW).toFloat(), (boundsTop + fitH).toFloat())
        val srcH = renderView.srcRect.height()
        val dstH = renderView.dstRectF.height()
        zoomScale = srcH.toFloat() / dstH
        val bitmapX = (x.toFloat() - renderView.dstRectF.left) * zoomScale
        val bitmapY = (y.toFloat() - renderView.dstRectF.top) * zoomScale
        val outOfBounds = bitmapX < 0.0f || bitmapX > activity.image1.width.toFloat() ||
                bitmapY < 0.0f || bitmapY > activity.image1.height.toFloat()
        if (boundsRect.width() >= renderView.dstRectF.width() && !outOfBounds) {
            // zoom in around the tapped point
            val targetSize = (renderView.width * 2).toFloat()
            val scaleX = targetSize / (renderView.srcRect.width() * 1.0f)
            var fx = (x.toFloat() - renderView.dstRectF.left) * zoomScale * scaleX
            var fy = (y.toFloat() - renderView.dstRectF.top) * zoomScale * scaleX
            if (fx < 0.0f) fx = 0.0f
            if (fy < 0.0f) fy = 0.0f
            val ratioW = renderView.srcRect.height().toFloat() / (renderView.srcRect.width() * 1.0f)
            val finalX = renderView.width / 2 - fx
            val finalY = renderView.height / 2 - fy
            boundsRect.set(finalX, finalY, finalX + targetSize, finalY + targetSize * ratioW)
        }
        val finalScale = if (renderView.dstRectF.width() > boundsRect.width()) {
            renderView.dstRectF.width() / boundsRect.width()
        } else {
            boundsRect.width() / renderView.dstRectF.width()
        }
        // The larger-over-smaller width ratio picks the value passed to animateTo: a ratio of 2
        // gives 1 / 28 + 0.25 ≈ 0.286.
        val target = (finalScale - 1.0f) / 28.0f + 0.25f
        renderView.animateTo(boundsRect, target, RenderListener(this))
    }

    /**
     * Runs under the activity lock so it does not interleave with a save's tool reset. It always
     * ends tool mode and requests a redraw. If a handle drag was active, it also ends the drag,
     * resets the outline colour, saves the session and re-snapshots the rect for the next drag.
     */
    override fun onDragEnd(x: Int, y: Int) {
        synchronized(MainActivity.lock) {
            onButtonClicked(buttons[0]!!)
            needsRedraw = true
            if (dragMode != 0) {
                dragMode = 0
                overlay.maskColor = Color.GREEN
                activity.saveSessionThrottled()
                dragStartRect.set(cropRect)
            }
        }
    }

    /**
     * Showing the preset row (8 to 11) unlocks it and dims button 13; hiding it locks the row and
     * shows 13. draw() displays the row only while button 11 is active.
     */
    private fun setButtonsVisible(visible: Boolean) {
        if (visible) {
            buttons[8]!!.locked = false
            buttons[9]!!.locked = false
            buttons[10]!!.locked = false
            buttons[11]!!.locked = false
            buttons[13]!!.dim()
        } else {
            buttons[8]!!.locked = true
            buttons[9]!!.locked = true
            buttons[10]!!.locked = true
            buttons[11]!!.locked = true
            buttons[13]!!.show()
        }
    }

    /**
     * Re-shows the tool and exit buttons. Button 2 is re-shown only if tool 1, which it selects,
     * is active.
     */
    private fun resetToolButtons() {
        buttons[0]!!.show()
        if (tool == 1) {
            buttons[2]!!.show()
        }
        buttons[3]!!.show()
    }

    /**
     * Converts between frameRect in bitmap pixels and clipRect in screen pixels, using scale =
     * srcRect.height / dstRectF.height as a float. Example for toScreen: scale 1.266, dst (145,
     * 150) and frame (0, 667, 1000, 1333) give clip (145, 676, 934, 1202).
     */
    fun updateCropFromZoom(toScreen: Boolean) {
        val srcRect = renderView.srcRect
        val dstRectF = renderView.dstRectF
        val scale = srcRect.height() / dstRectF.height()
        val frame = overlay.frameRect
        val clip = overlay.clipRect
        if (toScreen) {
            val left = (frame.left / scale + dstRectF.left).toInt()
            val top = (frame.top / scale + dstRectF.top).toInt()
            clip.set(left, top, (frame.width() / scale).toInt() + left, (frame.height() / scale).toInt() + top)
        } else {
            // The reverse conversion keeps the edges as integers by truncation, so a round trip
            // can lose a pixel.
            frame.left = ((clip.left - dstRectF.left) * scale).toInt()
            frame.top = ((clip.top - dstRectF.top) * scale).toInt()
            frame.right = frame.left + (clip.width() * scale).toInt()
            frame.bottom = frame.top + (clip.height() * scale).toInt()
        }
    }

    /**
     * With no tool active, it saves the scroll position and pins the current image's origin to the
     * destination corner. It then always syncs the clip rect from the frame, and rebuilds the
     * overlay canvas only when needsRender is set in Ready mode.
     */
    override fun present(delta: Float) {
        if (tool == -1) {
            if (renderView.frameBuffer != null) {
                cropState.saveScrollPosition(activity)
            }
            cropState.current!!.originX = renderView.dstRectF.left.toInt()
            cropState.current!!.originY = renderView.dstRectF.top.toInt()
        }
        updateCropFromZoom(true)
        if (needsRender && mode == Mode.Ready) {
            if (renderView.frameBuffer != null) {
                if (selectedTab == 1) {
                    // Tab 1 redraws the first image; showBuffer is false during a save.
                    overlay.drawBackground(activity, showBuffer)
                } else {
                    // Tab 2 clears to transparent and draws the tiled background first. It then
                    // adds a colour rect for solid fill, or the second image either stretched into
                    // the frame or tiled.
                    overlay.canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                    val mask = overlay
                    if (mask.solidFill) {
                        mask.paint.alpha = 255
                        mask.dstRect.set(0, 0, mask.frameBuffer.width, mask.frameBuffer.height)
                        mask.paint.isFilterBitmap = false
                        mask.canvas.drawBitmap(activity.tiledBitmap!!, null as Rect?, mask.dstRect, mask.paint)
                        mask.paint.color = mask.color
                        mask.paint.style = Paint.Style.FILL
                        mask.canvas.drawRect(mask.frameRect, mask.paint)
                    } else if (activity.image2Shown) {
                        mask.paint.alpha = 255
                        mask.dstRect.set(0, 0, mask.frameBuffer.width, mask.frameBuffer.height)
                        mask.paint.isFilterBitmap = false
                        mask.canvas.drawBitmap(activity.tiledBitmap!!, null as Rect?, mask.dstRect, mask.paint)
                        mask.paint.isFilterBitmap = true
                        if (mask.isTiled) {
                            val buffer1 = activity.image1.bitmap!!
                            val buffer2 = activity.image2.bitmap!!
                            mask.tileRect.set(mask.frameRect)
                            var top = mask.frameRect.top
                            // Tiles start at the frame's top-left corner and step right and down
                            // by the frame size until they pass the first image's bounds. Example:
                            // frame 500×333 over 1000×2000 gives 2 columns by 7 rows, 14 draws.
                            while (top < buffer1.height) {
                                var left = mask.frameRect.left
                                while (left < buffer1.width) {
                                    mask.tileRect.offsetTo(left, top)
                                    mask.canvas.drawBitmap(buffer2, null as Rect?, mask.tileRect, mask.paint)
                                    left += mask.frameRect.width()
                                }
                                top += mask.frameRect.height()
                            }
                        } else {
                            mask.canvas.drawBitmap(activity.image2.bitmap!!, null as Rect?, mask.frameRect, mask.paint)
                        }
                    } else if (activity.tiledBitmap != null) {
                        mask.paint.alpha = 255
                        mask.paint.isFilterBitmap = false
                        mask.frameRect.set(0, 0, mask.frameBuffer.width, mask.frameBuffer.height)
                        mask.canvas.drawBitmap(activity.tiledBitmap!!, null as Rect?, mask.frameRect, mask.paint)
                    }
                }
            }
            needsRender = false
        }
    }

    override fun update(delta: Float) {
        // Events are taken once per frame. In modes that do not read them, such as Loading, they
        // are dropped.
        val events = activity.input.takeEvents()
        val modeVal = mode
        if (modeVal == Mode.Ready) {
            // A resultMode of 1 switches to Loading; the events of that frame are not processed.
            if (activity.resultMode == 1) {
                mode = Mode.Loading
            } else {
                val lock = activity.input.events
                // Events are handled while holding the input event list's lock.
                synchronized(lock) {
                    val eventIter = events.iterator()
                    while (eventIter.hasNext()) {
                        handleTouch(eventIter.next())
                    }
                }
            }
        } else if (modeVal == Mode.Update) {
            if (selectedTab == 1) {
                // A mask restored from the session is kept; otherwise it is rebuilt from the first
                // image.
                if (!activity.isMaskRestored) {
                    overlay.updateMask(activity.image1.bitmap)
                }
                overlay.barAlpha = 255
                buttons[4]!!.paint.alpha = 255
                if (cropState.image1.pixmap.bitmap != null) {
                    // Button 3 is drawn at alpha 64 when there is no first image. onTouchUp tests
                    // the bar for that same value.
                    buttons[3]!!.paint.alpha = 255
                } else {
                    buttons[3]!!.paint.alpha = 64
                }
                val runner = object : Runnable {
                    override fun run() {
                        activity.layout.findViewById<TextView>(R.id.privacy_policy).visibility = View.GONE
                    }
                }
                activity.runOnUiThread(runner)
            } else {
                // Tab 2 drops the solid fill and re-shows its remove, preset-row and save buttons.
                overlay.solidFill = false
                buttons[12]!!.show()
                buttons[13]!!.show()
                refreshSaveButton()
            }
            if (selectedTab == 1) {
                // The frame buffer is resized before updateFrameRect measures it, so the
                // destination rect matches the new buffer.
                activity.resizeFrameBuffer()
                updateFrameRect()
                if (activity.image2Shown) {
                    resetToolButtons()
                    buttons[0]!!.dim()
                    tool = -1
                    updateCropFromZoom(true)
                }
                // A solid fill with no frame yet defaults to the whole first image.
                if (overlay.solidFill) {
                    if (overlay.frameRect.isEmpty) {
                        overlay.frameRect.set(0, 0, cropState.image1.pixmap.width, cropState.image1.pixmap.height)
                    }
                    updateCropFromZoom(true)
                }
                // fitCropRectToImage changes nothing unless the frame is empty and a second image
                // exists, so an existing frame is kept.
                fitCropRectToImage()
                updateCropFromZoom(true)
            } else {
                fitCropRectToImage()
                updateCropFromZoom(true)
                setButtonsVisible(true)
                cropMode = true
                overlay.tiled = false
            }
            // Image 2 is marked shown only once both images are loaded.
            if (cropState.image1.pixmap.bitmap != null && cropState.image2.pixmap.bitmap != null) {
                activity.image2Shown = true
                if (previousTool == -1) {
                    resetToolButtons()
                    buttons[0]!!.dim()
                    tool = -1
                }
            }
            mode = Mode.Ready
            needsRender = true
        } else if (modeVal == Mode.Loading) {
            // Waits until the loader sets resultMode to 2 (go to Update) or 3 (go to Error),
            // resetting it to 0 so the result is consumed once.
            val result = activity.resultMode
            if (result == 2) {
                activity.resultMode = 0
                mode = Mode.Update
            } else if (result == 3) {
                activity.resultMode = 0
                mode = Mode.Error
            }
        } else if (modeVal == Mode.Error) {
            val evIter = events.iterator()
            while (evIter.hasNext()) {
                val event = evIter.next()
                if (event.type == TouchEvent.TOUCH_UP) {
                    // Only a touch-up inside the fixed 270×60 box at (105, 370) leaves the error
                    // state.
                    if (isInsideButton(event, 105, 370, 270, 60)) {
                        GameAssets.clickSound.playSound()
                        mode = Mode.Ready
                    }
                } else if (event.type == TouchEvent.TOUCH_DOWN) {
                    isInsideButton(event, 105, 370, 270, 60)
                }
            }
        }
    }

    /**
     * While the menu is open it paints the menu panel and items; otherwise it paints the crop
     * outline, the bar and the current tab's buttons.
     */
    override fun draw(canvas: Canvas) {
        if (mode == Mode.Menu2) {
            val padding = (activity.resources.displayMetrics.density * 25.0f).toInt()
            // Press states are captured and cleared before the panel is painted, then restored
            // before the items draw, so each item draws with its live press state.
            val pressedPhotos = menuItems[0]!!.pressed
            val pressedTakePhoto = menuItems[1]!!.pressed
            val pressedSettings = menuItems[4]!!.pressed
            menuItems[0]!!.unpress()
            menuItems[1]!!.unpress()
            var pressedGPhoto = false
            if (menuItems[2] != null) {
                pressedGPhoto = menuItems[2]!!.pressed
                menuItems[2]!!.unpress()
            }
            var pressedOther = false
            if (menuItems[3] != null) {
                pressedOther = menuItems[3]!!.pressed
                menuItems[3]!!.unpress()
            }
            menuItems[4]!!.unpress()
            // Same box as the outside-tap test in onTouchUp; the two must change together.
            val drawX = menuItems[0]!!.frame.left - padding
            val drawY = menuItems[0]!!.frame.top - padding
            val drawW = padding * 2 + menuItems[0]!!.frame.width()
            val drawH = menuItems[4]!!.frame.bottom - drawY + padding
            overlay.paint.alpha = 255
            overlay.paint.style = Paint.Style.FILL
            overlay.paint.color = 0xff363636.toInt()
            val rr = RectF(drawX.toFloat(), drawY.toFloat(), (drawX + drawW).toFloat(), (drawY + drawH).toFloat())
            canvas.drawRoundRect(rr, 10f, 10f, overlay.paint)
            overlay.paint.style = Paint.Style.STROKE
            overlay.paint.strokeWidth = 2f
            overlay.paint.color = 0xff222222.toInt()
            canvas.drawRoundRect(rr, 10f, 10f, overlay.paint)

            if (pressedPhotos) menuItems[0]!!.press()
            if (pressedTakePhoto) menuItems[1]!!.press()
            if (pressedGPhoto) menuItems[2]!!.press()
            if (pressedOther) menuItems[3]!!.press()
            if (pressedSettings) menuItems[4]!!.press()
            menuItems[0]!!.draw(canvas)
            menuItems[1]!!.draw(canvas)
            if (menuItems[2] != null) menuItems[2]!!.draw(canvas)
            if (menuItems[3] != null) menuItems[3]!!.draw(canvas)
            val soundItem = menuItems[4]!!
            // The sound item is drawn straight from its icon and iconFrame rather than through its
            // draw method, and gets a red slash when muted.
            canvas.drawBitmap(soundItem.icon!!, soundItem.iconFrame, soundItem.frame, soundItem.paint)
            if (soundItem.muted) {
                // red diagonal stroke across the sound icon
                val x1 = soundItem.frame.centerX() + (soundItem.frame.width() * 0.28f).toInt()
                val y1 = soundItem.frame.centerY() - (soundItem.frame.height() * 0.28f).toInt()
                val x2 = soundItem.frame.centerX() - (soundItem.frame.width() * 0.28f).toInt()
                val y2 = soundItem.frame.centerY() + (soundItem.frame.height() * 0.28f).toInt()
                soundItem.paint.color = Color.RED
                soundItem.paint.strokeCap = Paint.Cap.ROUND
                soundItem.paint.strokeWidth = 2.0f
                canvas.drawLine(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), soundItem.paint)
            }
        } else {
            // The outline colour comes from hitTestCropHandle: cyan on a handle, magenta inside
            // and green otherwise. The eight points below sit at the same positions, in the same
            // order, as handles 1 to 8.
            if (cropMode && !overlay.clipRect.isEmpty) {
                overlay.paint.color = overlay.maskColor
                overlay.paint.style = Paint.Style.STROKE
                overlay.paint.strokeWidth = MainActivity.rectStrokeWidth
                canvas.drawRect(overlay.clipRect, overlay.paint)
                overlay.paint.strokeCap = Paint.Cap.ROUND
                overlay.paint.strokeWidth = MainActivity.pointStrokeWidth
                val arr = overlay.floatBuffer
                val clip = overlay.clipRect
                arr[0] = clip.left.toFloat()
                arr[1] = clip.top.toFloat()
                arr[2] = (clip.left + clip.width() / 2).toFloat()
                arr[3] = clip.top.toFloat()
                arr[4] = clip.right.toFloat()
                arr[5] = arr[3]
                arr[6] = clip.left.toFloat()
                arr[7] = (clip.top + clip.height() / 2).toFloat()
                arr[8] = clip.right.toFloat()
                arr[9] = (clip.top + clip.height() / 2).toFloat()
                arr[10] = clip.left.toFloat()
                arr[11] = clip.bottom.toFloat()
                arr[12] = (clip.left + clip.width() / 2).toFloat()
                arr[13] = clip.bottom.toFloat()
                arr[14] = clip.right.toFloat()
                arr[15] = arr[13]
                canvas.drawPoints(arr, overlay.paint)
                // The paint is shared with the overlay, so the stroke width is reset after use.
                overlay.paint.strokeWidth = 1.0f
            }

            // A visible overlay means tab 1 and its five buttons; otherwise tab 2's buttons are
            // drawn, with the preset row only while button 11 is active.
            if (overlay.visible) {
                if (activity.barShown) {
                    overlay.drawBar(activity, canvas, false)
                }
                buttons[0]!!.draw(canvas)
                buttons[1]!!.draw(canvas)
                buttons[3]!!.draw(canvas)
                buttons[2]!!.draw(canvas)
                buttons[4]!!.draw(canvas)
            } else {
                if (activity.barShown) {
                    overlay.drawBar(activity, canvas, true)
                }
                buttons[6]!!.draw(canvas)
                buttons[7]!!.draw(canvas)
                buttons[12]!!.draw(canvas)
                if (buttons[11]!!.isActive()) {
                    buttons[8]!!.draw(canvas)
                    buttons[9]!!.draw(canvas)
                    buttons[10]!!.draw(canvas)
                    buttons[11]!!.draw(canvas)
                }
            }
        }
    }

    /**
     * Always consumes the back press. It closes the menu if one is open; otherwise it asks for
     * exit confirmation, unless the result panel is showing.
     */
    override fun onBackPressed(): Boolean {
        if (mode == Mode.Menu2) {
            mode = Mode.Ready
            refreshView()
        } else if (!activity.isPanelVisible) {
            val ctx = ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog)
            val dialog = AlertDialog.Builder(ctx)
            dialog.setMessage(R.string.exit_confirmation)
            dialog.setPositiveButton(R.string.yes, QuitDialogListener(this))
            dialog.setNegativeButton(R.string.no, DismissDialogListener.instance)
            dialog.create().show()
        }
        return true
    }

    override fun onShow() {
        mode = Mode.Ready
        // The result is reopened on show only when no "ciu" Uri has been stored.
        if (activity.isPanelVisible && getStringPref(activity, "ciu", null) == null) {
            activity.showCreatedImage()
        }
    }

    override fun onHide() {}

    override fun onDispose() {}

    /**
     * Fits the second image's aspect ratio inside the first image and centres it, but only when a
     * second image exists and no frame is set yet. Example: second 1500×1000 in first 1000×2000
     * gives 1000×666.7 at top 666, i.e. (0, 666, 1000, 1332).
     */
    fun fitCropRectToImage() {
        if (cropState.image2.pixmap.bitmap == null) return
        if (!overlay.frameRect.isEmpty) return
        val maskW = cropState.image2.pixmap.width
        val maskH = cropState.image2.pixmap.height
        val fbW = cropState.image1.pixmap.width
        val fbH = cropState.image1.pixmap.height
        val maskRatio = maskW.toFloat() / maskH
        var drawW = fbW.toFloat()
        var drawH = drawW / maskRatio
        if (drawH > fbH.toFloat()) {
            drawH = fbH.toFloat()
            drawW = drawH * maskRatio
        }
        val left = ((fbW - drawW) / 2.0f).toInt()
        val top = ((fbH - drawH) / 2.0f).toInt()
        overlay.frameRect.set(left, top, (left + drawW).toInt(), (top + drawH).toInt())
    }

    /**
     * Without write permission, it remembers the format flag in pendingSave and requests
     * permission with code 100 instead of saving. The callback runs on the UI thread: it restores
     * the buffer display and the save button, then either stores the Uri under "ciu" and shows the
     * image, or shows an error toast.
     */
    fun saveImage(forcePng: Boolean) {
        if (!activity.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            pendingSave = forcePng
            activity.requestPermissionNoCheck("android.permission.WRITE_EXTERNAL_STORAGE", 100)
            return
        }
        saveAndShare(forcePng) { uri: Uri? ->
            activity.findViewById<ProgressBar>(R.id.global_loading_indicator).hide()
            showBuffer = true
            renderView.showBuff = true
            buttons[4]!!.show()
            if (uri != null) {
                putStringPref(activity, "ciu", uri.toString())
                activity.showCreatedImage()
            } else {
                activity.showToastById(R.string.something_went_wrong)
            }
        }
    }

    /**
     * Hides the buffer and shows the spinner, ends tool mode under the activity lock, then posts a
     * worker thread that compresses the render view's frame buffer at quality 90.
     */
    private fun saveAndShare(forcePng: Boolean, onSaved: (Uri?) -> Unit) {
        needsRender = true
        showBuffer = false
        renderView.showBuff = false
        activity.findViewById<ProgressBar>(R.id.global_loading_indicator).visibility = View.VISIBLE
        synchronized(MainActivity.lock) {
            onButtonClicked(buttons[0]!!)
            renderView.setDrawing(false)
        }
        renderView.post {
            Thread {
                val cal = Calendar.getInstance()
                // The file stamp joins day, 1-based month, year, hour, minute and second with
                // hyphens.
                val stamp = cal.get(Calendar.DAY_OF_MONTH).toString() + "-" + (cal.get(Calendar.MONTH) + 1) + "-" +
                        cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.HOUR) + "-" + cal.get(Calendar.MINUTE) + "-" +
                        cal.get(Calendar.SECOND)
                // PNG is used if the first image's path ends in "png" or PNG is forced; otherwise
                // JPEG.
                val ext = if (!activity.image1.path!!.endsWith("png") && !forcePng) "jpg" else "png"
                val fileName = "BackgroundReplacer_$stamp.$ext"
                // After API 28 the file is inserted through MediaStore under
                // Pictures/BackgroundReplacer; earlier versions write to the public Pictures
                // directory and register the file through saveBitmap.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    val resolver = activity.contentResolver
                    val values = ContentValues()
                    values.put("_display_name", fileName)
                    values.put("mime_type", "image/$ext")
                    values.put("relative_path", Environment.DIRECTORY_PICTURES + "/BackgroundReplacer")
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        resolver.openOutputStream(uri).use { stream ->
                            val format = if (ext == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                            renderView.frameBuffer!!.compress(format, 90, stream)
                            activity.runOnUiThread { onSaved(uri) }
                        }
                    } else {
                        activity.runOnUiThread { onSaved(null) }
                    }
                } else {
                    val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    picturesDir.mkdirs()
                    val dir = File(picturesDir.path + "/BackgroundReplacer")
                    dir.mkdirs()
                    val file = File(dir, fileName)
                    val uri = saveBitmap(file, fileName, renderView.frameBuffer!!, true, 90)
                    activity.runOnUiThread {
                        activity.findViewById<ProgressBar>(R.id.global_loading_indicator).hide()
                        onSaved(uri)
                    }
                }
            }.start()
        }
    }

    /**
     * Any edit re-enables saving.
     */
    private fun refreshSaveButton() {
        buttons[4]!!.show()
    }

    /**
     * Switches to Iddle so update() does nothing further, recycles every bitmap and deletes the
     * cached image copies. mkdir ensures the directory exists before the recursive delete.
     */
    fun releaseResources() {
        mode = Mode.Iddle
        renderView.showBuff = false
        activity.image1.recycle()
        activity.image2.recycle()
        activity.frameBitmap?.recycle()
        overlay.maskBitmap?.recycle()
        val imagesDir = File(activity.filesDir, "images")
        imagesDir.mkdir()
        ImageUtils.deleteRecursively(imagesDir)
        activity.clearSavedFiles()
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable is rendered at its
     * intrinsic size, with a minimum of 1×1 because drawables such as colours report -1.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        val width = if (drawable.intrinsicWidth <= 0) 1 else drawable.intrinsicWidth
        val height = if (drawable.intrinsicHeight <= 0) 1 else drawable.intrinsicHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Picks the format from the file's extension: "png" gives PNG, "webp" gives WEBP and anything
     * else, including no extension, gives JPEG. It returns the new MediaStore row's Uri only when
     * addToGallery is true and the insert succeeds; otherwise, or on any exception, it returns
     * null even if the file was written.
     */
    fun saveBitmap(file: File, name: String, bitmap: Bitmap, addToGallery: Boolean, quality: Int): Uri? {
        val fileName = file.name
        val extIdx = fileName.lastIndexOf('.')
        val ext = if (extIdx == -1) "" else fileName.substring(extIdx + 1, fileName.length)
        try {
            val format = when (ext) {
                "png" -> Bitmap.CompressFormat.PNG
                "webp" -> Bitmap.CompressFormat.WEBP
                else -> Bitmap.CompressFormat.JPEG
            }
            val out = FileOutputStream(file)
            bitmap.compress(format, quality, out)
            out.flush()
            out.close()
            if (addToGallery) {
                val resolver = activity.contentResolver
                val cal = Calendar.getInstance()
                val cv = ContentValues().apply {
                    put("title", name)
                    put("description", "BackgroundReplacer")
                    put("datetaken", cal.timeInMillis)
                    put("_size", file.length())
                    // The bucket id is the hash of the lowercased full path.
                    put("bucket_id", file.toString().toLowerCase(Locale.US).hashCode())
                    put("bucket_display_name", file.name.toLowerCase(Locale.US))
                    put("_data", file.absolutePath)
                }
                val saved = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                if (saved != null) {
                    activity.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", saved))
                    var id = -1L
                    // Looks up the new row's id so a mini thumbnail can be requested; the returned
                    // bitmap is recycled straight away.
                    val cursor = activity.contentResolver.query(saved, arrayOf("_id"), null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"))
                    }
                    cursor?.close()
                    val thumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
                    thumb?.recycle()
                    return saved
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
