/*
 * Holds a parsed SVG tree, renders it to an Android Picture, and edits that tree in place so map
 * overlays show up in later renders. The static parse methods hand a stream to SVGParser, which
 * fills the document, style sheet, title and description through the protected setters.
 * renderToPicture sizes the image from the root's width, height and viewBox, then replays the tree
 * through SvgRenderer. The place and apply helpers walk down from the root and change hrefs,
 * positions, fills, opacity overrides, point arrays and label text on elements with fixed ids; the
 * render wrappers call one helper and render, so every change stays for later calls.
 */
package com.valbevel.androidsvg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.util.Log;

import com.valbevel.androidsvg.css.StyleRule;
import com.valbevel.androidsvg.css.StyleSheet;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.enums.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Only the parse methods or a subclass create instances, because the constructor is protected.
 * Every apply helper writes into the one shared tree held in document.
 */
public class SVG {

    /**
     * Only placeCar uses this logger, once for each location marker it moves.
     */
    private FileLogger logger = new FileLogger();

    /**
     * Stays null until the parser calls setDocument. renderToPicture and every apply helper read
     * it with no null check, so each of them needs a parsed document first.
     */
    private DocumentElement document = null;
    private String title = "";
    private String description = "";

    /**
     * Stays null until setRenderListener is called; getRenderListener is the only reader.
     */
    private ResourceResolver renderListener = null;
    /**
     * Converts absolute units to pixels in renderToPicture and calculateViewBox, and SvgRenderer
     * also receives it. At 96, 1in becomes 96px, 2.54cm becomes 96px and 72pt becomes 96px.
     */
    private float dpi = 96.0f;

    /**
     * Collects the rules of every sheet passed to addStyleSheet, in one sheet.
     */
    private StyleSheet cssRules = new StyleSheet();
    /**
     * Cache for getElementById. A search that finds nothing is stored as a null value; containsKey
     * is then true, so a later call returns that null without searching again.
     */
    HashMap<String, SvgElement> idMap = new HashMap();

    /**
     * Holds the most recent label task so that only one runs at a time; applyData and
     * applyStyleAndLabels replace it only once it is cancelled or finished.
     */
    LabelTask labelTask;

    protected SVG() {
    }

    /**
     * The caller keeps ownership of the stream; this method does not close it.
     */
    public static SVG parse(InputStream stream) throws SVGException {
        return new SVGParser().parse(stream);
    }

    /**
     * Returns null when the file cannot be opened, for any exception or an OutOfMemoryError. Parse
     * failures still surface as SVGException.
     */
    public static SVG parse(File file) throws SVGException {
        InputStream stream;
        try {
            stream = new FileInputStream(file);
        } catch (Exception ex) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }

