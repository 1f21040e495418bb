import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer {
    int fontId;
    private int variant;
    private boolean upperCase;
    int red;
    int green;
    int blue;
    private int cursorX;
    private int cursorY;

    private final GameCanvas canvas;
    private Font font;

    TextRenderer(final GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void reset() {
        this.font = null;
        this.fontId = -1;
        this.variant = -1;
        this.red = 0;
        this.green = 0;
        this.blue = 0;
        this.upperCase = false;
        this.cursorX = 0;
        this.cursorY = 0;
    }

    final void select(final int fontId) {
        if (this.fontId >= 0) {
            this.canvas.releaseFontImages(this.fontId);
        }
        this.font = null;
        this.fontId = fontId;
        this.canvas.retainFontImages(this.fontId);
        this.chooseNearestVariant();
    }

    final void release() {
        if (this.fontId >= 0) {
            this.canvas.releaseFontImages(this.fontId);
        }
        this.fontId = -1;
        this.font = null;
    }

    final void setColor(final int rgb) {
        this.red = (rgb >> 16 & 0xFF);
        this.green = (rgb >> 8 & 0xFF);
        this.blue = (rgb & 0xFF);
        if (this.fontId >= 0) {
            this.chooseNearestVariant();
        }
    }

    final void chooseNearestVariant() {
        int chosenIdx = -1;
        int chosenDist = Integer.MAX_VALUE;
        final int variantList = (short) (this.canvas.resourceTable[this.fontId + 1] & 0xFFFF);
        final int variantCount = (short) (this.canvas.resourceTable[variantList] >> 16);
        for (int i = 0; i < variantCount; ++i) {
            final int variantRec = this.canvas.getShort(variantList, i);
            final int pR = (short) (this.canvas.resourceTable[variantRec] >> 16);
            final int pG = (short) (this.canvas.resourceTable[variantRec] & 0xFFFF);
            final int pB = (short) (this.canvas.resourceTable[variantRec + 1] >> 16);
            if (pR > 255) {
                if (chosenIdx == -1) {
                    chosenIdx = variantRec;
                }
            }
            else {
                final int d = (pR - this.red) * (pR - this.red) + (pG - this.green) * (pG - this.green) + (pB - this.blue) * (pB - this.blue);
                if (d < chosenDist) {
                    chosenDist = d;
                    chosenIdx = variantRec;
                }
            }
        }
        this.variant = chosenIdx;
    }

    final int getLineHeight() {
        if (this.font != null) {
            return this.font.getHeight();
        }
        return (short) (this.canvas.resourceTable[this.fontId] & 0xFFFF) + 2;
    }

    final void drawWrapped(final String text, final int unused0, final int length, final int width, final int x, int y, final int unused1, final int unused2) {
        final int end = 0 + length;
        int i = 0;
        while (true) {
            while (i < end && text.charAt(i) == ' ') {
                ++i;
            }
            if (i >= end) {
                return;
            }
            int j = GameCanvas.findSpace(text, i, end, ' ');
            while (j < end - 1) {
                final int k = GameCanvas.findSpace(text, j + 1, end, ' ');
                if (this.measureWidth(text, i, k - i) > width) {
                    break;
                }
                j = k;
            }
            while (this.measureWidth(text, i, j - i) > width) {
                --j;
            }
            int l = j;
            while (l > i && text.charAt(l - 1) == ' ') {
                --l;
            }
            if (i >= l) {
                return;
            }
            this.drawText(text, i, l - i, x, y, 1);
            i = j;
            y += this.getLineHeight() + 2;
        }
    }

    final int measureWidth(final String text, final int offset, final int length) {
        if (this.font != null) {
            return this.font.substringWidth(text, offset, length);
        }
        return ((short) (this.canvas.resourceTable[this.fontId] >> 16) + 1) * length;
    }

    final void drawText(final String text, final int offset, final int length, int x, int y, final int flags) {
        final int w = this.measureWidth(text, offset, length);
        final int h = this.getLineHeight();
        if ((flags & 0x1) != 0x0) {
            x -= w >> 1;
        }
        else if ((flags & 0x2) != 0x0) {
            x -= w;
        }
        if ((flags & 0x4) != 0x0) {
            y -= h >> 1;
        }
        else if ((flags & 0x8) != 0x0) {
            y -= h;
        }
        if (this.font != null) {
            GameCanvas.currentGraphics.setFont(this.font);
            GameCanvas.currentGraphics.setClip(this.canvas.clipX, this.canvas.clipY, this.canvas.clipWidth, this.canvas.clipHeight);
            GameCanvas.currentGraphics.setColor(this.red, this.green, this.blue);
            GameCanvas.currentGraphics.drawSubstring(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        final int cw = (short) (this.canvas.resourceTable[this.fontId] >> 16);
        final int ch = (short) (this.canvas.resourceTable[this.fontId] & 0xFFFF);
        final boolean upper = (short) (this.canvas.resourceTable[this.fontId + 1] >> 16) != 0;
        final int glyphSprite = (short) (this.canvas.resourceTable[this.variant + 1] & 0xFFFF);
        final int ox = (short) (this.canvas.resourceTable[glyphSprite] >> 16);
        final int oy = (short) (this.canvas.resourceTable[glyphSprite] & 0xFFFF) - (short) (this.canvas.resourceTable[glyphSprite + 3] >> 16);
        final int imageRef = (short) (this.canvas.resourceTable[glyphSprite + 2] >> 16);
        final int image = (short) (this.canvas.resourceTable[imageRef] >> 16);
        final int end = offset + length;
        ++y;
        // glyphs are laid out in a 16-column grid indexed by the character code
        for (int k = offset; k < end; ++k) {
            char c = text.charAt(k);
            if (upper) {
                c = Character.toUpperCase(c);
            }
            if (c >= '\0' && c <= '\u007f') {
                this.canvas.drawImageClipped(image, x - (c & '\u000f') * cw + ox, y - (c >> 4) * ch + oy, x, y, cw, ch, false);
            }
            x += cw + 1;
        }
    }
}
