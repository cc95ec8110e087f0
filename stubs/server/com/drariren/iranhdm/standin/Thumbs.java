// Part of the server stand-in (see StandInServer): scales a picture down for ImageCaching.getThumb.
package com.drariren.iranhdm.standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class Thumbs {
    /** The picture at most width pixels wide, as PNG; what is not a picture comes back unchanged. */
    static byte[] scale(byte[] data, int width) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(data));
        if (in == null || in.getWidth() <= width) return data;
        int height = Math.max(1, in.getHeight() * width / in.getWidth());
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(in, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }
}
