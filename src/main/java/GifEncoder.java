/*
 * Turns an AWT image into a BufferedImage and writes it to the given stream with ImageIO's GIF
 * writer; the three-argument constructor switches encode to the transparent-colour path.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

//  Description: Writes an image as GIF, optionally with one colour transparent.

class GifEncoder {
  private Image image;
  private OutputStream out;
  private boolean transparent = false;
  private int transparentColor;

  public GifEncoder(Image image, OutputStream out) {
    this.image = image;
    this.out = out;
  }

  public GifEncoder(Image image, OutputStream out, int transparentColor) {
    this(image,out);
    this.transparent = true;
    this.transparentColor = transparentColor;
  }

  public void encode() throws IOException {
    BufferedImage bimage;
    if (transparent) bimage = RasterUtil.makeTransparent(image,transparentColor);
    else bimage = RasterUtil.makeBufferedImage(image,BufferedImage.TYPE_INT_RGB);
    // ImageIO.write returns false when no GIF writer is found, so both a null image and a missing
    // writer end as an IOException.
    if (bimage == null || !ImageIO.write(bimage,"gif",out))
      throw new IOException("unable to write GIF image");
  }
}
