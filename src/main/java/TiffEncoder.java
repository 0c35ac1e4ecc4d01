/*
 * Produces TIFF bytes through ImageIO's TIFF writer. The image becomes an RGB BufferedImage, and
 * the writer's default metadata for it becomes a TIFFDirectory. Resolution fields are added to
 * that directory, and, when the six-argument constructor was used, GeoTIFF scale, tie point and
 * key directory fields too. The directory is then turned back into metadata and written with the
 * image, and failures are logged and give null.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;

//  Description: Writes an image as TIFF with its resolution in dpi; given the
//		 model range x1/y1 .. x2/y2 of the image, as GeoTIFF.

class TiffEncoder {
  private Image image;
  private int dpi;
  private boolean geo = false;
  /**
   * Model range of the image, read only when geo is true.
   */
  private double x1, y1, x2, y2;

  public TiffEncoder(Image image, int dpi) {
    this.image = image;
    this.dpi = dpi;
  }

  public TiffEncoder(Image image, double x1, double y1, double x2, double y2, int dpi) {
    this(image,dpi);
    this.geo = true;
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  // the TIFF bytes, null where it can't be written
  public byte[] encode() {
    try {
      BufferedImage bimage = RasterUtil.makeBufferedImage(image,BufferedImage.TYPE_INT_RGB);
      ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
      ImageWriteParam p = w.getDefaultWriteParam();
      TIFFDirectory d = TIFFDirectory.createFromMetadata(
          w.getDefaultImageMetadata(new ImageTypeSpecifier(bimage),p));
      BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
      // A TIFF rational is a numerator and denominator pair, so this holds dpi/1; the same array
      // serves for both X and Y.
      long[][] resolution = { { dpi, 1 } };
      d.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION),TIFFTag.TIFF_RATIONAL,1,resolution));
      d.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION),TIFFTag.TIFF_RATIONAL,1,resolution));
      d.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT),
          BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
      if (geo) {
        GeoTIFFTagSet gt = GeoTIFFTagSet.getInstance();
        // Model units per pixel: x1=0 and x2=1000 over 500 pixels wide gives 2.0; the third value
        // is the z scale, left at 0.
        double[] scale = { (x2-x1)/bimage.getWidth(), (y2-y1)/bimage.getHeight(), 0 };
        d.addTIFFField(new TIFFField(gt.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE),TIFFTag.TIFF_DOUBLE,3,scale));
        // raster point 0/0 is the upper left corner x1/y2
        double[] tiepoint = { 0, 0, 0, x1, y2, 0 };
        d.addTIFFField(new TIFFField(gt.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT),TIFFTag.TIFF_DOUBLE,6,tiepoint));
        // version 1.1.0, 2 keys: GTModelTypeGeoKey projected, GTRasterTypeGeoKey pixel is area
        char[] keys = { 1, 1, 0, 2, 1024, 0, 1, 1, 1025, 0, 1, 1 };
        // TIFF_SHORT fields take their unsigned 16-bit values as a char array, which is why the
        // keys are chars.
        d.addTIFFField(new TIFFField(gt.getTag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY),TIFFTag.TIFF_SHORT,keys.length,keys));
      }
      return RasterUtil.encode(w,p,bimage,d.getAsMetadata());
    } catch (Exception e) {
      Log.debug("TiffEncoder: "+e);
      return null;
    }
  }
}
