//  Description:	An icon file drawn centred on its point.

public class ClientIcon extends ClientGraphics
   {

   private String iconfile;
   /**
    * Both stay 0 until set.
    */
   private double x, y;

   public void display()
      {
      // Only logs id, icon file and position; an unset icon file shows as the text null through
      // string concatenation.
      Log.message ("icon "+id+" "+iconfile+" at "+x+"/"+y);
      }

   public void	 setIconFile(String iconfile)	{ this.iconfile = iconfile; }
   public String getIconFile()			{ return iconfile; }

   public void	 setX(double x)			{ this.x = x; }
   public double getX()				{ return x; }

   public void	 setY(double y)			{ this.y = y; }
   public double getY()				{ return y; }

   public String toString()	{ return "ICON"; }

   }
