/*
 * Tests VectorSession against one TestHost that is started once for the class. start writes three
 * data files under the host's data directory, starts the host and opens a single session on its
 * URL. Every test then asks for links, fit ranges or index mounts through that shared session. The
 * host, the session and the files are shared by all tests, and some tests change the files: one
 * deletes the streets index and another rewrites the parks file in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geomap.vector.VectorException;
import ch.tormelia.service.geomap.vector.VectorSession;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

// Links, fit range and index management through the host. A selection of
// 600 x 500 units, the size the link functions take for the image, makes a pixel a unit.
public class VectorTest {
  /**
   * Set once in start and shared by every test; streets and parks are kept so tests can check or
   * rewrite those files.
   */
  static TestHost host;
  static VectorSession session;
  static File streets;
  static File parks;

  @BeforeClass
  public static void start() throws Exception {
    host = new TestHost();
    // Layer base holds two identical 100-unit squares, the second with an empty class, and an icon
    // at 110,110; its extent is 0,0 to 200,200.
    new GeoWriter().polygon(1, 0xFF0000, "parcel", "http://info/parcel", 0, 0, 100, 0, 100, 100, 0, 100)
        .polygon(2, 0x00FF00, "", "http://info/none", 0, 0, 100, 0, 100, 100, 0, 100)
        .icon(3, "poi", "http://info/poi", "set1", "pin.png", 110, 110)
        .write(host.data, "base", "Vector", "city", 0, 0, 200, 200, true);
    streets = new GeoWriter().polygon(5, 0x0000FF, "road", "http://info/road", 0, 0, 50, 0, 50, 50)
        .write(host.data, "roads", "Vector", "streets", -100, -50, 50, 100, true);
    // parks holds no objects and is written under model Plan, layer zones.
    parks = new GeoWriter().write(host.data, "zones", "Plan", "parks", 0, 0, 100, 100, true);
    // The host is started before the session is made, since the session takes host.url.
    host.start();
    session = new VectorSession(host.url);
  }

  static IServerSelection selection(String layer) {
    IServerSelection sel = new IServerSelection();
    sel.setRange(0, 0, 600, 500);
    sel.setParams(new Vector(Arrays.asList(layer)));
    return sel;
  }

  static Hashtable link(String oclass, long id, String link) {
    Hashtable h = new Hashtable();
    h.put("class", oclass);
    // The id is stored as a Long because Hashtable equality compares values with equals, and an
    // Integer would never equal a Long.
    h.put("id", Long.valueOf(id));
    h.put("link", link);
    return h;
  }

  static void assertNoIndexes(Vector layers) {
    // Passes only on a VectorException with INTERFACE_ERROR; fail throws an AssertionError, which
    // is not caught here, and any other exception propagates.
    try {
      session.getFitRange(layers);
      fail("fit range without index");
    } catch (VectorException e) {
      assertEquals(VectorException.INTERFACE_ERROR, e.getErrorCode());
    }
  }

  @Test
  public void firstLinkIsThatOfThePolygonOfTheAskedClassAtThePoint() throws Exception {
    assertEquals("http://info/parcel", session.getFirstLink(selection("base"), 50, 50, "parcel"));
    assertEquals("", session.getFirstLink(selection("base"), 50, 50, "building"));
    // 150,50 is outside both squares, which span 0 to 100.
    assertEquals("", session.getFirstLink(selection("base"), 150, 50, "parcel"));
    // any class, but not the polygon without one
    assertEquals("http://info/parcel", session.getFirstLink(selection("base"), 50, 50, "*"));
  }

  @Test
  public void iconIsHitWithinSixteenPixels() throws Exception {
    // 126 is 16 right of the icon at 110 and still hits, while 127 on the next check misses, so 16
    // is the last hit.
    assertEquals("http://info/poi", session.getFirstLink(selection("base"), 126, 110, "poi"));
    assertEquals("http://info/poi", session.getFirstLink(selection("base"), 110, 95, "*"));
    assertEquals("", session.getFirstLink(selection("base"), 127, 110, "poi"));
  }

  @Test
  public void allLinksAreThoseOfEachObjectAtThePoint() throws Exception {
    // At 95,95 the parcel square and the icon, 15 away on each axis, both hit, and they are
    // expected in this order; the classless square is not listed.
    assertEquals(Arrays.asList(link("parcel", 1, "http://info/parcel"), link("poi", 3, "http://info/poi")),
        session.getAllLinks(selection("base"), 95, 95));
  }

  @Test
  public void fitRangeIsTheUnionOfTheLayersIndexes() throws Exception {
    // The union takes -100 and -50 from roads (-100,-50 to 50,100) and 200 and 200 from base.
    assertEquals("[-100.0, -50.0, 200.0, 200.0]",
        session.getFitRange(new Vector(Arrays.asList("base", "roads"))).toString());
    assertNoIndexes(new Vector(Arrays.asList("nowhere")));
  }

  @Test
  public void dismountedIndexAnswersNothingUntilMountedAndDeleteRemovesIt() throws Exception {
    session.dismountIndexes("Vector", "streets.itf");
    // While dismounted, a road that was hit before gives an empty link.
    assertEquals("", session.getFirstLink(selection("roads"), 10, 10, "road"));
    session.mountIndexes("Vector", "streets.itf");
    assertEquals("http://info/road", session.getFirstLink(selection("roads"), 10, 10, "road"));
    session.deleteIndexes("Vector", "streets.itf");
    // Deleting checks the data file itself, not just the index state.
    assertFalse(streets.exists());
    assertNoIndexes(new Vector(Arrays.asList("roads")));
  }

  /**
   * The 20000 ms timeout fails the test instead of letting a blocked mount stall the run.
   */
  @Test(timeout = 20000)
  public void mountAfterAFailedOneWorksAndMountsTheIndexOfTheAskedModel() throws Exception {
    // The good bytes are kept so that the file can be restored after the failed mount.
    byte[] good = Files.readAllBytes(parks.toPath());
    Files.write(parks.toPath(), new byte[] { -1, -1, -1, -1, 0, 0, 0, 1 }); // no header to read
    try {
      session.mountIndexes("Plan", "parks.itf");
      fail("mount of an unreadable index");
    } catch (VectorException e) {
      // The file is restored only in the catch.
      Files.write(parks.toPath(), good);
    }
    // This mount of the restored file must succeed even though it follows a failed mount.
    session.mountIndexes("Plan", "parks.itf");
    // a data file of the same name in the layer's other model
    new GeoWriter().polygon(9, 0xFF0000, "park", "http://info/park", 0, 0, 50, 0, 50, 50, 0, 50)
        .write(host.data, "zones", "Vector", "parks", 0, 0, 100, 100, true);
    // Only the Vector file has the park polygon at 10,10, so the hit below shows that the index of
    // the asked model was mounted, not the Plan one.
    session.mountIndexes("Vector", "parks.itf");
    assertEquals("http://info/park", session.getFirstLink(selection("zones"), 10, 10, "park"));
  }
}
