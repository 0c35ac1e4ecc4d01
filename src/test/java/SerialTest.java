import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

// The text form in which requests and answers travel.
public class SerialTest {

  @Test
  public void valuesComeBackAsTheTypesWritten() {
    Hashtable h = new Hashtable();
    h.put("nested", new Vector(Arrays.asList(Long.valueOf(7), Boolean.FALSE)));
    // Blanks, a newline, text like the token "S3:}" and a non-ASCII char must all survive, since
    // strings are length-prefixed.
    Vector v = new Vector(Arrays.asList(null, " two  words\nS3:}\u00e9 ", Integer.valueOf(1), Long.valueOf(2),
        Double.valueOf(3.25), Float.valueOf(4.5f), Boolean.TRUE, h));
    IServerOrder o = new IServerOrder();
    o.setProduct(new IServerProduct());
    o.getProduct().setRange(1, 2, 3, 4);
    o.setUserDef(new IServerUser());
    // 5000000000 exceeds the int range, so it must come back as a long.
    o.setSize(5000000000L);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SerialOutputStream so = new SerialOutputStream(out);
    so.write(v);
    // 0, -1 and 127 pass through Base64 unchanged.
    so.write(new byte[] { 0, -1, 127 });
    so.write(o);
    so.flush();
    SerialInputStream si = new SerialInputStream(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(v, si.read());
    assertArrayEquals(new byte[] { 0, -1, 127 }, (byte[]) si.read());
    IServerOrder r = (IServerOrder) si.read();
    assertEquals(5000000000L, r.getSize());
    assertEquals(4, r.getProduct().getMaxY(), 0);
    // After the last value the input ends, so null comes back.
    assertEquals(null, si.readNextToken());
  }

  @Test
  public void unknownFieldsAreSkipped() {
    // The unknown field "later" holds a vector whose string is "}". It must be skipped without
    // ending the object.
    String text = "Och.tormelia.geoshop.server.IServerOrder\n{ORDER\nlater\nV1\nS1:}\nuser\nS2:ab\n}\n";
    SerialInputStream si = new SerialInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    assertEquals("ab", ((IServerOrder) si.read()).getUser());
  }

  public static class NotSerial {
    /**
     * Counts the constructor calls. It stays 0 because the class check fails before creation.
     */
    static int made;

    public NotSerial() { made++; }
  }

  @Test
  public void objectOfAClassThatIsNoSerialIsNotCreated() {
    String text = "O" + NotSerial.class.getName() + "\n{X\n}\n";
    try {
      new SerialInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).read();
      fail("no error for a class that is no Serial");
    } catch (ClassCastException e) {
      assertEquals(0, NotSerial.made);
    }
  }
}
