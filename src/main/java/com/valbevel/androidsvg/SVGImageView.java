/*
 * An ImageView that shows an SVG parking map and draws overlays on it. Each load or overlay
 * request becomes an AsyncTask that parses or renders the shared svgDocument on AppConfig.executor
 * and passes the resulting Picture to showPicture on the UI thread, which rasterises it into one
 * reused bitmap. loadMapAsset is the main load path: it cancels the running tasks first, and after
 * its map is shown it starts any parking-spot, walk or colour task that was queued earlier and is
 * still pending. A touch listener installed by initTouchHandling drags and pinch-zooms the image
 * through mMatrix, tracking the shown image by viewCenter, bitmapWidth and bitmapHeight and
 * keeping it over contentRect, the area fitToView fills. A long-press timer reports points to a
 * NavigationListener, and updateLayerLv steps the detail level from zoom values.
 */
package com.valbevel.androidsvg;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.ImageCategory;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.MapMode;
import com.valbevel.utils.enums.StepLevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SVGImageView extends ImageView {
    public static String TAG = "SVGImageView";
    /**
     * View.setLayerType looked up by reflection in every constructor; the field is static, so all
     * instances share the last lookup, and if the lookup fails it stays null and
     * enableSoftwareLayer does nothing.
     */
    private static Method layerTypeMethod;
    private Context context;
    /**
     * Bitmap currently shown; its pixel size is the base for fitToView, centerView and the
     * long-press scale, and setImageDrawable replaces it on every image change.
     */
    private Bitmap mBitmap = null;
    /**
     * Zoom limits, applied as multiples of contentRect's height relative to the shown image height
     * when a pinch is clamped.
     */
    private float minScale = 1.0f;
    private float maxScale = 3.0f;
    /**
     * Updated by fitToView and centerView, and multiplied by the zoom factor when a pinch ends.
     */
    private float bitmapWidth;//螢幕上的圖片寬度
    private float bitmapHeight;//螢幕上的圖片高度
    /**
     * Current detail level, changed only by updateLayerLv; LV_1 gates area clicks, the macro long
     * press and the tint branch in the colour and map tasks.
     */
    private int layerLv = StepLevel.LV_1.getVal();
    private int mapMode = MapMode.NORMAL.getVal();
    // 0: idle, 1: dragging, 2: zooming
    private int mState = 0;
    /**
     * View coordinates of the last ACTION_DOWN; drag offsets are measured from it, and the long
     * press and notifyAreaClick report it.
     */
    private PointF touchDownPoint = new PointF();
    /**
     * Finger distance when the pinch began; the zoom factor is the current distance divided by
     * this.
     */
    private float pinchStartDistance = 1.0f;
    /**
     * mMatrix is applied to the image; each drag or pinch frame is rebuilt from savedMatrix plus
     * the gesture's total change, so per-event changes do not add up.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * Two-finger midpoint saved at pinch start when the fingers are more than 10 px apart.
     */
    private PointF pinchStartPoint = new PointF();
    /**
     * Two-finger midpoint at pinch start; it is the scale pivot, and when the pinch ends
     * viewCenter is rescaled about it.
     */
    private PointF pinchFocus = new PointF();
    /**
     * Document that every render task reads; the resource, stream and map-asset tasks replace it
     * from background threads.
     */
    private SVG svgDocument;
    private PictureDrawable pictureDrawable;
    /**
     * Bitmap and canvas reused by showPicture for each overlay; they are recreated only when a new
     * document is shown with resetBounds true or before the first picture.
     */
    private Bitmap renderBitmap;
    private Canvas canvas;
    /**
     * Non-null while a long press is pending; notifyAreaClick ignores taps during that time.
     */
    private Timer longPressTimer;
    /**
     * Offset of the drag in progress, already clamped against contentRect; it is folded into
     * viewCenter and reset to 0 on the next down, pointer-down or up event.
     */
    private float moveX;
    private float moveY;
    private AreaClickListener mClickListener;
    private NavigationListener navigationListener;
    private LayerLvListener layerLvListener;
    private ImageReadyListener imageReadyListener;
    private ResourceTask resourceTask;
    private StreamTask streamTask;
    private MapAssetTask mapAssetTask;
    /**
     * Package-visible so CarLocationRunnable can assign it; cancelRunningTasks stops it.
     */
    CarLocationTask carLocationTask;
    private CarSpotTask carSpotTask;
    private ColorTask colorTask;
    private AreaColorTask drawSpaceTask;
    private WalkLocationTask walkLocationTask;
    private NavigationTask navigationTask;
    private NavigationViewTask navigationViewTask;
    private ParkingSpotTask parkingSpotTask;
    private CurrentSvgTask currentSvgTask;
    /**
     * viewCenter is the centre of the shown image in view coordinates; viewOrigin, its top-left,
     * is derived from it and the shown size where needed.
     */
    private PointF viewOrigin = new PointF();
    private PointF viewCenter = new PointF();
    /**
     * Finger angle in degrees at pinch start; pinchAngle also returns it when fewer than two
     * pointers are down.
     */
    private float pitchStartAngle = 0;
    /**
     * Rotation in degrees applied to long-press points before the bounds test; fitToView and
     * centerView reset it to 0.
     */
    private float rotation = 0;
    /**
     * Area the image filled after the last fitToView; drags and clampTranslation keep the image
     * covering it.
     */
    private RectF contentRect = new RectF();
    /**
     * Current bounds of the shown image, rebuilt from viewCenter and the shown size after drags
     * and clamping.
     */
    private RectF visibleRect = new RectF();
    private float angleDelta = 0;
    /**
     * Zoom factor of the pinch in progress relative to its start; set to 0 once applied at pinch
     * end, and also read and overwritten by updateLayerLv.
     */
    private float zoomScale = 1.0f;
    private float baseScale = 1.0f;
    /**
     * Heading in whole degrees from 0 to 359, set by computeAngle.
     */
    private int angle = 0;
    /**
     * Serialises loadMapAsset calls so one call's cancel and start steps are not interleaved with
     * another's.
     */
    private Object lock = new Object();
    /**
     * Set by setUSN; LongPressTask does nothing while it is false.
     */
    private boolean navigationEnabled = true;
    private FileLogger logger = new FileLogger();
    private View.OnClickListener clickListener;
    /**
     * True while fitToView rewrites the matrix; a drag frame seen during that time restarts from
     * the current finger position.
     */
    private boolean updating = false;
    /**
     * Index of the pointer that changed in the last event; ACTION_POINTER_UP uses it to get the
     * lifted pointer's id.
     */
    private int pointerIndex;
    // true while a two-finger zoom gesture is in progress
    private boolean pinching;
    /**
     * Static, so shared by all instances; ACTION_UP sets it when an ungestured press lasts the
     * long-click time, and only setLongClick clears it.
     */
    private static boolean longClick;

    /**
     * This constructor does not call initAttributes, so no valbevel_svg attribute is read.
     */
    public SVGImageView(Context context) {
        super(context);
        try {
            layerTypeMethod = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
        } catch (NoSuchMethodException e) {
        }
        pointerIndex = -1;
        pinching = false;
        this.context = context;
    }

    public SVGImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        try {
            layerTypeMethod = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
        } catch (NoSuchMethodException e) {
        }
        pointerIndex = -1;
        pinching = false;
        // context is stored before initAttributes because the map-asset path started from there
        // reads it to find the file and to post to the UI thread.
        this.context = context;
        initAttributes(attrs, 0);
    }

    public SVGImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            layerTypeMethod = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
        } catch (NoSuchMethodException e) {
        }
        pointerIndex = -1;
        pinching = false;
        this.context = context;
        initAttributes(attrs, defStyle);
    }

    /**
     * Turns long-press navigation on or off; LongPressTask checks the flag when the timer fires,
     * not when the press starts.
     */
    public void setUSN(boolean configuration) {
        this.navigationEnabled = configuration;
    }

    public int getLayerLv() {
        return layerLv;
    }

    /**
     * Read by the touch handler, LongPressTask and the colour and map tasks; initTouchHandling
     * picks macro/micro or normal framing from it, so it should be set before an image is shown.
     */
    public void setMapModel(int Mode) {
        this.mapMode = Mode;
    }

    public static boolean getisLongClick() {
        return longClick;
    }

    public static void setLongClick(boolean value) {
        longClick = value;
    }

    /**
     * Reads the valbevel_svg attribute. A resource reference wins; otherwise the string is tried as
     * a URI and then as a map asset file name. Edit mode skips all of it.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // The logger debug flag is set before the edit-mode return, so it is set in every case.
        logger.debugEnabled = AppConfig.isDebugModel();
        if (isInEditMode()) {
            return;
        }
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.valbevel_SVGImageView, defStyle, 0);
        try {
            // -1 is the not-found default; a resource id starts the asynchronous ResourceTask and
            // returns, and the typed array is still recycled in finally.
            int rid = typedArray.getResourceId(R.styleable.valbevel_SVGImageView_valbevel_svg, -1);

            if (rid != -1) {
                setImageResource(rid);
                return;
            }
            String ass = typedArray.getString(R.styleable.valbevel_SVGImageView_valbevel_svg);
            if (ass != null) {
                // loadUri returns false only when the content resolver cannot open the string as a
                // URI (errors not logged); the same string is then used as a map-asset file name
                // with zero coordinates, no styles and full opacity.
                if (loadUri(Uri.parse(ass), false)) {
                    return;
                }
                loadMapAsset(ass, null, 0.0f, 0.0f, 0.0f, 0.0f, null, 1.0f, null, 0.0f, 0.0f);
            }
        } finally {
            typedArray.recycle();
        }
        {
            // Reached when no resource id was given and no URI opened, including after
            // loadMapAsset was started; a drawable from XML must be a BitmapDrawable or the cast
            // throws.
            BitmapDrawable originalSource = (BitmapDrawable) this.getDrawable();
            if (originalSource != null) {
                mBitmap = originalSource.getBitmap();
                initTouchHandling();
            }
        }
    }

    /**
     * Only stores an unstarted task; MapAssetTask starts it after a later map load if it is still
     * PENDING and an ImageReadyListener is set, and another queue or run call replaces it.
     */
    public void queueWalkLocation(final SVG.Length endX, final SVG.Length endY) {
        logger.writeLogFile(LogLevel.I.getVal(), "走路定位暫存");
        walkLocationTask = new WalkLocationTask(endX, endY);
    }

    /**
     * Starts at once; context must be an Activity, since the work is posted to its UI thread.
     */
    public void runWalkLocation(final SVG.Length endX, final SVG.Length endY) {
        // the task is created and started on the UI thread
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                walkLocationTask = new WalkLocationTask(endX, endY);
                walkLocationTask.executeOnExecutor(AppConfig.executor);
            }
        });
    }

    /**
     * Renders the walker overlay between the two stored lengths; the execute arguments are
     * ignored, since queued and direct starts both call executeOnExecutor with none.
     */
    private class WalkLocationTask extends AsyncTask<SVG.Length, Void, Picture> {
        SVG.Length startPoint, endPoint;

        public WalkLocationTask(SVG.Length startPoint, SVG.Length endPoint) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        @Override
        protected Picture doInBackground(SVG.Length... params) {
            return buildWalkLocationPicture(params);
        }

        /**
         * Returns null both when no document is loaded and when rendering throws; onPostExecute
         * logs null as a failure and leaves the image unchanged.
         */
        protected Picture buildWalkLocationPicture(SVG.Length... params) {
            try {
                if (svgDocument != null) {
                    logger.info(TAG, "===>begin LoadWalkLocation");
                    logger.writeLogFile(LogLevel.I.getVal(), "開始走路定位");
                    return svgDocument.renderWalker(this.startPoint, this.endPoint);
                }
            } catch (Exception e) {
                logger.error(TAG, "Error location: " + e.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "Error location: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            logger.info(TAG, "===>end LoadWalkLocation");
            if (result != null) {
                logger.writeLogFile(LogLevel.I.getVal(), "結束走路定位");
                // resetBounds false reuses the current bitmap and canvas, so the overlay is drawn
                // over the existing content without clearing it.
                showPicture(result, false);
            } else {
                logger.writeLogFile(LogLevel.E.getVal(), TAG + " 走路定位繪圖失敗");
            }
        }

        @Override
        protected void onCancelled() {
            logger.writeLogFile(LogLevel.I.getVal(), "取消路定位");
            super.onCancelled();
        }
    }


    /**
     * Runs on the Timer's own thread after the long-click delay unless a move, a second finger or
     * an up cancels it first. It acts only when no gesture has started (mState 0), a
     * NavigationListener is set and navigation is enabled, and it calls the listener on that timer
     * thread.
     */
    private class LongPressTask extends TimerTask {

        @Override
        public void run() {
            if (mState == 0 && navigationListener != null && navigationEnabled) {
                logger.writeLogFile(LogLevel.I.getVal(), "自訂導航");
                if (mapMode == MapMode.MACRO_MICRO.getVal() && layerLv == StepLevel.LV_1.getVal()) {
                    // In macro/micro mode at level 1 the touch is converted to document
                    // coordinates and reported as a target.
                    navigationListener.onTargetSelected(toMapCoordinate(touchDownPoint));
                } else if (mapMode == MapMode.NORMAL.getVal()) {
                    // Normal mode: the press is rotated about viewCenter, then tested against the
                    // image bounds; for example viewCenter (540,960) with shown size 1000×800
                    // gives origin (40,560), so a press at (600,700) lies inside.
                    viewOrigin.x = viewCenter.x - (bitmapWidth / 2);
                    viewOrigin.y = viewCenter.y - (bitmapHeight / 2);
                    PointF rotatePoint = rotatePoint(touchDownPoint, viewCenter, rotation);

                    if (rotatePoint.x - viewOrigin.x >= 0 && rotatePoint.x - viewOrigin.x <= bitmapWidth) {
                        if (rotatePoint.y - viewOrigin.y >= 0 && rotatePoint.y - viewOrigin.y <= bitmapHeight) {
                            // Ratio of shown width to the bitmap's pixel width, that is the
                            // current display scale; mBitmap must be set here.
                            float ss = bitmapWidth / mBitmap.getWidth();
                            navigationListener.onNavigate(rotatePoint, viewOrigin, ss);
                        }
                    }
                }
            }
            // The timer is discarded after firing so startLongPressTimer can create a new one and
            // notifyAreaClick no longer sees a pending press.
            cancelLongPressTimer();
        }
    }

    /**
     * Re-renders the current document with no location marker and draws it over the shown bitmap;
     * a null document or a render error leaves the image as it is.
     */
    private class CurrentSvgTask extends AsyncTask<SVG.Length, Void, Picture> {

        @Override
        protected Picture doInBackground(SVG.Length... params) {
            return buildCurrentPicture(params);
        }

        protected Picture buildCurrentPicture(SVG.Length... params) {
            try {
                if (svgDocument != null) {
                    return svgDocument.renderNoLocation();
                }
            } catch (Exception e) {
                logger.error(TAG, "Error location: " + e.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "Error location: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            showCurrentPicture(result);
        }

        protected void showCurrentPicture(Picture result) {
            if (result != null) {
                showPicture(result, false);
            }
        }
    }

    /**
     * Stores an unstarted parking-spot task; MapAssetTask starts it after the next map load if it
     * is still PENDING and an ImageReadyListener is set.
     */
    public void queueParkingSpot(final SVG.Length stratX, final SVG.Length stratY) {
        logger.writeLogFile(LogLevel.I.getVal(), "汽車停放位置暫存");
        parkingSpotTask = new ParkingSpotTask(stratX, stratY);
    }

    /**
     * Starts at once from the caller's thread, unlike runWalkLocation, which posts to the UI
     * thread first.
     */
    public void loadParkingSpot(final SVG.Length stratX, final SVG.Length stratY) {
        parkingSpotTask = new ParkingSpotTask(stratX, stratY);
        parkingSpotTask.executeOnExecutor(AppConfig.executor);
    }


    /**
     * Uses its stored pair rather than execute arguments, because a queued task is later started
     * with none.
     */
    private class ParkingSpotTask extends AsyncTask<SVG.Length, Void, Picture> {

        SVG.Length startPoint, endPoint;

        public ParkingSpotTask(SVG.Length startPoint, SVG.Length endPoint) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        @Override
        protected Picture doInBackground(SVG.Length... params) {
            return buildParkingSpotPicture(params);
        }

        protected Picture buildParkingSpotPicture(SVG.Length... params) {
            try {
                if (svgDocument != null) {
                    return svgDocument.renderCar(this.startPoint, this.endPoint);
                }
            } catch (Exception e) {
                logger.error("LoadWalkLocationTask", "Error location: " + e.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            showParkingSpotPicture(result);
        }

        protected void showParkingSpotPicture(Picture result) {
            if (result != null) {
                showPicture(result, false);
            }
        }

    }

    /**
     * Each call makes a new task; an earlier one is not cancelled and both draw onto the shared
     * bitmap when they finish.
     */
    public void loadCurrentSvg() {
        currentSvgTask = new CurrentSvgTask();
        currentSvgTask.executeOnExecutor(AppConfig.executor);
    }


    /**
     * Stores an unstarted colour task; MapAssetTask starts it after the next map load if it is
     * still PENDING and an ImageReadyListener is set.
     */
    public void queueCarColor(List<Class> colorClasses, Map<String, Integer> colorMap, float mapOpacity) {
        logger.writeLogFile(LogLevel.I.getVal(), "車位顏色暫存");
        colorTask = new ColorTask(colorClasses, colorMap, mapOpacity);
    }

    /**
     * Starts at once on the Activity's UI thread, so context must be an Activity.
     */
    public void loadCarColor(final List<Class> colorClasses, final Map<String, Integer> colorMap, final float mapOpacity) {
        // the task is created and started on the UI thread
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorTask = new ColorTask(colorClasses, colorMap, mapOpacity);
                colorTask.executeOnExecutor(AppConfig.executor);
            }
        });
    }


    /**
     * Renders space colours over the current map; in the tint case the stored classes, colours and
     * opacity are not used.
     */
    private class ColorTask extends AsyncTask<String, Void, Picture> {
        List<Class> addElements;
        Map<String, Integer> colorMap;
        float mapOpacity;

        public ColorTask(List<Class> addElements, Map<String, Integer> colorMap, float mapOpacity) {
            this.addElements = addElements;
            this.colorMap = colorMap;
            this.mapOpacity = mapOpacity;
        }

        @Override
        protected Picture doInBackground(String... params) {
            return buildColorPicture(params);
        }

        protected Picture buildColorPicture(String... assetNames) {
            try {
                if (svgDocument != null) {
                    logger.info(TAG, "===>begin LoadColor");
                    // In a non-normal map mode at level 1 the whole document is tinted with one
                    // fixed colour value instead of colouring individual spaces.
                    if (mapMode != MapMode.NORMAL.getVal() && layerLv == StepLevel.LV_1.getVal()) {
                        return svgDocument.renderTinted(new SVG.ColorValue(0xFFFFFFFF));
                    } else {
                        return svgDocument.renderSpaces(addElements, colorMap, mapOpacity);
                    }
                }
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "Error location: " + e.getMessage());
                logger.error(TAG, "Error location: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            logger.info(TAG, "===>end LoadColor");
            if (result != null) {

                showPicture(result, false);
            }
        }
    }

    /**
     * Stores an unstarted navigation task; unlike the parking, walk and colour tasks, it is not
     * started by the shown map-load path.
     */
    public void queueNavigation(float carX, float carY, String destFileName, float destX, float destY, byte[] navigationPath,
                                ArrayList<Float> navergationLinePointList, ArrayList<Float> spaceLinePointList) {

        logger.writeLogFile(LogLevel.I.getVal(), "導航暫存");
        navigationTask = new NavigationTask(carX, carY, destFileName, destX, destY, navigationPath, navergationLinePointList, spaceLinePointList);
    }

    /**
     * Starts at once on the Activity's UI thread; both point lists must be non-null, since the
     * task reads their sizes.
     */
    public void runNavigation(final float carX, final float carY, final String destFileName, final float destX, final float destY, final byte[] navigationPath,
                              final ArrayList<Float> navergationLinePointList, final ArrayList<Float> spaceLinePointList) {
        // the task is created and started on the UI thread
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigationTask = new NavigationTask(carX, carY, destFileName, destX, destY, navigationPath, navergationLinePointList, spaceLinePointList);
                navigationTask.executeOnExecutor(AppConfig.executor);
            }
        });
    }


    /**
     * Draws the route overlay; its constructor always adds PolylineElement as the only element
     * class passed to the render call.
     */
    private class NavigationTask extends AsyncTask<SVG.Length, Void, Picture> {
        private float carX, carY, destX, destY;
        private byte[] stream;
        private ArrayList<Float> navergationLinePointList;
        private ArrayList<Float> spaceLinePointList;
        private String destFileName;
        private List<Class> addElements = new ArrayList<Class>();

        public NavigationTask(float carX, float carY, String destFileName, float destX, float destY, byte[] stream, ArrayList<Float> navergationLinePointList, ArrayList<Float> spaceLinePointList) {
            this.navergationLinePointList = navergationLinePointList;
            this.spaceLinePointList = spaceLinePointList;
            this.carX = carX;
            this.carY = carY;
            this.destFileName = destFileName;
            this.destX = destX;
            this.destY = destY;
            this.stream = stream;
            addElements.add(SVG.PolylineElement.class);
        }

        @Override
        protected Picture doInBackground(SVG.Length... params) {
            return buildNavigationPicture(params);
        }

        protected Picture buildNavigationPicture(SVG.Length... params) {
            try {
                if (svgDocument != null) {
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------開始畫製導航線------------");
                    // A null point list throws when its size is logged; the exception is caught
                    // below and the task returns null, so nothing is drawn.
                    logger.info(TAG, "carX:" + carX + " ,carY:" + carY + " ,destFileName:" + destFileName + " ,destX:" + destX + " ,destY:" + destY + " ,navergationLinePointList:" + navergationLinePointList.size() + " ,spaceLinePointList:" + spaceLinePointList.size());
                    logger.info(TAG, "begin LoadNavergation===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                    logger.writeLogFile(LogLevel.I.getVal(), "LoadNavergationTask" + "-- carX:" + carX + " ,carY:" + carY + " ,destFileName:" + destFileName + " ,destX:" + destX + " ,destY:" + destY + " ,navergationLinePointList:" + navergationLinePointList.size() + " ,spaceLinePointList:" + spaceLinePointList.size());
                    return svgDocument.renderRoute(carX, carY, destFileName, destX, destY, addElements, stream, navergationLinePointList, spaceLinePointList);
                }
            } catch (Exception e) {
                logger.error(TAG, "Error location: " + e.getMessage());
                logger.error(LogLevel.E.getVal(), "Error location: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            if (result != null) {
                showPicture(result, false);
                logger.info(TAG, "LoadNavergationTask setImageBitmap");
                logger.info(TAG, "end LoadNavergation===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                logger.writeLogFile(LogLevel.I.getVal(), "LoadNavergationTask" + " setImageBitmap");
                logger.writeLogFile(LogLevel.I.getVal(), "-------------結束畫製導航線------------");

            }
        }
    }

    /**
     * No constructor sets its fields, so every field, including owner, must be assigned before it
     * runs; it reaches the view through owner rather than the enclosing instance, and
     * cancelRunningTasks stops it.
     */
    private class NavigationViewTask extends AsyncTask<SVG.Length, Void, Picture> {
        private float carX, carY, destX, destY;
        private ArrayList<Float> navergationLinePointList;
        private ArrayList<Float> spaceLinePointList;
        private String destFileName;
        private List<Class> addElements;
        SVGImageView owner;

        @Override
        protected Picture doInBackground(SVG.Length... params) {
            return buildNavigationViewPicture(params);
        }

        protected Picture buildNavigationViewPicture(SVG.Length... params) {
            try {
                if (owner.svgDocument != null) {
                    owner.logger.writeLogFile(LogLevel.I.getVal(), "-------------開始畫製導航線------------");
                    owner.logger.info(TAG, "carX:" + carX + " ,carY:" + carY + " ,destFileName:" + destFileName + " ,destX:" + destX + " ,destY:" + destY + " ,navergationLinePointList:" + navergationLinePointList.size() + " ,spaceLinePointList:" + spaceLinePointList.size());
                    owner.logger.info(TAG, "begin LoadNavergation===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                    owner.logger.writeLogFile(LogLevel.I.getVal(), "LoadNavergationTask" + "-- carX:" + carX + " ,carY:" + carY + " ,destFileName:" + destFileName + " ,destX:" + destX + " ,destY:" + destY + " ,navergationLinePointList:" + navergationLinePointList.size() + " ,spaceLinePointList:" + spaceLinePointList.size());
                    // Unlike NavigationTask, no byte array is passed to this render call.
                    return owner.svgDocument.renderRouteLines(carX, carY, destFileName, destX, destY, addElements, navergationLinePointList, spaceLinePointList);
                }
            } catch (Exception e) {
                owner.logger.error(TAG, "Error location: " + e.getMessage());
                owner.logger.writeLogFile(LogLevel.E.getVal(), "Error location: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            if (result != null) {
                owner.showPicture(result, false);
                owner.logger.info(TAG, "LoadNavergationTask setImageBitmap");
                owner.logger.info(TAG, "end LoadNavergation===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                owner.logger.writeLogFile(LogLevel.I.getVal(), "LoadNavergationTask" + " setImageBitmap");
                owner.logger.writeLogFile(LogLevel.I.getVal(), "-------------結束畫製導航線------------");

            }
        }
    }


    /**
     * x must be non-null because its value is logged; the task always uses the fixed asset name
     * and receives the coordinates as execute arguments.
     */
    public void loadCarSpot(final SVG.Length x, final SVG.Length y) {
        logger.info(TAG + " --Time SVGImage--", "--setCarSpotLocation-- x:" + x.value + " ,y:" + y.value + " " + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
        carSpotTask = new CarSpotTask("lane.png");
        carSpotTask.executeOnExecutor(AppConfig.executor, new SVG.Length[]{x, y});
    }

    /**
     * Reads the coordinates from params[0] and params[1], so it needs at least two execute
     * arguments; fewer throw inside the try and it returns null.
     */
    private class CarSpotTask extends AsyncTask<SVG.Length, Void, Picture> {

        private String fileName;

        CarSpotTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected Picture doInBackground(SVG.Length... params) {
            return buildCarSpotPicture(params);
        }

        protected Picture buildCarSpotPicture(SVG.Length... params) {
            try {
                if (svgDocument != null) {
                    return svgDocument.renderSearchCar(this.fileName, params[0], params[1]);
                }
            } catch (Exception e) {
                logger.error(TAG, "Error location: " + e.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "Error location: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            showCarSpotPicture(result);
        }

        protected void showCarSpotPicture(Picture result) {
            if (result != null) {
                logger.info(TAG, "--setCarSpotLocation setImageBitmap--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));

                showPicture(result, false);

            }
        }
    }

    /**
     * Package-visible so CarLocationRunnable can build it with owner.new; the render call uses
     * only posX and posY.
     */
    class CarLocationTask extends AsyncTask<SVG.Length, Void, Picture> {
        float posX;
        float posY;
        float targetX;
        float targetY;

        public CarLocationTask(float posX, float posY, float targetX, float targetY) {
            this.posX = posX;
            this.posY = posY;
            this.targetX = targetX;
            this.targetY = targetY;
        }

        @Override
        protected Picture doInBackground(SVG.Length... params) {
            return buildCarLocationPicture(params);
        }

        protected Picture buildCarLocationPicture(SVG.Length... params) {
            logger.info(TAG, "begin car location===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
            try {
                if (svgDocument != null) {
                    logger.writeLogFile(LogLevel.I.getVal(), "開始繪製汽車位置");
                    return svgDocument.renderCar(new SVG.Length(posX), new SVG.Length(posY));
                }
            } catch (Exception e) {
                logger.error(TAG, "Error location: " + e.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "Error location: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            logger.writeLogFile(LogLevel.I.getVal(), "結束繪製汽車位置");
            if (result != null) {
                showPicture(result, false);
                logger.info(TAG, "end car location===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
            } else {
                logger.writeLogFile(LogLevel.E.getVal(), "繪製汽車位置失敗");
            }
        }
    }


    /**
     * A new request cancels the previous area-colour task unless that task is both cancelled and
     * finished, so normally only the latest request draws; context must be an Activity.
     */
    public void loadAreaColor(final Map<String, Map> cssTable, final List<Class> addElements, final Map<String, Integer> colorTable, final float mapOpacity) {
        // the task is created and started on the UI thread
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawSpaceTask != null) {
                    if (!(drawSpaceTask.isCancelled()) || !(drawSpaceTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                        drawSpaceTask.cancel(true);
                    }
                }
                drawSpaceTask = new AreaColorTask(cssTable, addElements, colorTable, mapOpacity);
                drawSpaceTask.executeOnExecutor(AppConfig.executor);
            }
        });
    }

    /**
     * Recolours areas over the current map; cancelRunningTasks and cancelAllTasks do not stop it.
     */
    private class AreaColorTask extends AsyncTask<String, Void, Picture> {
        Map<String, Map> styleMap;
        Map<String, Integer> colorTable;
        float mapOpacity;
        List<Class> addElements;

        public AreaColorTask(Map<String, Map> styleMap, List<Class> addElements, Map<String, Integer> colorTable, float mapOpacity) {
            this.styleMap = styleMap;
            this.addElements = addElements;
            this.colorTable = colorTable;
            this.mapOpacity = mapOpacity;
        }

        @Override
        protected Picture doInBackground(String... params) {
            return buildAreaColorPicture(params);
        }

        protected Picture buildAreaColorPicture(String... assetNames) {
            logger.writeLogFile(LogLevel.I.getVal(), "-------------開始變更區域顏色------------");
            try {
                if (svgDocument != null) {
                    // A null colour table selects the style-only renderData path; otherwise the
                    // style map, element classes, colours and opacity all go to renderStyled.
                    if (colorTable == null) {
                        return svgDocument.renderData(styleMap);
                    } else {
                        return svgDocument.renderStyled(styleMap, addElements, colorTable, mapOpacity);
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and the task returns null, so the shown image is left as
                // it was.
                logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            if (result != null) {
                showPicture(result, false);
                logger.writeLogFile(LogLevel.I.getVal(), "-------------結束變更區域顏色------------");
            }
        }
    }


    /**
     * Renders on the caller's thread and resets the bitmap to the new picture's size; null throws
     * IllegalArgumentException before any state changes.
     */
    public void setSVG(SVG svg) {
        if (svg == null)
            throw new IllegalArgumentException("Null value passed to setSVG()");
        this.svgDocument = svg;
        showPicture(svg.renderToPicture(), true);
    }


    /**
     * Parses the raw resource as SVG in a ResourceTask instead of using ImageView's drawable
     * loading; a previous resource load is cancelled first.
     */
    @Override
    public void setImageResource(int resourceId) {
        if (resourceTask != null) {
            if (!(resourceTask.isCancelled()) || !(resourceTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                resourceTask.cancel(true);
                resourceTask.isCancelled();
            }
        }
        resourceTask = new ResourceTask();
        resourceTask.executeOnExecutor(AppConfig.executor, resourceId);
    }


    /**
     * ImageView's setImageBitmap also ends here, so every picture showPicture displays updates
     * mBitmap. The first non-null drawable installs touch handling; later ones only replace
     * mBitmap. Drawables that are not BitmapDrawable throw on the cast.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            if (mBitmap == null) {
                mBitmap = ((BitmapDrawable) drawable).getBitmap();
                initTouchHandling();
            } else {
                mBitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        }
    }

    /**
     * Goes through loadUri with error logging on; the parsing itself happens in a StreamTask.
     */
    @Override
    public void setImageURI(Uri uri) {
        loadUri(uri, true);
    }


    /**
     * Called on the UI thread from each task's onPostExecute and from setSVG. With resetBounds
     * true or no bitmap yet, it makes an ARGB_8888 bitmap of the picture's intrinsic size with a
     * canvas over it; otherwise it swaps the drawable's picture and draws onto the existing canvas
     * at the old size, on top of what is there.
     */
    private void showPicture(final Picture picture, boolean resetBounds) {
        // Requests a software layer before every draw; this does nothing when setLayerType could
        // not be found.
        enableSoftwareLayer();
        boolean isNewContent = (renderBitmap == null || resetBounds);
        if (isNewContent) {
            pictureDrawable = new PictureDrawable(picture);
            renderBitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            canvas = new Canvas(renderBitmap);
        } else {
            pictureDrawable.setPicture(picture);
        }
        canvas.drawPicture(pictureDrawable.getPicture());

        // Passing the same bitmap again also goes through setImageDrawable, which keeps mBitmap
        // pointing at renderBitmap.
        setImageBitmap(renderBitmap);
    }


    /**
     * Under lock it cancels the car-location, started walk, car-spot, navigation-view and previous
     * map tasks, then loads fileName from the parking-map folder in the background. posX and posY
     * go to the document as the position, targetX and targetY only set the heading, and the
     * listener is installed only if none was set before.
     */
    public void loadMapAsset(String fileName, Map<String, Integer> styleMap, float posX, float posY, float targetX, float targetY, View.OnClickListener l, float mapOpacity, Map colorTable, float angleScale, float orientationAddScale) {
        synchronized (lock) {
            cancelRunningTasks();
            logger.info(TAG, "--start LoadAssetTask--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
            logger.writeLogFile(LogLevel.I.getVal(), "setImageAsset() Start");
            mapAssetTask = new MapAssetTask(styleMap, posX, posY, targetX, targetY, l, mapOpacity, colorTable, angleScale, orientationAddScale);
            mapAssetTask.executeOnExecutor(AppConfig.executor, fileName);
        }
    }


    private class MapAssetTask extends AsyncTask<String, Void, Picture> {
        private List<Class> addElements = new ArrayList<Class>();
        private Map<String, Integer> styleMap = null;
        private View.OnClickListener l;
        /**
         * Hold posX, posY, targetX and targetY in that order.
         */
        private float value, value2, value3, value4;
        private Map colorTable;
        private float mapOpacity;
        private float angleScale;
        private float orientationAddScale;
        private List<Class> addLineElements = new ArrayList<Class>();

        public MapAssetTask(Map<String, Integer> styleMap, float posX, float posY, float targetX, float targetY, View.OnClickListener l, float mapOpacity, Map colorTable, float angleScale, float orientationAddScale) {
            this.styleMap = styleMap;
            addElements.add(SVG.RectElement.class);
            addElements.add(SVG.PolygonElement.class);
            this.value = posX;
            this.value2 = posY;
            this.value3 = targetX;
            this.value4 = targetY;
            this.l = l;
            this.mapOpacity = mapOpacity;
            this.colorTable = colorTable;
            this.angleScale = angleScale;
            this.orientationAddScale = orientationAddScale;
            addLineElements.add(SVG.PolylineElement.class);
        }

        @Override
        protected Picture doInBackground(String... params) {
            return buildMapAssetPicture(params);
        }

        protected Picture buildMapAssetPicture(String... assetNames) {
            logger.writeLogFile(LogLevel.I.getVal(), "-------------開始載入地圖------------");
            logger.info(TAG, "begin image asset===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
            try {
                logger.info(TAG, "begin image asset load file===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                // When the file is not found, svgDocument keeps its previous document, which is
                // then updated and rendered again; null is returned only if no document was ever
                // loaded.
                File assetDir = ToolUtils.getFileInDir(context, ImageCategory.PARKING_MAP.getDir_path(), assetNames[0]);
                if (assetDir != null) {
                    svgDocument = SVG.parse(assetDir);
                }
                if (svgDocument == null) {
                    return null;
                }
                // Images the document refers to are opened from app assets by path and decoded;
                // the stream is closed in finally, and an open or decode failure yields null.
                svgDocument.setRenderListener(new ResourceResolver() {
                    @Override
                    public Bitmap resolveImage(String url) {
                        try {
                            if (!url.equals("")) {
                                InputStream in = getContext().getAssets().open(url);
                                try {
                                    return BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }
                            }
                        } catch (Exception e) {
                            logger.error(LogLevel.E.getVal(), e.getMessage());
                        }
                        return null;
                    }
                });
                logger.info(TAG, "end image asset load file===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                // Non-normal mode at level 1 passes the colour table, position and scales to
                // updateData with no destination and empty lists. Otherwise rect and polygon
                // spaces are coloured from styleMap when given, and the route layer is drawn for
                // the position with PolylineElement only.
                if (mapMode != MapMode.NORMAL.getVal() && layerLv == StepLevel.LV_1.getVal()) {
                    logger.info(TAG, "begin macro image asset color===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------開始地圖初始化------------");
                    svgDocument.updateData(colorTable, value, value2, "", 0, 0, new ArrayList<Float>(), new ArrayList<Float>(), angleScale, orientationAddScale);
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------結束地圖初始化------------");
                    logger.info(TAG, "end macro image asset color===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                } else {
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------開始地圖初始化------------");
                    logger.info(TAG, "begin image asset color===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                    if (styleMap != null) {
                        svgDocument.updateSpaces(addElements, styleMap, mapOpacity);
                    }
                    logger.info(TAG, "end image asset color===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------結束地圖初始化------------");
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------開始繪製導航線及位置------------");
                    logger.info(TAG, "begin image asset location===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                    svgDocument.renderRoute(value, value2, "", 0, 0, addLineElements, null, new ArrayList<Float>(), new ArrayList<Float>());
                    logger.info(TAG, "end image asset location===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------結束繪製導航線及位置------------");
                }
                // The picture shown is a fresh render of the whole document after the updates
                // above.
                return svgDocument.renderToPicture();
            } catch (SVGException ex) {
                logger.error(TAG, "Error loading file " + assetNames[0] + ": " + ex.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "Error loading file " + assetNames[0] + ": " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture result) {
            showMapAssetPicture(result);
        }

        /**
         * resetBounds true sizes the bitmap to the new map. The heading is computed only when both
         * target coordinates are non-zero, so a target at 0 on either axis skips it. fitToView
         * then frames the map again.
         */
        protected void showMapAssetPicture(Picture result) {
            if (result != null) {
                showPicture(result, true);
                if (value3 != 0 && value4 != 0) {
                    computeAngle(value, value2, value3, value4);
                }
                fitToView();
                if (clickListener == null && l != null) {
                    clickListener = l;
                    setOnClickListener(clickListener);
                }

                logger.info(TAG, "--setImageBitmap--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                // Queued tasks start only here and only while an ImageReadyListener is set; with
                // none, they stay pending. The PENDING check matters because an AsyncTask can be
                // executed only once and a second execute throws IllegalStateException.
                if (imageReadyListener != null) {
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------地圖準備完成------------");
                    imageReadyListener.onReady();
                    if (parkingSpotTask != null) {
                        if (parkingSpotTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                            logger.writeLogFile(LogLevel.I.getVal(), "汽車停放位置暫存開始執行");
                            parkingSpotTask.executeOnExecutor(AppConfig.executor);
                        }
                    }
                    if (walkLocationTask != null) {
                        if (walkLocationTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                            logger.writeLogFile(LogLevel.I.getVal(), "走路定位暫存開始執行");
                            walkLocationTask.executeOnExecutor(AppConfig.executor);
                        }
                    }

                    if (colorTask != null) {
                        if (colorTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                            logger.writeLogFile(LogLevel.I.getVal(), "車位顏色暫存開始執行");
                            colorTask.executeOnExecutor(AppConfig.executor);
                        }
                    }
                }
                logger.writeLogFile(LogLevel.I.getVal(), "-------------結束載入地圖------------");
                logger.info(TAG, "end image asset===>" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat()));
            }
        }
    }


    /**
     * Returns false only when the stream cannot be opened; otherwise any earlier stream task is
     * cancelled and the stream is handed to a new StreamTask, which closes it. reportErrors
     * controls only the logging of the open failure.
     */
    private boolean loadUri(Uri uri, boolean reportErrors) {
        InputStream is;
        try {
            is = getContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            if (reportErrors) {
                logger.error(TAG, "File not found: " + uri);
                logger.writeLogFile(LogLevel.E.getVal(), "File not found: " + uri);
            }
            return false;
        }
        {
            if (streamTask != null) {
                if (!(streamTask.isCancelled()) || !(streamTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                    streamTask.cancel(true);
                    streamTask.isCancelled();
                }
            }
            streamTask = new StreamTask();
            streamTask.executeOnExecutor(AppConfig.executor, is);
            return true;
        }
    }

    /**
     * Parses a raw resource id as SVG and renders it; the result is shown with bitmap bounds
     * reset.
     */
    private class ResourceTask extends AsyncTask<Integer, Void, Picture> {
        @Override
        protected Picture doInBackground(Integer... resourceIds) {
            return buildResourcePicture(resourceIds);
        }

        @Override
        protected void onPostExecute(Picture result) {
            showResourcePicture(result);
        }

        protected Picture buildResourcePicture(Integer... resourceIds) {
            try {

                // svgDocument is replaced from the background thread before rendering; if parsing
                // throws, the previous document stays.
                svgDocument = SVG.parse(getContext(), resourceIds[0]);

                return svgDocument.renderToPicture();
            } catch (SVGException ex) {
                // The resource id is logged in hexadecimal.
                logger.error(TAG, String.format("Error loading resource 0x%x: %s", resourceIds[0], ex.getMessage()));
                logger.writeLogFile(LogLevel.E.getVal(), String.format("Error loading resource 0x%x: %s", resourceIds[0], ex.getMessage()));
            }
            return null;
        }

        protected void showResourcePicture(Picture result) {
            if (result != null) {
                showPicture(result, true);
            }
        }
    }

    /**
     * Parses an SVG from a content stream into svgDocument; the stream is closed in finally
     * whether parsing succeeds or not.
     */
    private class StreamTask extends AsyncTask<InputStream, Void, Picture> {
        @Override
        protected Picture doInBackground(InputStream... is) {
            return buildStreamPicture(is);
        }

        @Override
        protected void onPostExecute(Picture result) {
            showStreamPicture(result);
        }

        protected Picture buildStreamPicture(InputStream... is) {
            try {
                svgDocument = SVG.parse(is[0]);
                return svgDocument.renderToPicture();
            } catch (SVGException ex) {
                logger.error(TAG, "Parse error loading URI: " + ex.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "Parse error loading URI: " + ex.getMessage());
            } finally {
                try {
                    is[0].close();
                } catch (IOException e) {
                    logger.error(TAG, e.getMessage());
                    logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
                }
            }
            return null;
        }

        protected void showStreamPicture(Picture result) {
            if (result != null) {
                showPicture(result, true);
            }
        }
    }

    /**
     * Calls cancel(true) on the tasks that draw on or replace the current map, unless a task is
     * both cancelled and finished. A walk task still PENDING is skipped, so a queued walk survives
     * a map reload and MapAssetTask can start it. Colour, parking, navigation, area-colour,
     * current-document, stream and resource tasks are not touched here.
     */
    private void cancelRunningTasks() {
        if (carLocationTask != null) {
            if (!(carLocationTask.isCancelled()) || !(carLocationTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                carLocationTask.cancel(true);
                carLocationTask.isCancelled();
            }
        }
        if (walkLocationTask != null && !walkLocationTask.getStatus().equals(AsyncTask.Status.PENDING)) {
            if (!(walkLocationTask.isCancelled()) || !(walkLocationTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                walkLocationTask.cancel(true);
                walkLocationTask.isCancelled();
            }
        }
        if (carSpotTask != null) {
            if (!(carSpotTask.isCancelled()) || !(carSpotTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                logger.info(TAG, "--cancelAsyncTask setCancelCarSpotLocation--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                carSpotTask.cancel(true);
                carSpotTask.isCancelled();
            }
        }
        if (navigationViewTask != null) {
            if (!(navigationViewTask.isCancelled()) || !(navigationViewTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                navigationViewTask.cancel(true);
                navigationViewTask.isCancelled();
            }
        }
        if (mapAssetTask != null) {
            if (!(mapAssetTask.isCancelled()) || !(mapAssetTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                mapAssetTask.cancel(true);
                mapAssetTask.isCancelled();
            }
        }
    }

    /**
     * Reads LAYER_TYPE_SOFTWARE by reflection through a new View instance and calls
     * setLayerType(type, null) on this view; any reflective failure is logged and the layer type
     * stays as it was.
     */
    private void enableSoftwareLayer() {
        if (layerTypeMethod == null)
            return;
        try {
            Field f = View.class.getField("LAYER_TYPE_SOFTWARE");
            int softwareType = f.getInt(new View(getContext()));
            layerTypeMethod.invoke(this, softwareType, null);
        } catch (Exception e) {
            logger.error(TAG, "Unexpected failure calling setLayerType:" + e.getMessage());
            logger.writeLogFile(LogLevel.E.getVal(), "Unexpected failure calling setLayerType:" + e.getMessage());
        }
    }

    /**
     * Distance between pointers 0 and 1, or 0 with fewer than two; for example pointers at
     * (100,100) and (400,500) give sqrt(300² + 400²) = 500.
     */
    private float pinchDistance(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else
            return 0;
    }

    /**
     * Writes the midpoint into the given point, which stays unchanged when fewer than two pointers
     * are down.
     */
    private void pinchMidpoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

    /**
     * Returns the same midpoint as a new object, but (0,0) when fewer than two pointers are down.
     */
    private PointF pinchCenter(MotionEvent event) {
        float x = 0;
        float y = 0;
        if (event.getPointerCount() >= 2) {
            x = event.getX(0) + event.getX(1);
            y = event.getY(0) + event.getY(1);
        }
        return new PointF(x / 2, y / 2);
    }

    /**
     * atan2 gets dx first and dy second, so the angle is measured from the y axis, then negated in
     * degrees; for example pointer 0 at (200,100) and pointer 1 at (100,100) give atan2(100,0) =
     * π/2, returned as -90.
     */
    public float pinchAngle(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            double rawDegs = (float) Math.atan2(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            double degs = -(float) Math.toDegrees(rawDegs);
            return (float) degs;
        } else {
            return pitchStartAngle;
        }
    }

    /**
     * Only one timer at a time, with the delay from AppConfig.getLongClickTime; LongPressTask
     * cancels and clears the timer itself when it fires.
     */
    private void startLongPressTimer() {
        if (longPressTimer == null) {
            longPressTimer = new Timer();
            longPressTimer.schedule(new LongPressTask(), AppConfig.getLongClickTime().intValue());
        }
    }

    /**
     * Cancelling also clears the field, which is what notifyAreaClick and startLongPressTimer
     * test.
     */
    private void cancelLongPressTimer() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }
    }

    /**
     * Switches to matrix scaling, sets mBitmap again, frames it and installs the gesture listener.
     * The listener returns false for taps, so the view's own click handling, including the
     * listener set by the map load, still runs; after a drag or pinch in normal mode ACTION_UP
     * returns true, which keeps the gesture from also counting as a click.
     */
    public void initTouchHandling() {
        getContext();
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(mBitmap);
        // With the zero region, macro/micro mode shows the whole bitmap at fit scale anchored at
        // the view's top-left; other modes centre it through fitToView.
        if (mapMode == MapMode.MACRO_MICRO.getVal()) {
            centerView(0, 0, 0, 0, null);
        } else {
            fitToView();
        }
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                pointerIndex = event.getActionIndex();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // The matrix is saved so drag frames apply their total offset to it, and a
                        // drag offset not yet folded into viewCenter is folded in now.
                        savedMatrix.set(mMatrix);
                        if (moveX != 0) {
                            viewCenter.x += moveX;
                            moveX = 0;
                        }
                        if (moveY != 0) {
                            viewCenter.y += moveY;
                            moveY = 0;
                        }
                        touchDownPoint.set(event.getX(), event.getY());
                        startLongPressTimer();
                        break;

                    // A second finger cancels the long press; a pinch starts only in normal mode,
                    // with two or more pointers and no pinch already running.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        cancelLongPressTimer();
                        if (pinching || event.getPointerCount() < 2 || mapMode != MapMode.NORMAL.getVal())
                            break;
                        pinchStartDistance = pinchDistance(event);
                        pinchFocus = pinchCenter(event);
                        mState = 2;
                        pinching = true;
                        pitchStartAngle = pinchAngle(event);
                        // The matrix and start point are saved only when the fingers are more than
                        // 10 px apart; otherwise savedMatrix keeps what it held.
                        if (pinchDistance(event) > 10f) {
                            savedMatrix.set(mMatrix);
                            pinchMidpoint(pinchStartPoint, event);
                        }
                        if (moveX != 0) {
                            viewCenter.x += moveX;
                            moveX = 0;
                        }
                        if (moveY != 0) {
                            viewCenter.y += moveY;
                            moveY = 0;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Drag: each frame restarts from savedMatrix, and the offset since touch
                        // down is passed to ToolUtils.median together with the gaps between
                        // contentRect's and visibleRect's edges before being applied.
                        if (mState == 1) {
                            cancelLongPressTimer();
                            if (mapMode == MapMode.NORMAL.getVal()) {
                                mMatrix.set(savedMatrix);
                                // While fitToView is resetting the matrix, the drag restarts from
                                // the current finger so the old offset is not applied to the new
                                // framing.
                                if (updating) {
                                    touchDownPoint.x = event.getX();
                                    touchDownPoint.y = event.getY();
                                }
                                moveX = ToolUtils.median(contentRect.left - visibleRect.left, contentRect.right - visibleRect.right, (event.getX() - touchDownPoint.x));
                                moveY = ToolUtils.median(contentRect.top - visibleRect.top, contentRect.bottom - visibleRect.bottom, (event.getY() - touchDownPoint.y));
                                mMatrix.postTranslate(moveX, moveY);
                                setImageMatrix(mMatrix);
                                logger.info(TAG, "ACTION_MOVE :  ,mMoveX : " + moveX + " ,mMoveY : " + moveY);
                                return true;
                            }
                        } else if (mState == 2) {
                            // Pinch in any mode except macro/micro: the scale changes only when
                            // the fingers are over 10 px apart and the start focus lies inside the
                            // shown image. The factor is current distance over start distance, for
                            // example 200 px growing to 300 px gives 1.5, then goes to
                            // ToolUtils.median with the maxScale ratio and the smaller of the
                            // minScale and 1× ratios of contentRect height to shown height.
                            if (mapMode != MapMode.MACRO_MICRO.getVal()) {
                                if (pinching && event.getPointerCount() >= 2) {
                                    float pitchDistance = pinchDistance(event);
                                    angleDelta = pinchAngle(event) - pitchStartAngle;
                                    if (pitchDistance > 10f && pinchFocus.x < (viewCenter.x + (bitmapWidth / 2)) && pinchFocus.x > (viewCenter.x - (bitmapWidth / 2))) {
                                        if (pinchFocus.y < (viewCenter.y + (bitmapHeight / 2)) && pinchFocus.y > (viewCenter.y - (bitmapHeight / 2))) {
                                            zoomScale = (pitchDistance / pinchStartDistance);
                                            zoomScale = ToolUtils.median((contentRect.height() * maxScale) / bitmapHeight, Math.min((contentRect.height() * minScale) / bitmapHeight, (contentRect.height() / bitmapHeight)),
                                                    zoomScale);
                                            mMatrix.set(savedMatrix);
                                            mMatrix.postScale(zoomScale, zoomScale, pinchFocus.x, pinchFocus.y);
                                        }
                                    }
                                    // The matrix is applied on every pinch move, even when the
                                    // scale was not changed.
                                    setImageMatrix(mMatrix);
                                    logger.info(TAG, "ACTION_MOVE :  ,newScale : " + zoomScale + " ,newScale : " + zoomScale);
                                }
                                return true;
                            }
                            if (event.getPointerCount() >= 2) {
                                pinchDistance(event);
                            }
                        } else if (mState != 3) {
                            if (Math.abs(touchDownPoint.x - event.getX()) > 30 || Math.abs(touchDownPoint.y - event.getY()) > 30) {
                                if (mapMode == MapMode.NORMAL.getVal()) {
                                    mState = 1;
                                    return true;
                                }
                            }
                        }
                        break;

                    // Only the end of a pinch by pointer id 0 or 1 is handled. The shown image is
                    // rescaled about pinchFocus; for example viewCenter.x 540, focus 300 and zoom
                    // 2 give 300 + 240 × 2 = 780, and a shown width of 1000 becomes 2000.
                    case MotionEvent.ACTION_POINTER_UP:
                        int id = event.getPointerId(pointerIndex);
                        if (mState != 2 || (id != 0 && id != 1))
                            break;
                        pinching = false;
                        if (zoomScale != 0) {

                            viewCenter.x = pinchFocus.x + (viewCenter.x - pinchFocus.x) * zoomScale;
                            viewCenter.y = pinchFocus.y + (viewCenter.y - pinchFocus.y) * zoomScale;
                            bitmapWidth = bitmapWidth * zoomScale;
                            bitmapHeight = bitmapHeight * zoomScale;
                            // Setting it to 0 marks the pinch as applied, so a second pointer-up
                            // does not scale the tracked size again.
                            zoomScale = 0;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        cancelLongPressTimer();
                        // A press with no gesture lasting at least the long-click time sets the
                        // static long-click flag.
                        if (mState == 0 && event.getPointerCount() == 1) {
                            long timeDifference = event.getEventTime() - event.getDownTime();
                            if (timeDifference >= AppConfig.getLongClickTime().intValue()) {
                                setLongClick(true);
                            }
                        }
                        if (moveX != 0) {
                            viewCenter.x += moveX;
                            moveX = 0;
                        }
                        if (moveY != 0) {
                            viewCenter.y += moveY;
                            moveY = 0;
                        }
                        // The pending drag offset is now folded into viewCenter, so the rebuilt
                        // visibleRect describes where the image actually is.
                        visibleRect.set(viewCenter.x - (bitmapWidth / 2), viewCenter.y - (bitmapHeight / 2), viewCenter.x + (bitmapWidth / 2), viewCenter.y + (bitmapHeight / 2));
                        if (mapMode == MapMode.NORMAL.getVal()) {
                            // In normal mode a drag or pinch is snapped back inside contentRect
                            // and consumed; in other modes mState is not reset here.
                            if (mState == 1 || mState == 2) {
                                clampTranslation();
                                setImageMatrix(mMatrix);
                            }
                            if (mState == 1 || mState == 2 || mState == 3) {
                                pinching = false;
                                mState = 0;
                                return true;
                            }
                            mState = 0;
                        }


                        break;

                }
                return false;
            }
        });
    }

    /**
     * Shifts the matrix and viewCenter so the image covers contentRect: if its top is below
     * contentRect's top it moves up by the difference, for example top 160 against 100 moves it by
     * -60, and likewise for bottom, left and right. All four tests use the rectangle computed
     * before any shift.
     */
    private void clampTranslation() {
        visibleRect.set(viewCenter.x - (bitmapWidth / 2), viewCenter.y - (bitmapHeight / 2), viewCenter.x + (bitmapWidth / 2), viewCenter.y + (bitmapHeight / 2));
        if (visibleRect.top > contentRect.top) {
            mMatrix.postTranslate(0, contentRect.top - visibleRect.top);
            viewCenter.y += (contentRect.top - visibleRect.top);
        }
        if (visibleRect.bottom < contentRect.bottom) {
            mMatrix.postTranslate(0, contentRect.bottom - visibleRect.bottom);
            viewCenter.y += (contentRect.bottom - visibleRect.bottom);
        }
        if (visibleRect.left > contentRect.left) {
            mMatrix.postTranslate(contentRect.left - visibleRect.left, 0);
            viewCenter.x += (contentRect.left - visibleRect.left);
        }
        if (visibleRect.right < contentRect.right) {
            mMatrix.postTranslate(contentRect.right - visibleRect.right, 0);
            viewCenter.x += (contentRect.right - visibleRect.right);
        }
        visibleRect.set(viewCenter.x - (bitmapWidth / 2), viewCenter.y - (bitmapHeight / 2), viewCenter.x + (bitmapWidth / 2), viewCenter.y + (bitmapHeight / 2));
    }

    /**
     * rotation is reset on the caller's thread; the rest runs on the UI thread and is skipped
     * during a gesture. The bitmap is scaled by the smaller of the view/bitmap width and height
     * ratios and centred; for example a 2000×1000 bitmap in a 1080×1920 view gives scale 0.54,
     * shown size 1080×540 and origin (0,690). Before layout the view size is 0, so the scale and
     * shown size become 0.
     */
    public void fitToView() {
        rotation = 0;
        if (mBitmap != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mState == 0) {
                        updating = true;
                        bitmapWidth = mBitmap.getWidth();
                        bitmapHeight = mBitmap.getHeight();
                        float scalex = (float) getWidth() / bitmapWidth;
                        float scaley = (float) getHeight() / bitmapHeight;
                        float newScale = scalex <= scaley ? scalex : scaley;
                        mMatrix.setScale(newScale, newScale);
                        bitmapWidth = bitmapWidth * newScale;
                        bitmapHeight = bitmapHeight * newScale;
                        viewCenter.set(getWidth() / 2, getHeight() / 2);
                        viewOrigin.set((getWidth() - bitmapWidth) / 2, (getHeight() - bitmapHeight) / 2);
                        mMatrix.postTranslate(viewOrigin.x, viewOrigin.y);
                        contentRect.set(viewCenter.x - (bitmapWidth / 2), viewCenter.y - (bitmapHeight / 2), viewCenter.x + (bitmapWidth / 2), viewCenter.y + (bitmapHeight / 2));
                        visibleRect.set(contentRect);
                        setImageMatrix(mMatrix);
                        savedMatrix.set(mMatrix);
                        // The fitted frame becomes contentRect, visibleRect and savedMatrix, so
                        // later drags and clamps measure against it.
                        updating = false;
                    }
                }
            });
        }
    }

    /**
     * Fits a bitmap region to the view, where zero width or height means the whole bitmap side,
     * then translates so the region's top-left lands at the view's top-left. With a target point
     * it shifts instead to minus the scaled midpoint of (x,y) and the target. viewCenter,
     * contentRect and visibleRect are not changed here.
     */
    public void centerView(final float x, final float y, final float width, final float height, final PointF scrolltoTargetPart) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rotation = 0;
                if (mBitmap != null) {
                    if (width != 0) {
                        bitmapWidth = width;
                    } else {
                        bitmapWidth = mBitmap.getWidth();
                    }
                    if (height != 0) {
                        bitmapHeight = height;
                    } else {
                        bitmapHeight = mBitmap.getHeight();
                    }
                    float scalex = (float) getWidth() / bitmapWidth;
                    float scaley = (float) getHeight() / bitmapHeight;
                    float newScale = scalex <= scaley ? scalex : scaley;
                    mMatrix.setScale(newScale, newScale);
                    bitmapWidth = bitmapWidth * newScale;
                    bitmapHeight = bitmapHeight * newScale;
                    if (scrolltoTargetPart != null) {
                        mMatrix.postTranslate(-(((newScale * scrolltoTargetPart.x) + (newScale * x)) / 2), -(((newScale * scrolltoTargetPart.y) + (newScale * y)) / 2));
                    } else {
                        // When the region reaches the bitmap's right or bottom edge, the shift
                        // grows by the unused view space, so the region's right or bottom edge
                        // meets the view's edge: translation -s·x + (viewWidth - s·width) puts
                        // s·(x + width) at viewWidth.
                        float addX = 0;
                        if ((mBitmap.getWidth() - (x + width)) <= 0) {
                            addX = getWidth() - bitmapWidth;
                        }
                        float addY = 0;
                        if ((mBitmap.getHeight() - (y + height)) <= 0) {
                            addY = getHeight() - bitmapHeight;
                        }
                        mMatrix.postTranslate(-(newScale * x) + addX, -(newScale * y) + addY);
                    }
                    setImageMatrix(mMatrix);
                }
            }
        });
    }

    /**
     * Rotates point about center by rotation degrees, for example 90° maps an offset (10,0) to
     * (0,-10), then rounds each coordinate to two decimals by multiplying by 100, rounding and
     * dividing, so 12.3456 becomes 12.35.
     */
    private static PointF rotatePoint(PointF point, PointF center, float rotation) {
        float s = (float) (rotation * Math.PI / 180.0);
        float cosa = (float) Math.cos(s);
        float sina = (float) Math.sin(s);
        float rotatedX = (point.x - center.x) * cosa + (point.y - center.y) * sina + center.x;
        float rotatedY = (point.y - center.y) * cosa - (point.x - center.x) * sina + center.y;

        rotatedX = rotatedX * 100;
        rotatedX = Math.round(rotatedX);
        rotatedX = rotatedX / 100;
        rotatedY = rotatedY * 100;
        rotatedY = Math.round(rotatedY);
        rotatedY = rotatedY / 100;

        return new PointF(rotatedX, rotatedY);
    }

    /*計算角度*/
    public void computeAngle(float x1, float y1, float x2, float y2) {
        // atan2 gives the direction from (x1,y1) to (x2,y2), truncated to whole degrees in
        // -180..180; adding 90, or 450 below -90, maps it into 0..359. For example (0,0) to (0,10)
        // gives 90 and is stored as 180; (0,0) to (-10,-1) gives -174 and is stored as 276.
        double b = Math.atan2(y2 - y1, x2 - x1);
        angle = (int) (180 * (b / Math.PI));
        if (angle >= 0 && angle <= 180) {
            angle = angle + 90;
        } else if (angle < 0 && angle >= -90) {
            angle = angle + 90;
        } else {
            angle = angle + 450;
        }

    }


    /**
     * Adds the stream and resource loaders to what cancelRunningTasks stops; colour, parking,
     * navigation, area-colour and current-document tasks keep running.
     */
    public void cancelAllTasks() {
        cancelRunningTasks();
        if (streamTask != null) {
            if (!(streamTask.isCancelled()) || !(streamTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                streamTask.cancel(true);
                streamTask.isCancelled();
            }
        }
        if (resourceTask != null) {
            if (!(resourceTask.isCancelled()) || !(resourceTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                resourceTask.cancel(true);
                resourceTask.isCancelled();
            }
        }
    }

    /**
     * notifyAreaClick calls this listener only at level LV_1.
     */
    public void setOnAreaClickListener(AreaClickListener l) {
        mClickListener = l;
    }

    /**
     * Overloads View's long-click setter by parameter type, so View's own listener is not
     * replaced; it registers the NavigationListener that LongPressTask calls.
     */
    public void setOnLongClickListener(NavigationListener l) {
        this.navigationListener = l;
    }

    public void setOnLayerLvChangeListener(LayerLvListener l) {
        layerLvListener = l;
    }

    /**
     * Setting this also allows MapAssetTask to start queued tasks after a map is shown.
     */
    public void setOnImageAssetReadyListener(ImageReadyListener l) {
        this.imageReadyListener = l;
    }

    /**
     * With no ready listener, MapAssetTask still shows the map but starts none of the queued
     * tasks.
     */
    public void clearReadyListener() {
        this.imageReadyListener = null;
    }


    /**
     * zoomLevel 0 sets the level directly from layerLvStatus, ignoring 0. Below 0.8 the level
     * steps down and above 1.4 it steps up, with zoomScale as a marker: a first step sets it to
     * 0.8 or 1.4, and with the marker already there a step needs below 0.6 or above 1.7, jumps to
     * LV_1 or LV_3 and resets it to 1.0. For example LV_1, zoomScale 1.0 and zoomLevel 1.5 give
     * LV_2 and zoomScale 1.4, and a next call with 1.8 gives LV_3.
     */
    public void updateLayerLv(float zoomLevel, int layerLvStatus) {
        if (zoomLevel != 0) {
            if (zoomLevel < 0.8f) {
                if (layerLv == StepLevel.LV_1.getVal()) {
                    return;
                }
                if (zoomScale <= 0.8f) {
                    if (!(zoomLevel < 0.6f)) {
                        return;
                    }
                    layerLv = StepLevel.LV_1.getVal();
                    zoomScale = 1.0f;
                } else {
                    if (layerLv == StepLevel.LV_3.getVal()) {
                        layerLv = StepLevel.LV_2.getVal();
                    } else {
                        layerLv = StepLevel.LV_1.getVal();
                    }
                    zoomScale = 0.8f;
                }
            } else {
                if (!(zoomLevel > 1.4f) || layerLv == StepLevel.LV_3.getVal()) {
                    return;
                }
                if (zoomScale >= 1.4f) {
                    if (!(zoomLevel > 1.7f)) {
                        return;
                    }
                    layerLv = StepLevel.LV_3.getVal();
                    zoomScale = 1.0f;
                } else {
                    if (layerLv == StepLevel.LV_1.getVal()) {
                        layerLv = StepLevel.LV_2.getVal();
                    } else {
                        layerLv = StepLevel.LV_3.getVal();
                    }
                    zoomScale = 1.4f;
                }
            }
        } else {
            if (layerLvStatus == 0)
                return;
            layerLv = layerLvStatus;

        }

        // The listener is told on every path that does not return early, even when the level did
        // not change.
        if (layerLvListener != null) {
            layerLvListener.onLayerLvChanged(layerLv);
        }
    }

    /**
     * LV_1 refits the whole bitmap and LV_2 frames a region through centerView; other levels do
     * nothing. At LV_2 the region start moves back by the margin (x - leftx, at least 0), and the
     * margin is doubled on a side that stops short of the bitmap edge, for example x 300, leftx 50
     * and width 200 on a 1000-wide bitmap give start 250 and width 300. Without a bitmap the
     * margins are dropped.
     */
    public void fitAsset(float x, float y, float width, float height, float leftx, float topy, PointF scrolltoTargetPart) {
        if (layerLv == StepLevel.LV_1.getVal()) {
            fitToView();
        } else if (layerLv == StepLevel.LV_2.getVal()) {
            float padLeftx = 0;
            float padTopy = 0;
            if (mBitmap != null) {
                if (x != 0) {
                    padLeftx = x - leftx;
                    if (!(padLeftx >= 0)) {
                        padLeftx = 0;
                    }
                    if (!(mBitmap.getWidth() <= (x + width))) {
                        leftx = leftx * 2;
                    }
                }
                if (y != 0) {
                    padTopy = y - topy;
                    if (!(padTopy >= 0)) {
                        padTopy = 0;
                    }
                    if (!(mBitmap.getHeight() <= (y + height))) {
                        topy = topy * 2;
                    }
                }
            } else {
                leftx = 0;
                topy = 0;
            }
            centerView(padLeftx, padTopy, width + leftx, height + topy, null);
        }

    }

    /**
     * Takes the image to be centred in the view, as fitToView places it: it removes half the spare
     * view space and scales by the smaller document/shown-size ratio. For example in a 1080×1920
     * view with shown size 1080×540 and a 2000×1000 document, a touch at (540,960) becomes
     * (540,270) and then (1000,500). svgDocument must be loaded.
     */
    private PointF toMapCoordinate(PointF point) {

        float padX = getWidth() - bitmapWidth;
        float padY = getHeight() - bitmapHeight;
        float pointX = point.x - padX / 2;
        float pointY = point.y - padY / 2;

        float scaleX = svgDocument.getDocumentWidth() / bitmapWidth;
        float scaleY = svgDocument.getDocumentHeight() / bitmapHeight;
        float newScale = scaleX <= scaleY ? scaleX : scaleY;

        PointF mapCoordinate = new PointF(pointX * newScale, pointY * newScale);
        return mapCoordinate;
    }


    /**
     * Reports the last touch-down point in document coordinates only at level LV_1, with a
     * listener set and no long-press timer pending; the timer is cleared by ACTION_UP or when it
     * fires.
     */
    public void notifyAreaClick() {
        if (layerLv == StepLevel.LV_1.getVal() && mClickListener != null && longPressTimer == null) {
            mClickListener.onAreaClick(toMapCoordinate(touchDownPoint));
        }
    }

    /**
     * Called on the UI thread once a map asset is shown, just before queued tasks are started.
     */
    public interface ImageReadyListener {
        public void onReady();
    }

    /**
     * Called on the thread that called updateLayerLv, with the resulting level.
     */
    public interface LayerLvListener {
        public void onLayerLvChanged(int newLayerLv);
    }

    /**
     * Both callbacks are called only from LongPressTask, so they run on the Timer thread, not the
     * UI thread.
     */
    public interface NavigationListener {
        /**
         * Receives the touch-down point converted to document coordinates.
         */
        public void onTargetSelected(PointF point);

        /**
         * point is the rotated touch in view coordinates, viewOrigin the image's top-left and
         * scale the shown-to-bitmap width ratio.
         */
        public void onNavigate(PointF point, PointF viewOrigin, float scale);
    }

    public interface AreaClickListener {
        /**
         * Receives the touch-down point converted to document coordinates by toMapCoordinate.
         */
        public void onAreaClick(PointF point);
    }

}
