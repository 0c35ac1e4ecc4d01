/*
 * Describes an ordered product: its name, extent, parameter table, price function and models, and
 * carries them over the Serial text form. writeTo emits a PRODUCT object with each field named,
 * and readFrom reads name and value pairs until the closing brace, dispatching on the name.
 * Because of that, field order in the input doesn't matter, and the values of unknown names are
 * read and dropped. The copy constructor gives the copy its own parameter table and model list.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

public class IServerProduct implements Serial {

    private String name = ""; // product name

    private double minx, miny, maxx, maxy; // ordered extent

    private Hashtable params = new Hashtable(10); // product parameters

    private String pricefunction = null; // "script,model"

    private Vector models = new Vector(1); // IServerModel of the product

    // ctor

    public IServerProduct() {

    }

    // copy ctor

    public IServerProduct(IServerProduct p) {
        name = p.name;
        setRange(p.minx, p.miny, p.maxx, p.maxy);
        // Hashtable.clone is shallow: keys and values stay shared with p, so only adding or
        // removing entries is kept apart between the two products.
        params = (Hashtable) p.params.clone();
        pricefunction = p.pricefunction;
        // Likewise shallow: both products hold the same model objects.
        models = (Vector) p.models.clone();
    }

    // product name

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // extent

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

    // parameters

    public void setParams(Hashtable params) {
        this.params = params;
    }

    public Hashtable getParams() {
        return params;
    }

    // price function

    public void setPriceFunction(String pricefunction) {
        this.pricefunction = pricefunction;
    }

    public String getPriceFunction() {
        return pricefunction;
    }

    // models

    public void setModels(Vector models) {
        this.models = models;
    }

    public Vector getModels() {
        return models;
    }

    // write to serial

    public void writeTo(SerialOutputStream o) {
        o.openComplexObject("PRODUCT");
        o.write2("name", getName());
        o.write2("minx", new Double(minx));
        o.write2("miny", new Double(miny));
        o.write2("maxx", new Double(maxx));
        o.write2("maxy", new Double(maxy));
        // params and models go through SerialOutputStream.write, so every key, value and model
        // must be a type it knows, or writing throws IllegalArgumentException.
        o.write2("params", getParams());
        // A null price function goes out as the N token.
        o.write2("pricefunction", getPriceFunction());
        o.write2("models", getModels());
        o.closeComplexObject();
    }

    // read from serial, unknown tokens are skipped

    public Object readFrom(SerialInputStream i) {
        String t;
        while ((t = i.readNextToken()) != null) {
            if (t.compareTo("}") == 0) break;
            // Each value is cast to its field's type; a value of another type throws
            // ClassCastException, and fields read before it stay set.
            if (t.compareTo("name") == 0) setName((String) i.read());
            else if (t.compareTo("minx") == 0) minx = ((Double) i.read()).doubleValue();
            else if (t.compareTo("miny") == 0) miny = ((Double) i.read()).doubleValue();
            else if (t.compareTo("maxx") == 0) maxx = ((Double) i.read()).doubleValue();
            else if (t.compareTo("maxy") == 0) maxy = ((Double) i.read()).doubleValue();
            else if (t.compareTo("params") == 0) setParams((Hashtable) i.read());
            else if (t.compareTo("pricefunction") == 0) setPriceFunction((String) i.read());
            else if (t.compareTo("models") == 0) setModels((Vector) i.read());
            else i.read();
        }
        return this;
    }
}
