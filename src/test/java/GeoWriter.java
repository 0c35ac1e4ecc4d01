import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

// Test helper: writes an index as the indexer outside the project does, in the
// layout that Index reads: LAYERS_DIR/<layer>/<model>/<name>_1.geo with one page
// that holds all objects, and <data>/pool/<model>/<name>.idx that lets it mount.
class GeoWriter {
  private final Vector<byte[]> objects = new Vector<>();
  private ByteArrayOutputStream bytes;
  private DataOutputStream out;

  // starts an object; class and URL are written for the types above 3
  GeoWriter begin(int type, int id, int rgb, double alpha, String oclass, String url) throws IOException {
    // Each object gets a fresh buffer, and only end() keeps it, so a begin without end drops that
    // object.
    bytes = new ByteArrayOutputStream();
    out = new DataOutputStream(bytes);
    i(type).i(id).i(rgb).d(alpha);
    return type > 3 ? s(oclass).s(url) : this;
  }

  GeoWriter i(int v) throws IOException { out.writeInt(v); return this; }

  GeoWriter d(double v) throws IOException { out.writeDouble(v); return this; }

  /**
   * writeBytes keeps only the low byte of each char, so the length matches the bytes only for
   * one-byte characters.
   */
  GeoWriter s(String v) throws IOException { out.writeInt(v.length()); out.writeBytes(v); return this; }

  // a ring or line: its point count, then x/y of each point
  GeoWriter points(double... xy) throws IOException {
    i(xy.length / 2);
    for (double v : xy) d(v);
    return this;
  }

  GeoWriter end() {
    objects.add(bytes.toByteArray());
    return this;
  }

  GeoWriter polygon(int id, int rgb, String oclass, String url, double... xy) throws IOException {
    return begin(6, id, rgb, 1, oclass, url).points(xy).i(0).end();
  }

  GeoWriter icon(int id, String oclass, String url, String iconset, String icon, double x, double y) throws IOException {
    return begin(10, id, 0, 1, oclass, url).s(iconset).s(icon).d(x).d(y).end();
  }

  // writes the index with the given extent; pooled: its pool file too
  File write(File dataDir, String layer, String model, String name, double minX, double minY, double maxX, double maxY,
      boolean pooled) throws IOException {
    // The header is written first with page 0 to learn its length. The page field is a fixed-width
    // int, so the second header has the same length.
    byte[] header = header(model, 0, minX, minY, maxX, maxY);
    int page = header.length;
    header = header(model, page, minX, minY, maxX, maxY);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.write(header);
    o.writeInt(objects.size());
    // The first object starts after the count (4 bytes) and one entry of int plus two doubles (20
    // bytes) per object. With a 150-byte header and 2 objects, that is 150 + 4 + 40 = 194.
    int pos = page + 4 + 20 * objects.size();
    for (byte[] obj : objects) {
      o.writeInt(pos);
      o.writeDouble(0);
      o.writeDouble(1e15);
      // Each object is preceded by its 4-byte length.
      pos += 4 + obj.length;
    }
    for (byte[] obj : objects) {
      o.writeInt(obj.length);
      o.write(obj);
    }
    File dir = new File(dataDir, "layers/" + layer + "/" + model);
    dir.mkdirs();
    File geo = new File(dir, name + "_1.geo");
    try (FileOutputStream f = new FileOutputStream(geo)) { f.write(b.toByteArray()); }
    if (pooled) {
      File pool = new File(dataDir, "pool/" + model);
      pool.mkdirs();
      // The pool file stays empty. HostTest shows that an index without one is not mounted.
      new File(pool, name + ".idx").createNewFile();
    }
    return geo;
  }

  private byte[] header(String model, int page, double minX, double minY, double maxX, double maxY) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    o.writeInt(1);
    o.writeInt(1);
    o.writeInt(page);
    for (String s : new String[] { "GEO", model, "topic" }) {
      o.writeInt(s.length());
      o.writeBytes(s);
    }
    for (double v : new double[] { minX, minY, maxX, maxY }) o.writeDouble(v);
    o.writeInt(objects.size());
    o.writeDouble(0);      // range of areas the index serves
    o.writeDouble(1e15);
    // This is the longer side of the extent: 10..20 by 10..30 gives 20.
    o.writeDouble(Math.max(maxX - minX, maxY - minY)); // one page covers all
    for (double v : new double[] { minX, minY, maxX, maxY }) o.writeDouble(v);
    return b.toByteArray();
  }
}
