/*
 * A zoomable, pannable image view that overlays a route polyline drawn as an animated dashed line.
 * Touch events go to a pinch detector and, when no pinch is in progress, to a gesture detector for
 * scroll, double tap and single tap. Zoom changes arrive through onZoom. Route points in image
 * coordinates are kept in alPaths and re-projected through the current image matrix into routePath
 * after every zoom or scroll, so the line stays on the image. setStartAnimation supplies the
 * points and turns the animation on after a delay, and onDraw then shifts the dash phase each
 * frame and keeps invalidating. Setting a new bitmap stops the animation.
 */
package com.dradavex.miraplace.widget.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.utils.Utility;

import java.util.ArrayList;

public class AnimateImageViewTouch extends ImageViewTouchBase {

    private boolean startAnimation = false;
    Path routePath;
    Paint mPaint = new Paint();
    final int line_width = 2;
    /**
     * Dash phase for the route; onDraw lowers it each frame and wraps it to 20000 once it reaches
     * 1.
     */
    int counter = 2000;
    /**
     * Last zoom scale from onZoom; onDraw clamps it to 1..2 and uses it to size the stroke, the
     * dashes and the phase step.
     */
    float zoomscale = 1;
    CountDownTimer timer;
    /**
     * Route points as [x, y] in image coordinates, the source from which routePath is rebuilt.
     */
    ArrayList<Float[]> alPaths;
    private final String TAG = "ImageViewTouch";

    public AnimateImageViewTouch(Context context) {
        super(context);
    }

