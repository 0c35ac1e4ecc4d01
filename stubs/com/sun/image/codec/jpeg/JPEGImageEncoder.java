// Stand-in: writes an image as JPEG through javax.imageio (see JPEGCodec).
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * In this stub JPEGImageEncoder is a class; in Sun's codec package it was an interface.
 */
public class JPEGImageEncoder {

    private OutputStream out;
    private JPEGEncodeParam param;

    JPEGImageEncoder(OutputStream out, JPEGEncodeParam param) {
        this.out = out;
        this.param = param;
    }

    public void encode(BufferedImage image) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(param.getQuality());
        ImageOutputStream io = ImageIO.createImageOutputStream(out);
        w.setOutput(io);
        w.write(null, new IIOImage(image, null, null), p);
        io.close();
        w.dispose();
    }
}
