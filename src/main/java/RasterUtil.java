/*
 * Turns AWT images into encoded bytes and loads images back as pixels. The save methods hand an
 * image to a format encoder and return the bytes, saveJPEG and saveGIF returning null on any
 * exception, while blockingLoad reads an http(s) URL or a file path and yields an ARGB
 * BufferedImage. Loading blocks in waitForImage through a MediaTracker, after which
 * makeBufferedImage redraws the image into a raster of the chosen type; makeTransparent and encode
 * work on such rasters.
 */
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

class RasterUtil {
  /**
   * A MediaTracker needs a Component; this anonymous one serves only that purpose and is shared by
   * all calls.
   */
  private static final Component sComponent = new Component() {};

  public static byte[] saveJPEG(Image image, float quality) {
    ByteArrayOutputStream fo = null;
    try {
      fo = new ByteArrayOutputStream(100000);
      // The casts make any Image that is not a BufferedImage throw ClassCastException, which the
      // catch turns into a null result.
      JPEGEncodeParam p = JPEGCodec.getDefaultJPEGEncodeParam((BufferedImage)image);
      // Quality is on the codec's 0.0 to 1.0 scale; false leaves the quantization tables unclamped
      // to baseline values.
      p.setQuality(quality, false);
      JPEGImageEncoder jenc = JPEGCodec.createJPEGEncoder(fo,p);
      jenc.encode((BufferedImage)image);
      byte[] b = fo.toByteArray();
      fo.close();
      // Clearing fo after a successful close keeps the catch from closing it a second time.
      fo = null;
      return b;
    } catch (Exception e) {
      Log.error("saveJPEG: "+e);
      try {
        if (fo!=null) fo.close(); 
      } catch (Exception ee) {}
      return null; 
    }
  }
    
  public static byte[] saveGIF(Image image, boolean transparent_background) {
    ByteArrayOutputStream fo = null;
    try {
      fo = new ByteArrayOutputStream(100000);

      GifEncoder genc = null;
      // With transparent_background the encoder also gets 0xFFFFFFFF, opaque white in ARGB;
      // savePNG sets the same value.
      if (transparent_background) genc = new GifEncoder(image,fo,0xFFFFFFFF);
      else genc = new GifEncoder(image,fo);
      genc.encode();

      byte[] b = fo.toByteArray();
      fo.close();
      fo = null;
      return b;
    } catch (Exception e) {
      Log.error("saveGIF: "+e);
      try {
        if (fo!=null) fo.close(); 
      } catch (Exception ee) {}
      return null; 
    }
  }

  public static byte[] savePNG(Image image, boolean transparent_background) {
    PngEncoder penc = null;
    if (transparent_background) {
      penc = new PngEncoder(image,true);
      penc.setTransparentColor(0xFFFFFFFF);
    }
    else penc = new PngEncoder(image);
    penc.setCompressionLevel(9);
    return penc.pngEncode(false);
  }

  public static byte[] saveTIFF(Image image, int dpi) {
    TiffEncoder tenc = new TiffEncoder(image,dpi);
    return tenc.encode();
  }

  public static byte[] saveGeoTIFF(Image image, double x1, double y1, double x2, double y2, int dpi) {
    TiffEncoder tenc = new TiffEncoder(image,x1,y1,x2,y2,dpi);
    return tenc.encode();
  }

  static BufferedImage makeBufferedImage(Image image, int imageType) {
    // Width and height are known only once loading has finished, so this waits first and gives
    // null on a load error or an interrupted wait.
    if (!waitForImage(image)) return null;
    BufferedImage bimage =
       new BufferedImage(image.getWidth(null),image.getHeight(null),imageType);
    Graphics2D g2 = bimage.createGraphics();
    g2.drawImage(image,null,null);
    g2.dispose();
    return bimage;
  }

  // the image as ARGB, its pixels of the colour rgb made transparent
  static BufferedImage makeTransparent(Image image, int rgb) {
    BufferedImage bimage = makeBufferedImage(image,BufferedImage.TYPE_INT_ARGB);
    if (bimage == null) return null;
    for (int x = 0; x < bimage.getWidth(); x++)
      for (int y = 0; y < bimage.getHeight(); y++)
        if (((bimage.getRGB(x,y) ^ rgb) & 0xFFFFFF) == 0) bimage.setRGB(x,y,0);
    return bimage;
  }

  // the image as the writer encodes it with its param and metadata
  static byte[] encode(ImageWriter writer, ImageWriteParam param, BufferedImage bimage, IIOMetadata metadata)
      throws IOException {
    ByteArrayOutputStream fo = new ByteArrayOutputStream(100000);
    ImageOutputStream io = ImageIO.createImageOutputStream(fo);
    try {
      writer.setOutput(io);
      writer.write(null,new IIOImage(bimage,null,metadata),param);
    } finally {
      io.close();
      // The writer is disposed here, so each call needs a fresh writer.
      writer.dispose();
    }
    // The bytes are taken only after io.close, which pushes any data still cached in the image
    // stream into fo.
    return fo.toByteArray();
  }

  private static boolean waitForImage(Image image) {
    MediaTracker sTracker = new MediaTracker(sComponent);
    sTracker.addImage(image,0);
    try {
      // Blocks until the image with ID 0 has finished loading, whether it completed, failed or was
      // aborted.
      sTracker.waitForID(0);
    } catch (InterruptedException e) {
      Log.debug("waitForImage: "+e);
      return false;
    }
    if (sTracker.isErrorID(0)) {
      Log.debug("waitForImage: errorID");
      return false;
    }
    return true;
  }

  public static BufferedImage blockingLoad(String url) {
    Image image;    
    // Only the http: and https: prefixes go through URL; anything else, including other URL
    // schemes, is treated as a local file path.
    if (url.startsWith("http:") || url.startsWith("https:")) {
      try {
        image = Toolkit.getDefaultToolkit().getImage(new URL(url));
      } catch (Exception e) {
        Log.debug("blockingLoad: "+e);
        return null;
      }
    } else {
      if (!FileUtil.fileExists(url)) {
        Log.debug("blockingLoad: file "+url+" does not exist"); 
        return null;
      }
      image = Toolkit.getDefaultToolkit().getImage(url);
    }
    if (!waitForImage(image)) 
      return null;
    BufferedImage result = makeBufferedImage(image,BufferedImage.TYPE_INT_ARGB);
    // Flushing drops the Toolkit image's loaded data once the ARGB copy exists.
    image.flush();
    return result;
  } 
}
