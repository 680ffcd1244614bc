public class CompositeSprite extends SpriteSheet {
    // Sprites drawn before and after this one, offset by (x2, y2) and (x3, y3).
    SpriteSheet t2;
    SpriteSheet t3;
    int x2, y2;
    int x3, y3;
    int animated;

    // Draw the first overlay, the main sprite, the second overlay, then a
    // blended trail when animated.
    public void drawScaled(int x, int y, int yoffset, int z) {
        int movx, movy;
        if (t2 != null) {
            // Overlay offsets are scaled by the same 95 / -(z / 4) factor as the sprite size.
            movx = x2 * 95 / -(z / 4);
            movy = y2 * 95 / -(z / 4);
            t2.drawScaled(x + movx, y + movy, yoffset, z);
        }
        super.drawScaled(x, y, yoffset, z);
        if (t3 != null) {
            movx = x3 * 95 / -(z / 4);
            movy = y3 * 95 / -(z / 4);
            t3.drawScaled(x + movx, y + movy, yoffset, z);
        }
        if (animated == 1) {
            // Trail copies for c = 1 to 3: 6, 12, 18 pixels lower, z plus 52, 104, 156, blend 1,
            // 1, 2.
            for (int c = 1; c < 4; c++) {
                drawBlended(x, y + c * 6, yoffset, z + c * 52, GameCanvas.pixelFormat, (c + 1) / 2);
            }
        }
    }
}
