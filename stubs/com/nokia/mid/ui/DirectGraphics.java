// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: 16-bit pixel arrays drawn
// to and read from a MIDP Graphics. Formats are named by their decimal layout codes (444, 555, 565,
// 1555, 4444); the native one is 565.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics g;
    // Kept between calls: the game draws its whole floor through drawPixels every frame.
    private static int[] buffer = new int[0];

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public int getNativePixelFormat() {
        return 565;
    }

    /** Converts width x height pixels, scanlength apart, to RGB and draws them at (x, y). */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (buffer.length < width * height) {
            buffer = new int[width * height];
        }
        int[] rgb = buffer;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int argb = toRgb(pixels[offset + row * scanlength + column], format);
                if (!transparency) {
                    argb |= 0xff000000;
                }
                rgb[row * width + column] = argb;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }

    /**
     * Reads the screen's pixels back from the image the Graphics draws on, packed in format.
     * MicroEmulator's Graphics is an org.microemu.device.DisplayGraphics, whose getImage() is that
     * image; it is reached by name since the MIDlet's class loader holds its own copy of the type.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        Image screen;
        try {
            screen = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalStateException("no screen image behind " + g);
        }
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                pixels[offset + row * scanlength + column] = fromRgb(rgb[row * width + column], format);
            }
        }
    }

    static int toRgb(short pixel, int format) {
        int p = pixel & 0xffff;
        int r, gr, b, a = 0xff;
        switch (format) {
            case 444:
            case 4444:
                r = (p >> 8 & 0xf) * 17;
                gr = (p >> 4 & 0xf) * 17;
                b = (p & 0xf) * 17;
                if (format == 4444) {
                    a = (p >> 12 & 0xf) * 17;
                }
                break;
            case 555:
            case 1555:
                r = (p >> 10 & 0x1f) * 255 / 31;
                gr = (p >> 5 & 0x1f) * 255 / 31;
                b = (p & 0x1f) * 255 / 31;
                if (format == 1555 && (p & 0x8000) == 0) {
                    a = 0;
                }
                break;
            default:
                r = (p >> 11 & 0x1f) * 255 / 31;
                gr = (p >> 5 & 0x3f) * 255 / 63;
                b = (p & 0x1f) * 255 / 31;
        }
        return a << 24 | r << 16 | gr << 8 | b;
    }

    static short fromRgb(int argb, int format) {
        int r = argb >> 16 & 0xff, gr = argb >> 8 & 0xff, b = argb & 0xff, a = argb >>> 24;
        switch (format) {
            case 444:
                return (short) ((r >> 4) << 8 | (gr >> 4) << 4 | b >> 4);
            case 4444:
                return (short) ((a >> 4) << 12 | (r >> 4) << 8 | (gr >> 4) << 4 | b >> 4);
            case 555:
                return (short) ((r >> 3) << 10 | (gr >> 3) << 5 | b >> 3);
            case 1555:
                return (short) ((a >> 7) << 15 | (r >> 3) << 10 | (gr >> 3) << 5 | b >> 3);
            default:
                return (short) ((r >> 3) << 11 | (gr >> 2) << 5 | b >> 3);
        }
    }
}
