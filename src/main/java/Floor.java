/*
 * Renders a perspective-projected tiled floor into a 176-pixel-wide buffer of native 16-bit pixels
 * and blits it to the screen. setTheme/loadTheme first read one theme's palette and tiles from a
 * ".bbg" resource. drawFloor then samples tileMap along one ray per scanline and records the first
 * floor row in `row`. drawSky and flush both use that `row`: drawSky clears and paints the rows
 * above the floor, and flush draws the buffer from `row` down through DirectUtils.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Floor {

	/**
	 * Each entry is one 8x8 tile of palette indices (64 bytes); each theme's tiles start at its
	 * tileOffsets entry.
	 */
	static byte[][] tiles;
	static byte[] tileMap = new byte[20400];
	private static final int BUFFER_SIZE = 1024;
	static byte[] buffer = new byte[BUFFER_SIZE];
	private static short[][] palettes = new short[4][200];
	static final int[] tileOffsets = { 0, 0x54, 180, 0xef };
	/**
	 * Holds 176 x 121 pixels in the device's native format; frame row r appears at screen y 87 +
	 * r.
	 */
	static short[] frame = new short[21296];
	static InputStream stream;
	static int zoom;
	static int cameraX = 0;
	static int cameraY = 0;
	static int level = -1;
	static int frameCount;
	static int mapWidth;
	static int mapHeight;
	static byte fillIndex;
	static int row;
	static int horizon;
	static int originX;
	static int originY;
	static int cameraAngle;
	static long tick;
	static long scale;
	private static short clearColor;
	static int pixelFormat;
	static final String[] themes = { "dock", "beach", "city" };
	static final int[] themeOfPalette = {
			0, 0, 0,
			1, 1, 1,
			2, 2, 2,
			3,
		};

	Floor(Graphics g) {
		pixelFormat = DirectUtils.getDirectGraphics(g).getNativePixelFormat();
		tiles = new byte[0xef][64];
	}

	public void drawFloor(Graphics g, int x, int y, int angle, int path) {
		int tileOffset = tileOffsets[themeOfPalette[path]];
		byte[] _tile = tiles[0];
		int screenCenterX = 176;
		int halfCenterX = screenCenterX / 2;
		int xstart = 0;
		int ystart = 0;
		int xword = 0;
		int yword = 0;
		int xbyte = 0;
		int ybyte = 0;
		int lastIndex = -1;
		int lastTile = -1;
		int lastPal = -1;
		// Floor scanlines run from frame row horizon+41 to row 120, one per _z from horizon to 79.
		int j = (horizon + 41) * 176;
		row = horizon + 41;

		// Angles wrap at 512 (mask 0x1ff), so the -64 and +64 offsets give the rays at the left
		// and right edges of the view, scaled by `scale`.
		int _xr = (int)(scale * GameCanvas.sin(angle - 64 & 0x1ff) / 1024);
		int _yr = (int)(scale * GameCanvas.sin(angle + 64 & 0x1ff) / 1024);
		int xl = (int)(scale * GameCanvas.cos(angle - 64 & 0x1ff) / 1024);
		int yl = (int)(scale * GameCanvas.cos(angle + 64 & 0x1ff) / 1024);
		originX = x - zoom * GameCanvas.sin(angle) / 1024;
		originY = y - zoom * GameCanvas.cos(angle) / 1024;

		for (int _z = horizon; _z < 80; _z++) {
			// Dividing by _z shrinks the spanned ground on lower scanlines, which gives the
			// perspective; the span is split into 88 equal steps.
			int _x = originX + _xr / _z;
			int xstep = (originX + _yr / _z - _x) / halfCenterX;
			int _y = originY + xl / _z;
			int ystep = (originY + yl / _z - _y) / halfCenterX;

			for (int i = 0; i < (175 + 1); i += 2) {
				// Positions carry 15 fraction bits per tile, and each axis keeps 8 bits of tile
				// coordinate; for example, _x = 0x18000 gives map column 3.
				int tileIndex = ((_y & 0x7f8000) >> 15) * mapWidth + ((_x & 0x7fffff) >> 15);
				if (tileIndex != lastIndex) {
					int tile;
					// Indexes outside the map draw the fillIndex tile, so the floor extends past
					// the map edges.
					if (tileIndex < (mapWidth * mapHeight) && tileIndex >= 0)
						tile = tileOffset + tileMap[tileIndex];
					else
						tile = tileOffset + fillIndex;

					if (tile != lastTile) {
						_tile = tiles[tile];
						lastTile = tile;
					}
					lastIndex = tileIndex;
				}
				// Bits 12-14 pick the texel column 0..7, and yword is the texel row times 8
				// (0..56), so their sum indexes the 64-byte tile.
				xword = (_x & 0x7fff) >> 12;
				yword = (_y & 0x7000) >> 9;
				int paletteIndex = _tile[yword + xword] & 0xff;
				short c = palettes[themeOfPalette[path]][paletteIndex];
				// Each sample fills two pixels, so 88 samples cover the 176-pixel row.
				frame[j++] = c;
				frame[j++] = c;
				_x += xstep;
				_y += ystep;
			}
		}
	}

	public void setTheme(Graphics g, int path) {
		pixelFormat = DirectUtils.getDirectGraphics(g).getNativePixelFormat();
		loadTheme(themeOfPalette[path], pixelFormat, 32, 32, 8, 8);
	}

	public void setHorizon() {
		horizon = 2;
	}

	public void fillBackground(short color) {
		clearColor = color;
		for (int i = 0; i < 21296; i++) frame[i] = color;
	}

	void drawSky(Graphics g) {
		// This only does work when `row` lies above horizon+41; it paints those rows with
		// clearColor in the buffer and as a fixed sky color on screen.
		if (row < horizon + 41) {
			for (int i = row * 176; i < (horizon + 41) * 176; i++)
				frame[i] = clearColor;
			g.setColor(0, 0xa8, 255);
			g.fillRect(0, 87 + row, 176, 41 + horizon - row);
		}
	}

	public void flush(Graphics g) {
		// Copies 121 - row rows starting at buffer offset row*176, so rows above the floor are not
		// redrawn.
		DirectUtils.getDirectGraphics(g).drawPixels(frame, false, row * 176,
				176, 0, 87 + row, 176, 121 - row, 0, pixelFormat);
	}

	void loadTheme(int path, int pf, int srcW, int srcH, int dstW, int dstH) {
		try {
			level = path;
			int tileOffset = tileOffsets[path];
			int _tile = -1;
			int tx = 0;
			int j = 0;

			stream = getClass().getResourceAsStream(
					new StringBuffer().append(themes[path]).append(".bbg").toString());

			// read palettes
			int numPaletteBytes = stream.read();
			// The first byte gives the count of two-byte color entries that follow.
			for (int i = 0; i < numPaletteBytes; i++) {
				int red = stream.read();
				int greenBlue = stream.read();
				// The green nibble becomes the high bits of an 8-bit value and the blue nibble is
				// shifted up, so both reach packPixel with their low four bits zero.
				short color = packPixel(pf, red, greenBlue & 0xf0, ((greenBlue & 0xf) << 4));
				palettes[path][i] = color;
			}

			// read floor tiles, scaling each one down to dstW x dstH
			int nextByte;
			do {
				nextByte = stream.read();
				if (nextByte != -1) {
					buffer[j++] = (byte)(nextByte & 0xff);
					// Every srcW*srcH bytes (1024 for 32x32) complete one source tile; bytes left
					// over at end of stream are dropped.
					if (j == (srcW * srcH)) {
						for (int x = 0; x < dstH; x++) {
							for (int y = 0; y < dstW; y++) {
								// Here x is the destination row and y the column; x=1, y=2 reads
								// source byte 1*32/8*32 + 2*32/8 = 136 into slot 10.
								int src = x * srcH / dstH * srcW + y * srcW / dstW;
								int dst = y + x * dstW;
								tiles[tileOffset + tx][dst] = buffer[src];
							}
						}
						tx++;
						j = 0;
					}
				}
			} while (nextByte != -1);

		} catch (Exception _ex) {}
		// Read errors are swallowed, and the close is attempted in its own try even after one.
		try {
			stream.close();
		} catch (Exception _ex) {}
	}

	/**
	 * Truncates 8-bit components to the given native format; 1555 and 4444 also set their top
	 * bits. For 565, (255, 0, 0) packs to 0xF800. An unlisted format yields 0.
	 */
	static short packPixel(int pf, int r, int g, int b) {
		short pixel = 0;
		switch (pf) {
		case 444:
			pixel = (short)(((r >> 4) & 0xf) << 8 | ((g >> 4) & 0xf) << 4 | (b >> 4) & 0xf);
			break;
		case 555:
			pixel = (short)(((r >> 3) & 0x1f) << 10 | ((g >> 3) & 0x1f) << 5 | (b >> 3) & 0x1f);
			break;
		case 1555:
			pixel = (short)(((r >> 3) & 0x1f) << 10 | ((g >> 3) & 0x1f) << 5 | (b >> 3) & 0x1f | 0x8000);
			break;
		case 565:
			pixel = (short)(((r >> 3) & 0x1f) << 11 | ((g >> 2) & 0x3f) << 5 | (b >> 3) & 0x1f);
			break;
		case 4444:
			pixel = (short)(((r >> 4) & 0xf) << 8 | ((g >> 4) & 0xf) << 4 | (b >> 4) & 0xf | 0xf000);
			break;
		}
		return pixel;
	}
}
