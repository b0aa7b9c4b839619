/*
 * Walks an SVG document tree and paints it onto an Android Canvas. render fits the document's
 * viewBox into the port with fit, and renderNode then recurses through containers, computing each
 * element's style with computeStyle before dispatching to shape, text or image drawing. While an
 * element is drawn, its style is held in currentStyle so that getEm reads that element's font
 * size. Each draw step saves and restores both the canvas and currentStyle. drawMarkers draws
 * markers at the ends of the measured path, reusing fit and renderChildren. Path data is replayed
 * through the nested AndroidPath, which flattens arcs into line segments.
 */
package com.valbevel.androidsvg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;

import com.valbevel.androidsvg.css.StyleRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws an SVG document on a Canvas: the document's viewBox is fitted into the given view port by
 * its preserveAspectRatio, then every shape, text and image is drawn in document order with its
 * transform and computed style.
 *
 * Style: each element starts from its parent's computed style (the non-inherited properties reset),
 * then the matching style sheet rules (by specificity), then its own style, then its override
 * style. A property counts as set when its field is non-null. The fields hold: fill (fill),
 * fillRule, opacity (fill-opacity), fillFallback (stroke), strokeOpacity, strokeWidth, lineCap,
 * lineJoin, miterLimit, dashArray, dashOffset, fillOpacity (opacity of the element), stroke
 * (color, for currentColor), the font properties, visible, display, markerStartRef, markerMidRef,
 * markerArrow (marker-end), vectorEffect. A colour with a zero alpha byte is drawn opaque.
 */
public class SvgRenderer {

    /**
     * Every draw goes to this canvas. Each method pairs a save with a restore, so the matrix and
     * clip left after render match those from before it.
     */
    private final Canvas canvas;
    /**
     * Target rectangle in canvas units. It is also the user space that getViewBox returns before
     * render has set viewBox.
     */
    private final SVG.ViewBox viewPort;
    private final float dpi;
    /**
     * Set by render and read by computeStyle, setFont, renderImage and drawMarker for rules, the
     * listener and id lookups, so none of the drawing helpers can run before render.
     */
    private SVG svg;
    /** The user space view port, for percentages. */
    private SVG.ViewBox viewBox;
    /**
     * Style of the element being drawn. renderNode, renderTextChildren and drawMarker swap it in
     * and put the previous one back when they are done.
     */
    private SVG.Style currentStyle = SVG.Style.createDefault();

    public SvgRenderer(Canvas canvas, SVG.ViewBox viewPort, float dpi) {
        this.canvas = canvas;
        this.viewPort = viewPort;
        this.dpi = dpi;
    }

    public float getDpi() {
        return dpi;
    }

    public SVG.ViewBox getViewBox() {
        return viewBox != null ? viewBox : viewPort;
    }

    /**
     * A font size in em, ex or percent would need the size it is relative to, so those units and a
     * missing size fall back to 16. Any other unit is converted through toPixelsFromDpi with this
     * renderer's dpi.
     */
    public float getEm() {
        SVG.Length size = currentStyle.fontSize;
        return size == null || size.unit == SVG.Unit2.em || size.unit == SVG.Unit2.ex || size.unit == SVG.Unit2.percent
                ? 16f : size.toPixelsFromDpi(dpi);
    }

    /**
     * An ex is taken as half an em, so with no font size set it is 8.
     */
    public float getEx() {
        return getEm() / 2;
    }

    /**
     * Draws the document. viewBox and aspectRatio replace the document's own when given; clip
     * keeps the drawing inside the view port.
     */
    public void render(SVG document, SVG.ViewBox viewBox, PreserveAspectRatio aspectRatio, boolean clip) {
        // The document is stored first, because computeStyle reads its style sheet rules.
        this.svg = document;
        SVG.DocumentElement root = document.getDocument();
        // A viewBox or aspect ratio passed by the caller wins over the root element's own
        // attributes.
        SVG.ViewBox box = viewBox != null ? viewBox : root.viewBox;
        PreserveAspectRatio ratio = aspectRatio != null ? aspectRatio : root.aspectRatio;
        // Balanced by the final restore, which removes the clip and the fit matrix for the caller.
        canvas.save();
        if (clip) {
            canvas.clipRect(viewPort.minX, viewPort.minY, viewPort.right(), viewPort.bottom());
        }
        if (box != null) {
            // With a viewBox, user units are mapped into the port, and percentages are later
            // resolved against that box.
            canvas.concat(fit(viewPort, box, ratio));
            this.viewBox = box;
        } else {
            // Without a viewBox, user units are canvas units offset to the port's corner, and the
            // user space is the port's size placed at origin zero.
            canvas.translate(viewPort.minX, viewPort.minY);
            this.viewBox = new SVG.ViewBox(0, 0, viewPort.width, viewPort.height);
        }
        // The root is styled from a fresh default, not from a style left over from an earlier
        // render.
        SVG.Style style = computeStyle(SVG.Style.createDefault(), root);
        if (!Boolean.FALSE.equals(style.display)) {
            // Element opacity (held in fillOpacity) is applied to an offscreen layer around the
            // children. For example, 0.5 gives layer alpha Math.round(127.5) = 128.
            boolean layer = style.fillOpacity != null && style.fillOpacity < 1f;
            if (layer) {
                canvas.saveLayerAlpha(null, Math.round(style.fillOpacity * 255));
            }
            renderChildren(root, style);
            if (layer) {
                canvas.restore();
            }
        }
        canvas.restore();
    }

