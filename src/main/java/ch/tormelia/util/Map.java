package ch.tormelia.util;

import java.util.Hashtable;

/**
 * A list of named values, as the AppServer keeps its monitor values.
 */

public class Map extends Hashtable {
}
