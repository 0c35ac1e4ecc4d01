/**
 * Holds one text label with its position, rotation, height, font, slant, horizontal scale and
 * alignment codes, all fixed at construction and exposed only through getters.
 */
public class ClientText extends ClientGraphics
   {

   /**
    * Horizontal alignment codes meant for hali, which the constructor stores without checking.
    */
   public static final int HALI_LEFT   = 0;
   public static final int HALI_CENTER = 1;
   public static final int HALI_RIGHT  = 2;

   /**
    * Vertical alignment codes for vali, numbered 0 to 4 in the order top, caps, half, base,
    * bottom.
    */
   public static final int VALI_TOP    = 0;
   public static final int VALI_CAPS   = 1;
   public static final int VALI_HALF   = 2;
   public static final int VALI_BASE   = 3;
   public static final int VALI_BOTTOM = 4;

   private String txt;
   private double x, y, height, rot;
   private int hali, vali;
   private String font;
   private double slant;
   private double xscale;

   /**
    * Argument order differs from field order: text and font come first, then size and shape, the
    * two alignment codes, and finally position and rotation.
    */
   public ClientText(String txt, String font, double height, double slant, double xscale,
	      int hali, int vali, double x, double y, double rot)
      {
      this.txt	   = txt;
      this.font	   = font;
      this.height  = height;
      this.slant   = slant;
      this.xscale  = xscale;
      this.hali    = hali;
      this.vali    = vali;
      this.x	   = x;
      this.y	   = y;
      this.rot	   = rot;
      }


   public void display()
      {
      System.out.println("text "+txt+" at "+x+"/"+y);
      }


   public String getTxt()
      {
      return txt;
      }


   public double getX()
      {
      return x;
      }


   public double getY()
      {
      return y;
      }


   public double getHeight()
      {
      return height;
      }


   public double getRot()
      {
      return rot;
      }


   public int getHAli()
      {
      return hali;
      }


   public int getVAli()
      {
      return vali;
      }


   public double getSlant()
      {
      return slant;
      }


   public double getXScale()
      {
      return xscale;
      }


   public String getFont()
      {
      return font;
      }


   public String toString()	{ return "TEXT"; }


   }
