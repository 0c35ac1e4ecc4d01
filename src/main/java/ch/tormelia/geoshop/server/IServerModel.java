/*
 * Holds the topic names of a model and moves them through the Serial text form: writeTo emits a
 * MODEL object with one topics field, and readFrom fills it back from named fields until the
 * closing brace.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Vector;

public class IServerModel implements Serial {

    private Vector topics = new Vector(5); // topic names of the model

    // ctor

    public IServerModel() {

    }

    // topic names

    public void setTopicNames(Vector topics) {
        // Keeps the caller's Vector itself, so its later changes show here; a null makes
        // getTopicNames throw NullPointerException.
        this.topics = topics;
    }

    public Enumeration getTopicNames() {
        return topics.elements();
    }

    // write to serial

    public void writeTo(SerialOutputStream o) {
        o.openComplexObject("MODEL");
        o.write2("topics", topics);
        o.closeComplexObject();
    }

    // read from serial, unknown tokens are skipped

    public Object readFrom(SerialInputStream i) {
        String t;
        while ((t = i.readNextToken()) != null) {
            if (t.compareTo("}") == 0) break;
            // The value after topics must be a Vector, or the cast throws ClassCastException.
            if (t.compareTo("topics") == 0) setTopicNames((Vector) i.read());
            else i.read();
        }
        return this;
    }
}
