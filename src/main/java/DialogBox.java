/*
 * Turns marked-up strings into coloured runs (layout fills a Text) and draws them clipped by
 * drawText. Each kind of box keeps its own static state, set by a show, showOptions, setText or
 * showDialog call and then drawn every frame by flush, paintDialog or drawLayers. The drawing
 * methods that own a box also poll GameCanvas keys and clear them after acting, so one press acts
 * once. Modal dialogs are answered through answer, which sets result and calls MainMenuCanvas's
 * listener. The skin methods build windows, cursors, arrows and markers from filled rectangles,
 * triangles and arcs in a dark, light and mid palette.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Marked-up text boxes, modal dialogs answered through CommandListener, the NPC talk box, the
 * purchase screen's panels, and the UI skin (GameCanvas.sprites and GameCanvas.engine are
 * instances). The skin is drawn with plain shapes.
 * Markup: `cRRGGBB colour, `sH centre the line, `sR right-align the rest of the line, `d colour reset,
 * `% value (setTextWithValue), \n new line, \t column stop at half the width.
 */
public class DialogBox {
    /** -1 while a modal dialog is open, 0 once answered, 1 when closed by back without an answer. */
    public static int result;

    /**
     * Key masks tested with GameCanvas.isKeyFired; UP and DOWN move a list selection, OK or FIRE
     * confirm, BACK cancels.
     */
    private static final int UP = 16388;
    private static final int DOWN = 33024;
    private static final int OK = 131072;
    private static final int FIRE = 65568;
    private static final int BACK = 262144;

    /**
     * Skin palette: DARK is the outer one-pixel edge, LIGHT the ring inside it, MID the border of
     * inner panes and label boxes.
     */
    private static final int DARK = 0x4a2c12;
    private static final int LIGHT = 0xfff6dc;
    private static final int MID = 0xa07848;
    /**
     * Indexed by drawNumber's variant; also read modulo its length as cycling fill colours for
     * markers, frame images and labels.
     */
    private static final int[] NUMBER_COLORS = {
        0xff3020, 0xffffff, 0x60c0ff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffe040, 0x40ff40
    };

    // setText box
    private static Text text;
    /**
     * Screen rectangle of the setText text; text taller than textH scrolls on its own in drawText.
     */
    private static int textX, textY, textW, textH;

    // modal dialog
    private static Text dialogText;
    private static String[] dialogOptions;
    /**
     * dialogWidth is both the window width and, less 16 pixels of margin, the wrap width;
     * dialogSelected is the highlighted option row.
     */
    private static int dialogWidth, dialogId, dialogSelected;

    // NPC talk box
    private static String talkName;
    private static Text talkText;
    /**
     * Index of the talk page shown; each page is pageH pixels of laid-out text, computed in flush.
     */
    private static int talkPage;

    // purchase screen panel: a text page or the item list
    private static Text panelText;
    /**
     * Size of the purchase text page, centred on screen by drawLayers.
     */
    private static int panelW, panelH;
    private static String panelTitle;
    private static String[] panelItems;
    /**
     * Clamped into range by showOptions and wrapped by UP/DOWN in drawLayers.
     */
    private static int panelSelected;

    /** Laid-out text: runs of one colour at positions relative to the box. */
    private static final class Text {
        /**
         * Parallel arrays: run text, x and y relative to the box's top-left, and colour; only the
         * first n entries are in use.
         */
        String[] s = new String[16];
        int[] x = new int[16];
        int[] y = new int[16];
        int[] c = new int[16];
        int n;
        /**
         * Total height of the laid-out text, one lineHeight per line, the last line included.
         */
        int h;

        /**
         * All four arrays double together when full so their indexes stay aligned; the 17th run
         * grows them from 16 to 32.
         */
        void add(String str, int rx, int ry, int color) {
            if (n == s.length) {
                String[] s2 = new String[n * 2];
                System.arraycopy(s, 0, s2, 0, n);
                s = s2;
                x = grow(x);
                y = grow(y);
                c = grow(c);
            }
            s[n] = str;
            x[n] = rx;
            y[n] = ry;
            c[n] = color;
            n++;
        }

        /**
         * Copies a into an array twice its length; the new tail is zero.
         */
        private static int[] grow(int[] a) {
            int[] b = new int[a.length * 2];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        }
    }

    public DialogBox() {
    }

