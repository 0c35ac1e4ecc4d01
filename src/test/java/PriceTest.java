/*
 * Writes two Rates-model indexes and starts a host whose temp dir path holds a space, then prices
 * orders through VectorSession.calculatePrice. order builds an order for a product with extent
 * 50/0 .. 150/100; the text after the comma in the price function names the rate layer, and
 * without it no rate area is priced. Element 0 of a result is the total, the currency and one line
 * for each rate class; element 1 is a table of area and fence_area as strings. Errors come back as
 * answers, not exceptions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.tormelia.appserver.core.AppServerCore;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.service.geomap.vector.VectorSession;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

// Prices through the host, its temp dir with a space in the path: layer "rates" holds
// the rate polygon A, 0/0 .. 100/100, and the rate points P at 60/50 and 500/500;
// layer "longrates" a rate polygon like A whose class is a long name.
public class PriceTest {
  static TestHost host;
  static AppServerCore core;
  /**
   * A class of 3000 chars, for a rate line longer than any buffer.
   */
  static final String LONG_CLASS = "L".repeat(3000);

  @BeforeClass
  public static void start() throws Exception {
    host = new TestHost();
    new GeoWriter().begin(9, 1, 0, 1, "A", "").points(0, 0, 100, 0, 100, 100, 0, 100).i(0).end()
        .begin(8, 2, 0, 1, "P", "").d(60).d(50).end()
        .begin(8, 3, 0, 1, "P", "").d(500).d(500).end()
        .write(host.data, "rates", "Rates", "tariff", 0, 0, 500, 500, true);
    new GeoWriter().begin(9, 1, 0, 1, LONG_CLASS, "").points(0, 0, 100, 0, 100, 100, 0, 100).i(0).end()
        .write(host.data, "longrates", "Rates", "longtariff", 0, 0, 500, 500, true);
    // The core is kept so that a test can change an option while the host runs.
    core = host.start("AppServer.TEMP_DIR=" + new File(host.dir, "temp dir"));
  }

  static IServerOrder order(String priceFunction, String selectionPolygon) {
    IServerProduct p = new IServerProduct();
    p.setName("plan");
    // This extent overlaps A (0..100) over 50 x 100 = 5000 units, and its own area is 100 x 100 =
    // 10000, the fence area.
    p.setRange(50, 0, 150, 100);
    p.setPriceFunction(priceFunction);
    Hashtable params = new Hashtable();
    if (selectionPolygon != null) params.put("selection_polygon", selectionPolygon);
    p.setParams(params);
    IServerModel m = new IServerModel();
    m.setTopicNames(new Vector(Arrays.asList("parcels")));
    p.setModels(new Vector(Arrays.asList(m)));
    IServerOrder o = new IServerOrder();
    o.setUser("tester");
    o.setProduct(p);
    o.setUserDef(new IServerUser());
    return o;
  }

  static Vector price(IServerOrder o) throws Exception {
    return new VectorSession(host.url).calculatePrice(o);
  }

  @Test
  public void priceFollowsTheRateAreaInTheExtentAndCountsThePointsInIt() throws Exception {
    Vector result = price(order("plan.ics,rates", null));
    // A covers 5000 of the extent; of the points, only the one at 60/50 lies in it, while 500/500
    // lies outside.
    assertEquals(Arrays.asList(Double.valueOf(50), "SFr", "A 5000.0", "P 1"), result.elementAt(0));
    assertEquals(table("5000", "10000"), result.elementAt(1));
    assertTrue(new File(host.dir, "temp dir/price.log").exists());
    // price.log stays in the configured temp dir, while the dir made for the call is removed, so
    // exactly one entry is left.
    assertEquals(1, new File(host.dir, "temp dir").list().length); // its own temp dir is gone
  }

  @Test
  public void rateLinesLongerThanAnyBufferComeBackWhole() throws Exception {
    // The 3000-char class must come back whole in its line.
    assertEquals(Arrays.asList(Double.valueOf(50), "SFr", LONG_CLASS + " 5000.0"),
        price(order("plan.ics,longrates", null)).elementAt(0));
  }

  @Test
  public void userPrefixChoosesTheRateIndexesWhereTheProductNamesNone() throws Exception {
    IServerOrder o = order("plan.ics,rates", null);
    o.getUserDef().setPrefix("other");
    // With prefix "other" the price is 0 and no rate line is returned.
    assertEquals(Arrays.asList(Double.valueOf(0), "SFr"), price(o).elementAt(0));
  }

  static Hashtable table(String area, String fenceArea) {
    Hashtable t = new Hashtable();
    t.put("area", area);
    t.put("fence_area", fenceArea);
    return t;
  }

  @Test
  public void functionWithoutModelPricesNoRateArea() throws Exception {
    Vector result = price(order("plan.ics", null));
    assertEquals(Arrays.asList(Double.valueOf(0), "SFr"), result.elementAt(0));
    // Without a rate layer the area is "0", but fence_area still comes from the extent.
    assertEquals(table("0", "10000"), result.elementAt(1));
  }

  @Test
  public void selectionPolygonCutsInsteadOfTheExtent() throws Exception {
    // the point P at 60/50 lies in the extent but outside the polygon
    Vector result = price(order("plan.ics,rates", "50/0,100/0,100/100,50/0"));
    // The polygon is a triangle whose last point repeats the first, so its area is half of 50 x
    // 100 = 2500.
    assertEquals(Arrays.asList(Double.valueOf(25), "SFr", "A 2500.0"), result.elementAt(0));
  }

  @Test
  public void priceErrorsComeBackAsAnswers() throws Exception {
    // A missing price function gives an error line and an empty table, not an exception.
    assertEquals(Arrays.asList(Arrays.asList(Double.valueOf(0), "SFr", "error in price function"), new Hashtable()),
        price(order(null, null)));
    String system = core.getSystemDir();
    core.setOption("AppServer", "SYSTEM_DIR", host.dir.getPath()); // no bin/ics.exe there
    try {
      Vector result = price(order("plan.ics,rates", null));
      assertEquals(Arrays.asList(Double.valueOf(0), "SFr", "error in price function"), result.elementAt(0));
      assertEquals(new Hashtable(), result.elementAt(1));
    } finally {
      // Restored in finally, since later tests need the original system dir and the order of tests
      // is not fixed.
      core.setOption("AppServer", "SYSTEM_DIR", system);
    }
  }
}
