/*
 * Parses the line-based text that SerialOutputStream writes back into Java values. read pulls one
 * token, branches on its leading type letter, and calls itself for the elements of vectors and
 * hashtables. A Serial object is created through its constructor without arguments and then reads
 * its own fields through readFrom, which calls readNextToken and read on this same stream, so all
 * of them share one reader and its position. Strings are the one value not split at whitespace:
 * their text is read by its count, so it may hold spaces and newlines.
 */
package ch.tormelia.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads back what a SerialOutputStream wrote, each value as the type
 * it was written with.
 */

public class SerialInputStream {

    /**
     * The one reader that readNextToken and the string branch of read both consume, so its
     * position always sits just after the last token or string text taken.
     */
    private Reader in;

    public SerialInputStream(InputStream in) {
        // UTF-8 matches the writer; the string length the writer puts is String.length(), a count
        // of chars, and read fills that many chars, so both sides count the same units.
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    // next token: a field name, "}" at the end of an object, null at the end of the input

    public String readNextToken() {
        try {
            int c;
            // Skips the newline after the previous token and any other whitespace before the next
            // one.
            do c = in.read(); while (c != -1 && Character.isWhitespace(c));
            if (c == -1) return null;
            StringBuffer t = new StringBuffer();
            while (c != -1 && !Character.isWhitespace(c)) {
                t.append((char) c);
                // a string's text follows the ':' of its length
                if (c == ':' && t.charAt(0) == 'S') break;
                c = in.read();
            }
            // Example: for a written "S3:a b" this returns "S3:" and leaves the reader on "a", so
            // read can take exactly 3 chars with the space inside them.
            return t.toString();
        } catch (IOException e) {
            // Wrapped unchecked because neither method declares IOException.
            throw new UncheckedIOException(e);
        }
    }

    public Object read() {
        String t = readNextToken();
        // A value is required here, so the null end of input becomes an error.
        if (t == null) throw new IllegalStateException("serial input ends before a value");
        // The payload after the type letter, e.g. "42" for the token "I42".
        String v = t.substring(1);
        try {
            switch (t.charAt(0)) {
                case 'N': return null;
                case 'S': {
                    // v ends in ':', which is dropped before parsing: "S3:" gives v "3:" and a
                    // length of 3; "S0:" gives an empty array and the loop below does not run.
                    char[] s = new char[Integer.parseInt(v.substring(0, v.length() - 1))];
                    for (int n = 0; n < s.length;) {
                        // Reader.read may return fewer chars than asked for, so the loop goes on
                        // until the count is filled.
                        int r = in.read(s, n, s.length - n);
                        if (r < 0) throw new IllegalStateException("serial input ends inside a string");
                        n += r;
                    }
                    return new String(s);
                }
                case 'I': return Integer.valueOf(v);
                case 'L': return Long.valueOf(v);
                case 'D': return Double.valueOf(v);
                case 'F': return Float.valueOf(v);
                // Boolean.valueOf yields false for anything other than "true" in any case.
                case 'B': return Boolean.valueOf(v);
                case 'Y': return Base64.getDecoder().decode(v);
                case 'V': {
                    int size = Integer.parseInt(v);
                    Vector vector = new Vector(size);
                    // Each element is read recursively in written order, so a nested container
                    // consumes all of its own tokens before the next element starts.
                    for (int i = 0; i < size; i++) vector.addElement(read());
                    return vector;
                }
                case 'H': {
                    int size = Integer.parseInt(v);
                    Hashtable h = new Hashtable(size);
                    // Java evaluates arguments left to right, so the key is read before its value,
                    // matching the writer's key-then-value order.
                    for (int i = 0; i < size; i++) h.put(read(), read());
                    return h;
                }
                case 'O': {
                    // only a Serial class is created, and none is initialized before that is known
                    Class c = Class.forName(v, false, getClass().getClassLoader()).asSubclass(Serial.class);
                    // Needs a constructor without arguments that newInstance can reach; if there
                    // is none, the ReflectiveOperationException branch below reports it.
                    Serial s = (Serial) c.getDeclaredConstructor().newInstance();
                    readNextToken(); // "{name" of openComplexObject
                    // What readFrom returns, not s itself, is the value read.
                    return s.readFrom(this);
                }
                default: throw new IllegalStateException("unknown serial token " + t);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            // A class that cannot be found or a constructor that fails is reported with the class
            // name v.
            throw new IllegalStateException("unable to create " + v, e);
        }
    }
}