    /**
     * Line pitch: font height plus 2 pixels of spacing, also used for dialog and panel option
     * rows.
     */
    private static int lineHeight() {
        return GfxUtil.fontHeight + 2;
    }

    /**
     * Walks the string once, collecting characters into a run until markup, a tab or a line end
     * places it. Wrapping: a character that does not fit ends the line and is read again for the
     * next one, except on an empty line, where it is placed anyway so a glyph wider than w cannot
     * loop forever.
     */
    private static Text layout(String str, int w, int color) {
        Text t = new Text();
        Font f = GfxUtil.font;
        int lh = lineHeight();
        int col = color;
        boolean centre = false;
        int rightStart = -1;
        int lineStart = 0;
        int x = 0;
        int y = 0;
        int runX = 0;
        StringBuffer run = new StringBuffer();
        int len = str.length();
        // The extra pass at i == len reads a virtual newline, so the last line is placed and
        // counted in h.
        for (int i = 0; i <= len; i++) {
            char ch = i < len ? str.charAt(i) : '\n';
            boolean newLine = false;
            // A backtick that is the final character is not markup and falls through to be drawn
            // as a plain character.
            if (ch == '`' && i + 1 < len) {
                // The pending run is placed before the markup takes effect, so it keeps the colour
                // it was written in.
                if (run.length() > 0) {
                    t.add(run.toString(), runX, y, col);
                    run.setLength(0);
                }
                char k = str.charAt(++i);
                // Needs six hex digits after the c: "`cff0000" sets red and skips past the digits.
                // With fewer left, the code is dropped; non-hex digits make parseInt throw
                // NumberFormatException.
                if (k == 'c' && i + 6 < len) {
                    col = Integer.parseInt(str.substring(i + 1, i + 7), 16);
                    i += 6;
                } else if (k == 's' && i + 1 < len) {
                    // Any letter after `s other than H or R is consumed and ignored.
                    char a = str.charAt(++i);
                    if (a == 'H') {
                        centre = true;
                    } else if (a == 'R') {
                        // Runs from this index to the line end will be shifted right by the line's
                        // free space.
                        rightStart = t.n;
                    }
                } else if (k == 'd') {
                    col = color; // alignment holds to the end of the line
                }
                continue;
            } else if (ch == '\r') {
                // Carriage returns are dropped, so CRLF text breaks once.
                continue;
            } else if (ch == '\n') {
                newLine = true;
            } else if (ch == '\t') {
                if (run.length() > 0) {
                    t.add(run.toString(), runX, y, col);
                    run.setLength(0);
                }
                // Next column stop is the next multiple of half the width: with w = 216, x = 30
                // jumps to 108, and x = 108 jumps to 216, which ends the line.
                int half = w / 2;
                x = (x / half + 1) * half;
                // A stop still inside the line only moves x; otherwise control falls through to
                // end the line.
                if (x < w) {
                    continue;
                }
            } else {
                // x == 0 lets an over-wide character sit alone on its line.
                int cw = f.charWidth(ch);
                if (x + cw <= w || x == 0) {
                    if (run.length() == 0) {
                        // A run's x is taken from its first character.
                        runX = x;
                    }
                    run.append(ch);
                    x += cw;
                    continue;
                }
            }
            // end of the line: place its runs by the alignment in force
            if (run.length() > 0) {
                t.add(run.toString(), runX, y, col);
                run.setLength(0);
            }
            // x can pass w only through an over-wide character or a tab; capping makes the free
            // space zero then.
            int lineW = x > w ? w : x;
            if (rightStart >= 0) {
                for (int r = rightStart; r < t.n; r++) {
                    t.x[r] += w - lineW;
                }
            } else if (centre) {
                for (int r = lineStart; r < t.n; r++) {
                    t.x[r] += (w - lineW) / 2;
                }
            }
            // The next line's runs start here; centring shifts only these.
            lineStart = t.n;
            x = 0;
            y += lh;
            // An explicit newline ends both alignments. A wrapped line keeps centring, and right
            // alignment carries on over the whole continuation line.
            if (newLine) {
                centre = false;
                rightStart = -1;
            } else {
                rightStart = rightStart >= 0 ? t.n : -1;
                // A tab that ended the line is not read again; its stop was already spent.
                if (ch != '\t') {
                    i--; // the character that did not fit starts the next line
                }
            }
        }
        // An empty string still yields one line height, because the virtual newline ends one line.
        t.h = y;
        return t;
    }

