/*
 * Builds a host with a raster tile layer "photo", a vector layer "base" holding a polygon, a line,
 * a text and an icon, and a layer "ortho" of another model, then requests 200 x 200 images and
 * checks pixels. Image y runs downward and map y upward, so a map point x/y lands on pixel x/(200
 * - y): the polygon at map 150/150 is read at pixel 150/50. image switches annotations off so that
 * watermarks cannot cover checked pixels; annotatedImage keeps them. The other helpers build the
 * selection, the parameter table and decode the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geomap.image.ImageSession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import org.junit.BeforeClass;
import org.junit.Test;

// Map images through the host: 200 x 200 pixels of the range 0/0 .. 200/200, one unit a pixel.
public class ImageTest {
  static TestHost host;

  @BeforeClass
  public static void start() throws Exception {
    host = new TestHost();
    // The type-7 record of the photo layer; its tile image is written next under the same layer
    // and model folder.
    new GeoWriter().begin(7, 10, 0, 1, "", "").i(100).s("").points(0, 0, 100, 0, 100, 100, 0, 100).i(0).end()
        .write(host.data, "photo", "Raster", "ortho", 0, 0, 100, 100, true);
    // A green tile of only 10 pixels, while map point 50/80 is expected green, so the tile is
    // scaled over its 100-unit extent.
    ImageIO.write(filled(10, 0x00FF00), "png", new File(host.data, "layers/photo/Raster/ortho_0_0.png"));
    // Four objects in one index: the polygon with a URL, a type-2 line along map y 150 from x 0 to
    // 100, a type-1 text "Hi" in font "Dialog" with its base at 20/170, and an icon from icon set
    // set1.
    new GeoWriter().polygon(1, 0xFF0000, "parcel", "http://info/1", 120, 120, 180, 120, 180, 180, 120, 180)
        .begin(2, 2, 0x0000FF, 1, "", "").i(0).d(-3).points(0, 150, 100, 150).end()
        .begin(1, 3, 0xFF00FF, 1, "", "").s("Hi").s("Dialog").d(20).d(0).d(1).i(3).d(20).d(170).d(0).end()
        .icon(4, "poi", "", "set1", "pin.png", 170, 30)
        .write(host.data, "base", "Vector", "city", 0, 0, 200, 200, true);
    // Icon images are looked up under the user dir in symb/ followed by the icon set name.
    new File(host.dir, "user/symb/set1").mkdirs();
    ImageIO.write(filled(9, 0x00FFFF), "png", new File(host.dir, "user/symb/set1/pin.png"));
    new GeoWriter().begin(7, 20, 0, 1, "", "").i(50).s("p").points(0, 0, 200, 0, 200, 200).i(0).end()
        .write(host.data, "ortho", "Ortho", "aerial", 0, 0, 200, 200, true);
    // The highlight is green, so a selected red polygon can be told apart; the two watermarks are
    // for the annotated test.
    host.start("GeoMapServer.HIGHLIGHT_COLOR=0,255,0,1.0", "GeoMapServer.WATERMARK=DEMO",
        "GeoMapServer.WATERMARK2=(c) tormelia");
  }

  /**
   * A solid square of one colour.
   */
  static BufferedImage filled(int size, int rgb) {
    BufferedImage b = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) b.setRGB(x, y, rgb);
    return b;
  }

  static Vector image(String url, IServerSelection sel, Hashtable ips, String... layerNames) throws Exception {
    // This writes into the caller's table, so a reused table keeps no_annotations.
    ips.put("no_annotations", "ON");
    return annotatedImage(url, sel, ips, layerNames);
  }

  static Vector annotatedImage(String url, IServerSelection sel, Hashtable ips, String... layerNames) throws Exception {
    Vector layers = new Vector();
    for (String name : layerNames) {
      Hashtable layer = new Hashtable();
      layer.put("name", name);
      layers.add(layer);
    }
    // 200 x 200 pixels over the selection's 200-unit range gives one unit a pixel.
    return new ImageSession(url).getImage(sel, 200, 200, ips, null, layers, "tester");
  }

  static IServerSelection selection(String... layerNames) {
    IServerSelection sel = new IServerSelection();
    sel.setRange(0, 0, 200, 200);
    sel.setParams(new Vector(Arrays.asList(layerNames)));
    return sel;
  }

  static Hashtable ips(String... keyValues) {
    Hashtable ips = new Hashtable();
    for (int i = 0; i < keyValues.length; i += 2) ips.put(keyValues[i], keyValues[i + 1]);
    return ips;
  }

  static BufferedImage decode(Vector result) throws Exception {
    // Element 0 holds the encoded image bytes; the tests read element 1 as the format name and
    // element 2 as whether a drawn object has a URL.
    return ImageIO.read(new ByteArrayInputStream((byte[]) result.elementAt(0)));
  }

  static int rgb(BufferedImage b, int x, int y) {
    // Alpha is masked off so opaque colours compare as 0xRRGGBB.
    return b.getRGB(x, y) & 0xFFFFFF;
  }

  @Test
  public void imageDrawsEachObjectWhereItsCoordinatesPutIt() throws Exception {
    Vector result = image(host.url, selection("photo", "base"), ips("image_format", "png"), "photo", "base");
    assertEquals("png", result.elementAt(1));
    assertEquals(Boolean.TRUE, result.elementAt(2)); // the polygon has a URL
    BufferedImage b = decode(result);
    assertEquals(0x00FF00, rgb(b, 50, 120));  // raster tile 0..100 / 0..100
    // Map 150/80 lies right of the tile and below the polygon, so it shows the white background.
    assertEquals(0xFFFFFF, rgb(b, 150, 120));
    assertEquals(0xFF0000, rgb(b, 150, 50));  // polygon 120..180 / 120..180
    assertEquals(0x0000FF, rgb(b, 50, 50));   // polyline at y 150
    assertEquals(0x00FFFF, rgb(b, 170, 170)); // icon of 9 pixels centred on 170/30
    // Pixel 176 is 6 right of the icon's centre, but a 9-pixel icon reaches only 4 to each side.
    assertEquals(0xFFFFFF, rgb(b, 176, 170));
    int text = 0;                             // text above its base line at 20/170
    // The base line at map y 170 is pixel row 30; the text rises above it, so rows 10..31 and
    // columns 18..49 are searched.
    for (int x = 18; x < 50; x++) for (int y = 10; y < 32; y++) if (rgb(b, x, y) == 0xFF00FF) text++;
    assertTrue("text pixels: " + text, text > 10);
  }

  @Test
  public void formatFollowsImageFormatAndFallsBackToGif() throws Exception {
    // No format and the unknown "bmp" both fall back to gif; tiff and geotiff share the name
    // "tif".
    String[][] cases = { { null, "gif" }, { "png", "png" }, { "jpg", "jpg" }, { "tiff", "tif" }, { "geotiff", "tif" },
        { "bmp", "gif" } };
    for (String[] c : cases) {
      Vector result = image(host.url, selection("base"), c[0] == null ? ips() : ips("image_format", c[0]), "base");
      assertEquals(c[1], result.elementAt(1));
      assertEquals(200, decode(result).getWidth());
    }
    Hashtable low = ips("image_format", "jpg");
    low.put("jpg_quality", Double.valueOf(0.1));
    Hashtable high = ips("image_format", "jpg");
    high.put("jpg_quality", Double.valueOf(1.0));
    // The lower jpg_quality must give fewer bytes than the higher one.
    assertTrue(((byte[]) image(host.url, selection("base"), low, "base").elementAt(0)).length
        < ((byte[]) image(host.url, selection("base"), high, "base").elementAt(0)).length);
  }

  @Test
  public void transparentBackgroundComesOutTransparentInGifAndPng() throws Exception {
    for (String format : new String[] { "gif", "png" }) {
      Hashtable ips = ips("image_format", format, "background_color", "transparent");
      BufferedImage b = decode(image(host.url, selection("base"), ips, "base"));
      // Pixel 10/10 (map 10/190) is empty and must have alpha 0, while the polygon stays opaque
      // red with full alpha.
      assertEquals(format, 0, b.getRGB(10, 10) >>> 24);
      assertEquals(format, 0xFFFF0000, b.getRGB(150, 50));
    }
    // A background given as r,g,b is drawn opaque in that colour.
    Hashtable ips = ips("image_format", "png", "background_color", "0,0,128");
    BufferedImage b = decode(image(host.url, selection("base"), ips, "base"));
    assertEquals(0x000080, rgb(b, 10, 10));
  }

  @Test
  public void selectedObjectsTakeTheQueryOrElseTheConfiguredHighlightColour() throws Exception {
    IServerSelection sel = selection("base");
    // Id 1 is the red polygon; without a highlight_color in the query it takes the configured
    // green.
    sel.setIds(new Vector(Arrays.asList(Long.valueOf(1))));
    assertEquals(0x00FF00, rgb(decode(image(host.url, sel, ips("image_format", "png"), "base")), 150, 50));
    // The query's colour then overrides the configured one.
    sel.setQuery(ips("highlight_color", "0,0,255,1.0"));
    assertEquals(0x0000FF, rgb(decode(image(host.url, sel, ips("image_format", "png"), "base")), 150, 50));
  }

  @Test
  public void secondWatermarkAfterTheWatermarkIsSmallAndOpaque() throws Exception {
    BufferedImage b = decode(annotatedImage(host.url, selection("base"), ips("image_format", "png"), "base"));
    int black = 0; // in the white box of 14 pixels at the lower right
    // Rows 186..199 are the 14-pixel box at the bottom; black pixels in it are the second
    // watermark's text.
    for (int x = 120; x < 200; x++) for (int y = 186; y < 200; y++) if (rgb(b, x, y) == 0) black++;
    assertTrue("black pixels: " + black, black > 10);
    // Row 185, just above the box, stays white.
    assertEquals(0xFFFFFF, rgb(b, 199, 185)); // above the box
  }

  @Test
  public void geotiffCarriesResolutionAndGeoTags() throws Exception {
    Hashtable ips = ips("image_format", "geotiff");
    ips.put("dpi", Integer.valueOf(300));
    Vector result = image(host.url, selection("base"), ips, "base");
    ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
    r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream((byte[]) result.elementAt(0))));
    TIFFDirectory d = TIFFDirectory.createFromMetadata(r.getImageMetadata(0));
    assertEquals(300, d.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION).getAsRational(0)[0]);
    assertEquals(BaselineTIFFTagSet.RESOLUTION_UNIT_INCH, d.getTIFFField(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT).getAsInt(0));
    // A pixel scale of 1 follows from 200 units over 200 pixels.
    assertEquals("[1.0, 1.0, 0.0]", Arrays.toString(d.getTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE).getAsDoubles()));
    // Pixel 0/0 is tied to map 0/200, the top left corner, since image y runs downward.
    assertEquals("[0.0, 0.0, 0.0, 0.0, 200.0, 0.0]", Arrays.toString(d.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT).getAsDoubles()));
    assertNotNull(d.getTIFFField(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY));
  }

  @Test
  public void rasterOfAnotherModelIsDrawnByItsRasterService() throws Exception {
    BufferedImage b = decode(image(host.url, selection("ortho"), ips("image_format", "png"), "ortho"));
    // Pixel 25/175 is map 25/25 in cell 0/0; 75/175 is map 75/25 in cell 1/0; 75/125 is map 75/75
    // in cell 1/1, so the cells alternate like a checkerboard.
    assertEquals(RasterServer.EVEN_CELL, rgb(b, 25, 175)); // cell 0/0 of 50 units
    assertEquals(RasterServer.ODD_CELL, rgb(b, 75, 175));
    assertEquals(RasterServer.EVEN_CELL, rgb(b, 75, 125));
  }
}