    /** The matrix that puts box into port, aligned and scaled as ratio says (default xMidYMid meet). */
    private static Matrix fit(SVG.ViewBox port, SVG.ViewBox box, PreserveAspectRatio ratio) {
        // Example: a 200x100 port at (0,0) and a box of 0 0 100 100 with meet give sx 2, sy 1, s 1
        // and dx 100, dy 0. XMidYMid then shifts by 50, so the box lands in the middle.
        Matrix m = new Matrix();
        float sx = port.width / box.width;
        float sy = port.height / box.height;
        PreserveAspectRatio.Alignment align = ratio == null || ratio.getAlignment() == null
                ? PreserveAspectRatio.Alignment.XMidYMid : ratio.getAlignment();
        // None scales each axis on its own and ignores meet or slice.
        if (align == PreserveAspectRatio.Alignment.None) {
            m.setScale(sx, sy);
            // preTranslate moves the box origin to zero before the scale, and postTranslate then
            // moves the result to the port corner after it.
            m.preTranslate(-box.minX, -box.minY);
            m.postTranslate(port.minX, port.minY);
            return m;
        }
        // Meet takes the smaller factor, so the whole box stays visible. Slice takes the larger
        // factor, so the port is filled and the overflow spills past it unless a clip hides it.
        float s = ratio != null && ratio.getScale() == PreserveAspectRatio.Scale.Slice ? Math.max(sx, sy) : Math.min(sx, sy);
        // The alignment is read from its enum name. The prefix picks the x offset and the suffix
        // the y offset; Min leaves the offset at zero, Mid takes half the slack and Max all of it.
        String name = align.name();
        float dx = port.width - box.width * s;
        float dy = port.height - box.height * s;
        float tx = name.startsWith("XMid") ? dx / 2 : name.startsWith("XMax") ? dx : 0;
        float ty = name.endsWith("YMid") ? dy / 2 : name.endsWith("YMax") ? dy : 0;
        m.setScale(s, s);
        m.preTranslate(-box.minX, -box.minY);
        m.postTranslate(port.minX + tx, port.minY + ty);
        return m;
    }

    private void renderChildren(SVG.ElementContainer container, SVG.Style style) {
        // a copy, as the label task may add children while a picture is drawn
        for (SVG.SvgNode child : new ArrayList<>(container.getChildren())) {
            renderNode(child, style);
        }
    }

    /**
     * Computes the element's style from its parent's, installs it as currentStyle and applies the
     * element's transform inside a canvas save, then dispatches by element type. Both the canvas
     * and currentStyle are put back at the end, so every sibling starts from the same state.
     */
    private void renderNode(SVG.SvgNode node, SVG.Style parentStyle) {
        if (!(node instanceof SVG.SvgElement) || node instanceof SVG.Paintable || node instanceof SVG.DefsElement) {
            // markers, defs and the like are drawn only where they are referenced
            return;
        }
        SVG.SvgElement element = (SVG.SvgElement) node;
        SVG.Style style = computeStyle(parentStyle, element);
        // Display false drops the element and everything under it. visible is only checked where a
        // shape, text run or image is actually painted.
        if (Boolean.FALSE.equals(style.display)) {
            return;
        }
        SVG.Style saved = currentStyle;
        currentStyle = style;
        canvas.save();
        Matrix transform = transformOf(element);
        if (transform != null) {
            canvas.concat(transform);
        }
        if (element instanceof SVG.DocumentElement) {
            SVG.DocumentElement doc = (SVG.DocumentElement) element;
            // A nested svg element is shifted by its left and top lengths after its own transform.
            canvas.translate(x(doc.left), y(doc.top));
        }
        if (element instanceof SVG.GroupElement || element instanceof SVG.DocumentElement) {
            boolean layer = style.fillOpacity != null && style.fillOpacity < 1f;
            if (layer) {
                canvas.saveLayerAlpha(null, Math.round(style.fillOpacity * 255));
            }
            renderChildren((SVG.ElementContainer) element, style);
            if (layer) {
                canvas.restore();
            }
        } else if (element instanceof SVG.TextElement) {
            renderText((SVG.TextElement) element, style);
        } else if (element instanceof SVG.ImageElement) {
            renderImage((SVG.ImageElement) element, style);
        } else {
            Path path = shapePath(element);
            if (path != null && !Boolean.FALSE.equals(style.visible)) {
                // Lines are only ever stroked, never filled.
                drawPath(path, style, !(element instanceof SVG.LineElement));
                // Markers are added to lines, polylines, polygons and paths, but not to rect,
                // circle or ellipse.
                if (!(element instanceof SVG.RectElement || element instanceof SVG.CircleElement || element instanceof SVG.EllipseElement)) {
                    drawMarkers(path, style);
                }
            }
        }
        canvas.restore();
        currentStyle = saved;
    }

