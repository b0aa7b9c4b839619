/*
 * Draws a bitmap through the product of two matrices. mBaseMatrix is rebuilt from the view and
 * bitmap sizes by getProperBaseMatrix. mSuppMatrix is changed by zoomTo and scrollBy and pulled
 * back into bounds by center. Calls that need the view's size are queued by runAfterLayout while
 * the width is 0 and replayed by onLayout, which also refits the base matrix on every layout while
 * keeping the zoom. Animated zooms run as frames posted to a main-thread Handler.
 */
package com.dradavex.miraplace.widget.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

/**
 * An ImageView that fits its bitmap into the view (base matrix) and zooms and pans it on top
 * (supplementary matrix). Zoom centres are view coordinates; zooms with a duration are animated
 * with a cubic ease-out. Work asked for before the view has a size runs after its first layout.
 */
public abstract class ImageViewTouchBase extends AppCompatImageView {
    /**
     * Fits the bitmap to the view and is recomputed from scratch whenever the size or bitmap
     * changes.
     */
    protected Matrix mBaseMatrix = new Matrix();
    /**
     * Holds the zoom and pan in view coordinates; it survives relayouts and is cleared only by a
     * reset.
     */
    protected Matrix mSuppMatrix = new Matrix();
    /**
     * A single shared buffer: each getImageViewMatrix call overwrites it, so callers must not keep
     * the result.
     */
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];
    protected final RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);
    /**
     * Cached by setImageRotateBitmapReset once the view has a size; zoomTo caps every zoom at this
     * value.
     */
    protected float mMaxZoom = 1f;
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Runnable> mAfterLayout = new ArrayList<>();

    public ImageViewTouchBase(Context context) {
        super(context);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * MATRIX scale type is what makes setImageMatrix take effect.
     */
    protected void init() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The queue is copied and cleared before running. A task that queues more work then adds
        // to a fresh list instead of the one being iterated.
        ArrayList<Runnable> pending = new ArrayList<>(mAfterLayout);
        mAfterLayout.clear();
        for (Runnable r : pending) r.run();
        // The base fit is recomputed for the new size while mSuppMatrix is left alone, so the zoom
        // carries over.
        if (mBitmapDisplayed.getBitmap() != null) {
            getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * Returns true when r was queued, because the width is still 0. Returns false when the caller
     * should go ahead now.
     */
    private boolean runAfterLayout(Runnable r) {
        if (getWidth() > 0) return false;
        mAfterLayout.add(r);
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmapReset(bitmap, 0, true);
    }

    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        setImageRotateBitmapReset(new RotateBitmap(bitmap), reset);
    }

    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        setImageRotateBitmapReset(new RotateBitmap(bitmap, rotation), reset);
    }

    public void setImageRotateBitmapReset(final RotateBitmap bitmap, final boolean reset) {
        if (runAfterLayout(new Runnable() {
            @Override
            public void run() {
                setImageRotateBitmapReset(bitmap, reset);
            }
        })) {
            // Until layout, only the bitmap and rotation are stored. The queued call redoes the
            // whole method, including matrices and max zoom, once the size is known.
            super.setImageBitmap(bitmap.getBitmap());
            mBitmapDisplayed.setBitmap(bitmap.getBitmap());
            mBitmapDisplayed.setRotation(bitmap.getRotation());
            return;
        }
        super.setImageBitmap(bitmap.getBitmap());
        mBitmapDisplayed.setBitmap(bitmap.getBitmap());
        mBitmapDisplayed.setRotation(bitmap.getRotation());
        if (bitmap.getBitmap() != null) {
            getProperBaseMatrix(bitmap, mBaseMatrix);
        } else {
            mBaseMatrix.reset();
        }
        // With reset false, the current zoom and pan are applied on top of the new fit.
        if (reset) mSuppMatrix.reset();
        setImageMatrix(getImageViewMatrix());
        // Computed last because maxZoom reads the bitmap that was just stored.
        mMaxZoom = maxZoom();
    }

    /** Fits the (rotated) bitmap inside the view, centred, at most 3 times enlarged. */
    private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
        // Example: a 100×100 bitmap in a 1080×1920 view gets scale min(10.8, 19.2, 3) = 3, so it
        // is drawn 300×300 at offset (390, 810).
        float viewWidth = getWidth(), viewHeight = getHeight();
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        matrix.reset();
        if (w <= 0 || h <= 0) return;
        float scale = Math.min(Math.min(viewWidth / w, viewHeight / h), 3f);
        // Rotation comes first, so w and h are already the rotated sizes that scale and centring
        // use.
        matrix.postConcat(bitmap.getRotateMatrix());
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        // The base is applied first and the supplementary matrix after it, so zoom centres and
        // pans are in view pixels.
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /** Zooming in stops where the bitmap shows 4 times its own size (at least 1). */
    protected float maxZoom() {
        if (mBitmapDisplayed.getBitmap() == null) return 1f;
        // Example: a 2000×1000 bitmap in a 1000×1000 view gives fw 2 and fh 1, so the max zoom is
        // 8. A 100×100 bitmap gives 0.4, which is raised to 1.
        float fw = (float) mBitmapDisplayed.getWidth() / getWidth();
        float fh = (float) mBitmapDisplayed.getHeight() / getHeight();
        return Math.max(1f, Math.max(fw, fh) * 4);
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }

    /** The zoom of the supplementary matrix: 1 when the bitmap just fits. */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        // zoomTo scales both axes equally, so the x scale stands for the zoom.
        return mMatrixValues[Matrix.MSCALE_X];
    }

    protected void onZoom(float scale) {
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        scale = Math.min(scale, getMaxZoom());
        // The factor is relative to the current zoom: going from 2 to 3 posts a 1.5 scale about
        // the centre. Only the upper limit is enforced.
        float deltaScale = scale / getScale();
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        // Recentres after scaling, so zooming about a point near an edge cannot leave a gap.
        center(true, true);
        onZoom(getScale());
    }

    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        if (runAfterLayout(new Runnable() {
            @Override
            public void run() {
                zoomTo(scale, centerX, centerY, durationMs);
            }
        })) return;
        // Start scale and time are captured once, so every frame interpolates from the same
        // origin.
        final long startTime = System.currentTimeMillis();
        final float oldScale = getScale();
        final float change = scale - oldScale;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Elapsed time is capped at the duration, so the last frame lands on the target,
                // and it stops reposting. Example: 1 to 3 over 300 ms calls Cubic.easeOut(t, 1, 2,
                // 300).
                float currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
                zoomTo(Cubic.easeOut(currentMs, oldScale, change, durationMs), centerX, centerY);
                if (currentMs < durationMs) mHandler.post(this);
            }
        });
    }

    public void scrollBy(float x, float y) {
        // center runs afterwards, so a pan past an edge is undone to the edge.
        mSuppMatrix.postTranslate(x, y);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    /** Keeps the bitmap centred where it is smaller than the view, and its edges at the view's edges otherwise. */
    protected void center(boolean horizontal, boolean vertical) {
        if (mBitmapDisplayed.getBitmap() == null) return;
        // Maps the unrotated bitmap bounds through the full matrix to get where it is drawn now.
        RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0, deltaY = 0;
        if (vertical) {
            // Example: a drawn height of 500 in a 1000 view with top at 100 gives deltaY = 250 -
            // 100 = 150. A height of 2000 with top at 50 gives -50.
            if (rect.height() < getHeight()) deltaY = (getHeight() - rect.height()) / 2 - rect.top;
            else if (rect.top > 0) deltaY = -rect.top;
            else if (rect.bottom < getHeight()) deltaY = getHeight() - rect.bottom;
        }
        if (horizontal) {
            if (rect.width() < getWidth()) deltaX = (getWidth() - rect.width()) / 2 - rect.left;
            else if (rect.left > 0) deltaX = -rect.left;
            else if (rect.right < getWidth()) deltaX = getWidth() - rect.right;
        }
        // The correction goes into mSuppMatrix, so it persists as part of the pan.
        mSuppMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }
}
