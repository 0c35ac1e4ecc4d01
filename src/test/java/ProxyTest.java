/*
 * Starts a remote host in a JVM of its own, then a local host whose only object is a polygon of
 * class PROXY over 0..200 whose URL is the remote host's. Link and image requests to the local
 * host must return the remote parcel. The remote process is destroyed after all tests.
 */
import static org.junit.Assert.assertEquals;

import ch.tormelia.service.geomap.vector.VectorSession;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// A PROXY polygon passes its questions on to the GeoMap server at its URL: a
// second one, in a JVM of its own, that holds the parcel 7, 50/50 .. 150/150.
public class ProxyTest {
  static TestHost host;
  static TestHost remote;
  static Process remoteProcess;

  @BeforeClass
  public static void start() throws Exception {
    remote = new TestHost();
    new GeoWriter().polygon(7, 0xFF0000, "parcel", "http://remote/7", 50, 50, 150, 50, 150, 150, 50, 150)
        .write(remote.data, "base", "Vector", "city", 0, 0, 200, 200, true);
    // startInOwnJvm returns only once the remote listens, so the local host starts against a live
    // remote.
    remoteProcess = remote.startInOwnJvm();
    host = new TestHost();
    new GeoWriter().polygon(1, 0x00FF00, "PROXY", remote.url, 0, 0, 200, 0, 200, 200, 0, 200)
        .write(host.data, "base", "Vector", "city", 0, 0, 200, 200, true);
    host.start();
  }

  @AfterClass
  public static void stop() {
    // Otherwise the child JVM would outlive the test run.
    remoteProcess.destroy();
  }

  @Test
  public void linksComeFromTheServerBehindTheProxy() throws Exception {
    VectorSession session = new VectorSession(host.url);
    // Point 100/100 lies inside the remote parcel 50..150.
    assertEquals("http://remote/7", session.getFirstLink(VectorTest.selection("base"), 100, 100, "parcel"));
    assertEquals(Arrays.asList(VectorTest.link("parcel", 7, "http://remote/7")),
        session.getAllLinks(VectorTest.selection("base"), 100, 100));
  }

  @Test
  public void imageOfTheServerBehindTheProxyIsDrawnIn() throws Exception {
    Vector result = ImageTest.image(host.url, ImageTest.selection("base"), ImageTest.ips("image_format", "png"), "base");
    // The remote parcel's URL marks the image as having a linked object.
    assertEquals(Boolean.TRUE, result.elementAt(2));
    BufferedImage b = ImageTest.decode(result);
    assertEquals(0xFF0000, ImageTest.rgb(b, 100, 100));
    // Map 20/180 lies inside the green PROXY polygon but outside the remote parcel, so it stays
    // white: the proxy polygon itself is not painted.
    assertEquals(0xFFFFFF, ImageTest.rgb(b, 20, 20));
  }
}
