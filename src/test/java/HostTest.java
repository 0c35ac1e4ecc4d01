/*
 * Writes two indexes into layer "base", one with a pool file and one without, and starts a single
 * TestHost for all tests. The tests then check over HTTP that only the pooled index is mounted,
 * and that a request for an unknown service port or function fails with INTERFACE_ERROR and the
 * server's exact message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.geomap.vector.VectorSession;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

// The start of the module in its host, and the errors a caller gets back.
public class HostTest {
  /**
   * Started once in start and shared by every test.
   */
  static TestHost host;

  @BeforeClass
  public static void start() throws Exception {
    host = new TestHost();
    new GeoWriter().polygon(1, 0xFF0000, "parcel", "", 10, 10, 20, 10, 20, 20)
        .write(host.data, "base", "Vector", "city", 10, 10, 20, 20, true);
    // no pool file: an orphan, left out at the start
    new GeoWriter().polygon(2, 0xFF0000, "parcel", "", 0, 0, 90, 0, 90, 90)
        .write(host.data, "base", "Vector", "orphan", 0, 0, 90, 90, false);
    // Both indexes are written before the host starts, because the start is when pooled indexes
    // are mounted.
    host.start();
  }

  @Test
  public void startMountsEachPooledIndexAndLeavesOrphansOut() throws Exception {
    Vector layers = new Vector();
    layers.add("base");
    // The fit range is the pooled index's extent 10..20; had the orphan been mounted, its extent
    // 0..90 would widen it.
    assertEquals("[10.0, 10.0, 20.0, 20.0]", new VectorSession(host.url).getFitRange(layers).toString());
  }

  @Test
  public void unknownPortAndUnknownFunctionAreInterfaceErrors() {
    // A port the host does not serve is answered with a service-level message.
    assertCallFails(new HTTPCallClient(host.url, "GeoMap", "Raster", 1, 0), "unknown service GeoMap");
    assertCallFails(new HTTPCallClient(host.url, "GeoMap", "Vector", 99, 0), "unknown or depricated function");
    assertCallFails(new HTTPCallClient(host.url, "GeoMap", "Image", 2, 0), "unknown or depricated function");
  }

  private static void assertCallFails(HTTPCallClient call, String message) {
    try {
      // The arguments are an empty vector, since only the error is checked.
      call.execute(new Vector());
      fail("no error for " + message);
    } catch (HTTPCallException e) {
      // Both the error code and the message must match.
      assertEquals(Request.INTERFACE_ERROR, e.getErrorCode());
      assertEquals(message, e.getMessage());
    }
  }
}
