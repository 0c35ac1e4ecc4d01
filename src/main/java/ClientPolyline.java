/*
 * Holds a polyline as parallel x and y arrays plus a line style and width, built either from ready
 * arrays or by parsing a string of x/y points.
 */
import java.util.Vector;

public class ClientPolyline extends ClientGraphics
   {

   private int seqid;
   private int lstyle;
   private float width;
   private double x[], y[];


   public ClientPolyline(int lstyle, float width, double[] x, double[] y)
      {
      this.lstyle = lstyle;
      this.width  = width;
      this.x	  = x;
      this.y	  = y;
      }


   /**
    * The text before the first slash of each entry is x and the rest is y, so "3.5/-2" gives x 3.5
    * and y -2.
    */
   public ClientPolyline(int lstyle, float width, String pols)
      {
      this.lstyle = lstyle;
      this.width  = width;

      // parse the points from "x/y" entries of the string

      Vector v = StringUtil.toVector(pols);
      x		= new double[v.size()];
      y		= new double[v.size()];

      for (int i=0; i<v.size(); i++)
	 {
	 String cs = (String) v.elementAt(i);
	 int index = cs.indexOf("/");
	 // An entry without a slash or with a non-numeric part aborts construction with
	 // IllegalArgumentException naming that entry, so no half-filled object is returned.
	 if (index < 0) throw new IllegalArgumentException("invalid point "+cs);
	 try { x[i] = Double.valueOf(cs.substring(0, index)).doubleValue();
	       y[i] = Double.valueOf(cs.substring(index+1)).doubleValue();
	     } catch (NumberFormatException e) { throw new IllegalArgumentException("invalid point "+cs); }
	 }
      v = null;
      }

   public void display()
      {
      Log.message ("polyline "+id);
      }


   public float getWidth()
      {
      return width;
      }


   public int getLStyle()
      {
      return lstyle;
      }


   public double[] getX()
      {
      return x;
      }


   public double[] getY()
      {
      return y;
      }

   public String toString()	{ return "POLYLINE"; }

   }
