/*
 * Displays a UTF-16 little-endian text file page by page on a small screen, drawing every
 * character from bitmap glyphs loaded out of a fixed-size config file rather than with device
 * fonts. A file is read in chunks of up to 4096 bytes into pageBuffer, and turnPage lays out seven
 * 11-pixel rows with measureForward or measureBackward. Those methods pick glyphs through
 * findGlyph and paint them into an off-screen line image that is pushed straight to the screen,
 * followed by a vertical percent readout. The static state field selects the splash screen, the
 * built-in start text, reading or the key lock, and paint and the key handlers branch on it.
 * pageStart, pageOffset, nextOffset, loadedLength, loadedEnd and fileLength describe the reading
 * position together and are reset together when a new file or position is chosen; positions are
 * saved to and restored from a bookmark file keyed by file name.
 */
package unnamed;

import com.pridara.VietRead;
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ReaderCanvas extends Canvas
{
    /**
     * Screen mode read by paint and the key handlers: 0 is the splash screen, 1 the start text
     * taken from the config, 2 reading a file and 3 the key lock. Being static, it is shared by
     * every instance.
     */
    public static short state = 0;

    private VietRead midlet;
    /**
     * Set once paint in state 0 has created the line and glyph images and loaded the config;
     * turnPage draws through those images, so states 1 and 2 depend on a splash paint having run
     * first.
     */
    private boolean initialised;

    /**
     * Maps a two-byte character code, built by toCode, to its glyph; sized for the 226 records of
     * the config.
     */
    public Hashtable glyphTable;
    /**
     * 278 bytes of start-screen text from the config, read as 139 two-byte characters once
     * setState(1) copies it into pageBuffer.
     */
    public byte[] configData = new byte[278];
    /**
     * Glyphs for the percent readout; drawPercent indexes it by digit value, so entry n draws
     * digit n.
     */
    public Vector digitGlyphs;

    /**
     * Shared hand-off: findGlyph stores the glyph it found here and drawGlyph and drawPercent draw
     * whatever it holds, so a lookup must come right before the draw it feeds.
     */
    private TextChunk currentGlyph;

    /**
     * Character pairs in the byte order of the loaded text, low byte first, so {9, 0} matches a
     * tab read from a little-endian file.
     */
    public final byte[] tabChar = new byte[] { 9, 0 };
    public final byte[] spaceChar = new byte[] { 32, 0 };
    public final byte[] newlineChar = new byte[] { 10, 0 };
    public final byte[] returnChar = new byte[] { 13, 0 };

    /**
     * 8 x 11 scratch image for one glyph; glyphBuffer writes pixels into it.
     */
    public Image glyphImage;
    public ExtendedImage glyphBuffer;

    /**
     * 104 x 11 image holding one text row; glyphs are drawn into it through lineGraphics and the
     * row is pushed to the screen through lineBuffer.
     */
    public Image lineImage;
    public ExtendedImage lineBuffer;
    public Graphics lineGraphics;

    /**
     * While true, paint returns at once; it starts true and only showNotify clears it.
     */
    public boolean hidden = true;
    /**
     * Turns true after the first splash paint so drawLabel transforms each label array only once.
     */
    public boolean labelsDecoded = false;
    public byte[] titleLabel;
    public byte[] subtitleLabel;
    public byte[] authorLabel;
    public byte[] hintLabel;
    public byte[] footerLabel;
    public byte[] bottomLabel;

    /**
     * Time the unlock key went down in state 3; zero means no timed press is in progress.
     */
    public static long keyDownTime = 0L;

    public String fileName;
    /**
     * Holds one chunk of at most 4096 bytes of text rather than the whole file.
     */
    public byte[] pageBuffer;
    /**
     * Byte offset of the loaded chunk within the text after the 2-byte byte order mark; the file
     * is read from pageStart + 2.
     */
    public int pageStart;
    /**
     * Bytes read into pageBuffer for the current chunk; zero tells turnPage mode 0 that nothing is
     * loaded yet.
     */
    public int loadedLength;
    /**
     * Whole file size, mark included; zero makes loadChunk read it from the file again.
     */
    public int fileLength;
    /**
     * Offset within pageBuffer where the next page starts, or -1 when the next forward turn has to
     * load the following chunk.
     */
    public int nextOffset;
    /**
     * Offset within pageBuffer of the first character on screen; turnPage adds it to pageStart for
     * the percent and saveBookmark stores it.
     */
    public int pageOffset;
    /**
     * End of usable text in pageBuffer; page layout stops at this offset.
     */
    public int loadedEnd;

    /**
     * Re-entry guard for turnPage; keyReleased and hideNotify clear it before a new turn can draw.
     */
    public static boolean keyBusy = false;

    /**
     * Scratch for the characters of one line: glyphRun holds a glyph or null per character and
     * glyphCount says how many slots are filled.
     */
    public int glyphCount;
    public TextChunk[] glyphRun;

    public TextBox rangeBox;
    public TextBox fileNameBox;
    public List bookmarkList;

    /**
     * Mode 1 copies the config text into pageBuffer and sets every position field as if a 278-byte
     * file were loaded, with an empty fileName so turnPage lays it out without touching storage.
     * Mode 2 clears the position and fileLength so the next mode 0 turn rereads the file's size
     * and first chunk. Other modes only change state.
     */
    public final void setState(short newState)
    {
        state = newState;
        if (state == 1)
        {
            fileName = "";
            pageStart = 0;
            loadedLength = 278;
            System.arraycopy(configData, 0, pageBuffer, 0, 278);
            fileLength = 278;
            nextOffset = -1;
            pageOffset = 0;
            loadedEnd = 278;
            return;
        }
        if (state == 2)
        {
            pageStart = 0;
            loadedLength = 0;
            fileLength = 0;
        }
    }

    /**
     * Only allocates buffers and records the midlet; images and glyphs are created on the first
     * splash paint.
     */
    public ReaderCanvas(VietRead midlet)
    {
        initialised = false;
        glyphTable = new Hashtable(226);

        digitGlyphs = new Vector(11);

        glyphImage = null;
        glyphBuffer = null;
        lineImage = null;
        lineBuffer = null;
        lineGraphics = null;

        titleLabel = new byte[] { 99, 28, 16, 1, 103, 16, 20, 17, 85, 68, 91, 64 };
        subtitleLabel = new byte[] { 97, 29, 28, 6, 85, 28, 6, 85, 19, 7, 16, 16, 2, 20, 7, 16 };
        authorLabel = new byte[] { 118, 26, 5, 12, 7, 28, 18, 29, 1, 85, 93, 118, 92, 85, 23, 12 };
        hintLabel = new byte[] { 97, 7, 20, 27, 85, 123, 18, 26, 22, 85, 97, 28, 16, 27 };
        footerLabel = new byte[] { 125, 26, 24, 16, 5, 20, 18, 16, 79 };
        bottomLabel = new byte[] { 17, 26, 2, 27, 25, 26, 20, 17, 91, 23, 28, 22, 26, 28, 91, 22, 26, 24 };

        fileName = "";
        pageBuffer = new byte[4096];
        pageStart = 0;
        loadedLength = 0;
        fileLength = 0;
        nextOffset = -1;
        pageOffset = 0;
        loadedEnd = 0;

        glyphCount = 0;
        // Sized to the 101-pixel width test that the measure methods use to fill one line.
        glyphRun = new TextChunk[101];
        rangeBox = null;
        fileNameBox = null;
        bookmarkList = null;

        this.midlet = midlet;
    }

    // Config layout: 226 glyph records of 14 bytes, 226 two-byte character keys,
    // the start screen text, then 11 digit/percent glyphs of 5 bytes.
    private void loadConfig()
    {
        // Each check below shows its own error code and stops; glyphTable is filled only after
        // every read succeeded, so a failure leaves it empty.
        int errorCode = 0;
        byte[] glyphData = null;
        byte[] indexes = new byte[3164];
        byte[] keys = new byte[452];
        int num1 = 0;
        int num2 = 0;
        int num3 = 0;
        File f = new File();
        try
        {
            if (File.exists("VietRead.cfg") < 0)
            {
                errorCode = 1;
                showErrorCode((short) errorCode);
                return;
            }
            int fid;
            if ((fid = f.open("VietRead.cfg")) < 0)
            {
                errorCode = 2;
                showErrorCode((short) errorCode);
                return;
            }
            // 3949 is 3164 + 452 + 278 + 11 * 5, the sum of the sections read below, so any other
            // size is refused before reading.
            if (f.length(fid) != 3949)
            {
                errorCode = 3;
                showErrorCode((short) errorCode);
                f.close(fid);
                return;
            }
            if (f.read(fid, indexes, 0, 3164) != 3164)
            {
                errorCode = 5;
                showErrorCode((short) errorCode);
                f.close(fid);
                return;
            }
            if (f.read(fid, keys, 0, 452) != 452)
            {
                errorCode = 4;
                showErrorCode((short) errorCode);
                f.close(fid);
                return;
            }
            if (f.read(fid, configData, 0, 278) != 278)
            {
                errorCode = 6;
                showErrorCode((short) errorCode);
                f.close(fid);
                return;
            }
            for (int idx = 0; idx < 11; idx++)
            {
                byte[] g = new byte[5];
                if (f.read(fid, g, 0, 5) != 5)
                {
                    errorCode = 7;
                    showErrorCode((short) errorCode);
                    f.close(fid);
                    return;
                }
                // These 5-byte records hold pixel bytes only, so their TextChunk is built with
                // fixed values 3, 5 and 0 instead of a header.
                currentGlyph = new TextChunk((short) 3, (short) 5, (short) 0, g);
                digitGlyphs.addElement(currentGlyph);
            }
            f.close(fid);

            for (int idx = 0; idx < 226; idx++)
            {
                byte[] k = new byte[2];
                // Record idx starts at idx * 14: byte 0 is passed as width, byte 1 as length and
                // byte 2 as offset, and the next length bytes are copied as pixel data; for idx 2
                // that is bytes 28, 29, 30 and data from 31.
                int pos = idx * 14;
                short width = indexes[pos];
                short length = indexes[pos + 1];
                short offset = indexes[pos + 2];
                glyphData = new byte[length];
                for (int i = pos + 3; i < pos + 3 + length; i++)
                {
                    glyphData[i - (pos + 3)] = indexes[i];
                }
                // The key for record idx is the pair at idx * 2 in the key section, so records and
                // keys match purely by position.
                k[0] = keys[idx * 2];
                k[1] = keys[idx * 2 + 1];
                currentGlyph = new TextChunk(width, length, offset, glyphData);
                glyphTable.put(new Integer(toCode(k)), currentGlyph);
            }
            // Asks for a collection now that the temporary section buffers are no longer needed.
            System.gc();
            return;
        }
        catch (IOException e)
        {
            errorCode = 9;
            showErrorCode((short) errorCode);
            return;
        }
    }

    public final void hideNotify()
    {
        // Clearing keyBusy lets turnPage run again after another screen, such as an alert or a
        // dialog, has covered the canvas.
        hidden = true;
        keyBusy = false;
    }

    public final void showNotify()
    {
        hidden = false;
    }

    public final void paint(Graphics graphics)
    {
        if (hidden)
            return;

        // States 1 and 2 draw straight to the screen through turnPage and do not use graphics.
        if (state == 1)
        {
            // fileName is empty in state 1, so turnPage skips loading and only lays out the config
            // text already in pageBuffer.
            turnPage(0, true);
            return;
        }
        if (state == 2)
        {
            // Without a file name there is nothing to read, so the name prompt replaces the
            // canvas.
            if (fileName.length() <= 0)
            {
                showFileNameBox();
                return;
            }
            turnPage(0, false);
            return;
        }

        if (state == 3)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0x000000);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            graphics.drawString("KEYBOARD ERROR", getWidth() / 2, getHeight() / 2 - 7, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // State 0: splash screen of six centred labels.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0x000000);

        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        drawLabel(graphics, titleLabel, 0);

        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawLabel(graphics, subtitleLabel, 18);
        drawLabel(graphics, authorLabel, 28);
        drawLabel(graphics, hintLabel, 38);

        drawLabel(graphics, footerLabel, 55);
        drawLabel(graphics, bottomLabel, 65);
        // Set only after all six labels are drawn, so each is transformed on this first pass and
        // later paints draw the stored bytes.
        labelsDecoded = true;

        // The images are created before loadConfig and both happen on the first splash paint only;
        // later states rely on lineBuffer and glyphBuffer existing after this.
        if (!initialised)
        {
            lineImage = Image.createImage(104, 11);
            lineGraphics = lineImage.getGraphics();
            lineBuffer = new ExtendedImage(lineImage);
            glyphImage = Image.createImage(8, 11);
            glyphBuffer = new ExtendedImage(glyphImage);
            loadConfig();
            initialised = true;
        }
    }

    // Labels are stored encoded and decoded in place on the first draw.
    private void drawLabel(Graphics graphics, byte[] label, int y)
    {
        String s = null;
        // Each byte is XORed with 0x55 and then raised by 0x20, and the result overwrites the
        // array, so a later call after labelsDecoded is set draws the bytes unchanged.
        if (!labelsDecoded)
        {
            for (int idx = 0; idx < label.length; idx++)
            {
                byte z = (byte) (label[idx] & 0xff);
                z = (byte) (z ^ 0x55);
                z = (byte) (z + 0x20);
                label[idx] = z;
            }
        }
        // new String turns the bytes into text with the platform default encoding.
        s = new String(label);
        graphics.drawString(s, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
    }

    public final void keyReleased(int key)
    {
        if (state == 2)
        {
            // keyBusy is cleared before each turn because turnPage returns without drawing while
            // it is set.
            switch (getGameAction(key))
            {
                case UP:
                case KEY_NUM5:
                    keyBusy = false;
                    turnPage(-1, false);
                    return;

                case DOWN:
                case GAME_D:
                    keyBusy = false;
                    turnPage(1, false);
                    return;

                // Removing the main commands and the listener means no command can act while
                // locked; keyDownTime starts at zero so a fresh GAME_C press is needed to begin
                // the unlock hold.
                case GAME_A:
                    // Lock the keyboard
                    if (state != 3)
                    {
                        keyDownTime = 0L;
                        state = 3;
                        midlet.setMainCommands(false);
                        setCommandListener(null);
                        repaint();
                    }
                    return;

                case GAME_B:
                    // Clearing loadedLength and fileLength makes mode 0 reload from the start of
                    // the file, and ignoreBookmark keeps a saved position from moving it again.
                    pageStart = 0;
                    loadedLength = 0;
                    pageOffset = 0;
                    fileLength = 0;
                    keyBusy = false;
                    turnPage(0, true);
                    return;
            }

            return;
        }
        else if (state == 3)
        {
            // Unlock only after the key was held for more than a second
            if (getGameAction(key) == GAME_C && keyDownTime > 0L)
            {
                // Example: pressed at 10000 ms and released at 11200 ms gives 1200 > 1000 and
                // unlocks; a release at 10800 ms only resets the timer and vibrates.
                if (System.currentTimeMillis() - keyDownTime > 1000L)
                {
                    state = 2;
                    midlet.setMainCommands(true);
                    setCommandListener(midlet);
                    keyBusy = false;
                    repaint();
                    return;
                }
                keyDownTime = 0L;
            }
            // Any other key released while locked, and a too-short unlock hold, vibrate for 300
            // ms.
            Vibrator.triggerVibrator(300);
        }
    }

    public final void keyPressed(int key)
    {
        if (state == 3)
        {
            // Only the first GAME_C press starts the timer; a repeat while one is timed, and every
            // other key, vibrates instead.
            if (getGameAction(key) == GAME_C && keyDownTime == 0L)
            {
                keyDownTime = System.currentTimeMillis();
                return;
            }
            Vibrator.triggerVibrator(300);
        }
    }

    /**
     * dir selects the chunk: 1 the next, -1 the previous, anything else the chunk at the current
     * pageStart. The parameter is then reused to hold the bytes from pageStart to the end of the
     * file, which bounds how much is read.
     */
    private boolean loadChunk(int dir)
    {
        int errorCode = 0;
        byte[] bom = new byte[2];
        if (dir == 1)
        {
            int fileRemaining = 0;
            if ((fileRemaining = fileLength - pageStart) <= 0)
            {
                errorCode = 20;
                showErrorCode((short) errorCode);
                return false;
            }
            // remaining counts the 2 mark bytes, so at most 4098 means the current chunk already
            // reaches the end and false makes turnPage redraw the page. Example: fileLength 10002
            // gives chunks at 0, 4096 and 8192, the last holding 1808 bytes; a further forward
            // turn sees 1810 remaining and stops.
            if (fileRemaining <= 4098)
            {
                return false;
            }
            pageStart += 4096;
            dir = fileRemaining - 4096;
        }
        else if (dir == -1)
        {
            if (pageStart <= 0)
                return false;
            // Steps back one 4096-byte chunk; a pageStart below that, as applyRange can set, goes
            // to 0 rather than negative.
            if (pageStart > 4096)
                pageStart -= 4096;
            else
                pageStart = 0;
            dir = fileLength - pageStart;
        }
        else
            dir = 0;

        try
        {
            File f = new File();
            if (fileName.length() == 0 || File.exists(fileName) < 0)
            {
                errorCode = 21;
                showErrorCode((short) errorCode);
                return false;
            }
            int fid;
            if ((fid = f.open(fileName)) < 0)
            {
                errorCode = 22;
                showErrorCode((short) errorCode);
                return false;
            }

            // Mode 0 callers clear fileLength first, and this block is where dir gets a size for
            // them, either the whole file or the part from pageStart.
            if (fileLength == 0)
            {
                fileLength = f.length(fid);
                if (pageStart == 0)
                    dir = fileLength;
                else if (pageStart > 0)
                    dir = fileLength - pageStart;
            }

            // Text is two bytes per character after a 2-byte mark, so an odd size, or one with no
            // character after the mark, is refused.
            if (fileLength <= 2 || fileLength % 2 != 0)
            {
                errorCode = 23;
                showErrorCode((short) errorCode);
                f.close(fid);
                return false;
            }

            // The text must start with a UTF-16 little-endian byte order mark
            if (f.read(fid, bom, 0, 2) != 2)
            {
                errorCode = 24;
                showErrorCode((short) errorCode);
                f.close(fid);
                return false;
            }
            // The mask on the second byte accepts 0xFE or 0xFF there.
            if ((bom[0] & 0xff) != 255 || (bom[1] & 0xfe) != 254)
            {
                errorCode = 25;
                showErrorCode((short) errorCode);
                f.close(fid);
                return false;
            }

            // Reads up to 4096 bytes, fewer near the end, where dir - 2 leaves out the mark.
            // Example: fileLength 1000 from pageStart 0 gives loadedLength 998.
            loadedLength = 4096;
            if (loadedLength > dir - 2)
                loadedLength = dir - 2;
            // With pageStart 0 no seek is needed: the mark was just read, so the position is
            // already at offset 2.
            if (pageStart > 0 && f.seek(fid, pageStart + 2) < 0)
            {
                errorCode = 26;
                showErrorCode((short) errorCode);
                f.close(fid);
                return false;
            }
            if (f.read(fid, pageBuffer, 0, loadedLength) != loadedLength)
            {
                errorCode = 27;
                showErrorCode((short) errorCode);
                f.close(fid);
                return false;
            }

            f.close(fid);
            return true;
        }
        catch (IOException e)
        {
        }
        // Reached only when the file API threw IOException.
        errorCode = 29;
        showErrorCode((short) errorCode);
        return false;
    }

    /**
     * turnMode 1 shows the next page, -1 the previous, 0 redraws the page at pageOffset and loads
     * a chunk first when none is loaded. Returns 1 once the percent is drawn and 0 when it stopped
     * early.
     */
    private int turnPage(int turnMode, boolean ignoreBookmark)
    {
        int errorCode = 0;
        boolean bmkLoaded = false;
        if (keyBusy)
            return 0;
        keyBusy = true;
        // With no file name only the text already in pageBuffer is laid out, which is how the
        // state 1 start text is shown.
        if (fileName.length() > 0)
        {
            if (turnMode == 1)
            {
                // Forward loads a new chunk only when the last layout reached loadedEnd;
                // nextOffset 0 then points the page at the chunk's start. A failed load turns the
                // request into a redraw of the current page.
                if (nextOffset == -1)
                    if (loadChunk(turnMode))
                    {
                        loadedEnd = loadedLength;
                        pageOffset = 0;
                        nextOffset = 0;
                    }
                    else
                        turnMode = 0;
            }
            else if (turnMode == -1)
            {
                // Backward loads the previous chunk only from the first page of a chunk.
                if (pageOffset == 0)
                {
                    int previousStart = pageStart;
                    if (loadChunk(turnMode))
                    {
                        nextOffset = -1;
                        loadedEnd = loadedLength;
                        pageOffset = loadedEnd;
                        // The old chunk began previousStart bytes into the new one. Example:
                        // previousStart 2000 loads the chunk at 0, and pageOffset 4096 is cut to
                        // 2000 so the backward layout ends where the old chunk began.
                        if (pageOffset > previousStart)
                            pageOffset = previousStart;
                    }
                    else
                        turnMode = 0;
                }
            }
            else if (turnMode == 0)
            {
                if (loadedLength == 0)
                {
                    // The bookmark is read before loadChunk because it sets pageStart, which
                    // decides the chunk loaded, and pageOffset, which is kept only when a bookmark
                    // was found.
                    if (!ignoreBookmark)
                        bmkLoaded = loadBookmark();
                    if (loadChunk(turnMode))
                    {
                        nextOffset = -1;
                        loadedEnd = loadedLength;
                        if (!bmkLoaded)
                            pageOffset = 0;
                    }
                    else
                    {
                        // loadChunk has shown why. A second alert would chain onto the first, and
                        // an empty name makes the next paint ask for a file instead of failing
                        // again.
                        fileName = "";
                        return 0;
                    }
                }
            }
        }

        // Blanks the seven 11-pixel text rows, 77 pixels in all, by pushing an empty row image to
        // each.
        lineBuffer.clear((byte) 0);
        for (int idx = 0; idx < 7; idx++)
        {
            lineBuffer.blitToScreen(0, idx * 11);
        }

        if (turnMode >= 0)
        {
            if (turnMode == 1)
            {
                if (nextOffset < 0)
                    return 0;
                pageOffset = nextOffset;
                nextOffset = -1;
            }

            int pos = 0;
            int lenDrawn = 0;
            pos = pageOffset;
            // Each row lays out one line from pos and advances two bytes per character consumed;
            // rows at or past loadedEnd stay blank.
            for (int idx = 0; idx < 7; idx++)
            {
                if (pos < loadedEnd)
                {
                    lineBuffer.clear((byte) 0);
                    lenDrawn = measureForward(pageBuffer, pos);
                    lineBuffer.blitToScreen(0, idx * 11);
                    pos += 2 * lenDrawn;
                }
            }
            // pos reaching loadedEnd means the chunk is used up, so -1 makes the next forward turn
            // load more.
            if (pos < loadedEnd)
                nextOffset = pos;
            else
                nextOffset = -1;
        }
        else if (turnMode == -1)
        {
            int pos;
            int lenDrawn;
            if ((pos = pageOffset) < 0)
                return 0;
            // Fills rows from the bottom up, each line ending where the one below it began.
            for (int idx = 6; idx >= 0; idx--)
            {
                if (pos > 0)
                {
                    lineBuffer.clear((byte) 0);
                    lenDrawn = measureBackward(pageBuffer, pos);
                    lineBuffer.blitToScreen(0, idx * 11);
                    pos -= 2 * lenDrawn;
                }
            }
            // The page just left starts at the old pageOffset, so a forward turn returns to it.
            if (pageOffset < loadedEnd)
                nextOffset = pageOffset;
            else
                nextOffset = -1;
            // pos is now the start of the topmost line drawn, which becomes the page start.
            if (pos >= 0)
                pageOffset = pos;
            else
            {
                errorCode = 39;
                showErrorCode((short) errorCode);
                pageOffset = 0;
            }
        }

        // Position in the text, mark excluded, as a share of the file size. Example: pageStart
        // 4096, pageOffset 1000 and fileLength 20000 give 5096 * 100 / 20000 = 25.
        int percent = (pageOffset + pageStart) * 100 / fileLength;
        drawPercent(percent);
        return 1;
    }

    private void drawPercent(int percent)
    {
        // Splits the value into hundreds, tens and units; a negative value leaves all three at
        // zero and draws 0.
        int h = 0;
        int d = 0;
        int u = 0;
        if (percent >= 100)
        {
            h = 1;
            d = 0;
            u = 0;
        }
        else if (percent >= 10)
        {
            h = 0;
            d = percent / 10;
            u = percent % 10;
        }
        else if (percent >= 0)
        {
            h = 0;
            d = 0;
            u = percent;
        }

        // Digits are stacked downward at x 98 from y 32, each one pixel below the height of the
        // previous glyph.
        int x = 98;
        int y = 32;
        if (h == 1)
        {
            currentGlyph = (TextChunk) digitGlyphs.elementAt(1);
            glyphBuffer.clear((byte) 0);
            glyphBuffer.setPixels(currentGlyph.data, 0, currentGlyph.top, 8, currentGlyph.height);
            glyphBuffer.blitToScreen(x, y);
            y += currentGlyph.height + 1;
        }
        // A tens digit of zero is skipped unless the hundreds digit was drawn. Example: 25 draws
        // 2, 5 and the sign; 7 draws 7 and the sign; 100 draws 1, 0, 0 and the sign.
        if (d > 0 || h > 0)
        {
            currentGlyph = (TextChunk) digitGlyphs.elementAt(d);
            glyphBuffer.clear((byte) 0);
            glyphBuffer.setPixels(currentGlyph.data, 0, currentGlyph.top, 8, currentGlyph.height);
            glyphBuffer.blitToScreen(x, y);
            y += currentGlyph.height + 1;
        }

        currentGlyph = (TextChunk) digitGlyphs.elementAt(u);
        glyphBuffer.clear((byte) 0);
        glyphBuffer.setPixels(currentGlyph.data, 0, currentGlyph.top, 8, currentGlyph.height);
        glyphBuffer.blitToScreen(x, y);
        y += currentGlyph.height + 1;

        // Index 10 holds the percent sign
        currentGlyph = (TextChunk) digitGlyphs.elementAt(10);
        glyphBuffer.clear((byte) 0);
        glyphBuffer.setPixels(currentGlyph.data, 0, currentGlyph.top, 8, currentGlyph.height);
        glyphBuffer.blitToScreen(x, y);
    }

    // Fits one line ending before pos into the line buffer; returns the number of characters used.
    private int measureBackward(byte[] buffer, int pos)
    {
        byte[] c = new byte[2];
        short clen = 0;
        boolean gotGlyph = false;
        // Resets the shared line scratch; glyphRun is filled from the character nearest pos
        // outward, so in reverse reading order.
        glyphCount = 0;

        int numChars = 0;
        int totalLen = 0;
        int gap = 0;
        int spacePos = -1;
        // Character index of the last character before pos.
        int offset = pos / 2 - 1;

        do
        {
            if (offset < 0)
                break;

            clen = 0;
            gotGlyph = false;
            c[0] = buffer[offset * 2];
            c[1] = buffer[offset * 2 + 1];
            // Spaces and tabs take 2 pixels and are remembered as possible break points.
            if (sameCode(spaceChar, c) || sameCode(tabChar, c))
            {
                gap = 1;
                spacePos = offset;
                clen = 2;
            }
            else if (sameCode(newlineChar, c) || sameCode(returnChar, c))
            {
                // A line break ends the line and is counted as consumed so the next line starts
                // past it; a break right before pos is instead kept as a zero-width empty slot.
                if (numChars > 0)
                {
                    numChars++;
                    break;
                }
            }
            else
            {
                gap = 0;
                if (findGlyph(c))
                {
                    clen = currentGlyph.width;
                    gotGlyph = true;
                }
            }

            // A character fits while the running width stays under 101 pixels, each glyph adding 1
            // pixel of gap. Example: 5-pixel glyphs fit 16 to a line, using 96 pixels, and the
            // 17th fails since 96 + 5 is not below 101.
            if (totalLen + clen < 101)
            {
                if (gotGlyph)
                {
                    glyphRun[glyphCount] = currentGlyph;
                    glyphCount++;
                }
                else
                {
                    glyphRun[glyphCount] = null;
                    glyphCount++;
                }
                totalLen += clen;
                if (clen > 0)
                    totalLen++;
                numChars++;
                offset--;
            }
            else
            {
                // Break the line at the last space instead of inside a word
                if (gap == 0)
                    if (spacePos >= 0 && spacePos < (pos / 2 - 1))
                    {
                        // Keeps only the characters after the space, nearest pos. Example: last
                        // index 40, space at 33, overflow at 28 gives 12 - 5 = 7 characters,
                        // indexes 34 to 40. The test on spacePos stops a space right before pos
                        // from leaving an empty line.
                        numChars -= spacePos - offset;
                        break;
                    }
                break;
            }
        } while (true);

        if (numChars > 0)
        {
            int posDelta = 0;
            // After a word break glyphRun holds more slots than characters kept; the kept ones are
            // the first numChars, nearest pos.
            if (glyphCount > numChars)
                glyphCount = numChars;
            int idx = glyphCount - 1;
            // Walks from the highest slot down so the line comes out left to right; empty slots
            // add 2 pixels.
            do
            {
                currentGlyph = glyphRun[idx];
                if (currentGlyph != null)
                {
                    clen = drawGlyph(posDelta, 0);
                    posDelta += clen;
                    posDelta++;
                }
                else
                {
                    posDelta += 2;
                }
                idx--;
            } while (idx >= 0);
        }
        return numChars;
    }

    // Fits one line starting at pos into the line buffer; returns the number of characters used.
    private int measureForward(byte[] buffer, int pos)
    {
        byte[] c = new byte[2];
        short clen = 0;
        boolean gotGlyph = false;
        glyphCount = 0;

        int numChars = 0;
        int totalLen = 0;
        int gap = 0;
        int spacePos = -1;
        // Layout stops at the end of the loaded bytes, counted in characters.
        int bufLen = loadedLength / 2;
        int offset = pos / 2;

        do
        {
            if (offset >= bufLen)
                break;

            clen = 0;
            gotGlyph = false;
            c[0] = buffer[offset * 2];
            c[1] = buffer[offset * 2 + 1];
            if (sameCode(spaceChar, c) || sameCode(tabChar, c))
            {
                gap = 1;
                spacePos = offset;
                clen = 2;
            }
            else if (sameCode(newlineChar, c) || sameCode(returnChar, c))
            {
                if (numChars > 0)
                {
                    numChars++;
                    break;
                }
            }
            else
            {
                gap = 0;
                if (findGlyph(c))
                {
                    clen = currentGlyph.width;
                    gotGlyph = true;
                }
            }

            if (totalLen + clen < 101)
            {
                if (gotGlyph)
                {
                    glyphRun[glyphCount] = currentGlyph;
                    glyphCount++;
                }
                else
                {
                    glyphRun[glyphCount] = null;
                    glyphCount++;
                }
                totalLen += clen;
                if (clen > 0)
                    totalLen++;
                numChars++;
                offset++;
            }
            else
            {
                // Break the line at the last space instead of inside a word
                if (gap == 0)
                    if (spacePos >= 0 && spacePos > pos / 2)
                    {
                        // Cuts the line back to just before the last space so the word in progress
                        // starts the next line. Example: start index 10, space at 18, overflow at
                        // 25 gives 15 - 7 = 8 characters, indexes 10 to 17. Requiring the space
                        // after the start keeps the line from being empty, which would leave pos
                        // unchanged.
                        numChars -= offset - spacePos;
                        break;
                    }
                break;
            }
        } while (true);

        if (numChars > 0)
        {
            int posDelta = 0;
            if (glyphCount > numChars)
                glyphCount = numChars;
            int idx = 0;
            do
            {
                currentGlyph = glyphRun[idx];
                if (currentGlyph != null)
                {
                    clen = drawGlyph(posDelta, 0);
                    posDelta += clen;
                    posDelta++;
                }
                else if (idx > 0)
                {
                    posDelta += 2;
                }
                idx++;
            } while (idx < glyphCount);
        }
        return numChars;
    }

    public final void showRangeBox()
    {
        // Built once and reused; two numeric characters limit the entry to 0 to 99.
        if (rangeBox == null)
        {
            rangeBox = new TextBox("Phân vùng(%)", null, 2, TextField.NUMERIC);
            rangeBox.addCommand(new Command("Vào phân vùng", Command.SCREEN, 1));
            rangeBox.addCommand(new Command("Thoát ra", Command.SCREEN, 1));
        }
        midlet.display.setCurrent(rangeBox);
        rangeBox.setCommandListener(midlet);
    }

    public final boolean applyRange()
    {
        Integer percent = null;
        if (rangeBox != null)
        {
            percent = Integer.valueOf(rangeBox.getString());
            if (percent.intValue() >= 0 && percent.intValue() < 100)
            {
                // Dividing first puts the start on a whole hundredth of the file, then it is
                // lowered to an even offset on a character boundary. Example: fileLength 10150 and
                // 37 give 101 * 37 = 3737, lowered to 3736.
                pageStart = fileLength / 100 * percent.intValue();
                while (pageStart % 2 != 0)
                    pageStart--;
                // Clearing fileLength makes loadChunk reread the size and measure the remaining
                // bytes from the new pageStart.
                loadedLength = 0;
                pageOffset = 0;
                fileLength = 0;
                if (!loadChunk(0))
                {
                    short errorCode = 90;
                    showErrorCode(errorCode);
                    return false;
                }
                // The chunk is shown from its first byte, so the page starts at the chosen
                // position.
                nextOffset = -1;
                loadedEnd = loadedLength;
                pageOffset = 0;
                midlet.display.setCurrent(this);
                return true;
            }
        }
        return false;
    }

    public final void showFileNameBox()
    {
        if (fileNameBox == null)
        {
            fileNameBox = new TextBox("Tên file", null, 100, TextField.ANY);
            fileNameBox.addCommand(new Command("Tìm", Command.SCREEN, 1));
            fileNameBox.addCommand(new Command("Thôi", Command.SCREEN, 1));
        }
        midlet.display.setCurrent(fileNameBox);
        fileNameBox.setCommandListener(midlet);
    }

    public final boolean applyFileName()
    {
        String fName = null;
        if (fileNameBox != null)
        {
            String typed = fileNameBox.getString();

            // The suffix is added only when .txt appears nowhere in the name. Example: story
            // becomes story.txt, while story.txt.bak is kept as typed.
            if (typed.length() > 0 && typed.indexOf(".txt") < 0)
                fName = new StringBuffer().append(typed).append(".txt").toString();
            else
                fName = typed;

            if (fName.length() == 0 || File.exists(fName) < 0)
            {
                showErrorText(new StringBuffer().append("Không có file:").append(fName).toString());
                return false;
            }
            fileName = fName;
            // setState(2) clears the position and fileLength, so the next paint loads this file
            // from its bookmark or its start.
            setState((short) 2);
            setCommandListener(midlet);
            midlet.display.setCurrent(this);
            return true;
        }
        fileName = "";
        return false;
    }

    public final void showBookmarks()
    {
        // The list is filled from the bookmark file only the first time; later calls show the same
        // list.
        if (bookmarkList == null)
        {
            int idx = 0;
            String name = null;
            bookmarkList = new List("DS \u00d0\u00e3 d\u00f9ng", List.IMPLICIT);

            Vector v;
            if ((v = readBookmarkNames()) != null && v.size() > 0)
            {
                for (idx = 0; idx < v.size(); idx++)
                    bookmarkList.append((String) v.elementAt(idx), null);
                v.removeAllElements();
            }
            bookmarkList.addCommand(new Command("Thôi", Command.SCREEN, 1));
        }
        midlet.display.setCurrent(bookmarkList);
        bookmarkList.setCommandListener(midlet);
    }

    public final boolean selectBookmark(boolean choose)
    {
        int idx = 0;
        // With choose false or nothing selected the current file stays and only the canvas
        // returns.
        if (choose && bookmarkList != null)
            if ((idx = bookmarkList.getSelectedIndex()) >= 0)
            {
                fileName = bookmarkList.getString(idx);
                setState((short) 2);
            }

        setCommandListener(midlet);
        midlet.display.setCurrent(this);
        return true;
    }

    private static byte[] writeInt(int n)
    {
        // Big-endian: 4096 becomes 0, 0, 16, 0, and readInt reverses this.
        byte[] bint = new byte[4];
        bint[0] = (byte) (n >> 24 & 0xff);
        bint[1] = (byte) (n >> 16 & 0xff);
        bint[2] = (byte) (n >> 8 & 0xff);
        bint[3] = (byte) (n & 0xff);
        return bint;
    }

    private static int readInt(byte[] pInt)
    {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
        a = pInt[0] & 0xff;
        b = pInt[1] & 0xff;
        c = pInt[2] & 0xff;
        d = pInt[3] & 0xff;
        return a << 24 | b << 16 | c << 8 | d;
    }

    // Bookmark file: entry count, then per entry the name length, name, chunk start and page offset.
    public final void saveBookmark()
    {
        int idx = 0;
        int count = 0;
        int nameLen = 0;
        short errorCode = 0;
        byte[] nLen = new byte[4];
        byte[] name = null;
        String cmpName = null;

        // Nothing is saved without a file name, as on the start text.
        if (fileName.length() <= 0)
            return;
        File file = new File();
        int fid;
        try
        {
            // Refuses to write when less than 1024 bytes of storage remain.
            if (File.spaceAvailable() < 1024)
            {
                errorCode = 70;
                showErrorCode(errorCode);
                return;
            }
            if ((fid = file.open("VietRead.bmk")) < 0)
            {
                errorCode = 71;
                showErrorCode(errorCode);
                return;
            }
        }
        catch (IOException e)
        {
            errorCode = 72;
            showErrorCode(errorCode);
            return;
        }
        try
        {
            int fLen = 0;
            if ((fLen = file.length(fid)) > 0)
            {
                if (file.read(fid, nLen, 0, 4) != 4)
                {
                    errorCode = 78;
                    showErrorCode(errorCode);
                    file.close(fid);
                    return;
                }
                count = readInt(nLen);
                // Each entry takes 12 + name length bytes; the scan reads names in turn, stepping
                // over the two position values of entries that do not match.
                for (idx = 0; idx < count; idx++)
                {
                    if (file.read(fid, nLen, 0, 4) != 4)
                    {
                        errorCode = 79;
                        showErrorCode(errorCode);
                        file.close(fid);
                        return;
                    }
                    nameLen = readInt(nLen);
                    name = new byte[nameLen];
                    if (file.read(fid, name, 0, nameLen) != nameLen)
                    {
                        errorCode = 80;
                        showErrorCode(errorCode);
                        file.close(fid);
                        return;
                    }
                    cmpName = new String(name);
                    if (fileName.compareTo(cmpName) == 0)
                    {
                        // After reading a matching name the file position sits on that entry's
                        // values, so they are overwritten in place and the count stays the same.
                        if (file.write(fid, writeInt(pageStart), 0, 4) != 4)
                        {
                            errorCode = 81;
                            showErrorCode(errorCode);
                            file.close(fid);
                            return;
                        }
                        if (file.write(fid, writeInt(pageOffset), 0, 4) != 4)
                        {
                            errorCode = 82;
                            showErrorCode(errorCode);
                            file.close(fid);
                            return;
                        }
                        file.close(fid);
                        return;
                    }
                    if (file.read(fid, nLen, 0, 4) != 4 || file.read(fid, nLen, 0, 4) != 4)
                    {
                        file.close(fid);
                        errorCode = 97;
                        showErrorCode(errorCode);
                        return;
                    }
                }
            }
            // No match: a new entry is appended and the count raised; an empty file gets count 1.
            if (count == 0)
                count = 1;
            else if (count > 0)
                count++;

            file.seek(fid, 0);
            if (file.write(fid, writeInt(count), 0, 4) != 4)
            {
                errorCode = 84;
                showErrorCode(errorCode);
                file.close(fid);
                return;
            }

            // A first entry follows the count at offset 4; any other goes at the old end of the
            // file, fLen.
            if (count > 1)
            {
                file.seek(fid, fLen);
            }

            // getBytes uses the default encoding, the same one new String uses when names are
            // compared and listed.
            name = fileName.getBytes();
            nameLen = name.length;
            if (file.write(fid, writeInt(nameLen), 0, 4) != 4)
            {
                errorCode = 85;
                showErrorCode(errorCode);
                file.close(fid);
                return;
            }
            if (file.write(fid, name, 0, nameLen) != nameLen)
            {
                errorCode = 86;
                showErrorCode(errorCode);
                file.close(fid);
                return;
            }

            if (file.write(fid, writeInt(pageStart), 0, 4) != 4)
            {
                errorCode = 87;
                showErrorCode(errorCode);
                file.close(fid);
                return;
            }
            if (file.write(fid, writeInt(pageOffset), 0, 4) != 4)
            {
                errorCode = 88;
                showErrorCode(errorCode);
                file.close(fid);
                return;
            }
            file.close(fid);
            return;
        }
        catch (IOException e)
        {
            errorCode = 89;
            showErrorCode(errorCode);
        }
    }

    private boolean loadBookmark()
    {
        int idx = 0;
        int nameLen = 0;
        short errorCode = 0;
        byte[] nLen = new byte[4];
        byte[] name = null;
        String cmpName = null;
        File file = new File();
        int fid;

        // No file name or no bookmark file simply means no saved position, without an alert.
        if (fileName.length() <= 0)
            return false;
        try
        {
            if (File.exists("VietRead.bmk") < 0)
                return false;
            if ((fid = file.open("VietRead.bmk")) < 0)
            {
                errorCode = 90;
                showErrorCode(errorCode);
                return false;
            }
            if (file.length(fid) <= 0)
            {
                file.close(fid);
                return false;
            }
        }
        catch (IOException e)
        {
            errorCode = 91;
            showErrorCode(errorCode);
            return false;
        }
        try
        {
            int count = 0;
            if (file.read(fid, nLen, 0, 4) != 4)
            {
                errorCode = 92;
                showErrorCode(errorCode);
                file.close(fid);
                return false;
            }
            count = readInt(nLen);
            for (idx = 0; idx < count; idx++)
            {
                if (file.read(fid, nLen, 0, 4) != 4)
                {
                    errorCode = 93;
                    showErrorCode(errorCode);
                    file.close(fid);
                    return false;
                }
                nameLen = readInt(nLen);
                name = new byte[nameLen];
                if (file.read(fid, name, 0, nameLen) != nameLen)
                {
                    errorCode = 94;
                    showErrorCode(errorCode);
                    file.close(fid);
                    return false;
                }
                cmpName = new String(name);
                if (fileName.compareTo(cmpName) == 0)
                {
                    if (file.read(fid, nLen, 0, 4) != 4)
                    {
                        errorCode = 95;
                        showErrorCode(errorCode);
                        file.close(fid);
                        return false;
                    }
                    // pageStart and pageOffset change only on a match; on a miss both keep their
                    // values.
                    pageStart = readInt(nLen);

                    if (file.read(fid, nLen, 0, 4) != 4)
                    {
                        errorCode = 96;
                        showErrorCode(errorCode);
                        file.close(fid);
                        return false;
                    }
                    pageOffset = readInt(nLen);
                    file.close(fid);
                    return true;
                }
                // Skips the two 4-byte position values of a non-matching entry.
                if (file.read(fid, nLen, 0, 4) != 4 || file.read(fid, nLen, 0, 4) != 4)
                {
                    file.close(fid);
                    errorCode = 97;
                    showErrorCode(errorCode);
                    return false;
                }
            }
            file.close(fid);
            return false;
        }
        catch (IOException e)
        {
            errorCode = 99;
            showErrorCode(errorCode);
            return false;
        }
    }

    private Vector readBookmarkNames()
    {
        int idx = 0;
        int nameLen = 0;
        short errorCode = 0;
        byte[] nLen = new byte[4];
        byte[] name = null;
        Vector v = null;
        File file = new File();
        int fid;

        try
        {
            if (File.exists("VietRead.bmk") < 0)
                return null;
            if ((fid = file.open("VietRead.bmk")) < 0)
            {
                errorCode = 100;
                showErrorCode(errorCode);
                return null;
            }
            if (file.length(fid) <= 0)
            {
                file.close(fid);
                return null;
            }
        }
        catch (IOException e)
        {
            errorCode = 101;
            showErrorCode(errorCode);
            return null;
        }
        try
        {
            nameLen = 0;
            int count = 0;
            if (file.read(fid, nLen, 0, 4) != 4)
            {
                errorCode = 102;
                showErrorCode(errorCode);
                file.close(fid);
                return null;
            }
            count = readInt(nLen);
            // A count of zero or less means no entries; the null return leaves the list without
            // names.
            if (count <= 0)
                return null;
            for (idx = 0; idx < count; idx++)
            {
                if (file.read(fid, nLen, 0, 4) != 4)
                {
                    errorCode = 103;
                    showErrorCode(errorCode);
                    file.close(fid);
                    return null;
                }
                nameLen = readInt(nLen);
                if (nameLen > 0)
                {
                    name = new byte[nameLen];
                    if (file.read(fid, name, 0, nameLen) != nameLen)
                    {
                        errorCode = 104;
                        showErrorCode(errorCode);
                        file.close(fid);
                        return null;
                    }
                    String cmpName = null;
                    if ((cmpName = new String(name)).length() > 0)
                    {
                        if (v == null)
                            v = new Vector();
                        v.addElement(cmpName);
                    }

                    if (file.read(fid, nLen, 0, 4) != 4 || file.read(fid, nLen, 0, 4) != 4)
                    {
                        file.close(fid);
                        if (v != null)
                            v.removeAllElements();
                        errorCode = 105;
                        showErrorCode(errorCode);
                        return null;
                    }
                }
            }
            file.close(fid);
            if (v != null && v.size() > 0)
                return v;

            return null;
        }
        catch (IOException e)
        {
            errorCode = 109;
            showErrorCode(errorCode);
            return null;
        }
    }

    private void showErrorCode(short errorCode)
    {
        // The code is masked to its low 8 bits; every code passed in this class is below 256 and
        // shown as is.
        String message = new StringBuffer().append("Mã #").append(Integer.toString(errorCode & 0xff)).toString();
        Alert messageBox = new Alert("Thông báo sai", message, null, AlertType.ERROR);
        // With no timeout the alert stays until dismissed, after which the display returns to the
        // screen current before it.
        messageBox.setTimeout(Alert.FOREVER);
        midlet.display.setCurrent(messageBox);
    }

    private void showErrorText(String message)
    {
        Alert messageBox = new Alert("Thông báo sai", message, null, AlertType.ERROR);
        messageBox.setTimeout(Alert.FOREVER);
        midlet.display.setCurrent(messageBox);
    }

    public final boolean confirmSavePage()
    {
        StringItem msg = null;
        Form confirmBox = null;
        // Only meaningful while reading a loaded file; false tells the caller no dialog was
        // opened.
        if (state != 2 || fileName.length() <= 0 || loadedLength == 0)
            return false;

        confirmBox = new Form("Ghi trang \u00f0ang xem");
        msg = new StringItem(null, "Có ghi trang này vào không?");
        confirmBox.append(msg);
        // Both commands go to the midlet as listener, which tells them apart.
        confirmBox.addCommand(new Command("Ghi", Command.EXIT, 1));
        confirmBox.addCommand(new Command("Không", Command.EXIT, 2));

        midlet.display.setCurrent(confirmBox);
        confirmBox.setCommandListener(midlet);
        return true;
    }

    // Looks up the glyph for a character, falling back to the glyph for '?'.
    private boolean findGlyph(byte[] key)
    {
        try
        {
            // The result is left in currentGlyph for the caller; the key is built by toCode, first
            // byte high.
            currentGlyph = (TextChunk) glyphTable.get(new Integer(toCode(key)));
            if (currentGlyph != null)
                return true;

            // Unknown characters fall back to the entry stored under code 63; false only when that
            // entry is missing too, and the caller then gives the character width 0.
            currentGlyph = (TextChunk) glyphTable.get(new Integer(63));
            return currentGlyph != null;
        }
        catch (Exception e)
        {
        }
        int errorCode = 49;
        showErrorCode((short) errorCode);
        return true;
    }

    private short drawGlyph(int x, int y)
    {
        // Needs a found glyph and the line image from the first splash paint; without either the
        // width is 0, so the caller adds only its 1-pixel gap.
        if (currentGlyph == null)
            return 0;
        if (lineGraphics == null)
            return 0;

        try
        {
            // The glyph is rendered into the 8-pixel scratch image and then drawn into the line
            // image at x, not onto the screen.
            glyphBuffer.clear((byte) 0);
            glyphBuffer.setPixels(currentGlyph.data, 0, currentGlyph.top, 8, currentGlyph.height);
            lineGraphics.drawImage(glyphImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e)
        {
            int errorCode = 59;
            showErrorCode((short) errorCode);
            return 0;
        }
        // Returns the advance width; callers add 1 px of gap.
        return currentGlyph.width;
    }

    private static int toCode(byte[] code)
    {
        // The first byte becomes the high byte: {32, 0} gives 8192 and {0, 63} gives 63.
        return (code[0] & 0xff) << 8 | code[1] & 0xff;
    }

    private static boolean sameCode(byte[] c1, byte[] c2)
    {
        // Compares the two pairs as codes built the same way as toCode; only the first two bytes
        // of each are read.
        if (((c1[0] & 0xff) << 8 | c1[1] & 0xff) == ((c2[0] & 0xff) << 8 | c2[1] & 0xff))
        {
            return true;
        }
        return false;
    }
}
