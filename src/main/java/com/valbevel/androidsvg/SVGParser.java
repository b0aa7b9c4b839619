/*
 * Runs a namespace-aware SAX reader over the stream, with an inner Handler that builds the model
 * as tags arrive. startElement turns a supported tag into an element through createElement, fills
 * a fresh Style from its attributes and then its style attribute, attaches it to the element on
 * top of the open stack, and pushes it; endElement pops it. A tag that is not built sets
 * skipDepth, which counts nesting until that subtree closes. Meanwhile, style, title and desc text
 * gathers in collected and goes to the SVG at the close. The static helpers read values and return
 * null for ones they cannot parse.
 */
package com.valbevel.androidsvg;

import android.graphics.Matrix;

import com.valbevel.androidsvg.css.StyleRule;
import com.valbevel.androidsvg.css.StyleSheet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an SVG file into SVG's model: svg, g, a, defs, marker, rect, circle, ellipse, line,
 * polyline, polygon, path, text, tspan, image, style, title and desc, with their geometry, id,
 * class, transform, the style attribute and the presentation attributes that Style holds. Other
 * elements are skipped with everything inside them. External DTDs are never fetched.
 */
public class SVGParser {

    /**
     * Group 1 is the function name and group 2 its arguments up to the first ')': "rotate(45 10
     * 10)" gives "rotate" and "45 10 10".
     */
    private static final Pattern TRANSFORM = Pattern.compile("([a-zA-Z]+)\\s*\\(([^)]*)\\)");
    /**
     * Group 1 is the selector text before '{' and group 2 the declarations up to the next '}', so
     * a rule body cannot itself contain braces.
     */
    private static final Pattern CSS_RULE = Pattern.compile("([^{}]+)\\{([^}]*)\\}");
    /**
     * Lower-case name to opaque ARGB, filled once by the static block below.
     */
    private static final Map<String, Integer> NAMED_COLORS = new HashMap<>();

