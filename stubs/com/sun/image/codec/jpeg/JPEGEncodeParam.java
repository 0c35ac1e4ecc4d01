// Stand-in: the settings of a JPEG encoding, on javax.imageio (see JPEGCodec).
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    private float quality = 0.75f;

    // quality 0 (smallest) .. 1 (best); the baseline flag has no effect here
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }

    public float getQuality() {
        return quality;
    }
}
