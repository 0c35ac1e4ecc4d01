/*
 * A selection holds a range, the selected layer names, a data file prefix and filter, the ids of
 * highlighted objects and query properties. It is carried over the Serial text form as a SELECTION
 * object, where field order in the input is free and the values of unknown names are read and
 * skipped. All fields but params start as null and are written as N until set.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

public class IServerSelection implements Serial {

    // selected range

    private double minx, miny, maxx, maxy;

    private Vector params = new Vector(1); // names of the selected layers

    private String prefix = null; // data file name prefix

    private Hashtable filefilter = null; // model -> data file name patterns

    private Vector ids = null; // ids (Long) of the highlighted objects

    private Hashtable query = null; // query properties (highlight_color)

    // ctor

    public IServerSelection() {

    }

    // range

    public void setRange(double minx, double miny, double maxx, double maxy) {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
    }

    public double getMinX() {
        return minx;
    }

    public double getMinY() {
        return miny;
    }

    public double getMaxX() {
        return maxx;
    }

    public double getMaxY() {
        return maxy;
    }

    // area of the range

    public double getArea() {
        // abs keeps the area positive whatever the corner order: min 10/20 and max 4/5 give
        // |(-6)*(-15)| = 90; a zero-width range gives 0.
        return Math.abs((maxx - minx) * (maxy - miny));
    }

    // layers

    public void setParams(Vector params) {
        // Stores the caller's Vector, not a copy, so its later changes show in this selection.
        this.params = params;
    }

    public Vector getParams() {
        return params;
    }

    // data file prefix

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    // data file filter

    public void setFileFilter(Hashtable filefilter) {
        this.filefilter = filefilter;
    }

    public Hashtable getFileFilter() {
        return filefilter;
    }

    // highlighted objects

    public void setIds(Vector ids) {
        this.ids = ids;
    }

    public Vector getIds() {
        return ids;
    }

    // query

    public void setQuery(Hashtable query) {
        this.query = query;
    }

    public Hashtable getQuery() {
        return query;
    }

    // write to serial

    public void writeTo(SerialOutputStream o) {
        o.openComplexObject("SELECTION");
        o.write2("minx", new Double(minx));
        o.write2("miny", new Double(miny));
        o.write2("maxx", new Double(maxx));
        o.write2("maxy", new Double(maxy));
        o.write2("params", getParams());
        o.write2("prefix", getPrefix());
        o.write2("filefilter", getFileFilter());
        // Each id must be a type SerialOutputStream knows, such as Long, or writing throws
        // IllegalArgumentException.
        o.write2("ids", getIds());
        o.write2("query", getQuery());
        o.closeComplexObject();
    }

    // read from serial, unknown tokens are skipped

    public Object readFrom(SerialInputStream i) {
        String t;
        while ((t = i.readNextToken()) != null) {
            if (t.compareTo("}") == 0) break;
            // Bounds are assigned directly, so one missing from the input keeps its previous
            // value, 0 for a new selection.
            if (t.compareTo("minx") == 0) minx = ((Double) i.read()).doubleValue();
            else if (t.compareTo("miny") == 0) miny = ((Double) i.read()).doubleValue();
            else if (t.compareTo("maxx") == 0) maxx = ((Double) i.read()).doubleValue();
            else if (t.compareTo("maxy") == 0) maxy = ((Double) i.read()).doubleValue();
            else if (t.compareTo("params") == 0) setParams((Vector) i.read());
            else if (t.compareTo("prefix") == 0) setPrefix((String) i.read());
            else if (t.compareTo("filefilter") == 0) setFileFilter((Hashtable) i.read());
            else if (t.compareTo("ids") == 0) setIds((Vector) i.read());
            else if (t.compareTo("query") == 0) setQuery((Hashtable) i.read());
            else i.read();
        }
        return this;
    }
}