    public AnimateImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan() - detector.getPreviousSpan();
            // Scales the stored factor rather than getScale() by this frame's pinch ratio, then
            // clamps it between MIN_ZOOM and the max zoom.
            float targetScale = mCurrentScaleFactor * detector.getScaleFactor();
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
            mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            // After any pinch, the next double tap zooms in again.
            mDoubleTapDirection = 1;
            invalidate();
            return true;
        }
    }

    /**
     * Notified with a null view on a confirmed single tap.
     */
    View.OnClickListener listener;

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener != null) {
                listener.onClick(null);
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            if (mScaleDetector.isInProgress()) return false;
            // Panning is only allowed while zoomed, so drags at a scale of exactly 1 are ignored.
            if (getScale() == 1f) return false;

            // Distances are previous minus current position, so negating them moves the image with
            // the finger; the route is then re-projected to the new matrix.
            scrollBy(-distanceX, -distanceY);
            modifyPath2();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            // Flings are ignored, so panning stops when the finger lifts.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float scale = getScale();
            float targetScale = scale;
            targetScale = onDoubleTapPost(scale, getMaxZoom());
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale,
                    MIN_ZOOM));
            mCurrentScaleFactor = targetScale;
            zoomTo(targetScale, e.getX(), e.getY(), 200f);
            invalidate();
            return super.onDoubleTap(e);
        }
    }

    protected ScaleGestureDetector mScaleDetector;
    /**
     * The lower pinch bound is below 1, so a pinch can overshoot, and ACTION_UP in onTouchEvent
     * snaps it back to 1.
     */
    final static float MIN_ZOOM = 0.9f;
    protected int mTouchSlop;
    protected GestureDetector mGestureDetector;
    protected GestureListener mGestureListener;
    protected ScaleListener mScaleListener;
    protected float mCurrentScaleFactor;
    /**
     * Step added per zoom-in double tap; it is set to a third of the max zoom when a rotate bitmap
     * is set.
     */
    protected float mScaleFactor;
    /**
     * Direction of the next double-tap zoom: 1 zooms in, -1 resets.
     */
    protected int mDoubleTapDirection;

    public static void setTouchFlag(boolean flag) {
        TOUCHFLAG = flag;
    }

    public static boolean getTouchFlag() {
        return TOUCHFLAG;
    }

    /**
     * Static, so the flag is shared by every instance.
     */
    private static boolean TOUCHFLAG;

    @Override
    protected void init() {
        super.init();

        mTouchSlop = ViewConfiguration.getTouchSlop();
        mGestureListener = new GestureListener();
        mScaleListener = new ScaleListener();

        mScaleDetector = new ScaleGestureDetector(
                getContext(), mScaleListener);
        mGestureDetector = new GestureDetector(getContext(), mGestureListener,
                null, false);

        mCurrentScaleFactor = 1f;
        mDoubleTapDirection = 1;
    }

    @Override
    public void setImageRotateBitmapReset(RotateBitmap bitmap, final boolean reset) {
        super.setImageRotateBitmapReset(bitmap, reset);
        mScaleFactor = getMaxZoom() / 3f;
        startAnimation = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drawable, every event is consumed and ignored.
        if (null == getDrawable()) return true;
        mScaleDetector.onTouchEvent(event);
        // The gesture detector is fed only outside a pinch, so pinch motion is not read as a
        // scroll or a tap.
        if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                float scale = getScale();
                if (scale < 1f) zoomTo(1f, 50f);
                break;
        }

        return true;
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);

        // During a pinch, onScale already maintains mCurrentScaleFactor.
        if (!mScaleDetector.isInProgress()) mCurrentScaleFactor = scale;
        zoomscale = scale;
        // The image matrix changed, so the route points are re-projected.
        modifyPath2();
    }

    /**
     * Zooms in by mScaleFactor while two more steps still fit; otherwise it jumps to maxZoom and
     * flips the direction, and the next tap resets to 1. With maxZoom 3 and a step of 1: scale 1
     * gives 2, scale 2 gives 3 (since 2+2>3), and the next tap gives 1.
     */
    protected float onDoubleTapPost(float scale, float maxZoom) {
        if (mDoubleTapDirection == 1) {
            if ((scale + (mScaleFactor * 2)) <= maxZoom) {
                return scale + mScaleFactor;
            } else {
                mDoubleTapDirection = -1;
                return maxZoom;
            }
        } else {
            mDoubleTapDirection = 1;
            return 1f;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (startAnimation) {
            // With no route yet, it logs and requests another frame to check again.
            if (routePath == null) {
                Utility.Log("onDraw", "route path null");
                invalidate();
                return;
            }
            if (zoomscale > 2) zoomscale = 2;
            else if (zoomscale < 1) zoomscale = 1;
            // The phase drops by 1 per frame below zoom 2 (1.5 casts to 1) and by 2 at zoom 2; the
            // changing phase makes the dashes crawl along the path.
            counter -= (int) (zoomscale * 1);
            if (counter <= 1) counter = 20000;
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(line_width * zoomscale * Configure.SCREEN_DENSITY);
            mPaint.setStyle(Paint.Style.STROKE);
            // Dashes and gaps are each 5 × density × zoomscale long, so they grow with zoom like
            // the stroke.
            mPaint.setPathEffect(new DashPathEffect(new float[]{Configure.SCREEN_DENSITY * 5 * zoomscale, Configure.SCREEN_DENSITY * 5 * zoomscale}, counter));
            mPaint.setAntiAlias(true);
            canvas.drawPath(routePath, mPaint);
            // Requesting a redraw from onDraw keeps the animation running every frame while
            // startAnimation is true.
            invalidate();
        }
    }

    @Override
    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        super.setImageBitmapReset(bitmap, reset);
        // Any new bitmap stops the route animation.
        startAnimation = false;
        if (timer != null) timer.cancel();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        startAnimation = false;
        if (timer != null) timer.cancel();
    }

    @Override
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        super.setImageBitmapReset(bitmap, rotation, reset);
        startAnimation = false;
        if (timer != null) timer.cancel();
    }

    Matrix invertMatrix;

    private void modifyPath2() {
        // A fresh Path is made on each call, so an empty or null point list leaves routePath empty
        // rather than null.
        routePath = new Path();
        if (alPaths == null || alPaths.size() == 0) return;

        if (invertMatrix == null) invertMatrix = new Matrix();
        // The view's current image matrix maps image-space points into view coordinates.
        invertMatrix = getImageMatrix();

        // Each entry's [0] is x and [1] is y; the first point starts the path, and the rest are
        // joined by straight lines.
        float[] lastPoint = new float[]{alPaths.get(0)[0], alPaths.get(0)[1]};
        invertMatrix.mapPoints(lastPoint);
        routePath.moveTo(lastPoint[0], lastPoint[1]);

        for (int i = 1; i < alPaths.size(); i++) {
            lastPoint = new float[]{alPaths.get(i)[0], alPaths.get(i)[1]};
            invertMatrix.mapPoints(lastPoint);
            routePath.lineTo(lastPoint[0], lastPoint[1]);
        }
    }

    public void setStartAnimation(final boolean value, Path routePath, ArrayList<Float[]> alPaths) {
        // Null points stop the animation at once.
        if (alPaths == null) {
            startAnimation = false;
        } else {
            // The path is built now, but the flag is set to value only after 1000 ms, through a
            // Handler on the calling thread's looper.
            initPath(routePath, alPaths);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnimation = value;
                    invalidate();
                }
            }, 1000);
        }
    }

    private void initPath(Path routePath, ArrayList<Float[]> alPaths) {
        // The given Path is stored, but modifyPath2 replaces it with one rebuilt from alPaths.
        this.routePath = routePath;
        this.alPaths = alPaths;
        modifyPath2();
    }
}
