import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames read from a resource: a picture cut into frames, or the font with one frame
 * per glyph. The resource holds the frame count, the frame height and each frame's width, one
 * byte each, then a PNG with the frames side by side. A missing resource is an empty sheet.
 */
public final class BitmapFont {
    // Mirrors selected by flag 0x20 (left to right) and flag 0x400 (top to bottom)
    private static final int[] transforms = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };

    // Size of frame 0
    public int width;
    public int height;
    // Width of each frame; for the font, of each glyph
    public int[] charWidths = new int[0];
    private Image[] frames = new Image[0];

    /**
     * Reads the sheet at path. Flag 0x40 marks a whole-screen picture. The colour flags: 0x10
     * lightens (the menu highlight), 0x100 and 0x200 halve the brightness (the menu backdrop, the
     * dimmer font), 0x1000 quarters it (the board backdrop), 0x2000 and 0x4000 tint it red and
     * yellow (seen through player 1's and player 2's discs).
     */
    public BitmapFont(int flags, String path) {
        try {
            InputStream in = GameMidlet.openResource(path);
            int count = in.read();
            int frameHeight = in.read();
            int[] widths = new int[count];
            for (int i = 0; i < count; i++) {
                widths[i] = in.read();
            }
            Image sheet = Image.createImage(in);
            in.close();
            Image[] cut = new Image[count];
            int transform = transforms[(flags >> 5 & 1) | (flags >> 9 & 2)];
            for (int i = 0, x = 0; i < count; x += widths[i++]) {
                cut[i] = shade(Image.createImage(sheet, x, 0, widths[i], frameHeight, transform), flags);
            }
            frames = cut;
            charWidths = widths;
            height = frameHeight;
            width = count > 0 ? widths[0] : 0;
        } catch (Exception e) {
            // A missing or unreadable resource leaves the sheet empty
        }
    }

    /**
     * Numbered picture n, level n's picture.
     */
    public BitmapFont(int flags, int n) {
        this(flags, "/p" + n + ".hex");
    }

    private static Image shade(Image frame, int flags) {
        int tint = -1;
        int keep = 2;
        if ((flags & 0x10) != 0) tint = 0xFFFFFF;
        if ((flags & 0x300) != 0) tint = 0;
        if ((flags & 0x7000) != 0) keep = 1;
        if ((flags & 0x1000) != 0) tint = 0;
        if ((flags & 0x2000) != 0) tint = 0xF7382A;
        if ((flags & 0x4000) != 0) tint = 0xFFEC3D;
        if (tint < 0) {
            return frame;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            // keep quarters of each channel stay, the rest comes from the tint
            int p = argb[i] & 0xFF000000;
            for (int s = 0; s <= 16; s += 8) {
                p |= (((argb[i] >> s & 0xFF) * keep + (tint >> s & 0xFF) * (4 - keep)) >> 2) << s;
            }
            argb[i] = p;
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Sheets read by path and flags are shared through GameMidlet's font cache.
     */
    public static BitmapFont loadSized(String path, int flags) {
        BitmapFont sheet = GameMidlet.findFont(path, flags);
        if (sheet == null) {
            sheet = new BitmapFont(flags, path);
            int n = GameMidlet.fonts.length;
            GameMidlet.growArrays(n);
            GameMidlet.fontNames[n] = path;
            GameMidlet.fonts[n] = sheet;
            GameMidlet.fontSizes[n] = flags;
        }
        return sheet;
    }

    public static BitmapFont load(String path) {
        return loadSized(path, 0);
    }

    public static BitmapFont loadPicture(int n, int flags) {
        return new BitmapFont(flags, n);
    }

    public static void readFully(InputStream in, byte[] data) throws IOException {
        new DataInputStream(in).readFully(data);
    }

    public int frameCount() {
        return frames.length;
    }

    public Image getFrame(int i) {
        return i < frames.length ? frames[i] : null;
    }

    public void draw(Graphics g, int frame, int x, int y) {
        Image image = getFrame(frame);
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        draw(g, frame, x, y);
    }

    public void drawChar(Graphics g, int glyph, int x, int y) {
        draw(g, glyph, x, y);
    }

    /**
     * The space after a glyph
     */
    public int gap(int glyph) {
        return 1;
    }
}
