/*
 * Draws a small SVG map through the library's parser and renderer into real bitmaps, then checks
 * pixel colours at known spots. Each test starts from parse(), which builds a fresh document from
 * the MAP text. One test renders with SvgRenderer. One uses renderSpaces with per-bay colour
 * overrides and draws the resulting Picture. The third renders a standalone end-anchored text
 * label and counts drawn pixels on each side of its anchor.
 */
package com.valbevel.androidsvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NATIVE graphics mode makes Bitmap and Canvas really rasterise, so getPixel returns drawn colours
 * rather than blanks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgMapRenderTest {

    // A 400 x 200 map drawn at 200 x 100: bay A01 (a rect, red by attribute) covers pixels 10..90,
    // bay A02 (a polygon, blue by style sheet class) covers 110..190.
    private static final String MAP = "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\" viewBox=\"0 0 400 200\">\n"
            + "<defs><style>.blue{fill:#0000ff}</style></defs>\n"
            + "<g id=\"B1_main\"><g id=\"p\">\n"
            + "  <rect id=\"p_A01\" x=\"20\" y=\"20\" width=\"160\" height=\"160\" fill=\"#ff0000\"/>\n"
            + "  <polygon id=\"p_A02\" class=\"blue\" points=\"220,20 380,20 380,180 220,180\"/>\n"
            + "</g></g></svg>";

    /**
     * MAP is encoded as UTF-8 and parsed from a stream on every call, so no test shares a parsed
     * SVG with another.
     */
    private static SVG parse() throws SVGException {
        return new SVGParser().parse(new ByteArrayInputStream(MAP.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void eachBayIsDrawnInItsFillColourWhereItLies() throws SVGException {
        // The bitmap matches the svg's width and height of 200 x 100, while the viewBox is 400 x
        // 200, so every map coordinate is halved: A01's x 20..180 lands on pixels 10..90.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new SvgRenderer(new Canvas(bitmap), new SVG.ViewBox(0, 0, 200, 100), 96f).render(parse(), null, null, false);

        // (50, 50) lies inside A01's 10..90 square, so it must carry the red fill attribute.
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // (150, 50) lies inside A02's 110..190 square, and its blue comes only from the .blue
        // class in the style sheet.
        assertEquals(Color.BLUE, bitmap.getPixel(150, 50));
        // x = 100 falls in the gap between the bays (map x 180..220), where nothing is drawn, so
        // the pixel stays fully transparent (0).
        assertEquals(0, bitmap.getPixel(100, 50));
        // y = 95 is below both bays, whose bottom edge is map y 180, which halves to 90.
        assertEquals(0, bitmap.getPixel(50, 95));
    }

    @Test
    public void spaceColoursFromTheAppReplaceTheMapFill() throws SVGException {
        // Both element classes are listed so that the rect and the polygon are each treated as a
        // bay.
        List<Class> bayTypes = new ArrayList<>();
        bayTypes.add(SVG.RectElement.class);
        bayTypes.add(SVG.PolygonElement.class);
        Map<String, Integer> colours = new HashMap<>();
        // The key is the bay name A02, without the p_ prefix of the element id. Only A02 gets an
        // override.
        colours.put("A02", Color.GREEN);

        // The picture comes out 200 wide at scale 1, the svg's own width, and is drawn into a
        // bitmap of its own size.
        Picture picture = parse().renderSpaces(bayTypes, colours, 1f);
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(picture);

        assertEquals(200, picture.getWidth());
        // A01 has no entry in the colour map, so it keeps its red fill from the map.
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        assertEquals(Color.GREEN, bitmap.getPixel(150, 50));
    }

    @Test
    public void anEndAnchoredSpanWithItsOwnXEndsThere() throws SVGException {
        // The tspan sets x = 100 and text-anchor is end, so the whole word must finish at x 100
        // rather than start there.
        String label = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\" viewBox=\"0 0 200 100\">"
                + "<text text-anchor=\"end\" font-size=\"40\" fill=\"#000000\"><tspan x=\"100\" y=\"60\">WWW</tspan></text></svg>";
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new SvgRenderer(new Canvas(bitmap), new SVG.ViewBox(0, 0, 200, 100), 96f)
                .render(new SVGParser().parse(new ByteArrayInputStream(label.getBytes(StandardCharsets.UTF_8))), null, null, false);

        // Counts non-transparent pixels left and right of x = 100. Any glyph pixel past the anchor
        // would raise right above zero.
        int left = 0, right = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    if (x < 100) left++; else right++;
                }
            }
        }
        assertEquals(0, right);
        assertTrue(left > 0);
    }
}