    static {
        String[] names = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey", "orange", "purple",
                "silver", "maroon", "olive", "lime", "aqua", "cyan", "teal", "navy", "fuchsia", "magenta",
                "brown", "pink", "gold", "darkgray", "darkgrey", "lightgray", "lightgrey", "darkred", "darkgreen", "darkblue"};
        // values[i] is the colour for names[i], so both arrays must keep the same order.
        int[] values = {0x000000, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0xffff00, 0x808080, 0x808080, 0xffa500, 0x800080,
                0xc0c0c0, 0x800000, 0x808000, 0x00ff00, 0x00ffff, 0x00ffff, 0x008080, 0x000080, 0xff00ff, 0xff00ff,
                0xa52a2a, 0xffc0cb, 0xffd700, 0xa9a9a9, 0xa9a9a9, 0xd3d3d3, 0xd3d3d3, 0x8b0000, 0x006400, 0x00008b};
        for (int i = 0; i < names.length; i++) {
            // ORing in a full alpha byte makes every named colour opaque.
            NAMED_COLORS.put(names[i], 0xff000000 | values[i]);
        }
    }

    /**
     * Replaced at the start of each parse call and filled in by the Handler.
     */
    private SVG svg;
    /**
     * Elements that have started and not yet ended, innermost on top. The top is the parent for
     * new children and the target for text.
     */
    private final Deque<SVG.SvgNode> open = new ArrayDeque<>();
    /** Depth inside an element that is skipped; 0 when reading normally. */
    private int skipDepth = 0;
    /** Collects the text of style, title and desc. */
    private StringBuilder collected = null;

    public SVG parse(InputStream stream) throws SVGException {
        svg = new SVG();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness fills localName; the handler falls back to qName when it is
            // empty.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // Every external entity, a DTD included, resolves to empty input, so parsing never
            // reads outside the stream.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.setContentHandler(new Handler());
            reader.parse(new InputSource(stream));
        } catch (IOException e) {
            // Read failures and parser failures both surface as SVGException, keeping the original
            // cause.
            throw new SVGException("Error reading SVG: " + e.getMessage(), e);
        } catch (ParserConfigurationException | SAXException e) {
            throw new SVGException("SVG parse error: " + e.getMessage(), e);
        } finally {
            try {
                // The stream is closed on every path, including failure.
                stream.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
        // Nothing outside an svg element is read, so a file whose root is, for example, g ends
        // here.
        if (svg.getDocument() == null) {
            throw new SVGException("No <svg> element found");
        }
        return svg;
    }

    private class Handler extends DefaultHandler {

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            // Inside a skipped subtree only the depth is counted; no element is built and open is
            // not touched.
            if (skipDepth > 0) {
                skipDepth++;
                return;
            }
            String name = localName.isEmpty() ? qName : localName;
            SVG.SvgElement element = createElement(name, attrs);
            if (element == null) {
                // The text of these three tags is kept while the tag itself is skipped, and used
                // when it closes.
                if (name.equals("style") || name.equals("title") || name.equals("desc")) {
                    collected = new StringBuilder();
                }
                skipDepth = 1;
                return;
            }
            element.svg = svg;
            element.id = attrs.getValue("id");
            String classes = attrs.getValue("class");
            if (classes != null) {
                // class="a  b" gives [a, b]; trimming first avoids an empty leading entry.
                element.classNames = new ArrayList<>(Arrays.asList(classes.trim().split("\\s+")));
            }
            element.style = new SVG.Style();
            // Every attribute is offered, and names applyStyleProperty does not know, such as x or
            // id, change nothing.
            for (int i = 0; i < attrs.getLength(); i++) {
                String attr = attrs.getLocalName(i).isEmpty() ? attrs.getQName(i) : attrs.getLocalName(i);
                applyStyleProperty(element.style, attr, attrs.getValue(i));
            }
            // Declarations in style come after the attributes, so they win: fill="red" with
            // style="fill:blue" ends up blue.
            String style = attrs.getValue("style");
            if (style != null) {
                for (Map.Entry<String, String> entry : parseDeclarations(style).entrySet()) {
                    applyStyleProperty(element.style, entry.getKey(), entry.getValue());
                }
            }
            String transform = attrs.getValue("transform");
            if (transform != null && element instanceof SVG.Transformable) {
                ((SVG.Transformable) element).setTransform(parseTransform(transform));
            }
            // Only the first svg becomes the document; a later nested svg is attached as a child
            // like any other element.
            if (element instanceof SVG.DocumentElement && svg.getDocument() == null) {
                svg.setDocument((SVG.DocumentElement) element);
            } else if (open.peek() instanceof SVG.ElementContainer) {
                element.parent = (SVG.ElementContainer) open.peek();
                element.parent.addChild(element);
            } else {
                // outside the root svg element
                skipDepth = 1;
                return;
            }
            // Pushed only when attached, which matches the single pop in endElement.
            open.push(element);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (skipDepth > 0) {
                skipDepth--;
                // Starts and ends are balanced, so when the depth returns to 0 the name here is
                // the skipped element's own name.
                if (skipDepth == 0 && collected != null) {
                    String name = localName.isEmpty() ? qName : localName;
                    if (name.equals("style")) {
                        // All text gathered inside style, including text in nested tags, is parsed
                        // as one style sheet.
                        svg.addStyleSheet(parseStyleSheet(collected.toString()));
                    } else if (name.equals("title")) {
                        svg.setTitle(collected.toString().trim());
                    } else if (name.equals("desc")) {
                        svg.setDescription(collected.toString().trim());
                    }
                    collected = null;
                }
                return;
            }
            // Each element pushed in startElement is popped by its own end tag.
            open.pop();
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // While collecting, text goes only into collected, even from tags nested inside style,
            // title or desc.
            if (collected != null) {
                collected.append(ch, start, length);
                return;
            }
            // Text is kept only directly inside text or tspan; text in any other element is
            // dropped.
            if (skipDepth == 0 && open.peek() instanceof SVG.TextContainer) {
                SVG.TextContainer text = (SVG.TextContainer) open.peek();
                // newlines dropped, tabs and runs of spaces made one space, leading space of the text dropped
                String value = new String(ch, start, length).replaceAll("[\\n\\r]", "").replaceAll("[\\t ]+", " ");
                // For the first piece of a text element, "\n  Hello   world" becomes " Hello
                // world" and then "Hello world". A later piece keeps its single leading space,
                // which separates words.
                if (text instanceof SVG.TextElement && text.getChildren().isEmpty()) {
                    value = value.replaceAll("^ ", "");
                }
                if (value.length() > 0) {
                    text.addChild(new SVG.TextString(value));
                }
            }
        }
    }

    /** The model element for a tag with its own attributes read, or null for a tag that is skipped. */
    private SVG.SvgElement createElement(String name, Attributes a) {
        switch (name) {
            case "svg": {
                SVG.DocumentElement e = new SVG.DocumentElement();
                // Any of these attributes left out stays null.
                e.left = parseLength(a.getValue("x"));
                e.top = parseLength(a.getValue("y"));
                e.width = parseLength(a.getValue("width"));
                e.height = parseLength(a.getValue("height"));
                e.version = a.getValue("version");
                e.viewBox = parseViewBox(a.getValue("viewBox"));
                e.aspectRatio = parseAspectRatio(a.getValue("preserveAspectRatio"));
                return e;
            }
            case "g":
                return new SVG.GroupElement();
            case "a":
                return new SVG.AnchorElement();
            case "defs":
                return new SVG.DefsElement();
            case "marker": {
                // refX/refY in left/top, markerWidth/markerHeight in width/height
                SVG.ViewElement e = new SVG.ViewElement();
                e.left = parseLength(a.getValue("refX"));
                e.top = parseLength(a.getValue("refY"));
                e.width = parseLength(a.getValue("markerWidth"));
                e.height = parseLength(a.getValue("markerHeight"));
                e.viewBox = parseViewBox(a.getValue("viewBox"));
                return e;
            }
            case "rect": {
                SVG.RectElement e = new SVG.RectElement();
                e.x = parseLength(a.getValue("x"));
                e.y = parseLength(a.getValue("y"));
                e.width = parseLength(a.getValue("width"));
                e.height = parseLength(a.getValue("height"));
                e.rx = parseLength(a.getValue("rx"));
                e.ry = parseLength(a.getValue("ry"));
                return e;
            }
            case "circle": {
                SVG.CircleElement e = new SVG.CircleElement();
                e.cx = parseLength(a.getValue("cx"));
                e.cy = parseLength(a.getValue("cy"));
                e.r = parseLength(a.getValue("r"));
                return e;
            }
            case "ellipse": {
                SVG.EllipseElement e = new SVG.EllipseElement();
                e.cx = parseLength(a.getValue("cx"));
                e.cy = parseLength(a.getValue("cy"));
                e.rx = parseLength(a.getValue("rx"));
                e.ry = parseLength(a.getValue("ry"));
                return e;
            }
            case "line": {
                SVG.LineElement e = new SVG.LineElement();
                e.x1 = parseLength(a.getValue("x1"));
                e.y1 = parseLength(a.getValue("y1"));
                e.x2 = parseLength(a.getValue("x2"));
                e.y2 = parseLength(a.getValue("y2"));
                return e;
            }
            case "polyline":
            case "polygon": {
                // Both tags share one builder; only the created class differs.
                SVG.PolylineElement e = name.equals("polygon") ? new SVG.PolygonElement() : new SVG.PolylineElement();
                e.points = parseNumbers(a.getValue("points"));
                return e;
            }
            case "path": {
                SVG.PathElement e = new SVG.PathElement();
                e.path = parsePath(a.getValue("d"));
                String pathLength = a.getValue("pathLength");
                // A missing or unreadable pathLength leaves it null.
                e.pathLength = pathLength == null ? null : parseFloat(pathLength);
                return e;
            }
            case "text":
            case "tspan": {
                // A tspan outside text or tspan returns null, so it is skipped along with its
                // content.
                if (name.equals("tspan") && !(open.peek() instanceof SVG.TextContainer)) {
                    return null;
                }
                SVG.TextContainer e = name.equals("text") ? new SVG.TextElement() : new SVG.TextSpan();
                e.x = parseLengthList(a.getValue("x"));
                e.y = parseLengthList(a.getValue("y"));
                e.dx = parseLengthList(a.getValue("dx"));
                e.dy = parseLengthList(a.getValue("dy"));
                return e;
            }
            case "image": {
                SVG.ImageElement e = new SVG.ImageElement();
                e.x = parseLength(a.getValue("x"));
                e.y = parseLength(a.getValue("y"));
                e.width = parseLength(a.getValue("width"));
                e.height = parseLength(a.getValue("height"));
                // The xlink-namespaced href is preferred, and a plain href is used when it is
                // absent.
                e.href = a.getValue("http://www.w3.org/1999/xlink", "href");
                if (e.href == null) {
                    e.href = a.getValue("href");
                }
                e.aspectRatio = parseAspectRatio(a.getValue("preserveAspectRatio"));
                return e;
            }
            default:
                return null;
        }
    }

    /**
     * Sets one presentation property (an attribute or a CSS declaration) on style. Unknown names,
     * "inherit" and values that do not parse leave style as it is.
     */
    static void applyStyleProperty(SVG.Style style, String name, String value) {
        // The value is trimmed here, but the name is matched as given, so callers pass trimmed
        // names.
        value = value.trim();
        if (value.equals("inherit")) {
            return;
        }
        switch (name) {
            case "fill":
                style.fill = parsePaint(value);
                // The flag is set only when the paint parsed.
                if (style.fill != null) style.flags |= SVG.Style.SPECIFIED_FILL;
                break;
            case "fill-rule":
                // Any value other than "evenodd" gives NonZero.
                style.fillRule = value.equals("evenodd") ? SVG.Style.FillRule.EvenOdd : SVG.Style.FillRule.NonZero;
                break;
            case "fill-opacity":
                style.opacity = parseOpacity(value);
                if (style.opacity != null) style.flags |= SVG.Style.SPECIFIED_OPACITY;
                break;
            case "stroke":
                style.fillFallback = parsePaint(value);
                break;
            case "stroke-opacity":
                style.strokeOpacity = parseOpacity(value);
                break;
            case "stroke-width":
                style.strokeWidth = parseLength(value);
                break;
            case "stroke-linecap":
                // Anything other than round or square, including an unknown word, gives Butt.
                style.lineCap = value.equals("round") ? SVG.Style.LineCap.Round
                        : value.equals("square") ? SVG.Style.LineCap.Square : SVG.Style.LineCap.Butt;
                break;
            case "stroke-linejoin":
                style.lineJoin = value.equals("round") ? SVG.Style.LineJoin.Round
                        : value.equals("bevel") ? SVG.Style.LineJoin.Bevel : SVG.Style.LineJoin.Miter;
                break;
            case "stroke-miterlimit":
                style.miterLimit = parseFloat(value);
                break;
            case "stroke-dasharray":
                if (value.equals("none")) {
                    style.dashArray = null;
                } else {
                    List<SVG.Length> dashes = parseLengthList(value);
                    style.dashArray = dashes == null ? null : dashes.toArray(new SVG.Length[0]);
                }
                break;
            case "stroke-dashoffset":
                style.dashOffset = parseLength(value);
                break;
            case "opacity":
                style.fillOpacity = parseOpacity(value);
                break;
            case "color": {
                SVG.PaintValue color = parsePaint(value);
                if (color instanceof SVG.ColorValue) style.stroke = (SVG.ColorValue) color;
                break;
            }
            case "font-family": {
                List<String> families = new ArrayList<>();
                // "'Open Sans', serif" gives ["Open Sans", "serif"]: one quote is stripped from
                // each end of every entry.
                for (String family : value.split(",")) {
                    families.add(family.trim().replaceAll("^['\"]|['\"]$", ""));
                }
                style.fontFamily = families;
                break;
            }
            case "font-size":
                style.fontSize = parseLength(value);
                break;
            case "font-weight":
                // "bold" gives 700 and "normal" 400. A number such as "600" is used as is, and
                // "bolder" gives null.
                style.fontWeight = value.equals("bold") ? Integer.valueOf(700) : value.equals("normal") ? Integer.valueOf(400) : parseInt(value);
                break;
            case "font-style":
                // Anything other than italic or oblique gives Normal.
                style.fontStyle = value.equals("italic") ? SVG.Style.FontStyle.Italic
                        : value.equals("oblique") ? SVG.Style.FontStyle.Oblique : SVG.Style.FontStyle.Normal;
                break;
            case "text-decoration":
                // Only underline and line-through are recognised; any other value gives None.
                style.textDecoration = value.equals("underline") ? SVG.Style.TextDecoration.Underline
                        : value.equals("line-through") ? SVG.Style.TextDecoration.LineThrough : SVG.Style.TextDecoration.None;
                break;
            case "direction":
                style.textDirection = value.equals("rtl") ? SVG.Style.TextDirection.RTL : SVG.Style.TextDirection.LTR;
                break;
            case "text-anchor":
                style.textAnchor = value.equals("middle") ? SVG.Style.TextAnchor.Middle
                        : value.equals("end") ? SVG.Style.TextAnchor.End : SVG.Style.TextAnchor.Start;
                break;
            case "visibility":
                // Only "visible" counts as visible; "hidden", "collapse" or anything else gives
                // false.
                style.visible = value.equals("visible");
                break;
            case "display":
                // Every value except "none" keeps the element displayed.
                style.display = !value.equals("none");
                break;
            case "marker-start":
                // Only url(...) forms give a reference; "none" or anything else clears it to null.
                style.markerStartRef = parseUrl(value);
                break;
            case "marker-mid":
                style.markerMidRef = parseUrl(value);
                break;
            case "marker-end":
                style.markerArrow = parseUrl(value);
                break;
            case "vector-effect":
                style.vectorEffect = value.equals("non-scaling-stroke") ? SVG.Style.VectorEffect.NonScalingStroke : SVG.Style.VectorEffect.None;
                break;
        }
    }

    /** Rules "selector, selector { name: value; ... }"; comments and at-rules are dropped. */
    static StyleSheet parseStyleSheet(String css) {
        StyleSheet sheet = new StyleSheet();
        // Comments are removed across lines, and at-rules that end in ';', such as @import, are
        // removed before matching rules.
        css = css.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("@[^{;]*;", "");
        Matcher m = CSS_RULE.matcher(css);
        while (m.find()) {
            // One map is shared by every selector of the rule: "a, b {fill:red}" makes two rules
            // with the same declarations.
            Map<String, String> declarations = parseDeclarations(m.group(2));
            for (String selector : m.group(1).split(",")) {
                if (!selector.trim().isEmpty()) {
                    // The selector is passed untrimmed, so "a, b" gives "a" and " b".
                    sheet.getRules().add(new StyleRule(selector, declarations));
                }
            }
        }
        return sheet;
    }

    static Map<String, String> parseDeclarations(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String declaration : text.split(";")) {
            int colon = declaration.indexOf(':');
            // "fill: red; stroke:" gives fill → red and stroke → "". Entries with no name before
            // the colon are dropped, and a repeated name keeps its last value.
            if (colon > 0) {
                result.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
            }
        }
        return result;
    }

    /** "none" and a url without fallback give a NamedValue with no value; currentColor is named too. */
    static SVG.PaintValue parsePaint(String value) {
        if (value.equals("none") || value.equals("currentColor")) {
            // Both keywords are kept by name with no fallback, so whoever draws the paint resolves
            // them.
            return new SVG.NamedValue(value, null);
        }
        if (value.startsWith("url(")) {
            int close = value.indexOf(')');
            // "url(#g) red" gives a reference to #g with red as its fallback. If the ')' is
            // missing, there is no fallback.
            String rest = close < 0 ? "" : value.substring(close + 1).trim();
            return new SVG.NamedValue(parseUrl(value), rest.isEmpty() ? null : parsePaint(rest));
        }
        Integer color = parseColor(value);
        return color == null ? null : new SVG.ColorValue(color);
    }

    /** #rgb, #rrggbb, rgb(r,g,b) (numbers or percentages) and the common colour names, opaque. */
    static Integer parseColor(String value) {
        value = value.trim().toLowerCase();
        try {
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                if (hex.length() == 3) {
                    // "#abc" is expanded to "aabbcc".
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                if (hex.length() == 6) {
                    // Alpha is forced opaque. Other lengths, such as "#abcd", give null, and
                    // non-hex digits throw into the catch below.
                    return 0xff000000 | Integer.parseInt(hex, 16);
                }
                return null;
            }
            if (value.startsWith("rgb(")) {
                String[] parts = value.substring(4, value.indexOf(')')).split(",");
                int rgb = 0xff000000;
                for (int i = 0; i < 3; i++) {
                    String part = parts[i].trim();
                    // Percentages scale by 2.55, so 50% is 127.5, which rounds to 128. Plain
                    // numbers are clamped to 0–255.
                    float component = part.endsWith("%") ? Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f : Float.parseFloat(part);
                    // i = 0, 1, 2 shift into bits 16, 8 and 0: red, green, blue.
                    rgb |= Math.max(0, Math.min(255, Math.round(component))) << (16 - 8 * i);
                }
                return rgb;
            }
        } catch (RuntimeException e) {
            // A missing ')' or fewer than three parts also lands here, giving null.
            return null;
        }
        // Names not in the table give null.
        return NAMED_COLORS.get(value);
    }

    /** "url(#id)" gives "#id", the form that SVG.getElementByRef resolves; "none" gives null. */
    static String parseUrl(String value) {
        if (!value.startsWith("url(")) {
            return null;
        }
        int close = value.indexOf(')');
        // One quote is stripped from each end, so url('#a') gives "#a". A missing ')' takes the
        // rest of the value.
        return value.substring(4, close < 0 ? value.length() : close).trim().replaceAll("^['\"]|['\"]$", "");
    }

    static Float parseOpacity(String value) {
        Float f = parseFloat(value);
        // Clamped to 0–1: "1.5" gives 1 and "-0.2" gives 0.
        return f == null ? null : Math.max(0f, Math.min(1f, f));
    }

    static Float parseFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Integer parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A number with an optional unit (px, em, ex, in, cm, mm, pt, pc, %); null when absent or bad. */
    static SVG.Length parseLength(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        SVG.Unit2 unit = SVG.Unit2.px;
        // "50%" gives 50 percent, and a bare "10" gives 10 px.
        if (value.endsWith("%")) {
            unit = SVG.Unit2.percent;
            value = value.substring(0, value.length() - 1);
        } else if (value.length() > 2 && Character.isLetter(value.charAt(value.length() - 1))) {
            try {
                unit = SVG.Unit2.valueOf(value.substring(value.length() - 2).toLowerCase());
                value = value.substring(0, value.length() - 2);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        Float number = parseFloat(value);
        return number == null ? null : new SVG.Length(number, unit);
    }

    static List<SVG.Length> parseLengthList(String value) {
        // Null or blank gives null. Otherwise parts that fail to parse are dropped, so the list
        // can be empty.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        List<SVG.Length> result = new ArrayList<>();
        for (String part : value.trim().split("[\\s,]+")) {
            SVG.Length length = parseLength(part);
            if (length != null) {
                result.add(length);
            }
        }
        return result;
    }

    static float[] parseNumbers(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Uses the path scanner, so "10,20 30-5" gives [10, 20, 30, -5]. Reading stops at the
        // first non-number, so "1 2 x 3" gives [1, 2].
        PathScanner scanner = new PathScanner(value);
        List<Float> numbers = new ArrayList<>();
        Float f;
        while ((f = scanner.number()) != null) {
            numbers.add(f);
        }
        float[] result = new float[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = numbers.get(i);
        }
        return result;
    }

    static SVG.ViewBox parseViewBox(String value) {
        float[] n = parseNumbers(value);
        // Exactly four numbers with a positive width and height are required: "0 0 100 0" gives
        // null.
        if (n == null || n.length != 4 || n[2] <= 0 || n[3] <= 0) {
            return null;
        }
        return new SVG.ViewBox(n[0], n[1], n[2], n[3]);
    }

    static PreserveAspectRatio parseAspectRatio(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.trim().split("\\s+");
        // A leading "defer" is skipped, and the next word is compared with each Alignment name,
        // ignoring case. If nothing matches, alignment stays null.
        int i = parts[0].equals("defer") ? 1 : 0;
        PreserveAspectRatio.Alignment alignment = null;
        for (PreserveAspectRatio.Alignment a : PreserveAspectRatio.Alignment.values()) {
            if (a.name().equalsIgnoreCase(parts.length > i ? parts[i] : "")) {
                alignment = a;
            }
        }
        // Only an explicit "slice" after the alignment gives Slice; anything else gives Meet.
        PreserveAspectRatio.Scale scale = parts.length > i + 1 && parts[i + 1].equals("slice")
                ? PreserveAspectRatio.Scale.Slice : PreserveAspectRatio.Scale.Meet;
        return new PreserveAspectRatio(alignment, scale);
    }

    /** matrix, translate, scale, rotate, skewX and skewY, applied left to right. */
    static Matrix parseTransform(String value) {
        Matrix matrix = new Matrix();
        Matcher m = TRANSFORM.matcher(value);
        // Each step is pre-concatenated, so the rightmost function is applied to points first.
        // "translate(10) scale(2)" maps (1, 0) to (2, 0) and then to (12, 0).
        while (m.find()) {
            float[] n = parseNumbers(m.group(2));
            // An empty argument list skips the function.
            if (n == null) {
                continue;
            }
            Matrix step = new Matrix();
            switch (m.group(1)) {
                case "matrix":
                    // SVG's a b c d e f become Android's rows [a c e], [b d f], [0 0 1]. Any other
                    // count leaves the step as identity.
                    if (n.length == 6) step.setValues(new float[]{n[0], n[2], n[4], n[1], n[3], n[5], 0, 0, 1});
                    break;
                case "translate":
                    // With one argument, translate moves along x only, and scale is uniform.
                    step.setTranslate(n[0], n.length > 1 ? n[1] : 0);
                    break;
                case "scale":
                    step.setScale(n[0], n.length > 1 ? n[1] : n[0]);
                    break;
                case "rotate":
                    // Three arguments rotate about (cx, cy); otherwise the rotation is about the
                    // origin.
                    if (n.length >= 3) step.setRotate(n[0], n[1], n[2]);
                    else step.setRotate(n[0]);
                    break;
                case "skewX":
                    // The skew angle is in degrees and converted to its tangent.
                    step.setSkew((float) Math.tan(Math.toRadians(n[0])), 0);
                    break;
                case "skewY":
                    step.setSkew(0, (float) Math.tan(Math.toRadians(n[0])));
                    break;
            }
            matrix.preConcat(step);
        }
        return matrix;
    }

    /**
     * Path data into a PathBuilder in absolute coordinates: relative commands are made absolute, H
     * and V become lines, S and T get their reflected control points. Reading stops at the first
     * error, keeping what came before it.
     */
    static SVG.PathBuilder parsePath(String d) {
        SVG.PathBuilder path = new SVG.PathBuilder();
        if (d == null) {
            return path;
        }
        PathScanner s = new PathScanner(d);
        // Tracks the current point, the start of the subpath for Z, and the last control point for
        // S and T reflection.
        float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        char command = 0, previous = 0;
        while (true) {
            // When no letter follows, the last command repeats for the next numbers. Parsing ends
            // when there is no command yet or no number follows.
            char next = s.command();
            if (next != 0) {
                command = next;
            } else if (command == 0 || !s.hasNumber()) {
                break;
            }
            boolean rel = Character.isLowerCase(command);
            // Relative commands add the current point; absolute ones add 0.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            Float[] n;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    if ((n = s.numbers(2)) == null) return path;
                    x = n[0] + ox;
                    y = n[1] + oy;
                    startX = x;
                    startY = y;
                    path.moveTo(x, y);
                    // further pairs are lines
                    command = rel ? 'l' : 'L';
                    break;
                case 'L':
                    if ((n = s.numbers(2)) == null) return path;
                    x = n[0] + ox;
                    y = n[1] + oy;
                    path.lineTo(x, y);
                    break;
                case 'H':
                    if ((n = s.numbers(1)) == null) return path;
                    x = n[0] + ox;
                    path.lineTo(x, y);
                    break;
                case 'V':
                    if ((n = s.numbers(1)) == null) return path;
                    y = n[0] + oy;
                    path.lineTo(x, y);
                    break;
                case 'C':
                case 'S': {
                    float x1, y1;
                    if (Character.toUpperCase(command) == 'C') {
                        if ((n = s.numbers(6)) == null) return path;
                        x1 = n[0] + ox;
                        y1 = n[1] + oy;
                        // The first control point is taken off, so C and S share the tail that
                        // reads n[0..3].
                        n = new Float[]{n[2], n[3], n[4], n[5]};
                    } else {
                        if ((n = s.numbers(4)) == null) return path;
                        // After a C or S, the previous control point is mirrored through the
                        // current point: control (20, 10) at point (30, 30) gives (40, 50). After
                        // anything else, the current point is used.
                        boolean smooth = "CcSs".indexOf(previous) >= 0;
                        x1 = smooth ? 2 * x - ctrlX : x;
                        y1 = smooth ? 2 * y - ctrlY : y;
                    }
                    ctrlX = n[0] + ox;
                    ctrlY = n[1] + oy;
                    x = n[2] + ox;
                    y = n[3] + oy;
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                case 'T': {
                    if (Character.toUpperCase(command) == 'Q') {
                        if ((n = s.numbers(4)) == null) return path;
                        ctrlX = n[0] + ox;
                        ctrlY = n[1] + oy;
                        n = new Float[]{n[2], n[3]};
                    } else {
                        if ((n = s.numbers(2)) == null) return path;
                        // The same mirroring applies, but only after Q or T, because ctrlX and
                        // ctrlY are shared with the cubic commands.
                        boolean smooth = "QqTt".indexOf(previous) >= 0;
                        ctrlX = smooth ? 2 * x - ctrlX : x;
                        ctrlY = smooth ? 2 * y - ctrlY : y;
                    }
                    x = n[0] + ox;
                    y = n[1] + oy;
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                }
                case 'A': {
                    // Radii and rotation come first, then two flags, then the end point: "A5 5 0
                    // 1110 10" reads large=true, sweep=true and an end point of (10, 10).
                    Float[] radii = s.numbers(3);
                    Boolean large = s.flag();
                    Boolean sweep = s.flag();
                    n = s.numbers(2);
                    if (radii == null || large == null || sweep == null || n == null) return path;
                    x = n[0] + ox;
                    y = n[1] + oy;
                    path.arcTo(Math.abs(radii[0]), Math.abs(radii[1]), radii[2], large, sweep, x, y);
                    break;
                }
                case 'Z':
                    path.close();
                    // After close, the current point returns to the subpath start, so a following
                    // relative command is measured from there.
                    x = startX;
                    y = startY;
                    break;
                default:
                    return path;
            }
            // Kept so the next S or T knows whether to reflect.
            previous = command;
            if (Character.toUpperCase(command) == 'Z') {
                // Clearing the command after Z means numbers that follow it end the parse instead
                // of repeating Z.
                command = 0;
            }
        }
        return path;
    }

    /** Reads numbers, flags and command letters from path data and number lists. */
    private static class PathScanner {
        /**
         * Optional sign, then digits with an optional point and fraction or a leading point, then
         * an optional exponent. "1.5.5" therefore reads as 1.5 and then .5.
         */
        private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
        private final String text;
        private int pos = 0;

        PathScanner(String text) {
            this.text = text;
        }

        private void skipSeparators() {
            // Whitespace and commas separate tokens; a sign or a second point can also end a
            // number with no separator.
            while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == ',')) {
                pos++;
            }
        }

        char command() {
            skipSeparators();
            // Only path command letters count; any other letter gives 0 and stays unread.
            if (pos < text.length() && "MmLlHhVvCcSsQqTtAaZz".indexOf(text.charAt(pos)) >= 0) {
                return text.charAt(pos++);
            }
            return 0;
        }

        boolean hasNumber() {
            skipSeparators();
            if (pos >= text.length()) {
                return false;
            }
            char c = text.charAt(pos);
            // Only the first character is checked, so a lone "." passes here and then fails in
            // number().
            return Character.isDigit(c) || c == '-' || c == '+' || c == '.';
        }

        Float number() {
            skipSeparators();
            Matcher m = NUMBER.matcher(text);
            // The match must start exactly at pos, so a number further on is never taken.
            if (pos < text.length() && m.find(pos) && m.start() == pos) {
                pos = m.end();
                return Float.parseFloat(m.group());
            }
            return null;
        }

        Float[] numbers(int count) {
            Float[] result = new Float[count];
            for (int i = 0; i < count; i++) {
                // All or nothing: null if any number is missing, though pos has already moved past
                // the numbers that were read.
                if ((result[i] = number()) == null) {
                    return null;
                }
            }
            return result;
        }

        /** An arc flag: a single 0 or 1, which may touch the next number. */
        Boolean flag() {
            skipSeparators();
            if (pos < text.length() && (text.charAt(pos) == '0' || text.charAt(pos) == '1')) {
                // One character is consumed, so "11" reads as two flags.
                return text.charAt(pos++) == '1';
            }
            return null;
        }
    }
}
