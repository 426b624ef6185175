/*
 * Handles every touch on the render view and sends it one of two ways. When the screen's
 * onTouchBegin accepts a touch-down, or more than one pointer is down, events feed a pinch
 * detector and a gesture detector that move, scale and fling the view's destination rectangle.
 * Otherwise each event becomes a pooled TouchEvent, queued for takeEvents to hand over in batches.
 * The inRegion choice made at touch-down holds for the rest of the gesture. After a fling, a
 * posted Runnable polls the rectangle every 40 ms and calls the fling callback once it stops
 * moving or a new touch lands.
 */
package app.background.editor;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import app.background.assets.ObjectPool;
import app.background.screen.TouchEvent;
import app.collections.Preconditions;

import com.dranolio.backgroundreplacer.MainActivity;
import com.dranolio.backgroundreplacer.R;
import com.dranolio.framework.impl.AndroidFastRenderView;

import java.util.ArrayList;
import java.util.List;

public final class TouchHandler implements View.OnTouchListener {
    /**
     * Recycles TouchEvent objects and holds at most 100 spare ones; takeEvents returns used events
     * here.
     */
    public final ObjectPool<TouchEvent> eventPool;
    /**
     * Batch handed out by takeEvents; both lists are guarded by the lock on this one.
     */
    public final List<TouchEvent> events;
    /**
     * Events recorded by onTouch since the last takeEvents call.
     */
    public final ArrayList<TouchEvent> queuedEvents;
    public final AndroidFastRenderView renderView;

    public ScaleGestureDetector scaleDetector;
    public final ScaleGestureDetector.OnScaleGestureListener scaleListener;

    public GestureDetectorCompat gestureDetector;
    public final GestureDetector.SimpleOnGestureListener gestureListener;

    /**
     * Set in the constructor; it reposts itself on the render view until the fling ends.
     */
    public Runnable flingChecker;
    /**
     * Stays null until set elsewhere; onFling and flingChecker cast it to
     * BackgroundEditorView.FlingEndCallback.
     */
    public FlingCallback flingCallback;

    /**
     * Set on each down so that the first onScroll after it is dropped.
     */
    public boolean ignoreScroll;
    /**
     * Routing decision for the current gesture: true sends events to the detectors, false to the
     * queue.
     */
    public boolean inRegion;
    /**
     * True between onScaleBegin and onScaleEnd; while it is set, onScroll does not pan.
     */
    public boolean scaling;
    /**
     * True from ACTION_DOWN until a fling starts; flingChecker uses it to stop polling when a new
     * touch arrives.
     */
    public boolean touchDown;

    public final MainActivity activity;

    /**
     * Rectangle position seen by the previous flingChecker run.
     */
    public int lastFlingX;
    public int lastFlingY;

    /**
     * Smallest width or height, in pixels, that a pinch may shrink the destination rectangle to.
     */
    public final int minSize;

