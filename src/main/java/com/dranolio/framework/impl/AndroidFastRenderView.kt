/*
 * A SurfaceView that shows the activity's current screen in one of two modes. In the first, a
 * background thread runs `run` while `running` is true: it loops update, present and draw onto the
 * locked surface canvas. In the second, the ordinary `onDraw` path is used, and it stops that
 * thread first. Both paths clear to a background colour, optionally draw `frameBuffer` from
 * `srcRect` into `dstRectF`, then let the screen draw on top. `dstRectF` is moved either by a
 * fling through `mScroller` in `computeScroll` or by a smoothstep animation started with
 * `animateTo` and stepped in `onDraw`. `attach` must be called before drawing, scrolling or touch
 * input, since `activity` and `mScroller` are lateinit.
 */
package com.dranolio.framework.impl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.OverScroller

import androidx.core.view.ViewCompat

import app.background.editor.BackgroundEditorView
import com.dranolio.backgroundreplacer.MainActivity
import app.background.editor.RenderListener

class AndroidFastRenderView : SurfaceView, Runnable {
    interface OnLayoutListener;
    interface AnimationListener;

    var onLayoutEvent: OnLayoutListener? = null
    var frameBuffer: Bitmap? = null

    var thread: Thread? = null
    /**
     * Written on the UI thread and read by the render loop on its own thread, so it is volatile to
     * make a stop visible to the loop.
     */
    @Volatile
    internal var running = false

    /**
     * When true, `frameBuffer` must already be set, because every draw path force-unwraps it.
     */
    var showBuff = false

    lateinit var mScroller: OverScroller
    internal lateinit var activity: MainActivity

    /////////////
    // Animate //
    /////////////

    var lastTime = 0L

    var animating = false
    var startLeft: Float = 0.toFloat()
    var startTop: Float = 0.toFloat()
    var endLeft: Float = 0.toFloat()
    var endTop: Float = 0.toFloat()

    var startWidth: Float = 0.toFloat()
    var endWidth: Float = 0.toFloat()

    var elapsed = 0f
    /**
     * Seconds, because `elapsed` is built from nanoTime differences divided by 1e9.
     */
    var duration = 0.25f

    var listener: AnimationListener? = null

    /////////////////////
    // Background view //
    /////////////////////

    internal var paint: Paint = Paint()
    /**
     * The ARGB literal is a Long in Kotlin, so `toInt` turns it into the colour int that
     * `drawColor` takes.
     */
    internal val backgroundColor = 0xff3c3c3c.toInt()
    var dstRectF: RectF = RectF()
    var srcRect: Rect = Rect()

    /**
     * Draws one frame on the calling thread, like the loop body in `run` but without `update` or
     * `present`.
     */
    fun drawFrame() {
        if (!holder.surface.isValid)
            return

        val screen = activity.screen!!
        // lockCanvas returns null while the surface is being destroyed; the frame is skipped.
        val canvas = this.holder.lockCanvas() ?: return
        canvas.drawColor(backgroundColor)
        if (showBuff)
            canvas.drawBitmap(frameBuffer!!, srcRect, dstRectF, paint)
        screen.draw(canvas)
        holder.unlockCanvasAndPost(canvas)
    }

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    fun attach(activity: MainActivity) {
        this.activity = activity
        paint.isFilterBitmap = true
        mScroller = OverScroller(activity)
        // With nothing running yet, `stopRender` returns at once. `setWillNotDraw(false)` then
        // lets `onDraw` be called.
        setDrawing(false)
    }

    fun doubleTap(x: Int, y: Int) {
        activity.screen!!.onDoubleTap(x, y)
    }

    fun touchDown(x: Int, y: Int) {
        activity.screen!!.onTouchDown(x, y)
    }

    fun touchUp(x: Int, y: Int) {
        activity.screen!!.onTouchUp(x, y)
    }

