/*
 * Builds PNG bytes from an AWT image through ImageIO: the image is first turned into an RGB, ARGB
 * or transparent-colour BufferedImage, then a PNG ImageWriter with explicit compression writes it.
 * The transparent colour and compression level are only read by pngEncode, so they must be set
 * before it is called.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

//  Description: Writes an image as PNG; with alpha, the transparent colour
//		 comes out transparent.

class PngEncoder {
  private Image image;
  private boolean encodeAlpha;
  /**
   * Null means no colour was set; the colour is only used when encodeAlpha is true.
   */
  private Integer transparentColor = null;
  private int compressionLevel = 6;

  public PngEncoder(Image image) {
    this(image,false);
  }

  public PngEncoder(Image image, boolean encodeAlpha) {
    this.image = image;
    this.encodeAlpha = encodeAlpha;
  }

  public void setTransparentColor(int transparentColor) {
    this.transparentColor = new Integer(transparentColor);
  }

  // 0 (none) .. 9 (best)
  public void setCompressionLevel(int compressionLevel) {
    this.compressionLevel = compressionLevel;
  }

  // the PNG bytes, interlaced (Adam7) or not; null where it can't be written
  public byte[] pngEncode(boolean interlace) {
    try {
      BufferedImage bimage;
      if (!encodeAlpha) bimage = RasterUtil.makeBufferedImage(image,BufferedImage.TYPE_INT_RGB);
      else if (transparentColor == null) bimage = RasterUtil.makeBufferedImage(image,BufferedImage.TYPE_INT_ARGB);
      else bimage = RasterUtil.makeTransparent(image,transparentColor.intValue());
      ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
      ImageWriteParam p = w.getDefaultWriteParam();
      p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // Maps level to quality: 0 gives 1.0, 6 gives 1 - 6/9, about 0.333, and 9 gives 0.0.
      p.setCompressionQuality(1.0f - compressionLevel / 9.0f);
      p.setProgressiveMode(interlace ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
      return RasterUtil.encode(w,p,bimage,null);
    } catch (Exception e) {
      // Any failure, such as next() throwing NoSuchElementException when no PNG writer exists,
      // ends as a null return.
      Log.debug("pngEncode: "+e);
      return null;
    }
  }
}