    public TouchHandler(MainActivity activity) {
        if (activity == null) {
           Preconditions.paramIsNull("activity");
           throw null;
        }

        this.activity = activity;

        minSize = 32;
        // Pinch zoom that keeps the image point under the fingers' focus fixed while the rectangle
        // grows or shrinks in the source's aspect ratio.
        scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public float lastSpanX;
            public float lastSpanY;
            // Diagonal length of the finger span at scale start; onScale divides the current
            // diagonal by it.
            public float initialSpan;
            public float initialWidth;
            // Distance from the rectangle's top-left corner to the focus at scale start, measured
            // in source pixels rather than screen pixels.
            public float focusOffsetX;
            public float focusOffsetY;

            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                if (scaleGestureDetector == null) {
                    Preconditions.paramIsNull("scaleGestureDetector");
                    throw null;
                }

                var currentSpanX = scaleGestureDetector.getCurrentSpanX();
                var currentSpanY = scaleGestureDetector.getCurrentSpanY();
                var focusX = scaleGestureDetector.getFocusX();
                var focusY = scaleGestureDetector.getFocusY();
                // Worked case: a 1000x500 source shown 500 wide at left 100, with the focus at x
                // 300, gives focusOffsetX 400. Doubling the span gives newWidth 1000, scaleRatio 1
                // and newLeft 300 - 400 = -100, so source x 400 still sits under screen x 300.
                var scale = (float) Math.hypot(currentSpanX, currentSpanY) / initialSpan;
                var ratio = renderView.getSrcRect().height() / (renderView.getSrcRect().width() * 1.0F);
                var newWidth = initialWidth * scale;
                var newHeight = ratio * newWidth;

                // A step that would make either side smaller than minSize is skipped and leaves
                // the rectangle as it was.
                if (newHeight < minSize || newWidth < minSize)
                    return true;

                var scaleRatio = newWidth / (renderView.getSrcRect().width() * 1.0F);
                var newLeft = focusX - focusOffsetX * scaleRatio;
                var newTop = focusY - focusOffsetY * scaleRatio;

                TouchHandler.this.renderView.getDstRectF().left = newLeft;
                TouchHandler.this.renderView.getDstRectF().top = newTop;
                TouchHandler.this.renderView.getDstRectF().right = TouchHandler.this.renderView.getDstRectF().left + newWidth;
                TouchHandler.this.renderView.getDstRectF().bottom = TouchHandler.this.renderView.getDstRectF().top + newHeight;

                // Keeps at least 64 pixels of the image inside the view on each axis by sliding
                // the rectangle, not resizing it.
                if (TouchHandler.this.renderView.getDstRectF().left > TouchHandler.this.renderView.getWidth() - 64)
                    TouchHandler.this.renderView.getDstRectF().offset(-(TouchHandler.this.renderView.getDstRectF().left - (TouchHandler.this.renderView.getWidth() - 64)), 0.0F);
                else if (TouchHandler.this.renderView.getDstRectF().right < 64)
                    TouchHandler.this.renderView.getDstRectF().offset(64 - TouchHandler.this.renderView.getDstRectF().right, 0.0F);

                if (TouchHandler.this.renderView.getDstRectF().top > TouchHandler.this.renderView.getHeight() - 64)
                    TouchHandler.this.renderView.getDstRectF().offset(0.0F, -(TouchHandler.this.renderView.getDstRectF().top - (TouchHandler.this.renderView.getHeight() - 64)));
                else if (TouchHandler.this.renderView.getDstRectF().bottom < 64)
                    TouchHandler.this.renderView.getDstRectF().offset(0.0F, 64 - TouchHandler.this.renderView.getDstRectF().bottom);

                TouchHandler.this.renderView.invalidate();

                lastSpanX = currentSpanX;
                lastSpanY = currentSpanY;

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                if (scaleGestureDetector == null) {
                    Preconditions.paramIsNull("scaleGestureDetector");
                    throw null;
                }

                scaling = true;
                lastSpanX = scaleGestureDetector.getCurrentSpanX();
                lastSpanY = scaleGestureDetector.getCurrentSpanY();
                initialSpan = (float) Math.hypot(lastSpanX, lastSpanY);
                // Width is taken from the rectangle as it is on screen, so each pinch scales from
                // the size the previous one left.
                initialWidth = renderView.getDstRectF().width();

                var focusX = scaleGestureDetector.getFocusX();
                var focusY = scaleGestureDetector.getFocusY();

                // Screen pixels per source pixel, for example 0.5 when a 1000-wide source is shown
                // 500 wide.
                var ratio = renderView.getDstRectF().width() / (renderView.getSrcRect().width() * 1.0F);

                focusOffsetX = (focusX - renderView.getDstRectF().left) / ratio;
                focusOffsetY = (focusY - renderView.getDstRectF().top) / ratio;

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (detector == null) {
                    Preconditions.paramIsNull("detector");
                    throw null;
                }

                super.onScaleEnd(detector);
                scaling = false;
                // Any scroller motion still running is stopped when the pinch ends.
                renderView.getMScroller().forceFinished(true);
            }
        };

        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (e == null) {
                    Preconditions.paramIsNull("e");
                    throw null;
                }

                renderView.getMScroller().forceFinished(true);
                renderView.doubleTap((int) e.getX(), (int) e.getY());
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                if (e == null) {
                    Preconditions.paramIsNull("e");
                    throw null;
                }

                // A new touch halts any fling motion already in progress.
                renderView.getMScroller().forceFinished(true);
                ignoreScroll = true;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    Preconditions.paramIsNull("e1");
                    throw null;
                }

                if (e2 == null) {
                    Preconditions.paramIsNull("e2");
                    throw null;
                }

                renderView.getMScroller().forceFinished(true);
                // The bounds let the left edge travel from -(width - 10) to viewWidth - 10, and
                // the top edge likewise, so at least 10 pixels stay visible; an 800-wide rectangle
                // in a 1080-wide view gets -790 to 1070.
                renderView.getMScroller().fling((int)renderView.getDstRectF().left,
                                                         (int)renderView.getDstRectF().top, (int)velocityX,
                                                         (int)velocityY, -(((int)renderView.getDstRectF().width()) - 10),
                                                         renderView.getWidth() - 10, -(((int)renderView.getDstRectF().height()) - 10),
                                                         renderView.getHeight() - 10);

                // Without a callback no polling starts. With one, the editor is marked busy,
                // polling begins on the render view, and touchDown is cleared so the checker keeps
                // running until the motion stops.
                if (flingCallback != null) {
                    ((BackgroundEditorView.FlingEndCallback) flingCallback).editor.setBusy(true);
                    // The first check must not match where the last fling stopped.
                    lastFlingX = Integer.MIN_VALUE;
                    activity.findCachedView(R.id.render_view).post(flingChecker);
                    touchDown = false;
                }

                // Asks for a redraw on the next animation frame.
                ViewCompat.postInvalidateOnAnimation(renderView);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e1 == null) {
                    Preconditions.paramIsNull("e1");
                    throw null;
                }

                if (e2 == null) {
                    Preconditions.paramIsNull("e2");
                    throw null;
                }

                // The first scroll of each gesture is swallowed, as set up in onDown.
                if (ignoreScroll) {
                    ignoreScroll = false;
                    return true;
                } else if (!scaling) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // subtracting them moves the rectangle with the finger.
                    var newLeft = renderView.getDstRectF().left - distanceX;
                    var newTop = renderView.getDstRectF().top - distanceY;
                    var newRight = renderView.getDstRectF().right - distanceX;
                    var newBottom = renderView.getDstRectF().bottom - distanceY;

                    // A move that would leave less than 64 pixels showing on any side is dropped
                    // whole rather than clamped, unlike in onScale.
                    if (!(newLeft > renderView.getWidth() - 64) && !(newTop > renderView.getHeight() - 64) && !(newRight < 64)) {
                        if (newBottom < 64)
                            return true;
                        else {
                            renderView.getDstRectF().left = newLeft;
                            renderView.getDstRectF().top = newTop;
                            renderView.getDstRectF().right = newRight;
                            renderView.getDstRectF().bottom = newBottom;

                            renderView.invalidate();
                            return true;
                        }
                    } else
                        return true;
                } else
                    return true;
            }
        };

        events = new ArrayList();
        queuedEvents = new ArrayList();

        var factory = new TouchEventFactory();

        renderView = (AndroidFastRenderView)this.activity.findCachedView(R.id.render_view);
        eventPool = new ObjectPool(factory, 100);

        // From here on, every touch on the render view arrives at onTouch.
        renderView.setOnTouchListener(this);
        flingChecker = new Runnable() {
           @Override
           public final void run() {
              var x = (int)((AndroidFastRenderView)activity.findCachedView(R.id.render_view)).getDstRectF().left;
              var y = (int)((AndroidFastRenderView)activity.findCachedView(R.id.render_view)).getDstRectF().top;
              // An unchanged position between two runs 40 ms apart means the fling has stopped; a
              // new touch-down also ends polling and reports the end at once.
              if (x == lastFlingX && y == lastFlingY) {
                 ((BackgroundEditorView.FlingEndCallback) flingCallback).onFlingEnd();
              } else if (!touchDown) {
                 lastFlingX = x;
                 lastFlingY = y;
                 activity.findCachedView(R.id.render_view).postDelayed(flingChecker, 40L);
              } else {
                 ((BackgroundEditorView.FlingEndCallback) flingCallback).onFlingEnd();
              }
           }
        };

        gestureDetector = new GestureDetectorCompat(activity, gestureListener);
        scaleDetector = new ScaleGestureDetector(activity, scaleListener);
    }

    /**
     * Swaps batches. The returned list is the internal events list, so a caller must be done with
     * it before the next call, which recycles and clears it. Events queued by onTouch in between
     * appear in the following batch.
     */
    public final List<TouchEvent> takeEvents() {
       synchronized(events) {
          int size = events.size();

          // Hand the previous batch back to the pool while it has room
          for(int i = 0; i < size; ++i) {
             ObjectPool<TouchEvent> pool = eventPool;
             TouchEvent event = events.get(i);
             // Events beyond the pool's capacity are not kept and are left for the garbage
             // collector.
             if (pool.pool.size() < pool.capacity)
                pool.pool.add(event);
          }

          events.clear();
          events.addAll(queuedEvents);
          queuedEvents.clear();
          return events;
       }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
       if (v == null) {
           Preconditions.paramIsNull("v");
           throw null;
       }

       if (event == null) {
           Preconditions.paramIsNull("event");
           throw null;
       }

       // An ACTION_DOWN starts every gesture, so the region decision made there covers later
       // events, unless a second pointer appears, which forces detector mode.
       var actionMask = event.getActionMasked();

       int pointerId;
       TouchEvent touchEvent;

       if (actionMask == MotionEvent.ACTION_DOWN) {
          ((AndroidFastRenderView)activity.findCachedView(R.id.render_view)).setAnimating(false);
          renderView.getMScroller().forceFinished(true);
          touchDown = true;

          var x = (int)event.getX();
          var y = (int)event.getY();

          // The screen decides whether this touch is a view gesture; true sends it and the events
          // that follow to the detectors.
          inRegion = activity.getScreen().onTouchBegin(x, y);
       } else if (event.getPointerCount() > 1) {
          inRegion = true;
       }

       if (inRegion) {
           // If the view reports willNotDraw, setDrawing(false) is called, and with several
           // pointers down the screen's drag is also ended at the first pointer's position.
           if (renderView.willNotDraw()) {
               renderView.setDrawing(false);

               if (event.getPointerCount() > 1)
                   activity.getScreen().onDragEnd((int)event.getX(), (int)event.getY());
           }

           // Actual touch screen actions
           boolean scaleResult = scaleDetector.onTouchEvent(event);
           // Both results are computed before they are combined so that each detector sees every
           // event; putting the calls inside one || would skip the second detector whenever the
           // first returned true.
           boolean gestureResult = gestureDetector.onTouchEvent(event);
           boolean result = gestureResult || scaleResult;

           if (actionMask == MotionEvent.ACTION_DOWN)
               renderView.touchDown((int) event.getX(), (int) event.getY());
           else if (actionMask == MotionEvent.ACTION_UP)
               renderView.touchUp((int) event.getX(), (int) event.getY());

           return result;
       } else {
          // Raw events go to the queue for takeEvents, and startRender is called first on each
          // such event.
          renderView.startRender();

          synchronized (events) {
              // For pointer actions the index sits in the action's high bits, so a second finger's
              // ACTION_POINTER_DOWN yields 1, while plain DOWN and UP yield 0; pointerId holds
              // this index, which getX and getY take.
              pointerId = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
              event.getPointerId(pointerId);

              switch (actionMask) {
                  case MotionEvent.ACTION_DOWN:
                  // Down events queue the acting pointer's coordinates, while renderView.touchDown
                  // receives the first pointer's.
                  case MotionEvent.ACTION_POINTER_DOWN: {
                      touchEvent = eventPool.acquire();
                      touchEvent.type = TouchEvent.TouchEvents.markDown();
                      touchEvent.x = (int) event.getX(pointerId);
                      touchEvent.y = (int) event.getY(pointerId);
                      queuedEvents.add(touchEvent);
                      renderView.touchDown((int) event.getX(), (int) event.getY());
                      break;
                  }

                  case MotionEvent.ACTION_UP:
                  case MotionEvent.ACTION_CANCEL:
                  // A cancel is queued as an up event.
                  case MotionEvent.ACTION_POINTER_UP: {
                      touchEvent = eventPool.acquire();
                      touchEvent.type = TouchEvent.TouchEvents.markUp();
                      touchEvent.x = (int) event.getX(pointerId);
                      touchEvent.y = (int) event.getY(pointerId);
                      queuedEvents.add(touchEvent);
                      break;
                  }

                  case MotionEvent.ACTION_MOVE: {
                      int pointerCount = event.getPointerCount();

                      // A move carries all pointers, so one move event is queued for each pointer,
                      // in index order.
                      for (int i = 0; i < pointerCount; i++) {
                          event.getPointerId(i);
                          touchEvent = eventPool.acquire();
                          touchEvent.type = TouchEvent.TouchEvents.markMove();
                          touchEvent.x = (int) event.getX(i);
                          touchEvent.y = (int) event.getY(i);
                          queuedEvents.add(touchEvent);
                      }
                      break;
                  }

                  // Other actions queue nothing.
                  default:
              }
          }

          // In queue mode the event is always consumed.
          return true;
       }
    }
    
    /**
     * Has no methods of its own; a callback stored in flingCallback must be a
     * BackgroundEditorView.FlingEndCallback, because onFling and flingChecker cast it to that
     * type.
     */
    public interface FlingCallback {
    }
}