    /**
     * Element kinds without a transform field give null, and renderNode then leaves the canvas
     * matrix as it is.
     */
    private static Matrix transformOf(SVG.SvgElement e) {
        if (e instanceof SVG.GroupElement) return ((SVG.GroupElement) e).transform;
        if (e instanceof SVG.GraphicsElement) return ((SVG.GraphicsElement) e).transform;
        if (e instanceof SVG.TextElement) return ((SVG.TextElement) e).transform;
        if (e instanceof SVG.ImageElement) return ((SVG.ImageElement) e).transform;
        return null;
    }

    /**
     * Gives the element name that style sheet selectors are matched against. The tests run in
     * order and the first match wins, so a ViewElement is matched as marker.
     */
    private static String tagOf(SVG.SvgElement e) {
        if (e instanceof SVG.DocumentElement) return "svg";
        if (e instanceof SVG.AnchorElement) return "a";
        if (e instanceof SVG.GroupElement) return "g";
        if (e instanceof SVG.RectElement) return "rect";
        if (e instanceof SVG.CircleElement) return "circle";
        if (e instanceof SVG.EllipseElement) return "ellipse";
        if (e instanceof SVG.LineElement) return "line";
        if (e instanceof SVG.PolygonElement) return "polygon";
        if (e instanceof SVG.PolylineElement) return "polyline";
        if (e instanceof SVG.PathElement) return "path";
        if (e instanceof SVG.TextElement) return "text";
        if (e instanceof SVG.TextSpan) return "tspan";
        if (e instanceof SVG.ImageElement) return "image";
        if (e instanceof SVG.ViewElement) return "marker";
        return "";
    }

    /**
     * Builds a new style without touching the parent's. It clones the parent, resets it, then
     * applies in rising precedence: the sheet rules, the element's style, and finally its
     * overrideStyle.
     */
    private SVG.Style computeStyle(SVG.Style parent, SVG.SvgElement element) {
        SVG.Style style = (SVG.Style) parent.clone();
        style.resetStyle(true);
        if (svg.hasCssRules()) {
            List<StyleRule> rules = new ArrayList<>();
            for (StyleRule rule : svg.getCssRules()) {
                if (rule.matches(tagOf(element), element.id, element.classNames)) {
                    rules.add(rule);
                }
            }
            // Sorting by ascending specificity lets more specific rules overwrite less specific
            // ones. Collections.sort is stable, so rules of equal specificity keep their sheet
            // order and the later one wins.
            Collections.sort(rules, new Comparator<StyleRule>() {
                @Override
                public int compare(StyleRule a, StyleRule b) {
                    return a.getSpecificity() - b.getSpecificity();
                }
            });
            for (StyleRule rule : rules) {
                for (java.util.Map.Entry<String, String> d : rule.getDeclarations().entrySet()) {
                    // Each declaration goes through the same property parser as attributes and
                    // writes straight into the cloned style.
                    SVGParser.applyStyleProperty(style, d.getKey(), d.getValue());
                }
            }
        }
        overlay(style, element.style);
        overlay(style, element.overrideStyle);
        return style;
    }

