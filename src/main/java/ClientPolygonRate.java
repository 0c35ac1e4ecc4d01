/*
 * Holds a rated area as rings, each stored as an x array followed by a y array, with its rate
 * class kept in the inherited object class. isInside scales both the rings and the query point by
 * 1000 and asks the even-odd path whether it contains the point.
 */
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.util.Enumeration;
import java.util.Vector;

public class ClientPolygonRate extends ClientGraphics
  {
  private int   	  seqid;
  private Vector boundaries 	= new Vector(10);

  public void append(double x[], double y[])
    {
    boundaries.addElement(x);
    boundaries.addElement(y);
    }

  public void display()
    {
    Log.message ("polygon rate "+getRClass());
    }

  public Enumeration getBoundaries()
    {
    return boundaries.elements();
    }

  public String toString()		{ return "POLYGON_RATE"; }

  /**
   * Coordinates are multiplied by 1000 and truncated to int with no shift, e.g. 12.3456 becomes
   * 12345; the path is rebuilt on every call.
   */
  public GeneralPath getPath1000()
    {
    GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    Enumeration e 	= getBoundaries();
    while (e.hasMoreElements())
      {
      double x[]	= (double[]) e.nextElement();
      double y[]	= (double[]) e.nextElement();
      int pcount 	= x.length;
      int xi[]		= new int[pcount];
      int yi[]		= new int[pcount];
      for (int i=0; i<pcount; i++)
        {
        xi[i] 		= (int) (x[i]*1000);
        yi[i] 		= (int) (y[i]*1000);
        }
      p.append(new Polygon(xi, yi, pcount), false);
      }
    return p;
    }

  public boolean isInside(double x, double y)
    {
    return getPath1000().contains(x*1000, y*1000);
    }

  public void setRClass(String rclass) { setOClass(rclass); }

  public String getRClass() 	{ return getOClass(); }

  }
