/**
 * A point at x/y whose rate class lives in the inherited object class, so setRClass and getRClass
 * simply alias setOClass and getOClass.
 */
public class ClientPointRate extends ClientGraphics
   {

   private double x, y;


   public ClientPointRate(double x, double y)
      {
      this.x = x;
      this.y = y;
      }

   public void display()
      {
      System.out.println("point rate "+getRClass()+" at "+x+"/"+y);
      }

   public String toString()	{ return "POINT_RATE"; }

   public void setRClass(String rclass) { setOClass(rclass); }

   public double getX()		{ return x; }

   public double getY()		{ return y; }

   public String getRClass() 	{ return getOClass(); }

   }