    /**
     * Copies only the fields that are set in from, leaving the rest as inherited. A null from,
     * such as an element with no override, changes nothing.
     */
    private static void overlay(SVG.Style to, SVG.Style from) {
        if (from == null) return;
        if (from.fill != null) to.fill = from.fill;
        if (from.fillRule != null) to.fillRule = from.fillRule;
        if (from.opacity != null) to.opacity = from.opacity;
        if (from.fillFallback != null) to.fillFallback = from.fillFallback;
        if (from.strokeOpacity != null) to.strokeOpacity = from.strokeOpacity;
        if (from.strokeWidth != null) to.strokeWidth = from.strokeWidth;
        if (from.lineCap != null) to.lineCap = from.lineCap;
        if (from.lineJoin != null) to.lineJoin = from.lineJoin;
        if (from.miterLimit != null) to.miterLimit = from.miterLimit;
        if (from.dashArray != null) to.dashArray = from.dashArray;
        if (from.dashOffset != null) to.dashOffset = from.dashOffset;
        if (from.fillOpacity != null) to.fillOpacity = from.fillOpacity;
        if (from.stroke != null) to.stroke = from.stroke;
        if (from.fontFamily != null) to.fontFamily = from.fontFamily;
        if (from.fontSize != null) to.fontSize = from.fontSize;
        if (from.fontWeight != null) to.fontWeight = from.fontWeight;
        if (from.fontStyle != null) to.fontStyle = from.fontStyle;
        if (from.textDecoration != null) to.textDecoration = from.textDecoration;
        if (from.textDirection != null) to.textDirection = from.textDirection;
        if (from.textAnchor != null) to.textAnchor = from.textAnchor;
        if (from.visible != null) to.visible = from.visible;
        if (from.display != null) to.display = from.display;
        if (from.markerStartRef != null) to.markerStartRef = from.markerStartRef;
        if (from.markerMidRef != null) to.markerMidRef = from.markerMidRef;
        if (from.markerArrow != null) to.markerArrow = from.markerArrow;
        if (from.vectorEffect != null) to.vectorEffect = from.vectorEffect;
    }

    /**
     * Converts horizontal lengths. A missing length counts as 0, so an absent width makes a shape
     * empty.
     */
    private float x(SVG.Length l) {
        return l == null ? 0 : l.toPixels(this);
    }

    /**
     * Same as x, but goes through toPixelsY for vertical values.
     */
    private float y(SVG.Length l) {
        return l == null ? 0 : l.toPixelsY(this);
    }

    /** The outline of a shape element, or null when it has nothing to draw. */
    private Path shapePath(SVG.SvgElement e) {
        Path path = new Path();
        if (e instanceof SVG.RectElement) {
            SVG.RectElement r = (SVG.RectElement) e;
            float w = x(r.width), h = y(r.height);
            // A zero or negative size draws nothing.
            if (w <= 0 || h <= 0) return null;
            // A missing rx takes ry, and a missing ry takes rx. Both are then clamped to half the
            // side. For example, w 10, h 40 and rx 8 give rx 5 and ry 8.
            float rx = r.rx != null ? x(r.rx) : r.ry != null ? y(r.ry) : 0;
            float ry = r.ry != null ? y(r.ry) : rx;
            rx = Math.min(rx, w / 2);
            ry = Math.min(ry, h / 2);
            RectF rect = new RectF(x(r.x), y(r.y), x(r.x) + w, y(r.y) + h);
            // A zero radius on either axis gives square corners.
            if (rx > 0 && ry > 0) path.addRoundRect(rect, rx, ry, Path.Direction.CW);
            else path.addRect(rect, Path.Direction.CW);
        } else if (e instanceof SVG.CircleElement) {
            SVG.CircleElement c = (SVG.CircleElement) e;
            // The radius is not tied to one axis, so it converts with toPixelsDiagonal.
            float r = c.r == null ? 0 : c.r.toPixelsDiagonal(this);
            if (r <= 0) return null;
            path.addCircle(x(c.cx), y(c.cy), r, Path.Direction.CW);
        } else if (e instanceof SVG.EllipseElement) {
            SVG.EllipseElement c = (SVG.EllipseElement) e;
            float rx = x(c.rx), ry = y(c.ry);
            if (rx <= 0 || ry <= 0) return null;
            path.addOval(new RectF(x(c.cx) - rx, y(c.cy) - ry, x(c.cx) + rx, y(c.cy) + ry), Path.Direction.CW);
        } else if (e instanceof SVG.LineElement) {
            SVG.LineElement l = (SVG.LineElement) e;
            path.moveTo(x(l.x1), y(l.y1));
            path.lineTo(x(l.x2), y(l.y2));
        } else if (e instanceof SVG.PolylineElement) {
            float[] p = ((SVG.PolylineElement) e).points;
            // points alternates x and y values. Fewer than one pair draws nothing, and the i + 1
            // test drops a trailing odd value, so five values give two points.
            if (p == null || p.length < 2) return null;
            path.moveTo(p[0], p[1]);
            for (int i = 2; i + 1 < p.length; i += 2) {
                path.lineTo(p[i], p[i + 1]);
            }
            // Only closes when the element is also a PolygonElement, and this polyline branch is
            // the only place that is tested.
            if (e instanceof SVG.PolygonElement) path.close();
        } else if (e instanceof SVG.PathElement) {
            SVG.PathBuilder builder = ((SVG.PathElement) e).path;
            if (builder == null || builder.isEmpty()) return null;
            // Replays the stored commands through AndroidPath, which tracks the current point that
            // arcs need.
            builder.replayTo(new AndroidPath(path));
        } else {
            return null;
        }
        return path;
    }

