package ch.tormelia.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes objects as text, one token a line, each value behind a letter
 * that names its type: N null, S string (S length:text), I Integer,
 * L Long, D Double, F Float, B Boolean, Y byte[] (base64), V Vector
 * (V size, then the elements), H Hashtable (H size, then key and value
 * of each entry), O Serial object (O class name, then what its writeTo
 * writes: "{name", the fields as name and value, "}").
 */

public class SerialOutputStream {

    private PrintWriter out;

    public SerialOutputStream(OutputStream out) {
        this.out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    private void token(String t) {
        out.print(t);
        out.print('\n');
    }

    public void write(Object o) {
        if (o == null) token("N");
        else if (o instanceof String) token("S" + ((String) o).length() + ":" + o);
        else if (o instanceof Integer) token("I" + o);
        else if (o instanceof Long) token("L" + o);
        else if (o instanceof Double) token("D" + o);
        else if (o instanceof Float) token("F" + o);
        else if (o instanceof Boolean) token("B" + o);
        else if (o instanceof byte[]) token("Y" + Base64.getEncoder().encodeToString((byte[]) o));
        else if (o instanceof Vector) {
            Vector v = (Vector) o;
            token("V" + v.size());
            for (int i = 0; i < v.size(); i++) write(v.elementAt(i));
        } else if (o instanceof Hashtable) {
            Hashtable h = (Hashtable) o;
            token("H" + h.size());
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                write(key);
                write(h.get(key));
            }
        } else if (o instanceof Serial) {
            token("O" + o.getClass().getName());
            ((Serial) o).writeTo(this);
        } else throw new IllegalArgumentException("no serial form for " + o.getClass().getName());
    }

    // named field of a complex object

    public void write2(String name, Object o) {
        token(name);
        write(o);
    }

    public void openComplexObject(String name) {
        token("{" + name);
    }

    public void closeComplexObject() {
        token("}");
    }

    public void flush() {
        out.flush();
    }
}
