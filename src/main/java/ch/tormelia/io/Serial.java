package ch.tormelia.io;

/**
 * An object that writes itself to a SerialOutputStream and reads
 * itself back from a SerialInputStream. It needs a public constructor
 * without arguments, through which the reader creates it.
 */

public interface Serial {

    // writes openComplexObject, its fields with write2, closeComplexObject

    public void writeTo(SerialOutputStream o);

    // reads its fields up to the closing "}", returns the object read

    public Object readFrom(SerialInputStream i);
}