        return new SVGParser().parse(stream);
    }

    public static SVG parse(Context context, int resourceId) throws SVGException {
        return parse(context.getResources(), resourceId);
    }

    /**
     * The finally block closes the resource stream whether parsing returns or throws, and it
     * ignores close errors. If openRawResource itself throws, stream is still null and nothing is
     * closed.
     */
    public static SVG parse(Resources resources, int resourceId) throws SVGException {
        InputStream stream = null;
        SVGParser parser = new SVGParser();
        try {
            stream = resources.openRawResource(resourceId);
            return parser.parse(stream);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    public void setRenderListener(ResourceResolver newListener) {
        this.renderListener = newListener;
    }

    /**
     * The pixel size comes from the root's width. If the root has no width, a fixed 512x512 is
     * used and the height and viewBox are ignored. Example at 96 dpi: width 10cm gives 377.95px,
     * and a 200x100 viewBox gives a height of 188.98, so the picture is 378x189.
     */
    public Picture renderToPicture() {
        Length docWidth = document.width;
        float imageWidth;
        float imageHeight;

        // Width units that toPixelsFromDpi does not convert (em, ex, percent) pass through as
        // their raw number.
        if (docWidth != null) {  // Explicit width set
            imageWidth = docWidth.toPixelsFromDpi(dpi);
            ViewBox vb = document.viewBox;
            if (vb != null) {
                // When a viewBox exists, its aspect ratio sets the height and any explicit height
                // is ignored here. calculateViewBox does the opposite.
                imageHeight = imageWidth * vb.height / vb.width;
            } else {
                // With no viewBox, the explicit height is used if there is one; otherwise the
                // image is square.
                imageHeight = (document.height != null) ? document.height.toPixelsFromDpi(dpi) : imageWidth;
            }
        } else {
            imageHeight = imageWidth = 512;
        }
        // Each side is rounded up so that a fractional size such as 188.98 is never cut to 188.
        return renderPicture((int) Math.ceil(imageWidth), (int) Math.ceil(imageHeight));
    }


    /**
     * Records one render pass into a new Picture at exactly the requested size. The view area
     * starts at the origin and matches that size.
     */
    public Picture renderPicture(int widthInPixels, int heightInPixels) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(widthInPixels, heightInPixels);
        ViewBox viewArea = new ViewBox(0, 0, widthInPixels, heightInPixels);
        new SvgRenderer(canvas, viewArea, dpi).render(this, null, null, false);
        // endRecording has to come after render, because the Picture is only finished once
        // recording ends.
        picture.endRecording();
        return picture;
    }

    /**
     * Returns -1 when the root width or height is missing, zero or relative; see calculateViewBox.
     * Throws only when no document has been set.
     */
    public float getDocumentWidth() {
        if (document == null) {
            throw new IllegalArgumentException("SVG document is empty");
        }
        return calculateViewBox(dpi).width;
    }

    public float getDocumentHeight() {
        if (document == null) {
            throw new IllegalArgumentException("SVG document is empty");
        }
        return calculateViewBox(dpi).height;
    }

    protected DocumentElement getDocument() {
        return this.document;
    }

    protected void setDocument(DocumentElement dEle) {
        this.document = dEle;
    }

    /**
     * Only the "#id" form resolves. "#" alone, a bare id and any other syntax give null.
     */
    protected SvgNode getElementByRef(String ref) {
        if (ref == null)
            return null;
        if (ref.length() > 1 && ref.startsWith("#")) {
            return getElementById(ref.substring(1));
        } else {
            return null;
        }
    }

    /**
     * Uses an all -1 box as a "cannot size" result. That happens when the width is missing, zero,
     * percent, em or ex, or when an explicit height is zero or relative. An explicit absolute
     * height wins over the viewBox. Example: width 300px, no height and viewBox 0 0 600 400 gives
     * a height of 300*400/600 = 200.
     */
    private ViewBox calculateViewBox(float dpi) {
        Length docWidth = document.width;
        Length docHeight = document.height;
        float imageWidth;
        float imageHeight;
        ViewBox result = new ViewBox(-1, -1, -1, -1);
        // A width in em, ex or percent has no reference length at this point, so the method gives
        // up instead of guessing.
        if (docWidth != null && !docWidth.isZero()
                && docWidth.unit != Unit2.percent && docWidth.unit != Unit2.em && docWidth.unit != Unit2.ex) {
            imageWidth = docWidth.toPixelsFromDpi(dpi);
            if (docHeight != null) {
                if (docHeight.isZero() || docHeight.unit == Unit2.percent
                        || docHeight.unit == Unit2.em || docHeight.unit == Unit2.ex) {
                    return result;
                }
                imageHeight = docHeight.toPixelsFromDpi(dpi);
            } else {
                if (document.viewBox != null) {
                    imageHeight = imageWidth * document.viewBox.height / document.viewBox.width;
                } else {
                    imageHeight = imageWidth;
                }
            }
            // The box always starts at the origin; the viewBox offsets are not used here.
            result = new ViewBox(0, 0, imageWidth, imageHeight);
        }
        return result;
    }

    protected void addStyleSheet(StyleSheet ss) {
        cssRules.add(ss);
    }

    /**
     * Returns the merged rules of every sheet added so far, which is what the renderer matches
     * against.
     */
    protected List<StyleRule> getCssRules() {
        return cssRules.getRules();
    }

    protected boolean hasCssRules() {
        return !cssRules.isEmpty();
    }

    protected void setTitle(String str) {
        this.title = str;
    }

    protected void setDescription(String str) {
        this.description = str;
    }

    protected ResourceResolver getRenderListener()
    {
        return renderListener;
    }

    /**
     * Checks the root id first, then the cache, then searches depth-first. A null or empty id
     * returns null and is not cached.
     */
    public SvgNode getElementById(String id)
    {
        if (id == null || id.length() == 0)
            return null;

        if (id.equals(document.id))
            return document;
        if (idMap.containsKey(id))
            return idMap.get(id);

        SvgElement result = findElement(document, id);
        // The result is cached even when it is null, so an id that is missing is searched only
        // once.
        idMap.put(id, result);
        return result;
    }

    /**
     * Preorder, depth-first search; the first element in document order with a matching id wins.
     * The cast needs obj to be an SvgElement, which holds for every ElementContainer class
     * declared in this file.
     */
    protected SvgElement findElement(ElementContainer obj, String find)
    {
        SvgElement elem = (SvgElement) obj;
        //父结点符合条件
        if (find.equals(elem.id))
        {
            return elem;
        }

        // 孩子结点
        for (SvgNode child : obj.getChildren())
        {
            // Skips plain nodes such as TextString, which have no id.
            if (!(child instanceof SvgElement))
                continue;
            elem = (SvgElement) child;

            if (find.equals(elem.id))
            {
                return elem;
            }
            if (child instanceof ElementContainer)
            {
                SvgElement innerElem = findElement((ElementContainer) child, find);
                if (innerElem != null)
                {
                    return innerElem;
                }
            }
        }
        return null;
    }

    /**
     * 导航
     */
    public void applyRoute(float currentX, float currentY, String currentBitmap,
                           float searchX, float searchY, List<Class> clazzes, byte[] bitmaps, ArrayList<Float> points, ArrayList<Float> spaces) {
        // Positive current coordinates show car.png on the "location" marker. Otherwise the href
        // is cleared, but the marker still moves. The 40 offset centres the 80x80 icon on the
        // point: (500, 300) puts the image at (460, 260).
        if (currentX > 0 && currentY > 0) {
            placeCar(this.document, "car.png", new Length(currentX - 40), new Length(currentY - 40));
        } else {
            placeCar(this.document, "", new Length(currentX - 40), new Length(currentY - 40));
        }
        // The search marker is shown only with positive coordinates and a non-empty image name.
        // The offsets of 30 and 50 centre its 60x100 box: (200, 400) puts it at (170, 350).
        if (searchX > 0 && searchY > 0 && currentBitmap != null && !"".equals(currentBitmap)) {
            placeSearchCar(this.document, currentBitmap, new Length(searchX - 30), new Length(searchY - 50));
        } else {
            placeSearchCar(this.document, "", new Length(searchX - 30), new Length(searchY - 50));
        }
        // The caller's clazzes choose which elements may be the "navSpace" polyline. Matches are
        // cast to PolylineElement, so the list has to hold only polyline classes.
        applyNavSpace(this.document, clazzes, spaces);
        // The route is drawn as a path here. Only PathElement is passed on, because
        // applyRouteBytes casts each match to PathElement.
        List<Class> clazz = new ArrayList<>();
        clazz.add(PathElement.class);
        // An empty points list is padded in place, so the caller's list holds two -100 entries
        // after the call; the same happens to spaces in applyNavSpace.
        applyRouteBytes(this.document, clazz, bitmaps, points, true);
    }

    public void applyRouteLines(float currentX, float currentY, String currentBitmap,
                                float searchX, float searchY, List<Class> clazzes, ArrayList<Float> points, ArrayList<Float> spaces) {
        // Same marker handling as applyRoute, with the same 40 and 30/50 offsets.
        if (currentX > 0 && currentY > 0) {
            placeCar(this.document, "car.png", new Length(currentX - 40), new Length(currentY - 40));
        } else {
            placeCar(this.document, "", new Length(currentX - 40), new Length(currentY - 40));
        }
        if (searchX > 0 && searchY > 0 && currentBitmap != null && !"".equals(currentBitmap)) {
            placeSearchCar(this.document, currentBitmap, new Length(searchX - 30), new Length(searchY - 50));
        } else {
            placeSearchCar(this.document, "", new Length(searchX - 30), new Length(searchY - 50));
        }
        applyNavSpace(this.document, clazzes, spaces);
        // Unlike applyRoute, the route polyline is found through the caller's clazzes, which
        // therefore has to name polyline classes for both navSpace and navergationLine.
        applyRouteLine(this.document, clazzes, points, true);
    }

    /**
     * The edits made by applyRoute stay in the tree, so later renders still show this route until
     * another call overwrites it.
     */
    public Picture renderRoute(float currentX, float currentY, String currentBitmap,
                               float searchX, float searchY, List<Class> clazzes, byte[] bitmaps, ArrayList<Float> points, ArrayList<Float> spaces) {
        applyRoute(currentX, currentY, currentBitmap, searchX, searchY, clazzes, bitmaps, points, spaces);
        return renderToPicture();
    }

    public Picture renderRouteLines(float currentX, float currentY, String currentBitmap,
                                    float searchX, float searchY, List<Class> clazzes, ArrayList<Float> points, ArrayList<Float> spaces) {
        applyRouteLines(currentX, currentY, currentBitmap, searchX, searchY, clazzes, points, spaces);
        return renderToPicture();
    }

    /**
     * Reads x.value directly and ignores its unit, then shifts by 40 to centre the 80x80 icon.
     */
    public Picture renderCar(Length x, Length y) {
        placeCar(this.document, "car.png", new Length(x.value - 40), new Length(y.value - 40));
        return renderToPicture();
    }

    /**
     * Uses the same "location" marker as renderCar, so the walker icon replaces the car icon.
     */
    public Picture renderWalker(Length x, Length y) {
        placeCar(this.document, "walker.png", new Length(x.value - 40), new Length(y.value - 40));
        return renderToPicture();
    }

    /**
     * Puts the lane image into the search marker slot, with the search marker's 30/50 centring
     * offsets.
     */
    public Picture renderLane(Length x, Length y) {
        placeSearchCar(this.document, "lane.png", new Length(x.value - 30), new Length(y.value - 50));
        return renderToPicture();
    }

    /**
     * Clears only the search marker's image and moves it to (0, 0); the "location" marker keeps
     * its state.
     */
    public Picture renderNoLocation() {
        placeSearchCar(this.document, "", new Length(0), new Length(0));
        return renderToPicture();
    }

    public Picture renderSearchCar(String currentBitmap, Length x, Length y) {
        placeSearchCar(this.document, currentBitmap, new Length(x.value - 30), new Length(y.value - 50));
        return renderToPicture();
    }

    /**
     * Recurses only into groups whose exact class is GroupElement and whose id contains "_main";
     * subclasses such as AnchorElement are not entered. The exact-class test likewise skips
     * subclasses of ImageElement.
     */
    private void placeCar(ElementContainer ec, String currentBitmap, Length x, Length y) {
        for (SvgNode child : ec.getChildren()) {
            if (child.getClass() == ImageElement.class) {
                ImageElement ie = (ImageElement) child;
                if (ie.id != null && ie.id.equals("location")) {
                    logger.writeLogFile(LogLevel.I.getVal(), "更換目前位置 x：" + x.floatValue() + " y：" + y.floatValue());
                    ie.href = currentBitmap;
                    ie.x = x;
                    ie.y = y;
                    ie.width = new Length(80);
                    ie.height = new Length(80);
                    // Stops scanning this container after the first "location" marker; any later
                    // siblings, including "_main" groups after it, are not visited.
                    break;
                }
            }
            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    if (g.id != null && g.id.indexOf("_main") != -1)
                        placeCar((ElementContainer) child, currentBitmap, x, y);
                }
            }
        }
    }

    /**
     * Mirrors placeCar for the "searchCarLocation" marker. It uses a fixed 60x100 size and the
     * same "_main" group recursion.
     */
    private void placeSearchCar(ElementContainer ec, String currentBitmap, Length x, Length y) {
        for (SvgNode child : ec.getChildren()) {
            if (child.getClass() == ImageElement.class) {
                ImageElement ie = (ImageElement) child;
                if (ie.id != null && ie.id.equals("searchCarLocation")) {
                    ie.href = currentBitmap;
                    ie.x = x;
                    ie.y = y;
                    ie.width = new Length(60);
                    ie.height = new Length(100);
                    break;
                }
            }

            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    if (g.id != null && g.id.indexOf("_main") != -1)
                        placeSearchCar((ElementContainer) child, currentBitmap, x, y);
                }
            }
        }
    }

    /**
     * Changes the tree without rendering. renderSpaces or any other render call shows the result
     * later.
     */
    public void updateSpaces(List<Class> clazzes, Map<String, Integer> spaces, float alpha) {
        applySpaces(this.document, clazzes, spaces, alpha);
    }

    public Picture renderSpaces(List<Class> clazzes, Map<String, Integer> spaces, float alpha) {
        updateSpaces(clazzes,spaces,alpha);
        return renderToPicture();
    }

    /**
     * The spaces map goes from an id fragment to a colour int. An element's exact class must be in
     * clazzes and its id must contain "p_". It gets the colour of the first key that is a
     * substring of its id; the colour is written into its own style, and alpha goes into a fresh
     * overrideStyle.
     */
    private void applySpaces(ElementContainer ec, List<Class> clazzes, Map<String, Integer> spaces, float alpha) {
        for (SvgNode child : ec.getChildren()) {
            for (int i = 0; i < clazzes.size(); i++) {
                if (child.getClass() == clazzes.get(i)) {
                    GraphicsElement ge = (GraphicsElement) child;
                    // Matches are cast to GraphicsElement, so clazzes has to list shape classes
                    // only.
                    if (ge.id != null && ge.id.indexOf("p_") != -1) {
                        boolean isBreak = false;
                        // Keys are tested as substrings in HashMap order. When both "p_1" and
                        // "p_12" are keys, which one colours "p_12" depends on that order.
                        for (String key : spaces.keySet()) {
                            if (ge.id.indexOf(key) != -1) {
                                // Only the fill value changes; the style's flags keep what the
                                // parser set.
                                ge.style.fill = new ColorValue(spaces.get(key));
                                Style overStyle = new Style();
                                overStyle.opacity = alpha;
                                overStyle.flags = Style.SPECIFIED_OPACITY;
                                ge.overrideStyle = overStyle;
                                isBreak = true;
                                // The inner break ends the key search; isBreak then ends the class
                                // loop, so each element is coloured once.
                                break;
                            }
                        }
                        if (isBreak) {
                            break;
                        }
                    }
                }
            }

            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    // Besides "_main" groups, this also enters a group whose id is exactly "p",
                    // which applyStyleAndLabels passes in directly.
                    if (g.id != null && (g.id.indexOf("_main") != -1||g.id.equals("p")))
                        applySpaces((ElementContainer) child, clazzes, spaces, alpha);
                }
            }
        }
    }

    public Picture renderStyled(Map<String, Map> map, List<Class> clazzes, Map<String, Integer> spaces, float alpha) {
        applyStyleAndLabels(this.document, map, clazzes, spaces, alpha);
        return renderToPicture();
    }

    /**
     * Passes null clazzes and spaces, so the "p" group branch in applyStyleAndLabels is skipped
     * and only fills and labels change.
     */
    public Picture renderData(Map<String, Map> map) {
        applyStyleAndLabels(this.document, map, null, null, 1.0f);
        return renderToPicture();
    }

    /**
     * Does in one tree walk what applyRoute and applySpaces do separately, and also starts the
     * label task.
     */
    public void updateData(Map<String, Map> map, float currentX, float currentY, String currentBitmap,
                           float searchX, float searchY, ArrayList<Float> points, ArrayList<Float> spaces, float walkerX, float walkerY) {
        applyData(this.document, map, currentX, currentY, currentBitmap, searchX, searchY, points, spaces, walkerX, walkerY);
    }

    /**
     * The map goes from an element id to an inner map. A rect whose id equals a key needs "color"
     * and "alpha" entries, because both are read with toString. The first key that matches a rect
     * sets its fill and an opacity override.
     */
    private void applyData(ElementContainer ec, Map<String, Map> map, float currentX, float currentY, String currentBitmap,
                           float searchX, float searchY, ArrayList<Float> points, ArrayList<Float> spaces, float walkerX, float walkerY) {
        for (SvgNode child : ec.getChildren()) {
            if (child.getClass() == RectElement.class) {
                RectElement re = (RectElement) child;
                if (re.id != null) {
                    for (String key : map.keySet()) {
                        if (re.id.equals(key)) {
                            // Assigning flags replaces every bit the parser set for this style,
                            // leaving only the fill bit.
                            re.style.fill = new ColorValue(ToolUtils.parseInteger(map.get(key).get("color").toString()));
                            re.style.flags = Style.SPECIFIED_FILL;
                            Style overStyle = new Style();
                            // Opacity goes into a separate override style, so the element's own
                            // opacity stays unchanged.
                            overStyle.opacity = ToolUtils.parseFloatOrZero(map.get(key).get("alpha").toString());
                            overStyle.flags = Style.SPECIFIED_OPACITY;
                            re.overrideStyle = overStyle;
                            break;
                        }
                    }
                }
            }
            if (child.getClass() == ImageElement.class) {
                ImageElement ie = (ImageElement) child;
                // The marker always moves to the current point. Its image follows a priority
                // order: car when the current coordinates are positive, otherwise walker when the
                // walker coordinates are positive, otherwise no image.
                if (ie.id != null && ie.id.equals("location")) {
                    ie.x = new Length(currentX - 40);
                    ie.y = new Length(currentY - 40);
                    ie.width = new Length(80);
                    ie.height = new Length(80);
                    if (currentX > 0 && currentY > 0) {
                        ie.href = "car.png";
                    } else if (walkerX > 0 && walkerY > 0) {
                        ie.href = "walker.png";
                    } else {
                        ie.href = "";
                    }
                }

            }
            if (child.getClass() == ImageElement.class) {
                ImageElement ie = (ImageElement) child;
                if (ie.id != null && ie.id.equals("searchCarLocation")) {
                    // When the search marker is hidden, only its href is cleared; its last
                    // position and size stay.
                    if (searchX > 0 && searchY > 0 && currentBitmap != null && !"".equals(currentBitmap)) {
                        ie.x = new Length(searchX - 30);
                        ie.y = new Length(searchY - 50);
                        ie.width = new Length(60);
                        ie.height = new Length(100);
                        ie.href = currentBitmap;
                    } else {
                        ie.href = "";
                    }
                }
            }
            if (child.getClass() == PolylineElement.class) {
                PolylineElement pe = (PolylineElement) child;
                if (pe.id != null && pe.id.equals("navSpace")) {
                    // Points are flat x,y pairs: [10, 20, 30, 40] is two vertices. An empty list
                    // gets (-100, -100) appended in place, so the caller's list changes and the
                    // polyline still has one vertex.
                    int size = spaces.size();
                    if (size == 0) {
                        size = 2;
                        spaces.add((float) -100);
                        spaces.add((float) -100);
                    }
                    float result[] = new float[size];
                    for (int i = 0; i < size; i++) {
                        result[i] = spaces.get(i);
                    }
                    pe.points = result;
                }
            }
            if (child.getClass() == PolylineElement.class) {
                PolylineElement pe = (PolylineElement) child;
                // Same padding rule as navSpace. The route polyline always gets the "#arrow"
                // marker on this path.
                if (pe.id != null && pe.id.equals("navergationLine")) {
                    int size = points.size();
                    if (size == 0) {
                        size = 2;
                        points.add((float) -100);
                        points.add((float) -100);
                    }
                    float result[] = new float[size];
                    for (int i = 0; i < size; i++) {
                        result[i] = points.get(i);
                    }
                    pe.points = result;
                    pe.style.markerArrow = "#arrow";
                }
            }

            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    if (g.id != null) {
                        // Descends into "_main" groups and a group with id exactly "a". A group
                        // "a_number" is handed to the label task instead of being walked here.
                        if (g.id.indexOf("_main") != -1 || g.id.equals("a")) {
                            applyData((ElementContainer) child, map, currentX, currentY, currentBitmap, searchX, searchY, points, spaces, walkerX, walkerY);
                        } else if (g.id.equals("a_number")) {
                            // If a task is still pending or running, the labels for this call are
                            // dropped, not queued.
                            if (labelTask == null || labelTask.isCancelled() || labelTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                                labelTask = new LabelTask((ElementContainer) child, map);
                                // Passing a String[] makes the varargs array itself a String[], so
                                // the cast in doInBackground succeeds. With no argument Java would
                                // build an Object[] and that cast would fail.
                                labelTask.executeOnExecutor(AppConfig.executor, new String[0]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A reduced applyData: rect fills, labels, and space colours on a group "p" when spaces is
     * non-null. Markers and polylines are not touched.
     */
    private void applyStyleAndLabels(ElementContainer ec, Map<String, Map> map, List<Class> clazzes, Map<String, Integer> spaces, float alpha) {
        for (SvgNode child : ec.getChildren()) {
            if (child.getClass() == RectElement.class) {
                RectElement re = (RectElement) child;
                if (re.id != null) {
                    for (String key : map.keySet()) {
                        if (re.id.equals(key)) {
                            re.style.fill = new ColorValue(ToolUtils.parseInteger(map.get(key).get("color").toString()));
                            re.style.flags = Style.SPECIFIED_FILL;
                            Style overStyle = new Style();
                            overStyle.opacity = ToolUtils.parseFloatOrZero(map.get(key).get("alpha").toString());
                            overStyle.flags = Style.SPECIFIED_OPACITY;
                            re.overrideStyle = overStyle;
                            break;
                        }
                    }
                }
            }
            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    if (g.id != null) {
                        if (g.id.indexOf("_main") != -1 || g.id.equals("a")) {
                            applyStyleAndLabels((ElementContainer) child, map, clazzes, spaces, alpha);
                        } else if (g.id.equals("a_number")) {
                            if (labelTask == null || labelTask.isCancelled() || labelTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                                labelTask = new LabelTask((ElementContainer) child, map);
                                labelTask.executeOnExecutor(AppConfig.executor, new String[0]);
                            }
                        } else if (g.id.equals("p")) {
                            // A null spaces map, as passed by renderData, skips the space colours.
                            if (spaces != null) {
                                applySpaces((ElementContainer) child, clazzes, spaces, alpha);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The route is a PathBuilder built straight from verbs and flat points. Each verb consumes
     * floats in order: 0 takes 2, 1 takes 2, 2 takes 6, 3 takes 4, 4 to 7 take 5, and 8 takes
     * none. Example: verbs {0,1,1} and points [0,0,10,0,10,10] draw M0,0 L10,0 L10,10.
     */
    private void applyRouteBytes(ElementContainer ec, List<Class> clazzes, byte[] verbs, ArrayList<Float> points, boolean showArrow) {
        int size = points.size();
        // An empty route becomes a single move to (-100, -100): a verb 0 replaces whatever verbs
        // the caller passed, and the caller's list gets two entries.
        if (size == 0) {
            points.add((float) -100);
            points.add((float) -100);
            size = points.size();
            verbs = new byte[]{0};
        }
        float result[] = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = points.get(i);
        }
        for (SvgNode child : ec.getChildren()) {
            for (int i = 0; i < clazzes.size(); i++) {
                if (child.getClass() == clazzes.get(i)) {
                    PathElement pe = (PathElement) child;
                    if (pe.id != null && pe.id.equals("navergationLine")) {
                        // Writes PathBuilder's private fields directly; Java allows this because
                        // both classes are nested in SVG. pointIndex and verbCount set the replay
                        // lengths, not the array sizes.
                        PathBuilder path = new PathBuilder();
                        path.points = result;
                        path.pointIndex = size;
                        path.verbs = verbs;
                        path.verbCount = verbs.length;
                        pe.path = path;
                        // Both callers pass true, so this path always sets the "#arrow" marker;
                        // false would clear it.
                        if (showArrow) {
                            pe.style.markerArrow = "#arrow";
                            break;
                        }
                        pe.style.markerArrow = null;
                        break;
                    }
                }
            }

            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    if (g.id != null && g.id.indexOf("_main") != -1)
                        applyRouteBytes((ElementContainer) child, clazzes, verbs, points, showArrow);
                }
            }
        }
    }

    private void applyRouteLine(ElementContainer ec, List<Class> clazzes, ArrayList<Float> points, boolean showArrow) {
        // Does the same as applyRouteBytes for a polyline route; an empty list is padded to one
        // vertex at (-100, -100).
        int size = points.size();
        if (size == 0) {
            points.add((float) -100);
            points.add((float) -100);
            size = points.size();
        }
        float result[] = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = points.get(i);
        }
        for (SvgNode child : ec.getChildren()) {
            for (int i = 0; i < clazzes.size(); i++) {
                if (child.getClass() == clazzes.get(i)) {
                    PolylineElement pe = (PolylineElement) child;
                    // Matches are cast to PolylineElement, so any class in clazzes that reaches
                    // this id has to be a polyline or polygon.
                    if (pe.id != null && pe.id.equals("navergationLine")) {
                        pe.points = result;
                        if (showArrow) {
                            pe.style.markerArrow = "#arrow";
                            break;
                        }
                        pe.style.markerArrow = null;
                        break;
                    }
                }
            }

            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    if (g.id != null && g.id.indexOf("_main") != -1)
                        applyRouteLine((ElementContainer) child, clazzes, points, showArrow);
                }
            }
        }
    }

    private void applyNavSpace(ElementContainer ec, List<Class> clazzes, ArrayList<Float> spaces) {
        // The padding happens before any recursion, so nested calls receive a list that is already
        // non-empty and reuse the same values.
        int size = spaces.size();
        if (size == 0) {
            spaces.add((float) -100);
            spaces.add((float) -100);
            size = spaces.size();
        }
        float result[] = new float[size];
        for (int i = 0; i < size; i++) {
            result[i] = spaces.get(i);
        }
        for (SvgNode child : ec.getChildren()) {
            for (int i = 0; i < clazzes.size(); i++) {
                if (child.getClass() == clazzes.get(i)) {
                    PolylineElement pe = (PolylineElement) child;
                    if (pe.id != null && pe.id.equals("navSpace")) {
                        pe.points = result;
                        break;
                    }
                }
            }

            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    if (g.id != null && g.id.indexOf("_main") != -1)
                        applyNavSpace((ElementContainer) child, clazzes, spaces);
                }
            }
        }
    }

    /**
     * A raw AsyncTask. doInBackground runs buildLabels on the executor thread, then onPostExecute
     * hands the result to onLabelsBuilt on the main thread. group and data are fixed when the task
     * is built.
     */
    private class LabelTask extends AsyncTask {

        ElementContainer group;
        Map<String, Map> data;

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast relies on the String[] that applyData and applyStyleAndLabels pass; the
            // params themselves are not used.
            return buildLabels((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onLabelsBuilt((Picture) o);
        }

        public LabelTask(ElementContainer group, Map<String, Map> data) {
            this.group = group;
            this.data = data;
        }

        /**
         * Has two modes. If the group already has children, the text of the matching labels is
         * updated. If it is empty, two labels are built for each key that has a "space" entry, and
         * the group's list is replaced at the end.
         */
        protected Picture buildLabels(String... params) {
            if (group.getChildren().size() > 0) {
                for (String key : data.keySet()) {
                    String value = "";
                    // A label shows the "space" value only when it parses to a positive integer,
                    // so "12" shows 12 while "0" or a missing value shows an empty string.
                    if (data.get(key).get("space") != null && ToolUtils.parseInteger(data.get(key).get("space").toString()) > 0) {
                        value = data.get(key).get("space").toString();
                    }
                    int count = 0;
                    // Finds labels by exact id, either key or key + "_s". Each matching
                    // TextElement's first child is cast to TextString, which is the layout the
                    // build branch below creates.
                    for (int i = 0; i < group.getChildren().size(); i++) {
                        if (group.getChildren().get(i).getClass() == TextElement.class
                                && ((TextElement) group.getChildren().get(i)).id.equals(key)) {
                            TextString textString = ((TextString) ((TextElement) group.getChildren().get(i)).getChildren().get(0));
                            textString.text = value;
                            count++;
                        }
                        if (group.getChildren().get(i).getClass() == TextElement.class
                                && ((TextElement) group.getChildren().get(i)).id.equals(key + "_s")) {
                            TextString textString = ((TextString) ((TextElement) group.getChildren().get(i)).getChildren().get(0));
                            textString.text = value;
                            count++;
                        }
                        // both labels of a key share one TextString, so one hit updates both
                        if (count == 1) {
                            break;
                        }
                    }
                }
            } else {
                // Builds on a copy of the children and swaps it in with one assignment at the end,
                // so the group's own list is not appended to while labels are built.
                List<SvgNode> labels = new ArrayList<>(group.getChildren());
                for (String key : data.keySet()) {
                    // Keys without a "space" entry get no labels. Each key that does get them
                    // needs "x", "y", "w" and "h" entries, all read with toString.
                    if (data.get(key).get("space") != null) {
                        String value = "";
                        if (ToolUtils.parseInteger(data.get(key).get("space").toString()) > 0) {
                            value = data.get(key).get("space").toString();
                        }

                        // The "_s" label is black, with the fill fallback and a 2px stroke. It
                        // comes first in the list, so the white label after it is drawn on top.
                        TextElement text1 = new TextElement();
                        text1.id = key + "_s";
                        Style textStyle = new Style();
                        textStyle.fill = new ColorValue(0xff000000);
                        textStyle.textAnchor = Style.TextAnchor.Middle;
                        textStyle.opacity = 1f;
                        List<String> font = new ArrayList<>();
                        font.add("PingFangTC-Semibold");
                        font.add("PingFang TC");
                        textStyle.fontFamily = font;
                        textStyle.fontSize = new Length(80, Unit2.px);
                        textStyle.fillFallback = new ColorValue(0xffffffff);
                        textStyle.strokeWidth = new Length(2, Unit2.px);
                        textStyle.fontWeight = 500;
                        // Style flag bits are given as a raw mask; the two labels use different
                        // masks.
                        textStyle.flags = 319493L;

                        text1.style = textStyle;
                        List<Length> x = new ArrayList<>();
                        List<Length> y = new ArrayList<>();
                        // Centred on the rect and then nudged. For x=100, w=40, y=200 and h=60,
                        // this label sits at (123.2, 260.3) and the white one at (120, 255), about
                        // 3px right and 5px down.
                        x.add(new Length(ToolUtils.parseFloatOrZero(data.get(key).get("x").toString()) + (ToolUtils.parseFloatOrZero(data.get(key).get("w").toString()) / 2) + 3.2f, Unit2.px));
                        y.add(new Length(ToolUtils.parseFloatOrZero(data.get(key).get("y").toString()) + (ToolUtils.parseFloatOrZero(data.get(key).get("h").toString()) / 2) + 30.3f, Unit2.px));
                        text1.x = x;
                        text1.y = y;

                        TextElement text2 = new TextElement();
                        text2.id = key;
                        Style text2Style = new Style();
                        text2Style.fill = new ColorValue(0xffffffff);
                        text2Style.textAnchor = Style.TextAnchor.Middle;
                        text2Style.opacity = 1f;
                        List<String> font2 = new ArrayList<>();
                        font2.add("PingFangTC-Semibold");
                        font2.add("PingFang TC");
                        text2Style.fontFamily = font2;
                        text2Style.fontSize = new Length(80, Unit2.px);
                        text2Style.fontWeight = 500;
                        text2Style.fillFallback = new ColorValue(0xffffffff);
                        text2Style.strokeWidth = new Length(2, Unit2.px);
                        text2Style.flags = 319533L;

                        text2.style = text2Style;
                        x = new ArrayList<>();
                        y = new ArrayList<>();
                        x.add(new Length(ToolUtils.parseFloatOrZero(data.get(key).get("x").toString()) + (ToolUtils.parseFloatOrZero(data.get(key).get("w").toString()) / 2), Unit2.px));
                        y.add(new Length(ToolUtils.parseFloatOrZero(data.get(key).get("y").toString()) + (ToolUtils.parseFloatOrZero(data.get(key).get("h").toString()) / 2) + 25, Unit2.px));
                        text2.x = x;
                        text2.y = y;

                        // TextString implements TextChild, so TextBase.addChild accepts it and the
                        // catch only meets the checked-exception rule.
                        TextString text = new TextString(value);
                        try {
                            text1.addChild(text);
                            labels.add(text1);
                            text2.addChild(text);
                            labels.add(text2);
                        } catch (SAXException e) {
                            Log.i("AndroidSVG", "==>" + e.getMessage());
                        }
                    }
                }
                ((StyledContainer) group).children = labels;
            }
            // Always returns null, so onLabelsBuilt receives null in both modes.
            return null;
        }

        /**
         * Empty hook on the main thread; all the work has already been done on the tree.
         */
        protected void onLabelsBuilt(Picture picture) {

        }

    }

    /**
     * Overwrites the fill of every "p_" rect and polygon reached, then renders; the colour stays
     * for later renders.
     */
    public Picture renderTinted(ColorValue colorValue) {
        applyColor(this.document, colorValue);
        return renderToPicture();
    }

    /**
     * The same ColorValue instance becomes the fill of every matching element, so changing its rgb
     * later recolours all of them.
     */
    private void applyColor(ElementContainer ec, ColorValue colorValue) {
        for (SvgNode child : ec.getChildren()) {
            // Exact class checks: a PolylineElement is not tinted here, but its PolygonElement
            // subclass is.
            if (child.getClass() == RectElement.class || child.getClass() == PolygonElement.class) {
                GraphicsElement ge = (GraphicsElement) child;
                if (ge.id != null && ge.id.indexOf("p_") != -1) {
                    ge.style.fill = colorValue;
                    Style overStyle = new Style();
                    overStyle.opacity = 1f;
                    overStyle.flags = Style.SPECIFIED_OPACITY;
                    ge.overrideStyle = overStyle;
                }
            }
            // Enters "_main" groups and a group whose id is exactly "p", the same ones applySpaces
            // visits.
            if (child instanceof ElementContainer) {
                if (child.getClass() == GroupElement.class) {
                    GroupElement g = (GroupElement) child;
                    if (g.id != null && (g.id.indexOf("_main") != -1 || g.id.equals("p")))
                        applyColor((ElementContainer) child, colorValue);
                }
            }
        }
    }

    /**
     * Base of every tree node. toString gives the simple class name, which the SAXException
     * messages in addChild use.
     */
    public static class SvgNode {
        public SVG svg;

        public ElementContainer parent;

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    /**
     * Gives the walkers one child list to iterate over, whatever the node type. addChild may
     * reject nodes by throwing SAXException.
     */
    protected static interface ElementContainer {
        void addChild(SvgNode elem) throws SAXException;

        List<SvgNode> getChildren();
    }

    /**
     * Two style slots: the apply helpers write fills into style and put opacity in a fresh
     * overrideStyle, leaving the rest of the element's style as it is.
     */
    protected static class SvgElement extends SvgNode {
        public String id = null;
        public Boolean hidden = null;
        public Style style = null;
        public Style overrideStyle = null;
        public List<String> classNames = null;
    }

    /**
     * Adds a viewBox to an element; the sizing code reads the root's viewBox.
     */
    protected static class StyleHolder extends SvgElement {
        public ViewBox viewBox = null;
    }

    /**
     * Holds the conditional-processing attributes that a switch-style choice can test.
     */
    protected static interface SvgConditional {
        void setRequiredFeatures(Set<String> features);

        Set<String> getRequiredFeatures();

        void setSystemLanguage(String langs);

        String getSystemLanguage();

        void setRequiredExtensions(Set<String> features);

        Set<String> getRequiredExtensions();

        void setRequiredFormats(Set<String> mimeTypes);

        Set<String> getRequiredFormats();

        void setRequiredFonts(Set<String> fonts);

        Set<String> getRequiredFonts();
    }

    /**
     * Conditional attributes for leaf elements, which hold no children.
     */
    protected static class StyledBase extends StyleHolder implements SvgConditional {
        public Set<String> requiredFeatures = null;
        public String systemLanguage = null;
        public Set<String> requiredExtensions = null;
        public Set<String> requiredFormats = null;
        public Set<String> requiredFonts = null;

        public void setRequiredFeatures(Set<String> features) {
            this.requiredFeatures = features;
        }

        public Set<String> getRequiredFeatures() {
            return requiredFeatures;
        }

        public void setSystemLanguage(String systemLanguage) {
            this.systemLanguage = systemLanguage;
        }

        public String getSystemLanguage() {
            return systemLanguage;
        }

        public void setRequiredExtensions(Set<String> requiredExtensions) {
            this.requiredExtensions = requiredExtensions;
        }

        public Set<String> getRequiredExtensions() {
            return requiredExtensions;
        }

        public void setRequiredFormats(Set<String> requiredFormats) {
            this.requiredFormats = requiredFormats;
        }

        public Set<String> getRequiredFormats() {
            return requiredFormats;
        }

        public void setRequiredFonts(Set<String> requiredFonts) {
            this.requiredFonts = requiredFonts;
        }

        public Set<String> getRequiredFonts() {
            return requiredFonts;
        }
    }

    /**
     * children is public and mutable; buildLabels swaps in a whole new list by assigning to it.
     */
    protected static class StyledContainer extends StyleHolder implements SvgConditional, ElementContainer {
        public List<SvgNode> children = new ArrayList<>();
        public Set<String> requiredFeatures = null;
        public String systemLanguage = null;
        public Set<String> requiredExtensions = null;
        public Set<String> requiredFormats = null;
        public Set<String> requiredFonts = null;

        @Override
        public List<SvgNode> getChildren() {
            return children;
        }

        @Override
        public void addChild(SvgNode elem) throws SAXException {
            children.add(elem);
        }

        public void setRequiredFeatures(Set<String> features) {
            this.requiredFeatures = features;
        }

        public Set<String> getRequiredFeatures() {
            return requiredFeatures;
        }

        public void setSystemLanguage(String systemLanguage) {
            this.systemLanguage = systemLanguage;
        }

        public String getSystemLanguage() {
            return systemLanguage;
        }

        public Set<String> getRequiredExtensions() {
            return null;
        }

        public void setRequiredExtensions(Set<String> requiredExtensions) {
            this.requiredExtensions = requiredExtensions;
        }

        public void setRequiredFormats(Set<String> requiredFormats) {
            this.requiredFormats = requiredFormats;
        }

        public Set<String> getRequiredFormats() {
            return requiredFormats;
        }

        public void setRequiredFonts(Set<String> requiredFonts) {
            this.requiredFonts = requiredFonts;
        }

        public Set<String> getRequiredFonts() {
            return requiredFonts;
        }
    }

    /**
     * The apply helpers recurse only into nodes of exactly this class, so its subclasses (clip
     * paths, anchors, switches, foreign objects) are never entered.
     */
    protected static class GroupElement extends StyledContainer implements Transformable {
        public Matrix transform;

        public void setTransform(Matrix m) {
            transform = m;
        }
    }

    /**
     * A group that can also be painted; marked only through the Paintable interface.
     */
    protected static class ClipPathElement extends GroupElement implements Paintable {
    }

    /**
     * Base for shapes with their own transform; applySpaces and applyColor cast matches to this
     * type.
     */
    protected abstract static class GraphicsElement extends StyledBase implements Transformable {
        public Matrix transform;

        public void setTransform(Matrix m) {
            transform = m;
        }
    }

    protected static interface Transformable {
        void setTransform(Matrix matrix);
    }

    protected static interface Paintable {
    }

    /**
     * Root element. Only width, height and the inherited viewBox feed the picture size in this
     * class.
     */
    protected static class DocumentElement extends ViewBoxElement {
        public Length left;
        public Length top;
        public Length width;
        public Length height;
        public String version;
    }

    public static class RectElement extends GraphicsElement {
        public Length x;
        public Length y;
        public Length width;
        public Length height;
        public Length rx;
        public Length ry;
    }

    protected static class CircleElement extends GraphicsElement {
        public Length cx;
        public Length cy;
        public Length r;
    }

    protected static class EllipseElement extends GraphicsElement {
        public Length cx;
        public Length cy;
        public Length rx;
        public Length ry;
    }

    protected static class LineElement extends GraphicsElement {
        public Length x1;
        public Length y1;
        public Length x2;
        public Length y2;
    }

    /**
     * points is a flat array of x,y pairs; the apply helpers replace the whole array.
     */
    protected static class PolylineElement extends GraphicsElement {
        public float[] points;
    }

    /**
     * A subclass of PolylineElement, so the exact-class checks tell the two apart while casts to
     * PolylineElement accept both.
     */
    public static class PolygonElement extends PolylineElement {
    }

    protected static interface TextChild {
        TextRoot getTextRoot();
    }

    protected static interface TextRoot {
    }

    protected static class TextBase extends StyledContainer {
        @Override
        public void addChild(SvgNode elem) throws SAXException {
            // Only TextChild nodes (spans, strings, paths, text nodes) may go inside text;
            // anything else makes the parse fail.
            if (!(elem instanceof TextChild))
                throw new SAXException("Text content elements cannot contain " + elem + " elements.");
            children.add(elem);
        }
    }

    protected static class TextContainer extends TextBase {
        public List<Length> x;
        public List<Length> y;
        public List<Length> dx;
        public List<Length> dy;
    }

    /**
     * The text root that TextChild nodes point back to; the label task creates and matches these
     * by id.
     */
    protected static class TextElement extends TextContainer implements
            TextRoot, Transformable {
        public Matrix transform;

        public void setTransform(Matrix m) {
            transform = m;
        }
    }

    protected static class TextSpan extends TextContainer implements TextChild {
        private TextRoot textRoot;


        public void setTextRoot(TextRoot obj) {
            this.textRoot = obj;
        }

        @Override
        public TextRoot getTextRoot() {
            return textRoot;
        }
    }

    protected static class TextString extends SvgNode implements TextChild {
        private TextRoot textRoot;
        /**
         * Mutable; buildLabels overwrites it to change a label without rebuilding the tree.
         */
        public String text;

        public TextString(String str) {
            this.text = str;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " '" + text + "'";
        }

        @Override
        public TextRoot getTextRoot() {
            return textRoot;
        }
    }

    protected static class TextPathElement extends TextBase implements
            TextChild {
        public String href;
        private TextRoot textRoot;


        public void setTextRoot(TextRoot obj) {
            this.textRoot = obj;
        }

        @Override
        public TextRoot getTextRoot() {
            return textRoot;
        }
    }

    protected static class TextNode extends TextBase implements TextChild {
        private TextRoot textRoot;
        public String name;
        public Length rotation;

        public void setTextRoot(TextRoot obj) {
            this.textRoot = obj;
        }

        @Override
        public TextRoot getTextRoot() {
            return textRoot;
        }
    }

    protected static class AnchorElement extends GroupElement {
    }

    /**
     * Records a path as a byte verb list plus flat float operands and grows both arrays by
     * doubling. replayTo later feeds them back to any PathHandler in recorded order.
     */
    public static class PathBuilder implements PathHandler {
        private static final byte PATH_MOVETO = 0;
        private static final byte PATH_LINETO = 1;
        private static final byte PATH_CUBICTO = 2;
        private static final byte PATH_QUADTO = 3;
        private static final byte PATH_ARCTO = 4;
        /**
         * Close is 8 so it stays clear of the arc range. Arc verbs are 4 combined with the large
         * (2) and sweep (1) bits, giving 4 to 7; large plus sweep gives 7.
         */
        private static final byte PATH_CLOSE = 8;
        // flag bits combined with PATH_ARCTO
        private static final byte PATH_ARCTO_LARGE_ARC = 2;
        private static final byte PATH_ARCTO_SWEEP = 1;

        private int verbCount = 0;
        private int pointIndex = 0;
        /**
         * Starts with 8 verbs and 16 floats; the arrays are larger than the counts whenever growth
         * has occurred.
         */
        private byte[] verbs = new byte[8];
        private float[] points = new float[16];

        public boolean isEmpty() {
            return (verbCount == 0);
        }

        /**
         * Doubles when full, so 8 slots become 16 on the ninth verb.
         */
        private void addVerb(byte v) {
            final int cap = verbs.length;
            if (verbCount == cap) {
                byte[] tmp = new byte[2 * cap];
                System.arraycopy(verbs, 0, tmp, 0, cap);
                verbs = tmp;
            }
            verbs[verbCount++] = v;
        }

        /**
         * Grows only once, to twice the capacity. That is enough while n is not above the
         * capacity, which the default 16-float start ensures for the 2 to 6 floats each call adds.
         */
        private void ensurePointCapacity(int n) {
            final int capNeeded = pointIndex + n;
            final int cap = points.length;
            if (cap < capNeeded) {
                float[] tmp = new float[2 * cap];
                System.arraycopy(points, 0, tmp, 0, cap);
                points = tmp;
            }
        }

        @Override
        public void moveTo(float x, float y) {
            addVerb(PATH_MOVETO);
            ensurePointCapacity(2);
            points[pointIndex++] = x;
            points[pointIndex++] = y;
        }

        @Override
        public void lineTo(float x, float y) {
            addVerb(PATH_LINETO);
            ensurePointCapacity(2);
            points[pointIndex++] = x;
            points[pointIndex++] = y;
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            addVerb(PATH_CUBICTO);
            ensurePointCapacity(6);
            points[pointIndex++] = x1;
            points[pointIndex++] = y1;
            points[pointIndex++] = x2;
            points[pointIndex++] = y2;
            points[pointIndex++] = x3;
            points[pointIndex++] = y3;
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            addVerb(PATH_QUADTO);
            ensurePointCapacity(4);
            points[pointIndex++] = x1;
            points[pointIndex++] = y1;
            points[pointIndex++] = x2;
            points[pointIndex++] = y2;
        }

        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
            // Example: an arc with largeArcFlag true and sweepFlag false records 4 | 2 = 6.
            byte thisVerb = PATH_ARCTO;
            if (largeArcFlag) thisVerb |= PATH_ARCTO_LARGE_ARC;
            if (sweepFlag) thisVerb |= PATH_ARCTO_SWEEP;
            addVerb(thisVerb);

            ensurePointCapacity(5);
            points[pointIndex++] = rx;
            points[pointIndex++] = ry;
            points[pointIndex++] = xAxisRotation;
            points[pointIndex++] = x;
            points[pointIndex++] = y;
        }

        @Override
        public void close() {
            addVerb(PATH_CLOSE);
        }

        /**
         * pi walks the float array in recording order. Java evaluates arguments left to right, so
         * each points[pi++] gets the operand in the position it was written.
         */
        public void replayTo(PathHandler handler) {
            int pi = 0;
            for (int i = 0; i < verbCount; i++) {
                byte v = verbs[i];
                switch (v) {
                    case PATH_MOVETO:
                        handler.moveTo(points[pi++], points[pi++]);
                        break;
                    case PATH_LINETO:
                        handler.lineTo(points[pi++], points[pi++]);
                        break;
                    case PATH_CUBICTO:
                        handler.cubicTo(points[pi++], points[pi++], points[pi++], points[pi++], points[pi++], points[pi++]);
                        break;
                    case PATH_QUADTO:
                        handler.quadTo(points[pi++], points[pi++], points[pi++], points[pi++]);
                        break;
                    case PATH_CLOSE:
                        handler.close();
                        break;
                    // Every value that is not a named case is decoded as an arc, with its two
                    // flags read back from the low bits.
                    default:
                        boolean largeArc = (v & PATH_ARCTO_LARGE_ARC) != 0;
                        boolean sweep = (v & PATH_ARCTO_SWEEP) != 0;
                        handler.arcTo(points[pi++], points[pi++], points[pi++], largeArc, sweep, points[pi++], points[pi++]);
                        break;
                }
            }
        }
    }

    /**
     * The sink that PathBuilder replays into.
     */
    protected interface PathHandler {
        void moveTo(float x, float y);

        void lineTo(float x, float y);

        void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3);

        void quadTo(float x1, float y1, float x2, float y2);

        void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y);

        void close();
    }

    /**
     * applyRouteBytes replaces path wholesale for the "navergationLine" element.
     */
    protected static class PathElement extends GraphicsElement {
        public PathBuilder path;
        public Float pathLength;
    }

    protected static class ForeignObjectElement extends GroupElement {
        public Length x;
        public Length y;
        public Length width;
        public Length height;
        public String href;
    }

    protected static class ViewElement extends StyledContainer implements Paintable {
        public Length left;
        public Length top;
        public Length width;
        public Length height;
        public Boolean overflow;
        public Boolean clipped;
    }

    protected static class DefsElement extends ViewBoxElement implements Paintable { }

    /**
     * A stop holds no children: the list is always empty and addChild drops its input.
     */
    protected static class GradientStop extends SvgElement implements ElementContainer {
        public Float offset;

        @Override
        public List<SvgNode> getChildren() {
            return Collections.emptyList();
        }

        @Override
        public void addChild(SvgNode elem) {
        }
    }

    protected enum SpreadMethod {
        pad, reflect, repeat
    }

    protected static class GradientElement extends SvgElement implements ElementContainer {
        public Boolean boundingBoxUnits;
        public Matrix gradientTransform;
        public SpreadMethod spreadMethod;
        public String href;
        public List<SvgNode> children = new ArrayList<>();

        @Override
        public List<SvgNode> getChildren() {
            return children;
        }

        /**
         * Only stops are accepted; any other child makes parsing fail with SAXException.
         */
        @Override
        public void addChild(SvgNode elem) throws SAXException {
            if (elem instanceof GradientStop) {
                children.add(elem);
            }
            else {
                throw new SAXException("Gradient elements cannot contain " + elem + " elements.");
            }
        }

    }

    protected static class LinearGradient extends GradientElement {
        public Length x1;
        public Length y1;
        public Length x2;
        public Length y2;
    }

    protected static class RadialGradient extends GradientElement {
        public Length cx;
        public Length cy;
        public Length radius;
        public Length fx;
        public Length fy;
    }

    protected static class SwitchElement extends GroupElement implements Paintable { public Boolean selected; }

    protected static class UseElement extends ViewBoxElement implements Paintable {
        public Length x;
        public Length y;
        public Length width;
        public Length height;
        public String href;
        public Boolean displayFlag;
        public Boolean visibleFlag;
        public Matrix transform;
    }

    /**
     * A container as well as an image, so it also carries preserveAspectRatio. The "location" and
     * "searchCarLocation" markers are of exactly this class.
     */
    protected static class ImageElement extends ContainerElement implements Transformable {
        public Length x;
        public Length y;
        public Length width;
        public Length height;
        public String href;
        public Matrix transform;

        public void setTransform(Matrix m) {
            transform = m;
        }
    }

    protected static class Margins {
        public Length top;
        public Length right;
        public Length bottom;
        public Length left;

        public Margins(Length top, Length right, Length bottom, Length left) {
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.left = left;
        }
    }

    /**
     * Adds aspect-ratio handling to a styled container.
     */
    protected static class ContainerElement extends StyledContainer {
        public PreserveAspectRatio aspectRatio = null;
    }

    protected static class ViewBoxElement extends ContainerElement {
        public ViewBox viewBox;
    }

    protected static class FilterElement extends ViewBoxElement implements Paintable {
        public boolean userSpace;
        public Length x;
        public Length y;
        public Length width;
        public Length height;
        public Float opacity;
    }

    protected static class TextBlock extends ViewBoxElement implements Paintable { }

    /**
     * Accepts and discards any child, so its subtree is dropped.
     */
    protected static class EmptyGroup extends SvgElement implements ElementContainer {
        @Override
        public List<SvgNode> getChildren() {
            return Collections.emptyList();
        }

        @Override
        public void addChild(SvgNode elem) {
        }
    }

    protected abstract static class PaintValue implements Cloneable {
    }

    /**
     * One shared instance stands for "inherit"; it can be compared by reference.
     */
    protected static class InheritValue extends PaintValue {
        private static InheritValue instance = new InheritValue();

        private InheritValue() { }

        public static InheritValue getInstance() {
            return instance;
        }
    }

    /**
     * A named paint value with a fallback, which toString prints after the name.
     */
    protected static class NamedValue extends PaintValue {
        public String name;
        public PaintValue value;

        public NamedValue(String name, PaintValue fallback) {
            this.name = name;
            this.value = fallback;
        }

        @Override
        public String toString() {
            return name + " " + value;
        }
    }

    protected static class ColorValue extends PaintValue {
        public static final ColorValue black  = new ColorValue(0);

        public int rgb;

        public ColorValue(int rgb) {
            this.rgb = rgb;
        }

        @Override
        public String toString() {
            // Pads to at least six hex digits, but an int with alpha bits prints them too:
            // 0xff000000 gives "#ff000000".
            return String.format("#%06x", rgb);
        }
    }

    public static class Length implements Cloneable {
        /**
         * Package-private, so code in this package such as renderCar reads the raw value and skips
         * the unit.
         */
        float value = 0;
        Unit2 unit = Unit2.px;

        public Length(float value) {
            this.unit = Unit2.px;
            this.value = value;
        }

        public Length(float value, Unit2 unit) {
            this.unit = Unit2.px;
            this.value = value;
            this.unit = unit;
        }

        public float floatValue() {
            return value;
        }

        /**
         * Converts with the renderer's dpi and font metrics. Example at 96 dpi: 2cm is 2*96/2.54 =
         * 75.59px and 6pc is 96px. A percent is taken from the viewport width.
         */
        public float toPixels(SvgRenderer renderer) {
            switch (unit) {
                case px:
                    return value;
                case em: {
                    return value * renderer.getEm();
                }
                case ex: {
                    return value * renderer.getEx();
                }
                case in: {
                    return value * renderer.getDpi();
                }
                case cm: {
                    return value * renderer.getDpi() / 2.54f;
                }
                case mm: {
                    return value * renderer.getDpi() / 25.4f;
                }
                case pt: {
                    return value * renderer.getDpi() / 72f;
                }
                case pc: {
                    return value * renderer.getDpi() / 6f;
                }
                // With no viewport, a percent falls back to its raw number.
                case percent: {
                    ViewBox viewPortUser = renderer.getViewBox();
                    if (viewPortUser == null)
                        return value;
                    return value * viewPortUser.width / 100f;
                }
            }
            return value;
        }

        /**
         * A percent is taken from the given reference length, for example 50% of 300 is 150. Other
         * units convert normally.
         */
        public float toPixelsRelative(SvgRenderer renderer, float relativeTo) {
            if (unit == Unit2.percent) {
                return value * relativeTo / 100f;
            } else {
                return toPixels(renderer);
            }
        }

        /**
         * The vertical form of toPixels: a percent is taken from the viewport height.
         */
        public float toPixelsY(SvgRenderer renderer) {
            if (unit == Unit2.percent) {
                ViewBox viewPortUser = renderer.getViewBox();
                if (viewPortUser == null)
                    return value;
                return value * viewPortUser.height / 100f;
            } else {
                return toPixels(renderer);
            }
        }

        /**
         * A percent is taken from the normalised diagonal sqrt(w*w + h*h) / sqrt(2). For 300x400
         * that is 500/1.414 = 353.55, so 10% gives 35.36; a square viewport simply uses its width.
         */
        public float toPixelsDiagonal(SvgRenderer renderer) {
            if (unit == Unit2.percent) {
                ViewBox viewPortUser = renderer.getViewBox();
                if (viewPortUser == null)
                    return value;
                float width = viewPortUser.width;
                float height = viewPortUser.height;
                if (width == height)
                    return value * width / 100f;
                // otherwise
                float diag = (float) (Math.sqrt((width * width)+(height * height)) / 1.414213562373095);
                return (value * diag / 100f);
            }
            else {
                return toPixels(renderer);
            }
        }

        /**
         * Conversion with no renderer, used for document sizing. em, ex and percent have no
         * reference here and fall through to the raw value.
         */
        public float toPixelsFromDpi(float dpi) {
            switch (unit) {
                case px:
                    return value;
                case in: {
                    return value * dpi;
                }
                case cm: {
                    return value * dpi / 2.54f;
                }
                case mm: {
                    return value * dpi / 25.4f;
                }
                case pt: {
                    return value * dpi / 72f;
                }
                case pc: {
                    return value * dpi / 6f;
                }
                default:
                    return value;
            }
        }

        /**
         * An exact float compare; calculateViewBox uses it to reject a zero width or height.
         */
        public boolean isZero() {
            return value == 0;
        }

        public boolean isNegative() {
            return value < 0;
        }

        @Override
        public String toString() {
            return String.valueOf(value) + unit;
        }

    }

    protected enum Unit2 {
        px, em, ex, in, cm, mm, pt, pc, percent
    }

    /**
     * flags is a bitmask of specified properties. The apply helpers set SPECIFIED_FILL and
     * SPECIFIED_OPACITY on the styles they create or change.
     */
    protected static class Style implements Cloneable {
        public long flags = 0;

        public PaintValue fill;
        public FillRule fillRule;
        public Float opacity;
        public PaintValue fillFallback;
        public Float strokeOpacity;
        public Length strokeWidth;
        public LineCap lineCap;
        public LineJoin lineJoin;
        public Float miterLimit;
        public Length[] dashArray;
        public Length dashOffset;
        public Float fillOpacity;
        public ColorValue stroke;

        public List<String> fontFamily;
        public Length fontSize;
        public Integer fontWeight;
        public FontStyle fontStyle;
        public TextDecoration textDecoration;
        public TextDirection textDirection;
        public TextAnchor textAnchor;

        public Boolean visible;
        public Margins margins;
        public String markerStartRef;
        public String markerMidRef;
        public String markerArrow;
        public Boolean display;
        public Boolean enabled;
        public PaintValue stopColor;
        public Float stopOpacity;
        public String clipPathRef;
        public FillRule clipRule;
        public String maskRef;
        public PaintValue markerEnd;
        public Float maskOpacity;
        public PaintValue filter;
        public Float filterOpacity;
        public VectorEffect vectorEffect;



        public static Style createDefault() {
            Style style = new Style();
            // -1 sets every bit, so each property is treated as specified.
            style.flags = -1L;

            // Fill
            // Default 'fill' is black
            style.fill = ColorValue.black;
            // Default 'fill-rule' is nonZero
            style.fillRule = FillRule.NonZero;
            style.opacity = 1f;
            style.fillFallback = null;
            style.strokeOpacity = 1f;

            // Stroke
            // By default stroke-width is 1px
            style.strokeWidth = new Length(1f);
            // Default 'linecap' is butt
            style.lineCap = LineCap.Butt;
            // Default 'linejoin' is miter
            style.lineJoin = LineJoin.Miter;
            // Default miterlimit is 4
            style.miterLimit = 4f;
            // Default dashArray is None
            style.dashArray = null;
            // Default dash offset is 0
            style.dashOffset = new Length(0f);
            style.fillOpacity = 1f;
            style.stroke = ColorValue.black;


            // Font
            style.fontFamily = null;
            // Default font-size = 12pt
            style.fontSize = new Length(12, Unit2.pt);
            // Default font-weight = normal
            style.fontWeight = 400;
            // Default font-style = normal
            style.fontStyle = FontStyle.Normal;
            // Default text-decoration = none
            style.textDecoration = TextDecoration.None;
            // Default direction = LTR
            style.textDirection = TextDirection.LTR;
            // Default text-anchor = start
            style.textAnchor = TextAnchor.Start;

            // Default is visible
            style.visible = true;
            // Default margins
            style.margins = null;

            // Markers
            style.markerStartRef = null;
            style.markerMidRef = null;
            style.markerArrow = null;
            style.display = Boolean.TRUE;
            style.enabled = Boolean.TRUE;

            style.stopColor = ColorValue.black;
            style.stopOpacity = 1f;

            // Clip and mask
            style.clipPathRef = null;
            style.clipRule = FillRule.NonZero;
            style.maskRef = null;
            style.markerEnd = null;
            style.maskOpacity = 1f;
            style.filter = null;
            style.filterOpacity = 1f;
            style.vectorEffect = VectorEffect.None;

            return style;
        }


        /**
         * Resets only these non-inherited properties; visible becomes true only when replace is
         * true.
         */
        public void resetStyle(boolean replace) {
            // Only a subset need be reset.
            display = Boolean.TRUE;
            visible = replace ? Boolean.TRUE : Boolean.FALSE;
            margins = null;
            clipPathRef = null;
            fillOpacity = 1f;
            stopColor = ColorValue.black;
            stopOpacity = 1f;
            maskRef = null;
            markerEnd = null;
            maskOpacity = 1f;
            filter = null;
            filterOpacity = 1f;
            vectorEffect = VectorEffect.None;

        }

        @Override
        protected Object clone() {
            try {
                Style newObj = (Style) super.clone();
                // Otherwise a shallow copy: dashArray gets its own array, but the Length objects,
                // fontFamily list and paint values are shared with the original.
                if (dashArray != null)
                    newObj.dashArray = dashArray.clone();
                return newObj;
            } catch (CloneNotSupportedException e) {
                // Won't happen
                throw new InternalError(e.toString());
            }
        }

        /**
         * Bit 0 marks fill and bit 2 marks opacity.
         */
        public static final long SPECIFIED_FILL = 1L << 0;
        public static final long SPECIFIED_OPACITY = 1L << 2;

        public static enum FillRule {
            NonZero,
            EvenOdd
        }

        public static enum LineCap {
            Butt,
            Round,
            Square
        }

        public static enum LineJoin {
            Miter,
            Round,
            Bevel
        }

        public static enum FontStyle {
            Normal,
            Italic,
            Oblique
        }

        public static enum TextAnchor {
            Start,
            Middle,
            End
        }

        public static enum TextDecoration {
            None,
            Underline,
            Overline,
            LineThrough,
            Blink
        }

        public static enum TextDirection {
            LTR,
            RTL
        }

        public static enum VectorEffect {
            None,
            NonScalingStroke
        }

    }

    /**
     * A rectangle as origin plus size; right and bottom are derived from these.
     */
    protected static class ViewBox implements Cloneable {
        public float minX;
        public float minY;
        public float width;
        public float height;

        public ViewBox(float x, float y, float width, float height) {
            this.minX = x;
            this.minY = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Example: bounds (10, 20, 110, 70) give a box at (10, 20) of size 100x50.
         */
        public static ViewBox fromBounds(float left, float top, float right, float bottom) {
            return new ViewBox(left, top, right - left, bottom - top);
        }

        public float right() {
            return minX + width;
        }

        public float bottom() {
            return minY + height;
        }

        /**
         * Extends this box to cover r. Example: [0 0 10 10] joined with [5 5 10 10] becomes [0 0
         * 15 15].
         */
        public void union(ViewBox r) {
            if (r.minX < minX)
                minX = r.minX;
            if (r.minY < minY)
                minY = r.minY;
            if (r.right() > right())
                width = (r.right() - minX);
            if (r.bottom() > bottom())
                height = (r.bottom() - minY);
        }

        @Override
        public String toString() {
            return "["+minX+" "+minY+" "+width+" "+height+"]";
        }
    }
}