    /** Draws t clipped to the box; off < 0 scrolls text taller than the box up and down. */
    private static void drawText(Graphics g, Text t, int x, int y, int w, int h, int off) {
        // Auto-scroll: the raw offset steps every 80 ms from -20 to over + 19 and is clamped, so
        // the text rests about 1.6 s at the top and at the bottom. With over = 30 a cycle is 70
        // steps, 5.6 s.
        if (off < 0) {
            off = 0;
            int over = t.h - h;
            if (over > 0) {
                off = (int) (System.currentTimeMillis() / 80 % (over + 40)) - 20;
                off = off < 0 ? 0 : off > over ? over : off;
            }
        }
        // The caller's clip is saved and restored, because clipRect only narrows it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setFont(GfxUtil.font);
        for (int i = 0; i < t.n; i++) {
            g.setColor(t.c[i]);
            // Anchor 20 is TOP | LEFT; subtracting off moves the text up under the clip.
            g.drawString(t.s[i], x + t.x[i], y + t.y[i] - off, 20);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Replaces every non-overlapping match from left to right; key must not be empty, or from
     * never advances.
     */
    private static String replace(String s, String key, String value) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int i;
        while ((i = s.indexOf(key, from)) >= 0) {
            sb.append(s.substring(from, i)).append(value);
            from = i + key.length();
        }
        return sb.append(s.substring(from)).toString();
    }

    /** NPC talk box; closed by a key after its last page, which clears GameCanvas.dialogVisible/dialogPaused. */
    public static void show(String speaker, String str, int face) {
        // Opening a talk box drops any setText text. Keys are cleared so the key that opened it
        // does not turn the first page in flush. The 216 wrap width matches the width flush draws
        // with.
        text = null;
        talkName = speaker;
        talkText = layout(str, 216, 0);
        talkPage = 0;
        GameCanvas.clearKeys();
    }

    /** Purchase screen text page, drawn by engine.drawLayers; the purchase screen handles its keys. */
    public static void show(String str, int w, int h, int n, boolean b) {
        // Null panelItems makes drawLayers draw this text page; it wraps at w - 10, the width
        // drawLayers uses.
        panelItems = null;
        panelW = w;
        panelH = h;
        panelText = layout(str, w - 10, 0xffffff);
    }

    /** Purchase screen item list: confirm opens PurchaseScreen.openShopItem(row), back PurchaseScreen.cancelList(). */
    public static void showOptions(String title, String[] items, int selected, int n) {
        panelText = null;
        panelTitle = title;
        panelItems = items;
        // An out-of-range selection falls back to the first row.
        panelSelected = selected < 0 || selected >= items.length ? 0 : selected;
    }

    public static void close() {
        // With both panels null, drawLayers draws nothing.
        panelText = null;
        panelItems = null;
    }

    /** Clears the setText text and closes the talk box. */
    public static void closeText() {
        text = null;
        talkText = null;
    }

    /** Modal dialog; null options make an info box. The choice goes to MainMenuCanvas.onDialogResult. */
    public static void showDialog(String str, String[] options, int width, int id, boolean b) {
        // A non-null dialogText is what paintDialog tests; clearing keys stops the opening key
        // from answering at once.
        dialogOptions = options;
        dialogWidth = width;
        dialogId = id;
        dialogSelected = 0;
        dialogText = layout(str, width - 16, 0);
        result = -1;
        GameCanvas.clearKeys();
    }

    private static void answer(int choice) {
        // The id is saved and dialogText cleared before the listener runs, so a dialog opened
        // inside the callback keeps its own id and stays open.
        int id = dialogId;
        dialogText = null;
        result = 0;
        GameCanvas.clearKeys();
        // With no listener the dialog still closes and the choice is dropped.
        CommandListener listener = MainMenuCanvas.getInstance();
        if (listener != null) {
            listener.onDialogResult(id, choice);
        }
    }

    public static void setText(String title, String str, int x, int y, int w, int h, int n, boolean b) {
        // The title becomes a centred first line; `d resets the colour and the newline ends the
        // centring.
        if (title != null) {
            str = "`sH" + title + "`d\n" + str;
        }
        textX = x;
        textY = y;
        textW = w;
        textH = h;
        text = layout(str, w, 0);
    }

    public static void setTextWithValue(String title, String str, String value, int x, int y, int w, int h,
            int n, boolean b) {
        // Every `% is replaced before layout, which would otherwise swallow it as unknown markup;
        // a null value leaves nothing.
        setText(title, replace(str, "`%", value == null ? "" : value), x, y, w, h, n, b);
    }

    /**
     * Digits drawn with the font: fonts 0 and 2 right-aligned at x, others left; bottom at y + 8.
     * Variant 2 is the "/max" half of a current/max pair: "/n", left-aligned clear of x.
     */
    public static void drawNumber(Graphics g, int n, int x, int y, int font, int variant) {
        // Variant 2 prefixes "/": n = 50 draws "/50" starting 2 pixels right of x. With font 0 or
        // 2, "120" ends at x.
        String s = variant == 2 ? "/" + n : String.valueOf(n);
        // Font 4 uses the large bold system font; the others use the game font.
        Font f = font == 4 ? Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE) : GfxUtil.font;
        if (variant == 2) {
            x += 2;
        } else if (font == 0 || font == 2) {
            x -= f.stringWidth(s);
        }
        // Moves the top so the text's bottom lands at y + 8: for a 16-pixel font the top is y - 8.
        y += 8 - f.getHeight();
        g.setFont(f);
        // Four black copies offset by one pixel give an outline under the coloured pass.
        g.setColor(0);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x, y + 1, 20);
        // A variant outside the table draws white.
        g.setColor(variant >= 0 && variant < NUMBER_COLORS.length ? NUMBER_COLORS[variant] : 0xffffff);
        g.drawString(s, x, y, 20);
    }

    /** Label centred on x, top at y, in the current colour. */
    public static void drawString(Graphics g, String s, int style, int x, int y) {
        g.setFont(GfxUtil.font);
        // Anchor 17 is TOP | HCENTER; the caller sets the colour beforehand.
        g.drawString(s, x, y, 17);
    }

    /**
     * Paints a one-pixel border by filling the whole rectangle and then the inset interior; w and
     * h below 2 leave only the border.
     */
    public static void fillBordered(Graphics g, int x, int y, int w, int h, int border, int fill) {
        g.setColor(border);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static void fillPlain(Graphics g, int x, int y, int w, int h, int fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
    }

    /**
     * A dark edge, a light ring, then fill from 2 pixels in.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill) {
        fillBordered(g, x, y, w, h, DARK, LIGHT);
        fillPlain(g, x + 2, y + 2, w - 4, h - 4, fill);
    }

    /**
     * Draws the image's top-left at x, y and clips it to w by h, so only that corner of the image
     * shows; the clip is restored.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x, y, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Repeated multiplication; exp of zero or less gives 1, and a large result wraps as int
     * arithmetic does.
     */
    public static int power(int base, int exp) {
        int r = 1;
        for (int i = 0; i < exp; i++) {
            r *= base;
        }
        return r;
    }

    /**
     * Counter that steps every 150 ms, used for blinking and bobbing.
     */
    private static int tick() {
        return (int) (System.currentTimeMillis() / 150);
    }

    public void drawTab(Graphics g, int x, int y, int tabIcon) {
        fillBordered(g, x, y, 24, 22, DARK, LIGHT);
        // The frame index 54 + tabIcon only picks the icon's colour in drawFrameImage.
        drawFrameImage(g, 54 + tabIcon, 3, x + 2, y + 2, 0, 0);
    }

    public void drawMarker(Graphics g, int x, int y, int markerId, boolean flipX, boolean flipY) {
        // The frame cycles 0 to 3, one step per tick.
        drawMarkerFrame(g, x, y, markerId, tick() % 4, flipX, flipY);
    }

    public void drawMarkerFrame(Graphics g, int x, int y, int markerId, int frame, boolean flipX, boolean flipY) {
        // An 8-by-8 square centred on x, y, its colour advancing with frame.
        fillBordered(g, x - 4, y - 4, 8, 8, DARK, NUMBER_COLORS[(markerId + frame) % NUMBER_COLORS.length]);
    }

    public void drawFrameImage(Graphics g, int frame, int sheet, int x, int y, int a, int b) {
        fillBordered(g, x, y, 20, 16, MID, NUMBER_COLORS[frame % NUMBER_COLORS.length]);
    }

    public void drawCursorBox(Graphics g, int x, int y, int w, int h) {
        // d alternates each tick: on odd ticks the box grows by one pixel on every side and turns
        // yellow. The two nested rectangles make a 2-pixel outline.
        int d = tick() % 2;
        g.setColor(d == 0 ? 0xff0000 : 0xffe040);
        g.drawRect(x - d, y - d, w - 1 + 2 * d, h - 1 + 2 * d);
        g.drawRect(x + 1 - d, y + 1 - d, w - 3 + 2 * d, h - 3 + 2 * d);
    }

    /**
     * Same 2-pixel outline as drawCursorBox, red and without the blink.
     */
    public void drawCursorFixed(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xff0000);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        // Always drawn as window style 2, whatever style is passed.
        drawWindow(g, 2, x, y, w, h, -1);
    }

    public void drawDetailFrame(Graphics g, int x, int y, int w, int style) {
        // A style 2 window of fixed height 56.
        drawWindow(g, 2, x, y, w, 56, -1);
    }

    /**
     * Draws the setText text and the NPC talk box; while a talk box is open it also reads its keys
     * (GameCanvas.isKeyFired) and turns its pages.
     */
    public void flush(Graphics g) {
        // The setText text always auto-scrolls.
        if (text != null) {
            drawText(g, text, textX, textY, textW, textH, -1);
        }
        int lh = lineHeight();
        if (talkText != null) {
            // Whole lines that fit in the 96-pixel window after 12 pixels of padding and the name
            // line: with lh = 18, (96 - 12 - 18) / 18 = 3 lines, so pageH = 54.
            int pageH = (96 - 12 - lh) / lh * lh;
            // Any key turns the page while text remains below it, otherwise closes the box and
            // unpauses the game. With h = 90 and pageH = 54, page 0 turns to page 1, and the next
            // key closes.
            if (GameCanvas.anyKeyFired()) {
                GameCanvas.clearKeys();
                if ((talkPage + 1) * pageH < talkText.h) {
                    talkPage++;
                } else {
                    talkText = null;
                    GameCanvas.dialogVisible = false;
                    GameCanvas.dialogPaused = false;
                }
            }
            if (talkText != null) {
                // Bottom panel at y 218 to 314, on the same 240-by-320 layout paintDialog centres
                // on.
                drawWindow(g, 5, 4, 218, 232, 96, -1);
                g.setFont(GfxUtil.font);
                g.setColor(0x8b2500);
                g.drawString(talkName == null ? "" : talkName, 12, 224, 20);
                // The offset page * pageH with a pageH clip shows exactly one page.
                drawText(g, talkText, 12, 226 + lh, 216, pageH, talkPage * pageH);
                if ((talkPage + 1) * pageH < talkText.h) {
                    // Down arrow while more pages follow.
                    drawScrollArrow(g, 220, 304, true, true, true);
                }
            }
        }
    }

    /**
     * Draws the open modal dialog, if any, over the screen (GameCanvas.paintPlay); while it is open
     * it also reads its keys and answers it.
     */
    public void paintDialog(Graphics g) {
        int lh = lineHeight();
        if (dialogText != null) {
            // No options makes an info box.
            int n = dialogOptions == null ? 0 : dialogOptions.length;
            if (n > 0 && GameCanvas.isKeyFired(UP)) {
                // Adding n - 1 wraps up without a negative modulo: with n = 3, row 0 goes to row
                // 2.
                dialogSelected = (dialogSelected + n - 1) % n;
                GameCanvas.clearKeys();
            } else if (n > 0 && GameCanvas.isKeyFired(DOWN)) {
                dialogSelected = (dialogSelected + 1) % n;
                GameCanvas.clearKeys();
            } else if (GameCanvas.isKeyFired(OK) || GameCanvas.isKeyFired(FIRE)) {
                answer(dialogSelected);
            } else if (GameCanvas.isKeyFired(BACK)) {
                // back answers an info box, and "no" on a yes/no pair; it closes a list (the
                // equipment lists 13/14 and the longer ones) unanswered
                if (n == 0 || n == 2 && dialogId != 13 && dialogId != 14) {
                    answer(n == 0 ? 0 : 1);
                } else {
                    // Closed without a callback; result 1 tells code that polls result.
                    dialogText = null;
                    result = 1;
                    GameCanvas.clearKeys();
                }
            }
        }
        // Checked again because the keys above may have closed it.
        if (dialogText != null) {
            int n = dialogOptions == null ? 0 : dialogOptions.length;
            int textHeight = dialogText.h;
            // 10 pixels of padding above and below the text, then a 4-pixel gap and one row of lh
            // + 4 per option.
            int h = 20 + textHeight + (n > 0 ? 4 + n * (lh + 4) : 0);
            // Capped so the window fits 320 pixels; the excess comes off the text area, which then
            // scrolls. Text 320 with two options of lh = 18 gives h = 388, trimmed to 310, leaving
            // textHeight 242.
            if (h > 310) {
                textHeight -= h - 310;
                h = 310;
            }
            // >> binds looser than -, so this is (240 - width) / 2, centring the window.
            int x = 240 - dialogWidth >> 1;
            int y = 320 - h >> 1;
            drawWindow(g, 5, x, y, dialogWidth, h, -1);
            drawText(g, dialogText, x + 8, y + 10, dialogWidth - 16, textHeight, -1);
            for (int i = 0; i < n; i++) {
                // Option rows begin 4 pixels below the text area, which ends at y + 10 +
                // textHeight.
                int oy = y + 14 + textHeight + i * (lh + 4);
                if (i == dialogSelected) {
                    fillBordered(g, x + 10, oy, dialogWidth - 20, lh + 2, 12629674, 16777215);
                }
                GfxUtil.drawAlignedText(g, dialogOptions[i], i == dialogSelected ? 0xb00000 : 0, 0, x + 5, oy + 1,
                        dialogWidth - 10, lh, 0, 3);
            }
        }
    }

    public void drawWindow(Graphics g, int style, int x, int y, int w, int h, int color) {
        fillBordered(g, x, y, w, h, DARK, LIGHT);
        // Inner pane: a MID border filled with color, or with a shade chosen by style when color
        // is -1.
        fillBordered(g, x + 2, y + 2, w - 4, h - 4, MID, color != -1 ? color : style == 2 ? 0xe6d3a3 : 0xf2e4c0);
    }

    /** A getShortRow row (one character code per entry); anchor as in Graphics; wrap breaks it to w. */
    public void drawShortText(Graphics g, short[] row, int style, int x, int y, int w, int h, int anchor,
            boolean wrap) {
        // Each short becomes one char.
        char[] chars = new char[row.length];
        for (int i = 0; i < row.length; i++) {
            chars[i] = (char) row[i];
        }
        String s = new String(chars);
        // Styles 1, 2 and 5 have their own colours; any other style draws black.
        int color = style == 1 ? 0xffffff : style == 2 ? 0x402000 : style == 5 ? 0xb00000 : 0;
        Font f = GfxUtil.font;
        int lines = 1;
        // Line start indexes plus an end marker; sized for one character per line.
        int[] starts = new int[row.length + 2];
        if (wrap) {
            int lw = 0;
            for (int i = 0; i < s.length(); i++) {
                int cw = f.charWidth(s.charAt(i));
                // Breaks before a character that would overflow, but never on an empty line, so
                // every line holds at least one character.
                if (lw + cw > w && lw > 0) {
                    starts[lines++] = i;
                    lw = 0;
                }
                lw += cw;
            }
        }
        starts[lines] = s.length();
        int blockH = lines * GfxUtil.fontHeight;
        // TOP puts the block at y, BOTTOM ends it at y + h, otherwise it is centred: h = 40 with
        // two 16-pixel lines gives top = y + 4.
        int top = (anchor & 16) != 0 ? y : (anchor & 32) != 0 ? y + h - blockH : y + (h - blockH >> 1);
        for (int i = 0; i < lines; i++) {
            // Each line keeps only the LEFT and RIGHT bits of anchor, plus TOP.
            GfxUtil.drawAlignedText(g, s.substring(starts[i], starts[i + 1]), color, 0, x,
                    top + i * GfxUtil.fontHeight, w, GfxUtil.fontHeight, 0, (anchor & 12) | 16);
        }
    }

    public void drawPointer(Graphics g, int x, int y, boolean flip) {
        g.setColor(0xb00000);
        if (flip) {
            // flip points the triangle right, otherwise left.
            g.fillTriangle(x + 6, y + 4, x, y, x, y + 8);
        } else {
            g.fillTriangle(x, y + 4, x + 6, y, x + 6, y + 8);
        }
    }

    public void drawPageBar(Graphics g, int x, int y, int page) {
        fillBordered(g, x, y, 106, 12, DARK, LIGHT);
        // The 1-based page number is white and right-aligned, ending at the bar's middle.
        drawNumber(g, page + 1, x + 53, y + 2, 2, 1);
    }

    /** The volume meter (its only caller is the volume window): 8 cells centred on x, the first GameCanvas.volume lit. */
    public void drawLoading(Graphics g, int x, int y, int n) {
        // Cells step by GameCanvas.charWidth, starting 4 cells left of x so the 8 are centred;
        // each is 2 pixels narrower than the step, leaving gaps.
        int w = GameCanvas.charWidth;
        for (int i = 0; i < 8; i++) {
            fillBordered(g, x - 4 * w + i * w, y, w - 2, 10, DARK, i < GameCanvas.volume ? 0xb00000 : LIGHT);
        }
    }

    /** Vertical: flip false up, true down. Horizontal: flip false right, true left. */
    public void drawScrollArrow(Graphics g, int x, int y, boolean vertical, boolean flip, boolean animate) {
        // When animated, the arrow bobs one pixel on odd ticks.
        int d = animate ? tick() % 2 : 0;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        Painter.resetClip(g); // callers place arrows just outside the view they clip to
        g.setColor(0xb00000);
        if (vertical) {
            if (flip) {
                // A downward arrow: base on top, tip 5 pixels below.
                g.fillTriangle(x, y + d, x + 8, y + d, x + 4, y + 5 + d);
            } else {
                g.fillTriangle(x, y + 5 - d, x + 8, y + 5 - d, x + 4, y - d);
            }
        } else if (flip) {
            g.fillTriangle(x + 5 - d, y, x + 5 - d, y + 8, x - d, y + 4);
        } else {
            g.fillTriangle(x + d, y, x + d, y + 8, x + 5 + d, y + 4);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** UI label by id, drawn as a coloured box; anchor 20 top-left, 17 top-centre. */
    public void drawSprite(Graphics g, int id, int x, int y, int transform, int anchor) {
        // The HCENTER bit shifts left by half the 24-pixel width.
        if ((anchor & 1) != 0) {
            x -= 12;
        }
        // Colour chosen from id, offset by 9, modulo the table.
        fillBordered(g, x, y, 24, 12, MID, NUMBER_COLORS[(id + 9) % NUMBER_COLORS.length]);
    }

    public void drawCoin(Graphics g, int x, int y) {
        g.setColor(0xffd700);
        // A 9-by-9 gold disc outlined in DARK.
        g.fillArc(x, y, 9, 9, 0, 360);
        g.setColor(DARK);
        g.drawArc(x, y, 9, 9, 0, 360);
    }

    /** Draws the purchase screen's open panel; the item list also reads its keys here. */
    public void drawLayers(Graphics g) {
        int lh = lineHeight();
        // Keys are handled before drawing. Confirm and back null the list before calling
        // PurchaseScreen, so a list it opens again during that call stays shown.
        if (panelItems != null) {
            int n = panelItems.length;
            if (GameCanvas.isKeyFired(UP)) {
                panelSelected = (panelSelected + n - 1) % n;
                GameCanvas.clearKeys();
            } else if (GameCanvas.isKeyFired(DOWN)) {
                panelSelected = (panelSelected + 1) % n;
                GameCanvas.clearKeys();
            } else if (GameCanvas.isKeyFired(OK) || GameCanvas.isKeyFired(FIRE)) {
                panelItems = null;
                PurchaseScreen.openShopItem(panelSelected);
            } else if (GameCanvas.isKeyFired(BACK)) {
                panelItems = null;
                GameCanvas.clearKeys();
                PurchaseScreen.cancelList();
            }
        }
        if (panelItems != null) {
            GfxUtil.drawAlignedText(g, panelTitle, 0xffe040, 0, 0, 20, 240, lh, 0, 3);
            for (int i = 0; i < panelItems.length; i++) {
                // Rows start at y 50, spaced lh + 10; the highlight extends 4 pixels above and
                // below the row.
                int y = 50 + i * (lh + 10);
                if (i == panelSelected) {
                    fillBordered(g, 30, y - 4, 180, lh + 8, 0xffffff, 0x3c9c7c);
                }
                GfxUtil.drawAlignedText(g, panelItems[i], i == panelSelected ? 0xffe040 : 0xffffff, 0, 30, y, 180,
                        lh, 0, 3);
            }
        } else if (panelText != null) {
            // The page is centred on the 240-by-320 screen with a small inset, and the bottom lh +
            // 10 pixels of the panel stay free of text.
            drawText(g, panelText, 245 - panelW >> 1, 325 - panelH >> 1, panelW - 10, panelH - 10 - lh, -1);
        }
    }
}
