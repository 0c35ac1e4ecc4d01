//  Description:	This is a human readable circle.


public class ClientCircle extends ClientGraphics
   {

   private int		seqid;
   private int		lstyle;
   private float	width;
   private double	x, y, r;
   private boolean	fill;


   /**
    * Keeps all six arguments as given; the class offers only getters, so the values do not change
    * after construction.
    */
   public ClientCircle(int lstyle, float width, double x, double y, double r, boolean fill)
      {
      this.lstyle 	= lstyle;
      this.width	= width;
      this.x		= x;
      this.y		= y;
      this.r		= r;
      this.fill		= fill;
      }


   public void display()
      {
      // id is inherited from ClientGraphics, not set here.
      Log.message ("circle "+id);
      }

   public float getWidth()	{ return width; }

   public int getLStyle()	{ return lstyle; }

   public double getX()		{ return x; }

   public double getY()		{ return y; }

   public double getR()		{ return r; }

   public boolean getFill()	{ return fill; }

   public String toString()	{ return "CIRCLE"; }

   }