    /**
     * The fill is painted before the stroke, so the stroke stays on top. Either one is skipped
     * when its paint is null, which happens when there is no colour or the stroke width is zero.
     */
    private void drawPath(Path path, SVG.Style style, boolean fill) {
        path.setFillType(style.fillRule == SVG.Style.FillRule.EvenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        Paint fillPaint = fill ? fillPaint(style) : null;
        if (fillPaint != null) canvas.drawPath(path, fillPaint);
        Paint strokePaint = strokePaint(style);
        if (strokePaint != null) canvas.drawPath(path, strokePaint);
    }

    /**
     * Follows NamedValue links until something else is reached; currentColor resolves to the
     * style's stroke field. A value that is not a colour, or a chain ending in null, gives null,
     * and then nothing is painted.
     */
    private Integer colorOf(SVG.PaintValue paint, SVG.Style style) {
        while (paint instanceof SVG.NamedValue) {
            SVG.NamedValue named = (SVG.NamedValue) paint;
            paint = "currentColor".equals(named.name) ? style.stroke : named.value;
        }
        if (!(paint instanceof SVG.ColorValue)) return null;
        int rgb = ((SVG.ColorValue) paint).rgb;
        return (rgb >>> 24) == 0 ? rgb | 0xff000000 : rgb;
    }

    private Paint paint(int color, float opacity) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // setColor also sets the alpha, so the colour's own alpha is scaled afterwards. For
        // example, alpha 255 with opacity 0.5 gives 128.
        paint.setAlpha(Math.round(Color.alpha(color) * opacity));
        return paint;
    }

    /**
     * A missing element opacity counts as fully opaque.
     */
    private float elementOpacity(SVG.Style style) {
        return style.fillOpacity == null ? 1f : style.fillOpacity;
    }

