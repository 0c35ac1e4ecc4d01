/*
 * Comma-separated list helpers: one splits a list into a Vector, the other tests exact membership.
 */
import java.util.Vector;

public class StringUtil {
  public static Vector toVector(String list) {
    Vector result = new Vector(5);
    String value = "";
    while (list.compareTo("")!=0) {
      int i = list.indexOf(",");
      if (i==-1) {
          value = list;
          list = "";
      } else {
          value = list.substring(0,i);
          // Only the remainder after a comma is trimmed, and only at its start: "a, b ,c" gives
          // "a", "b " and "c"; a trailing comma adds no empty element.
          list = list.substring(i+1).trim();
      }
      result.addElement(value);
    }
    return result;
  }

  public static boolean isInStringList(String value, String list) {
    String l=list;
    String elem=null;
    int index=-1;
    for (;;) {
      index=l.indexOf(",");
      if (index>=0) {
        elem=l.substring(0,index);
        if (elem.compareTo(value)==0) return true;
        l=l.substring(index+1);
      } else {
        // Elements are compared untrimmed, so " b" in "a, b" does not match "b".
        if (l.compareTo(value)==0) return true;
        else return false;
      }
    }
  }
}
