/*
 * Carries a user's data file prefix and filter over the Serial text form as a USERDEF object with
 * two named fields; readFrom stops at the closing brace and skips the values of other names.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;

public class IServerUser implements Serial {

    private String prefix = null; // data file name prefix

    private Hashtable filefilter = null; // model -> data file name patterns

    // ctor

    public IServerUser() {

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
        // Stored as given; null is allowed and is written as N.
        this.filefilter = filefilter;
    }

    public Hashtable getFileFilter() {
        return filefilter;
    }

    // write to serial

    public void writeTo(SerialOutputStream o) {
        o.openComplexObject("USERDEF");
        o.write2("prefix", getPrefix());
        o.write2("filefilter", getFileFilter());
        o.closeComplexObject();
    }

    // read from serial, unknown tokens are skipped

    public Object readFrom(SerialInputStream i) {
        String t;
        while ((t = i.readNextToken()) != null) {
            if (t.compareTo("}") == 0) break;
            // A prefix value that isn't a String throws ClassCastException and ends the read.
            if (t.compareTo("prefix") == 0) setPrefix((String) i.read());
            else if (t.compareTo("filefilter") == 0) setFileFilter((Hashtable) i.read());
            else i.read();
        }
        return this;
    }
}