    private Paint fillPaint(SVG.Style style) {
        Integer color = colorOf(style.fill, style);
        if (color == null) return null;
        // Fill alpha is the opacity field (fill-opacity) times the element opacity, so 0.5 and 0.5
        // give a quarter of the colour's alpha.
        Paint paint = paint(color, (style.opacity == null ? 1f : style.opacity) * elementOpacity(style));
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private Paint strokePaint(SVG.Style style) {
        Integer color = colorOf(style.fillFallback, style);
        // A missing stroke width defaults to 1. A stroke is drawn only when the colour resolves
        // and the width is positive.
        float width = style.strokeWidth == null ? 1f : style.strokeWidth.toPixelsDiagonal(this);
        if (color == null || width <= 0) return null;
        Paint paint = paint(color, (style.strokeOpacity == null ? 1f : style.strokeOpacity) * elementOpacity(style));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(style.lineCap == SVG.Style.LineCap.Round ? Paint.Cap.ROUND
                : style.lineCap == SVG.Style.LineCap.Square ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
        paint.setStrokeJoin(style.lineJoin == SVG.Style.LineJoin.Round ? Paint.Join.ROUND
                : style.lineJoin == SVG.Style.LineJoin.Bevel ? Paint.Join.BEVEL : Paint.Join.MITER);
        if (style.miterLimit != null) paint.setStrokeMiter(style.miterLimit);
        if (style.dashArray != null && style.dashArray.length > 0) {
            // Dash intervals come in on/off pairs, so an odd-length list is repeated once. For
            // example, 5,3,2 becomes 5,3,2,5,3,2.
            int n = style.dashArray.length % 2 == 0 ? style.dashArray.length : style.dashArray.length * 2;
            float[] intervals = new float[n];
            float sum = 0;
            for (int i = 0; i < n; i++) {
                intervals[i] = style.dashArray[i % style.dashArray.length].toPixelsDiagonal(this);
                sum += intervals[i];
            }
            // Dashes that sum to zero give no pattern, so the stroke stays solid.
            if (sum > 0) {
                paint.setPathEffect(new DashPathEffect(intervals, style.dashOffset == null ? 0 : style.dashOffset.toPixelsDiagonal(this)));
            }
        }
        return paint;
    }

    /** marker-start at the first point and marker-end (markerArrow) at the last, turned along the path. */
    private void drawMarkers(Path path, SVG.Style style) {
        if (style.markerStartRef == null && style.markerArrow == null) return;
        // Walks every contour, keeping the start of the first one with length and the end of the
        // last one. A path with several subpaths therefore gets one start marker and one end
        // marker.
        PathMeasure measure = new PathMeasure(path, false);
        float[] startPos = null, startTan = new float[2], endPos = new float[2], endTan = new float[2];
        do {
            float length = measure.getLength();
            // continue in a do-while still evaluates nextContour, so contours of zero length are
            // simply skipped.
            if (length <= 0) continue;
            if (startPos == null) {
                startPos = new float[2];
                measure.getPosTan(0, startPos, startTan);
            }
            measure.getPosTan(length, endPos, endTan);
        } while (measure.nextContour());
        // A path with no length at all gets no markers.
        if (startPos == null) return;
        // Marker size follows the stroke width, which also defaults to 1 here.
        float strokeWidth = style.strokeWidth == null ? 1f : style.strokeWidth.toPixelsDiagonal(this);
        drawMarker(style.markerStartRef, startPos, startTan, strokeWidth);
        drawMarker(style.markerArrow, endPos, endTan, strokeWidth);
    }

    private void drawMarker(String ref, float[] pos, float[] tan, float strokeWidth) {
        SVG.SvgNode target = svg.getElementByRef(ref);
        if (target == null) return;
        canvas.save();
        canvas.translate(pos[0], pos[1]);
        // Turns the x axis along the tangent. For example, a tangent of (0, 1) rotates by 90
        // degrees.
        canvas.rotate((float) Math.toDegrees(Math.atan2(tan[1], tan[0])));
        if (target instanceof SVG.ViewElement) {
            SVG.ViewElement marker = (SVG.ViewElement) target;
            // Marker content is sized in stroke widths, so a stroke width of 2 doubles it.
            canvas.scale(strokeWidth, strokeWidth);
            // Without a width or height, the marker box falls back to 3 by 3.
            float w = marker.width == null ? 3 : x(marker.width), h = marker.height == null ? 3 : y(marker.height);
            if (marker.viewBox != null) {
                canvas.concat(fit(new SVG.ViewBox(0, 0, w, h), marker.viewBox, null));
            }
            // Shifts back by the marker's left and top, so that point of its content lands on the
            // path point.
            canvas.translate(-x(marker.left), -y(marker.top));
            // The marker's contents are styled from a fresh default, not from the shape that
            // references them.
            renderChildren(marker, computeStyle(SVG.Style.createDefault(), marker));
        } else {
            SVG.Style saved = currentStyle;
            // an element that is not a marker is drawn as it is, with its own style
            renderNodeAsMarker((SVG.SvgElement) target);
            currentStyle = saved;
        }
        canvas.restore();
    }

    /**
     * Skips the elements that renderNode also skips. Any other element is drawn at the marker
     * point with a default parent style.
     */
    private void renderNodeAsMarker(SVG.SvgElement target) {
        if (target instanceof SVG.Paintable || target instanceof SVG.DefsElement) return;
        renderNode(target, SVG.Style.createDefault());
    }

    /**
     * Only the first x, y, dx and dy values are used. The text starts there, is shifted for its
     * anchor, and is then drawn run by run.
     */
    private void renderText(SVG.TextElement text, SVG.Style style) {
        float startX = text.x != null && !text.x.isEmpty() ? x(text.x.get(0)) : 0;
        float startY = text.y != null && !text.y.isEmpty() ? y(text.y.get(0)) : 0;
        if (text.dx != null && !text.dx.isEmpty()) startX += x(text.dx.get(0));
        if (text.dy != null && !text.dy.isEmpty()) startY += y(text.dy.get(0));
        float[] cursor = {startX, startY};
        anchor(text, style, cursor);
        renderTextChildren(text, style, cursor, true);
    }

    /** Moves the cursor back by the chunk's width (end anchor) or half of it (middle anchor). */
    private void anchor(SVG.TextContainer chunk, SVG.Style style, float[] cursor) {
        if (style.textAnchor == SVG.Style.TextAnchor.Middle || style.textAnchor == SVG.Style.TextAnchor.End) {
            float[] measure = {0, 0};
            // Measures with a dry run of the same walk that draws, so the widths match. Spans that
            // start their own chunk are left out of the measurement.
            renderTextChildren(chunk, style, measure, false);
            cursor[0] -= style.textAnchor == SVG.Style.TextAnchor.Middle ? measure[0] / 2 : measure[0];
        }
    }

    /** Draws (or, with draw false, only measures) the strings of a text, moving cursor along. */
    private void renderTextChildren(SVG.TextContainer container, SVG.Style style, float[] cursor, boolean draw) {
        // Iterates over a copy of the children, as renderChildren does.
        for (SVG.SvgNode child : new ArrayList<>(container.getChildren())) {
            if (child instanceof SVG.TextString) {
                String s = ((SVG.TextString) child).text;
                if (s == null || s.isEmpty()) continue;
                SVG.Style saved = currentStyle;
                // Set so that getEm, which setFont uses when no size is set, sees this run's
                // style.
                currentStyle = style;
                Paint fill = fillPaint(style);
                Paint stroke = strokePaint(style);
                // Width is measured with the fill paint, or with a bare paint carrying the same
                // font when there is no fill. Unfilled text still advances the cursor this way.
                Paint measure = fill != null ? fill : new Paint(Paint.ANTI_ALIAS_FLAG);
                for (Paint p : new Paint[]{fill, stroke, measure}) {
                    if (p != null) setFont(p, style);
                }
                // Hidden text is not drawn but still advances, which keeps later runs in place.
                if (draw && !Boolean.FALSE.equals(style.visible)) {
                    if (fill != null) canvas.drawText(s, cursor[0], cursor[1], fill);
                    if (stroke != null) canvas.drawText(s, cursor[0], cursor[1], stroke);
                }
                cursor[0] += measure.measureText(s);
                currentStyle = saved;
            } else if (child instanceof SVG.TextSpan) {
                SVG.TextSpan span = (SVG.TextSpan) child;
                SVG.Style spanStyle = computeStyle(style, span);
                if (Boolean.FALSE.equals(spanStyle.display)) continue;
                // a span with its own x starts a text chunk, anchored on its own when it is drawn
                boolean chunk = span.x != null && !span.x.isEmpty();
                // While measuring, a chunk span is left out, because it restarts its own x and
                // anchors itself.
                if (chunk && !draw) continue;
                if (draw) {
                    if (chunk) {
                        // An absolute x resets the cursor, and the span is then anchored on its
                        // own width.
                        cursor[0] = x(span.x.get(0));
                        anchor(span, spanStyle, cursor);
                    }
                    if (span.y != null && !span.y.isEmpty()) cursor[1] = y(span.y.get(0));
                }
                // dx and dy apply in both passes, so relative shifts count toward the anchor
                // width.
                if (span.dx != null && !span.dx.isEmpty()) cursor[0] += x(span.dx.get(0));
                if (span.dy != null && !span.dy.isEmpty()) cursor[1] += y(span.dy.get(0));
                renderTextChildren(span, spanStyle, cursor, draw);
            }
        }
    }

    /**
     * Weights of 600 or more count as bold, and oblique is drawn as italic.
     */
    private void setFont(Paint paint, SVG.Style style) {
        paint.setTextSize(style.fontSize == null ? getEm() : style.fontSize.toPixels(this));
        boolean bold = style.fontWeight != null && style.fontWeight >= 600;
        boolean italic = style.fontStyle == SVG.Style.FontStyle.Italic || style.fontStyle == SVG.Style.FontStyle.Oblique;
        int typefaceStyle = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
        Typeface typeface = null;
        ResourceResolver resolver = svg.getRenderListener();
        if (style.fontFamily != null) {
            // Tries each family in order: first the listener's typeface, then the platform's
            // generic serif, sans-serif or monospace. The first hit wins; if nothing matches, the
            // default typeface with the computed style is used.
            for (String family : style.fontFamily) {
                if (resolver != null) {
                    // A missing weight is passed to the listener as 400.
                    typeface = resolver.resolveTypeface(family, style.fontWeight == null ? 400 : style.fontWeight,
                            italic ? "italic" : "normal");
                }
                if (typeface == null && (family.equals("serif") || family.equals("sans-serif") || family.equals("monospace"))) {
                    typeface = Typeface.create(family, typefaceStyle);
                }
                if (typeface != null) break;
            }
        }
        paint.setTypeface(typeface != null ? typeface : Typeface.create(Typeface.DEFAULT, typefaceStyle));
        paint.setUnderlineText(style.textDecoration == SVG.Style.TextDecoration.Underline);
        paint.setStrikeThruText(style.textDecoration == SVG.Style.TextDecoration.LineThrough);
    }

    /**
     * Takes the bitmap from the listener, or decodes it from an inline base64 data URL. It then
     * fits the bitmap into the x, y, width and height box by the element's aspect ratio and clips
     * it to that box.
     */
    private void renderImage(SVG.ImageElement image, SVG.Style style) {
        if (image.href == null || image.href.isEmpty() || Boolean.FALSE.equals(style.visible)) return;
        float w = x(image.width), h = y(image.height);
        if (w <= 0 || h <= 0) return;
        Bitmap bitmap = null;
        ResourceResolver resolver = svg.getRenderListener();
        if (resolver != null) {
            bitmap = resolver.resolveImage(image.href);
        }
        if (bitmap == null && image.href.startsWith("data:") && image.href.contains(";base64,")) {
            // The payload starts right after the 8-character ;base64, marker.
            byte[] bytes = Base64.decode(image.href.substring(image.href.indexOf(";base64,") + 8), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        // A href that neither the listener nor the decoder turns into a bitmap draws nothing.
        // BitmapFactory returns null for data it cannot decode.
        if (bitmap == null) return;
        Matrix m = fit(new SVG.ViewBox(x(image.x), y(image.y), w, h),
                new SVG.ViewBox(0, 0, bitmap.getWidth(), bitmap.getHeight()), image.aspectRatio);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Only the element opacity applies, because fill colours do not affect images.
        paint.setAlpha(Math.round(255 * elementOpacity(style)));
        // The clip lasts only for this element, since renderNode restores the canvas afterwards.
        // With slice, this is what hides the overflow.
        canvas.clipRect(x(image.x), y(image.y), x(image.x) + w, y(image.y) + h);
        canvas.drawBitmap(bitmap, m, paint);
    }

    /** Replays a PathBuilder into an android Path; arcs become short line segments. */
    private static class AndroidPath implements SVG.PathHandler {
        private final Path path;
        /**
         * lastX and lastY track the current point, which arcTo uses as its start. startX and
         * startY hold the subpath start that close returns to.
         */
        private float lastX, lastY, startX, startY;

        AndroidPath(Path path) {
            this.path = path;
        }

        @Override
        public void moveTo(float x, float y) {
            path.moveTo(x, y);
            lastX = startX = x;
            lastY = startY = y;
        }

        @Override
        public void lineTo(float x, float y) {
            path.lineTo(x, y);
            lastX = x;
            lastY = y;
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            path.cubicTo(x1, y1, x2, y2, x3, y3);
            lastX = x3;
            lastY = y3;
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            path.quadTo(x1, y1, x2, y2);
            lastX = x2;
            lastY = y2;
        }

        /** The endpoint form of an elliptical arc turned into its centre form (SVG 1.1, appendix F.6). */
        @Override
        public void arcTo(float rx, float ry, float rotation, boolean largeArc, boolean sweep, float x, float y) {
            // An arc that ends where it starts draws nothing.
            if ((lastX == x && lastY == y)) return;
            // A zero radius turns the arc into a straight line.
            if (rx == 0 || ry == 0) {
                lineTo(x, y);
                return;
            }
            double phi = Math.toRadians(rotation);
            double cos = Math.cos(phi), sin = Math.sin(phi);
            // Half the chord, rotated into the ellipse's own axes.
            double dx = (lastX - x) / 2.0, dy = (lastY - y) / 2.0;
            double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
            double rxs = rx * rx, rys = ry * ry;
            double lambda = x1p * x1p / rxs + y1p * y1p / rys;
            // A lambda above 1 means the radii cannot reach the end point, so both are scaled up
            // by its square root. For example, rx = ry = 1 with points 4 apart gives lambda 4 and
            // radii 2.
            if (lambda > 1) {
                double k = Math.sqrt(lambda);
                rx *= k;
                ry *= k;
                rxs = rx * rx;
                rys = ry * ry;
            }
            double num = rxs * rys - rxs * y1p * y1p - rys * x1p * x1p;
            double den = rxs * y1p * y1p + rys * x1p * x1p;
            // num can come out slightly negative from rounding, so the max keeps the root from
            // being NaN. The sign chooses one of the two possible centres and is negative when the
            // large-arc and sweep flags are equal.
            double coef = Math.sqrt(Math.max(0, num / den)) * (largeArc == sweep ? -1 : 1);
            double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
            double cx = cos * cxp - sin * cyp + (lastX + x) / 2.0;
            double cy = sin * cxp + cos * cyp + (lastY + y) / 2.0;
            double start = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
            double end = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx);
            double delta = end - start;
            // Sweep true needs a positive angle and sweep false a negative one, so delta is moved
            // by a full turn when its sign disagrees.
            if (sweep && delta < 0) delta += 2 * Math.PI;
            if (!sweep && delta > 0) delta -= 2 * Math.PI;
            // Steps are at most 5 degrees each, with at least 2. For example, a 3 degree arc gives
            // 2 steps: one midpoint at 1.5 degrees, then the end point.
            int steps = Math.max(2, (int) Math.ceil(Math.abs(delta) / Math.toRadians(5)));
            for (int i = 1; i < steps; i++) {
                double t = start + delta * i / steps;
                double ex = rx * Math.cos(t), ey = ry * Math.sin(t);
                path.lineTo((float) (cos * ex - sin * ey + cx), (float) (sin * ex + cos * ey + cy));
            }
            // The end goes through lineTo so the exact end point is reached and lastX and lastY
            // move to it.
            lineTo(x, y);
        }

        @Override
        public void close() {
            path.close();
            // After a close, the current point is the subpath start, so a following arc begins
            // there.
            lastX = startX;
            lastY = startY;
        }
    }
}