    /**
     * While a fling is active, moves the top-left of `dstRectF` to the scroller position. The
     * fling stops once the image would leave a 64 px margin. For example, in a 1080 px wide view,
     * x = 1020 exceeds 1016 and stops it; a 300 px wide rect at x = -250 gives maxX 50 < 64 and
     * also stops.
     */
    override fun computeScroll() {
        super.computeScroll()
        if (mScroller.computeScrollOffset()) {
            val x = mScroller.currX
            val y = mScroller.currY
            val margin = 64
            val maxX = x + dstRectF.width().toInt()
            val maxY = y + dstRectF.height().toInt()
            if (x > width - margin || y > height - margin || maxX < margin || maxY < margin)
                mScroller.forceFinished(true)
            else
                dstRectF.offsetTo(x.toFloat(), y.toFloat())
            invalidate()

            // Schedules the next animation frame so `computeScroll` runs again until the scroller
            // finishes.
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // `onDraw` and the render thread do not both draw: a running thread is stopped and this
        // frame is skipped.
        if (running) {
            stopRender()
            return
        }

        // Animate
        if (animating) {
            // Seconds since the previous frame; `animateTo` seeds `lastTime` so the first step is
            // measured from its call.
            val fixDuration = ((System.nanoTime() - lastTime) / 1_000_000_000f)
            lastTime = System.nanoTime()
            elapsed += fixDuration
            var t = elapsed / duration
            if (t >= 1) {
                animating = false
                t = 1f

                // The stored listener is cast to `RenderListener` here, so any other
                // `AnimationListener` type would throw.
                if (listener != null) {
                    (listener as RenderListener).editor.requestRenderIfNeeded()
                }
            }

            // Smoothstep easing: t = 0.25 becomes 0.15625, and t = 0.5 stays 0.5.
            t = t * t * (3 - 2 * t) // Adding acceleration

            val left = (endLeft - startLeft) * t + startLeft
            val top = (endTop - startTop) * t + startTop
            val width = (endWidth - startWidth) * t + startWidth
            // Height follows image1's aspect ratio, so only width is interpolated; a 200x100
            // pixmap at width 400 gives height 200.
            val height = activity.image1.getHeight().toFloat() / activity.image1.getWidth() * width
            dstRectF.set(left, top, left + width, top + height)
            // Requests another `onDraw` so the animation keeps stepping until t reaches 1.
            invalidate()
        }

        val screen = activity.screen!!

        screen.present(0F)

        canvas.drawColor(backgroundColor)
        if (showBuff)
            canvas.drawBitmap(frameBuffer!!, srcRect, dstRectF, paint)
        activity.screen!!.draw(canvas);
    }

    /**
     * On each layout with a listener set, a `BackgroundEditorView` screen is marked for rendering,
     * its buttons are laid out again and its `renderView` is redrawn.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (onLayoutEvent != null) {
            val owner = (onLayoutEvent as MainActivity.LayoutListener).activity
            if (owner.screen is BackgroundEditorView) {
                val editor = owner.screen as BackgroundEditorView
                editor.needsRender = true
                editor.layoutButtons()
                editor.renderView.invalidate()
            }
        }
    }

    override fun run() {
        var lastTime = System.nanoTime()
        while (running) {
            if (!holder.surface.isValid)
                // Spins without sleeping until the surface becomes valid.
                continue

            // Frame delta in seconds, passed to both `update` and `present`.
            val deltaTime = (System.nanoTime() - lastTime) / 1000000000.0f
            lastTime = System.nanoTime()

            activity.screen!!.update(deltaTime)
            activity.screen!!.present(deltaTime)

            val canvas = holder.lockCanvas()
            if (canvas != null) {
                canvas.drawColor(Color.DKGRAY)
                if (showBuff)
                    canvas.drawBitmap(frameBuffer!!, srcRect, dstRectF, paint)
                activity.screen!!.draw(canvas)
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    /**
     * Clears `running` so the loop in `run` exits, then waits for the thread or defers that wait.
     * An interrupted join is retried.
     */
    fun stopRender() {
        if (!running)
            return

        running = false

        while (true) {
            try {
                val state = thread!!.state
                // A blocked or waiting render thread is not joined here; it is joined later on the
                // UI thread, once the caller has let go of what it may be waiting for.
                if (state != Thread.State.RUNNABLE && state != Thread.State.TERMINATED) {
                    val stopped = thread!!
                    post { stopped.join() }
                } else {
                    thread!!.join()
                }
                break
            } catch (e: InterruptedException) {
                // Retry until the render thread has been handled
            }
        }

    }

    fun startRender() {
        // Starting twice is ignored while a thread is already looping.
        if (running)
            return

        // A thread from a stop whose join is still pending ends first, or it would see running set
        // again and loop beside the new one.
        thread?.join()
        running = true
        thread = Thread(this)
        thread!!.start()
    }

    fun replaceFrameBuffer(frameBuffer: Bitmap) {
        this.frameBuffer = frameBuffer
    }

    /**
     * Only left, top and width are captured, because `onDraw` derives the height from the image's
     * aspect ratio.
     */
    fun animateTo(endDstRectF: RectF, duration: Float, listener: AnimationListener) {
        startLeft = dstRectF.left
        startTop = dstRectF.top
        startWidth = dstRectF.width()

        endLeft = endDstRectF.left
        endTop = endDstRectF.top
        endWidth = endDstRectF.width()

        elapsed = 0f
        this.duration = duration

        animating = true
        lastTime = System.nanoTime()
        this.listener = listener
    }

    /**
     * Turning drawing off stops the render thread; the flag is then passed as is to
     * `setWillNotDraw`.
     */
    fun setDrawing(drawing: Boolean) {
        if (!drawing) {
            stopRender()
        }
        setWillNotDraw(drawing)
    }
}
