import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteSheet {
    static InputStream s;
    /**
     * Shared palette of at most 128 entries; each pixel byte of a sheet indexes it.
     */
    static short[] colors = new short[128];
    /**
     * Shared scratch buffer for a whole decoded sheet, for example 128 by 128; rowWidth times the
     * row count has to stay within 16384.
     */
    static short[] spriteLoadFrame = new short[16384];
    int width, height;
    int clipTop, clipBottom, clipLeft, clipRight;
    short[] frame;
    short transparentColour;

    /**
     * Layout: a colour count byte, two bytes per colour, two skipped bytes, a 16-bit row width,
     * then one palette index per pixel until end of stream. The width by height region at (x, y)
     * is copied into frame; a nonzero invert mirrors it.
     */
    public void loadSprite(Graphics g, String name, int x, int y, int width, int height, 
            int fade, int invert) {

        try {
            int j = 0, k = 0;
            transparentColour = (0x0000);
            this.width = width;
            this.height = height;
            int pixelFormat = DirectUtils.getDirectGraphics(g).getNativePixelFormat();
            frame = new short[width * height];
            s = getClass().getResourceAsStream(name);

            int colours = s.read();
            for (j = 0; j < colours; j++) {
                int red = s.read();
                int green = s.read();
                // The second byte holds green in its high nibble and blue in its low one.
                int blue = green;
                green &= 0xf0;
                blue &= 0x0f;
                blue = blue << 4;
                short colour = Floor.packPixel(pixelFormat, red, green, blue);
                colors[j] = colour;
            }
            // Two header bytes that are not used.
            s.read();
            s.read();
            int rowWidth = s.read();
            // Little-endian: bytes 0x40, 0x01 give 320.
            rowWidth += (s.read() * 256);
            int loadedPixel = 0;
            do {
                loadedPixel = s.read();
                if (loadedPixel != -1) {
                    spriteLoadFrame[k] = colors[loadedPixel];
                    k++;
                }
            } while (loadedPixel != -1);
            // Packed after the palette so it compares in the same native format; pixels equal to
            // red 0xF0, green 0, blue 0xF0 are skipped when drawing.
            transparentColour = Floor.packPixel(pixelFormat, 0xf0, 0x00, 0xf0);
            if (invert == 0) {
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        frame[row * width + column] = spriteLoadFrame[(row + y) * rowWidth + (column + x)];
                    }
                }
            } else {
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        // Mirrored copy: x counts from the sheet's right edge. With rowWidth 64
                        // and x 0, column 0 reads sheet column 63.
                        frame[row * width + column] = spriteLoadFrame[(row + y) * rowWidth + (rowWidth - 1 - (column + x))];
                    }
                }
            }
        } catch (Exception ex) {
            // A read error leaves frame allocated but only partly filled.
            return;
        } finally {
            try {
                s.close();
            } catch (Exception ex) {
            }
        }
    }

    // Set the clip region sprites are drawn into.
    public void setClip(int left, int top, int right, int bottom) {
        clipTop = top;
        clipBottom = bottom;
        clipLeft = left;
        clipRight = right;
    }

    // 3D scaled sprite in the clip region; z is the distance from the camera.
    public void drawScaled(int x, int y, int yoffset, int z) {
        y += yoffset;
        int sizeX, sizeY;
        // Example: width 32 at z -400 gives 32 * 95 / 100 = 30 pixels.
        sizeX = (width * 95 / -(z / 4));
        sizeY = (height * 95 / -(z / 4));
        // Exit if to small.
        if (sizeX < 1 || sizeY < 1) {
            return;
        }
        // Scaling ratio.
        int ratioX, ratioY;
        // Source step per destination pixel in 1024ths: 32 * 1024 / 30 = 1092.
        ratioX = (width * 1024) / sizeX;
        ratioY = (height * 1024) / sizeY;
        // Exit if horizontally outside the clip region.
        if (x + (sizeX >> 1) < clipLeft || x - (sizeX >> 1) > clipRight) {
            return;
        }
        // Crop offsets.
        int offy = 0, bottom = sizeY, offx = 0, right = sizeX;
        // Vertical offset.
        if (y > clipBottom) 
            bottom = sizeY - (y - clipBottom);        
        if (y - sizeY < clipTop) 
            offy += clipTop - (y - sizeY);
        // Floor.row keeps the smallest top row any sprite has drawn to.
        if (y - sizeY+offy < Floor.row) 
            Floor.row = y - sizeY+offy;
        // The destination buffer is 176 pixels wide.
        int destYOffset = (y - sizeY + offy) * 176;
        int srcYOffset=ratioY*offy;
        // Start horizontal offset.
        if (x - (sizeX >> 1) < clipLeft) 
            offx += clipLeft - (x - (sizeX >> 1));
        // End horizontal offset.
        if (x + (sizeX >> 1) >= clipRight - 1) 
            right = sizeX - ((x + (sizeX >> 1)) - (clipRight - 1));
        
        int destIndex = destYOffset + x - (sizeX >> 1) + offx;
        // Scale the sprite to the display frame.
        int srcXOffset;        
        srcXOffset=ratioX*offx;
        int sy;
        for (int row = offy; row < bottom; row++) {
            int dx = destIndex;
            int sx=srcXOffset;
            sy = width * (srcYOffset >> 10);
            for (int column=offx;column<right; column++)
            {
                    int ds = frame[sy+(sx>>10)];
                    if (ds != transparentColour) {
                        Floor.frame[dx] = (short) ds;
                    }
                    sx += ratioX;
                    dx ++;
                }          
            srcYOffset += ratioY;
            destIndex += 176;
        }
    }

    // Darken the destination where the sprite is opaque (shadow pass).
    public void drawDarkened(int x, int y, int yoffset, int z, int pixelFormat) {
        // pixelFormat is a decimal code naming the layout; any other value leaves setMask 0, so
        // shadowed pixels become 0.
        int setMask = 0;
        switch (pixelFormat) {
            // Darkening shifts the pixel right by one and masks off the bits
            // that spill into the neighbouring channel.

            // 0rrr rrgg gggb bbbb
            case 555:
                setMask = 0x3def;
                break;
            // aaaa rrrr gggg bbbb
            case 4444:
                setMask = 0x7777;
                break;
            // arrr rrgg gggb bbbb
            case 1555:
                setMask = 0x3def;
                break;
            // rrrrr gggggg bbbbb
            case 565:
                // Example: white 0xFFFF shifted and masked gives 0x7BEF, every channel at half.
                setMask = 0x7bef;
                break;
            // 0000 rrrr gggg bbbb
            case 444:
                setMask = 0x777;
        }
        y += yoffset;
        int sizeX, sizeY;
        // Sprite size.
        sizeX = (width * 95 / -(z / 4));
        sizeY = (height * 95 / -(z / 4));
        // Exit if too small to bother drawing.
        if (sizeX < 1 || sizeY < 1) {
            return;
        }
        // Scale ratios.
        int ratioX, ratioY;
        ratioX = (width * 1024) / sizeX;
        ratioY = (height * 1024) / sizeY;
        // y crop offsets
        int offy = 0, bottom = sizeY;
        // Vertical offset.
        if (y > clipBottom) {
            bottom = sizeY - (y - clipBottom);
        }
        if (y - sizeY < clipTop) {
            offy += clipTop - (y - sizeY);
        }
        int srcYOffset, destYOffset;
        srcYOffset = (ratioY * offy);
        if (y - sizeY+offy < Floor.row) 
            Floor.row = y - sizeY+offy;
        // Scale the sprite to the display frame.
        for (int row = offy; row < bottom; row++) {
            destYOffset = (y - sizeY + row) * 176;
            int sy = width * (srcYOffset >> 10);
            int sxinc = 0;
            int d = destYOffset + x - (sizeX / 2);
            // Horizontal clipping is per pixel and strict, so columns exactly at clipLeft or
            // clipRight are skipped.
            for (int column = 0; column < sizeX; column++) {
                if (x - sizeX / 2+column>clipLeft&&x-sizeX/2+column<clipRight) {
                    int ds = frame[sy + (sxinc >> 10)];
                    if (ds != transparentColour) {
                        // Halve every channel of the destination pixel.
                        ds = (short) (Floor.frame[d] >> 1) & setMask;
                        Floor.frame[d] = (short) ds;
                    }
                }
                // Next column.
                sxinc += ratioX;
                d++;
            }
            // Next row.
            srcYOffset += ratioY;
        }
    }

    // Additive blend into the destination.
    public void drawBlended(int x, int y, int yoffset, int z, int pixelFormat, int blend) {
        int setMask = 0;
        int rmask = 0, gmask = 0, bmask = 0, amask = 0;
        switch (pixelFormat) {
            // Blending shifts the sprite pixel right and masks off the bits
            // that spill into the neighbouring channel. Then each channel is
            // added to the destination and clamped to its maximum.

            // 0rrr rrgg gggb bbbb
            case 555:
                setMask = 0x3def;
                amask = 0;
                rmask = 0x7c00;
                gmask = 0x03E0;
                bmask = 0x001f;
                break;
            // aaaa rrrr gggg bbbb
            case 4444:
                setMask = 0x7777;
                amask = 0xf000;
                rmask = 0x0f00;
                gmask = 0x00f0;
                bmask = 0x000f;
                break;
            // arrr rrgg gggb bbbb
            case 1555:
                setMask = 0x3def;
                amask = 0x8000;
                rmask = 0x7c00;
                gmask = 0x03E0;
                bmask = 0x001f;
                break;
            // rrrrr gggggg bbbbb
            case 565:
                setMask = 0x7bef;
                amask = 0;
                rmask = 0xf800;
                gmask = 0x07E0;
                bmask = 0x001f;
                break;
            // 0000 rrrr gggg bbbb
            case 444:
                setMask = 0x777;
                amask = 0;
                rmask = 0x0f00;
                gmask = 0x00f0;
                bmask = 0x000f;
        }
        y += yoffset;
        int sizeX, sizeY;
        // Sprite size.
        sizeX = (width * 95 / -(z / 4));
        sizeY = (height * 95 / -(z / 4));
        // Exit if too small.
        if (sizeX < 1 || sizeY < 1) {
            return;
        }
        // Scale ratios.
        int ratioX, ratioY;
        ratioX = (width * 1024) / sizeX;
        ratioY = (height * 1024) / sizeY;
        // Crop offsets.
        int offy = 0, bottom = sizeY;
        // Vertical offset.
        if (y > clipBottom) {
            bottom = sizeY - (y - clipBottom);
        }
        if (y - sizeY < clipTop) {
            offy += clipTop - (y - sizeY);
        }
        int srcYOffset=(ratioY * offy);
        int destYOffset;
        if (y - sizeY+offy < Floor.row) {
            Floor.row = y - sizeY+offy;
        }
        // Scale the sprite to the display frame.
        for (int row = offy; row < bottom; row++) {
            destYOffset = (y - sizeY + row) * 176;
            int sy = width * (srcYOffset >> 10);
            int sxinc = 0;
            int d = destYOffset + x - (sizeX / 2);
            for (int column = 0; column < sizeX; column++) {
                if (x - sizeX / 2+column>clipLeft&&x-sizeX/2+column<clipRight)
                {
                    int ds = frame[sy + (sxinc >> 10)];
                    if (ds != transparentColour) {
                        // Each pass halves the sprite pixel, so blend 2 adds a quarter of it.
                        for (int b = 0; b < blend; b++) {
                            // Halve the sprite pixel.
                            ds = (short) (ds >> 1) & setMask;
                        }
                        int red = (ds & rmask);
                        int green = (ds & gmask);
                        int blue = (ds & bmask);
                        int red2 = Floor.frame[d] & rmask;
                        int green2 = Floor.frame[d] & gmask;
                        int blue2 = Floor.frame[d] & bmask;
                        // Channels stay in place, so each sum is clamped against its own mask. For
                        // 565, red 0xC000 plus 0x6000 exceeds 0xF800 and becomes 0xF800.
                        red2 += red;
                        red2 = red2 > rmask ? rmask : red2;
                        green2 += green;
                        green2 = green2 > gmask ? gmask : green2;
                        blue2 += blue;
                        blue2 = blue2 > bmask ? bmask : blue2;
                        // amask sets the alpha bits to full in 4444 and 1555.
                        int cd = (short) (amask | red2 | green2 | blue2);
                        Floor.frame[d] = (short) cd;
                    }
            }
                sxinc += ratioX;
                d++;
            }
            srcYOffset += ratioY;
        }
    }
}
