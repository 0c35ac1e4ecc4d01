/*
 * Holds a polygon as a list of rings and tests whether a point lies inside it. append adds each
 * ring's x and y arrays as two consecutive Vector entries, and display and getPath1000 read them
 * back in that pairing. isInside builds an even-odd path shifted to the query point.
 */
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.util.Enumeration;
import java.util.Vector;

//  Description: A ClientPolygon contains an enumeration of polylines. That is,
//		 if the geometry has multiple, closed rings.

public class ClientPolygon extends ClientGraphics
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
    Log.message ("polygon "+id);
    for (int i=0; i<boundaries.size(); i=i+2)
      {
      Log.message ("boundary "+i);
      double boundary_x[] = (double[]) boundaries.elementAt(i);
      double boundary_y[] = (double[]) boundaries.elementAt(i+1);
      for (int j=0; j<boundary_x.length; j++)
        {
        Log.message ("   point "+boundary_x[j]+"/"+boundary_y[j]);
        }
      }
    }

  public Enumeration getBoundaries()
    {
    return boundaries.elements();
    }

  public String toString()	{ return "POLYGON"; }

  /**
   * Moves every vertex so that (xo, yo) becomes the origin and scales by 1000 before truncating to
   * int, because Polygon takes integer coordinates; e.g. a vertex at 2.5/1.0 seen from 2.0/1.0
   * becomes 500/0. Even-odd winding makes nested rings act as holes.
   */
  private GeneralPath getPath1000(double xo, double yo)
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
        xi[i] 		= (int) ((x[i]-xo)*1000);
        yi[i] 		= (int) ((y[i]-yo)*1000);
        }
      p.append(new Polygon(xi, yi, pcount), false);
      }
    return p;
    }

  public boolean isInside(double x, double y)
    {
    return getPath1000(x, y).contains(0, 0);
    }

  }
