import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {
    int[] charWidths;
    private byte[][] chunks = new byte[8][];
    private byte[] uncompressedData;
    private int[] offsets;
    short[][] codes;
    short[][][] codePairs;
    short[][] heights;
    short[][][] animFrames;
    short[][][] activePairs;
    private int[] keyStates = new int[16];
    private int frameCounter;
    private int bestScore;
    private int gems;
    private boolean fadingOut;
    int screenWidth;
    int screenHeight;
    private boolean gameOver;
    private boolean sessionActive;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    private boolean scoringDisabled;
    private boolean soundEnabled;
    private boolean configLoaded;
    private int difficulty;
    private boolean waiting;
    private int flags;
    private boolean unloaded;
    private byte eventCode;
    private short inputDelay;
    private boolean ready;
    private int loadStep;
    byte comboIndex;
    private byte levelIndex;
    private int bonusTimer;
    int counter;
    private int mapLimit;
    int achievements;
    int state;
    int subState;
    int stateTimer;
    int selection;
    int offsetX;
    int offsetY;
    int tick;
    private boolean tilt;
    private int readPos;
    private byte cheatIndex;
    private short[] levelTable = new short[30];
    private short[] frameDelays = new short[17];
    private int[] bonusScores = new int[17];
    byte[][] slots = new byte[12][9];
    private String[] labels;
    private int[][] menuItems;
    private int[] entryIds;
    private int[] entryFlags;
    private int[] entryKinds;
    private short columns;
    private short cursorIndex;
    private int cursorImage;
    private int previousItemIndex;
    private int contextualFlags;
    private int cursorWrap;
    private int cellSize;
    private boolean busy2;
    private int listHeight;
    private int lives;
    private boolean pendingMenu;
    private boolean threadStop;
    private boolean showHelpImage;
    private boolean showHelpStats;
    private int showHelpImageNum;
    private int contextualHelp;
    private boolean pendingCommand;
    private int normalColor;
    private int menuTextSelected;
    private int frameReset;
    private int baseDifficulty;
    private MenuFont font2;
    private int itemHeight;
    private int itemGap;
    private HelpPanel helpPanel;
    private MenuFont prevMenu;
    private boolean fin;
    private int inputFlags;
    private short[] cellCoords = new short[32];
    private Graphics graphics;
    private Random random = new Random(System.currentTimeMillis());
    private int headerHeight;
    private MenuFont currentMenu;
    private static Image bufferImage;
    private static Image backImage;
    private int menuBarColor;
    private SoundClip[] soundSlots = new SoundClip[11];
    private SoundManager loader;
    static Graphics currentGraphics;

    private void saveSettings() {
        if (Config.soundEnabled) {
            return;
        }

        int[] values = new int[keyStates.length + 10]; // room for the scores and the settings

        // write all values
        int loc = 0;

        values[loc++] = 43; // record marker

        for (int i = 0; i < keyStates.length; i++) {
            values[loc++] = keyStates[i];
        }

        values[loc++] = frameCounter;
        values[loc++] = bestScore;
        values[loc++] = gems;
        values[loc++] = soundEnabled ? 1 : 0;
        values[loc++] = 5;
        values[loc++] = configLoaded ? 1 : 0;

        byte[] data = new byte[loc * 4];

        // make byte array out of the written values and write array
        for (int i = 0; i < loc; i++) {
            int off = i * 4;
            data[off] = (byte) (values[i] >> 24);
            data[off + 1] = (byte) (values[i] >> 16);
            data[off + 2] = (byte) (values[i] >> 8);
            data[off + 3] = (byte) (values[i]);
        }

        try {
            RecordStore db = RecordStore.openRecordStore("config", true);
            if (db.getNumRecords() == 0) {
                db.addRecord(data, 0, data.length);
            } else {
                db.setRecord(1, data, 0, data.length);
            }
            db.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadMedia() {
        resetScores();
        resetProgress();
        soundEnabled = false;
        configLoaded = true;
        int count = 10 + keyStates.length;
        byte[] data = new byte[count * 4];
        int[] values = new int[count];
        try {
            RecordStore db = RecordStore.openRecordStore("config", false);
            db.getRecord(1, data, 0);
            db.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            saveSettings();
            return;
        } catch (Exception e) {
            resetScores();
            resetProgress();
            soundEnabled = false;
            saveSettings();
            return;
        }

        for (int i = 0; i < count; i++) {
            int off = i * 4;
            values[i] = ((data[off] << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | ((data[off + 3] & 0xFF)));
        }

        int loc = 0;

        // check if saved, if not, save this new entry
        if ((values[loc++]) != 43) {
            saveSettings();
            return;
        }

        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = values[loc++];
        }

        frameCounter = values[loc++];
        bestScore = values[loc++];
        gems = values[loc++];
        soundEnabled = (values[loc++] != 0);
        difficulty = values[loc++];
        difficulty = 5;
        configLoaded = (values[loc] != 0);
    }

    private void resetScores() {
        for (int i = 0; i < 16; i++) {
            keyStates[i] = 0x100;
        }
    }

    // gfx methods /////////////////////////////////////////////////////////////////
    private void fillClippedRect(int x, int y, int w, int h, int color) {
        currentGraphics.setColor(color);
        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        currentGraphics.fillRect(x, y, w, h);
    }

    static int findSpace(String s, int i, int length, char c) {
        while (i < length && s.charAt(i) != ' ') {
            i++;
        }

        return i;
    }

    // sets the clipping region used by fillClippedRect; the origin is always 0, 0
    private void setClip2(int x, int y, int w, int h) {
        clipX = 0;
        clipY = 0;
        clipWidth = w;
        clipHeight = h;
    }

    private void shutdown() {
        unloadResource(728);
        gameOver = true;
        if (!fadingOut) {
            return;
        }

        updateState();
        try {
            System.gc();
        } catch (Exception e) {
        }
        saveSettings();
        stopGame();
        unloadGame();
        resetText();
        if (font2 != null) {
            font2.release();
        }
        releaseResources2();
        setPending(0, 0);
        bufferImage = backImage = null;
        charWidths = null;
        fadingOut = false;
    }

    private void resetProgress() {
        frameCounter = 0;
        bestScore = 0;
        gems = 0;
        comboIndex = 0;

        for (int i = 0; i < 16; i++) {
            keyStates[i] = 0;
        }
    }

    private void updateBestScore() {
        if (scoringDisabled) {
            return;
        }

        byte level = levelIndex;
        if (level >= 0 && level < 16) {
            if ((achievements & 0x0001) == 0x0001) {
                if (bonusTimer > keyStates[level]) {
                    // while the Config flag is set, no score is kept
                    keyStates[level] = Config.soundEnabled ? 0 : bonusTimer;
                    saveSettings();
                }
            }
        }
    }

    private int findPlayerIndex(int id) {
        for (int i = 0; i < 11; i++) {
            if (soundSlots[i] != null) {
                if (soundSlots[i].id == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    private void loadSound(int id) {
        if (id < 0) {
            return;
        }

        prepareSlot(id);

        short channel = (short) (charWidths[id + 1] & 0xffff);
        short chunk = (short) (charWidths[channel] >> 16);
        int offset = charWidths[id];
        short soundSize = (short) (charWidths[id + 1] >> 16);

        for (int i = 0; i < 11; i++) {
            if (soundSlots[i] != null) {
                if (soundSlots[i].id == id) {
                    soundSlots[i].refCount++;
                    return;
                }
            }
        }

        for (int i = 0; i < 11; i++) {
            if (soundSlots[i] == null) {
                soundSlots[i] = new SoundClip(this);

                soundSlots[i].id = (short) id;
                soundSlots[i].refCount = 1;

                byte[] buffer = new byte[soundSize];
                for (int j = 0; j < soundSize; j++) {
                    buffer[j] = chunks[chunk][j + offset];
                }

                // set the mime type to match the type of sound file
                // this must correspond to the indexes into the mimeTypes array
                // in SoundManager
                if (id > 0 && id <= 0) {
                    soundSlots[i].load(buffer, 2);
                } else if (id > 0 && id <= 867) {
                    soundSlots[i].load(buffer, 3);
                } else if (id > 867 && id <= 867) {
                    soundSlots[i].load(buffer, 1);
                } else if (id > 867 && id <= 867) {
                    soundSlots[i].load(buffer, 4);
                } else if (id > 867 && id <= 867) {
                    soundSlots[i].load(buffer, 5);
                }

                // hand the clip to the first free player
                SoundManager manager = loader;
                SoundClip clip = soundSlots[i];
                try {
                    for (int p = 0; p < 8; p++) {
                        if (manager.players[p] == null) {
                            manager.players[p] = new PlayerSlot(manager, null);
                            manager.players[p].tracker = clip;
                            manager.players[p].player = Manager.createPlayer(clip.stream, manager.mimeTypes[clip.format]);
                            manager.players[p].player.addPlayerListener(manager);
                            manager.players[p].player.prefetch();
                            manager.players[p].player.setLoopCount(1);
                            return;
                        }
                    }
                } catch (MediaException e) {
                } catch (IOException e) {
                } catch (IllegalStateException e) {
                } catch (Exception e) {
                }

                return;
            }
        }
    }

    private synchronized void releaseSound(int id) {
        for (int i = 0; i < 11; i++) {
            if (soundSlots[i] != null) {
                if (soundSlots[i].id == id) {
                    if (--soundSlots[i].refCount == 0) {
                        loader.stopSound(soundSlots[i]);

                        // unload resource when no longer needed
                        soundSlots[i].stream = null;
                        soundSlots[i].id = -1;
                        soundSlots[i] = null;
                        releaseEntry(id);
                    }
                    return;
                }
            }
        }
    }

    private synchronized void playSound(int id) {
        // return immediately if sound is disabled
        if (!soundEnabled) {
            return;
        }

        int index = findPlayerIndex(id);
        if (-1 != index) {
            loader.playSound(soundSlots[index]);
        }
    }

    private synchronized void restartSound(int id) {
        // return immediately if sound is disabled
        if (!soundEnabled) {
            return;
        }

        int index = findPlayerIndex(id);
        if (-1 != index) {
            loader.stopAll();
            loader.playSound(soundSlots[index]);
        }
    }

    private void stopSound(int id) {
        if (-1 == id) {
            loader.stopAll();
            return;
        }

        int index = findPlayerIndex(id);
        if (-1 != index) {
            try {
                for (int i = 0; i < 8; i++) {
                    if (loader.players[i] != null) {
                        if (loader.players[i].tracker == soundSlots[index] && loader.players[i].player != null) {
                            loader.players[i].player.stop();
                            return;
                        }
                    }
                }
            } catch (MediaException e) {
                String msg = "ME:" + e.getMessage();
            }
        }
    }

    private int readByte2(int chunk) {
        int b = chunks[chunk][readPos];
        readPos++;
        return b < 0 ? b + 256 : b;
    }

    final int nextRandom() {
        return random.nextInt() & 0x7fffffff;
    }

    private static int hexToDecimal(int hex) {
        // reads the hex digits of the number as decimal digits
        int dec = 0;
        int inc = 1;
        while (hex > 0) {
            dec += (hex & 0xf) * inc;
            hex >>= 4;
            inc *= 10;
        }
        return dec;
    }

    private static int addBcd(int op0, int op1) {
        // performs addition using binary coded decimals (BCD) as the operands.
        // the following is a list of valid BCD bytes:
        //
        // 0x00 0x01 0x02 0x03 0x04 0x05 0x06 0x07 0x08 0x09 0x10...0x99

        int res = 0;
        int carry = 0;

        int nibble0, nibble1;

        for (int shift = 0; shift < 32; shift += 4) {
            nibble0 = (op0 >> shift) & 0xf;
            nibble1 = (op1 >> shift) & 0xf;

            int sum = nibble0 + nibble1 + carry;
            if (sum > 9) {
                sum += 6;
                carry = 1;
            } else {
                carry = 0;
            }

            res |= (sum & 0xf) << shift;
        }

        return res;
    }

    private void loadStrings(String[] strings, int start, int count) throws IOException {
        int id = start + cheatIndex * 5;

        boolean endFile = false;
        boolean ok;
        int c;
        int strCount = 0;

        for (int i = 0; i < count; i++) {
            strings[i] = null;
        }

        System.gc();
        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[id]));
        is.available();

        ok = true;
        while (!endFile) {
            if (strings[strCount] == null) {
                strings[strCount] = "";
            }

            c = 0;

            if (ok) {
                int b = 0;
                try {
                    b = is.readByte();
                } catch (Exception e) {
                    ok = false;
                }

                if (b < 0) {
                    b += 256;
                }

                c = b;
                if (c != '\n' && c != '\r') {
                    // special characters are replaced by substitute characters
                    switch (c) {
                        case 0x3b:
                            c = ':';
                            break;
                        case 0x80:
                            c = 'p';
                            break;
                        case 0x85: // ellipsis
                            c = '.';
                            break;
                        case 0x8c:
                            c = 'q';
                            break;
                        case 0x92: // right apostrophe
                            c = '\'';
                            break;
                        case 0xa1: // inverted exclamation mark
                            c = 'r';
                            break;
                        case 0xa9:
                            c = ']';
                            break;
                        case 0xb0:
                            c = 's';
                            break;
                        case 0xbf: // inverted question mark
                            c = 't';
                            break;
                        case 0xc0:
                            c = 'a';
                            break;
                        case 0xc1:
                            c = 'b';
                            break;
                        case 0xc2:
                            c = 'h';
                            break;
                        case 0xc3:
                        case 0xc4:
                            c = 'c';
                            break;
                        case 0xc7:
                            c = 'd';
                            break;
                        case 0xc8:
                            c = 'e';
                            break;
                        case 0xc9:
                            c = 'f';
                            break;
                        case 0xca:
                            c = 'm';
                            break;
                        case 0xcb:
                            c = 'u';
                            break;
                        case 0xcc:
                            c = 'o';
                            break;
                        case 0xcd:
                            c = 'g';
                            break;
                        case 0xd1:
                            c = 'i';
                            break;
                        case 0xd3:
                            c = 'j';
                            break;
                        case 0xd4:
                            c = 'v';
                            break;
                        case 0xd6:
                            c = 'k';
                            break;
                        case 0xd9:
                            c = 'w';
                            break;
                        case 0xda:
                            c = 'l';
                            break;
                        case 0xdb:
                            c = 'x';
                            break;
                        case 0xdc:
                            c = 'n';
                            break;
                        case 0xdf:
                            c = '`';
                            break;
                        default:
                            break;
                    }
                    strings[strCount] += (char) c;
                } else if (c == '\n') {
                    strCount++;
                }
            } else
            // after the end of the file, fill the remaining lines with the language name
            {
                switch (cheatIndex) {
                    case 0:
                        strings[strCount++] = "English!";
                        break;

                    case 1:
                        strings[strCount++] = "French!";
                        break;

                    case 2:
                        strings[strCount++] = "Italian!";
                        break;

                    case 3:
                        strings[strCount++] = "German!";
                        break;

                    case 4:
                        strings[strCount++] = "Spanish!";
                        break;

                    default:
                        strings[strCount++] = "Random!";
                        break;
                }
            }

            if (strCount >= count) {
                endFile = true;
            }
        }

        is.close();
        System.gc();
    }

    // Menu methods ////////////////////////////////////////////////////////////////
    private void initMenu(boolean forceReload) {
        font2 = new MenuFont(this, null);
        font2.reset();
        font2.select(1417);

        itemHeight = font2.getLineHeight();
        int space = 1;
        itemGap = space;

        cellSize = itemHeight + space;
        if ((flags & 0x10000) != 0) {
            listHeight = (screenHeight - headerHeight) / cellSize * cellSize;
        } else {
            listHeight = (screenHeight - 80 - headerHeight) / cellSize * cellSize;
        }

        normalColor = 11063980;
        menuTextSelected = 16774769;

        columns = (short) (144 / (cellSize));
        cursorIndex = 0;
    }

    private void initGame2() throws IOException {
        cursorImage = -1;
        inputFlags = 0;
        contextualFlags = 0;
        cursorWrap = 0;
        lives = 3;
        busy2 = false;
        threadStop = false;
        fin = false;
        showHelpStats = false;
        showHelpImage = false;
        showHelpImageNum = -1;
        contextualHelp = -1;
        mapLimit = 37000;

        if ((flags & 0x1008) != 4104) {
            loadSound(867);
        }

        if ((flags & 0x1008) != 4104) {
            tilt = false;
        }

        if (font2 != null) {
            font2.release();
        }

        initMenu(false);

        prevMenu = currentMenu;
        currentMenu = font2;

        menuBarColor = 16774769;

        baseDifficulty = 0x1000;

        prepareSlot(870);

        short channel = (short) (charWidths[871] & 0xffff);
        short chunk = (short) (charWidths[channel] >> 16);

        int descOffset = charWidths[870];

        readPos = descOffset;

        int numStrings = readByte2(chunk);

        labels = new String[numStrings];
        loadStrings(labels, 2 - 1, numStrings);

        int len = readByte2(chunk);

        entryIds = new int[len];
        entryFlags = new int[len];
        entryKinds = new int[len];

        menuItems = new int[len][];

        for (int i = 0; i < len; i++) {
            int bte1 = readByte2(chunk);
            int bte2 = readByte2(chunk);

            entryKinds[i] = bte1;
            int numItems = readByte2(chunk);

            menuItems[i] = new int[numItems << 2];
            for (int j = 0; j < numItems; j++) {
                int p0 = readByte2(chunk);
                int p1 = readByte2(chunk);
                int p2 = readByte2(chunk);
                int p3 = readByte2(chunk);

                menuItems[i][(j << 2) + 0] = p0;
                menuItems[i][(j << 2) + 1] = p1;
                menuItems[i][(j << 2) + 3] = p2;
                menuItems[i][(j << 2) + 2] = p3;
            }
        }

        previousItemIndex = -1;

        setSound();
        setMusic();

        loadResource(718, false);
        loadResource(132, false);
        loadResource(170, false);
        loadResource(166, false);
        loadResource(174, false);
        loadResource(178, false);

        loadPanel(2292, false);
        if (helpPanel == null) {
            helpPanel = new HelpPanel(this, null);
        }

        helpPanel.reset();
        helpPanel.start(2292, true, false);

        if ((flags & 0x1008) == 4104) {
            pendingMenu = false;
            pendingCommand = false;

            handleCommand(80, 4);

            sessionActive = false;
        } else {
            createBackBuffer();

            entryFlags[2] = cursorImage;
            if (!pendingMenu) {
                loadResource(138, false);
                loadResource(144, false);
                loadResource(200, false);
                pendingMenu = true;
            }

            pendingCommand = true;
            handleCommand(80, 0);

            if ((flags & 0x1402) == 5122) {
                handleCommand(103, 0);
            }

            if ((flags & 0x1010) == 4112) {
                handleCommand(100, 0);
            }

            setSound();

            frameReset = 0;

            currentGraphics = graphics;
            setClip2(0, 0, screenWidth, screenHeight);
            paintScreen();

            refreshLayout();
        }

        eventCode = 0;
        inputDelay = 0;

        int address = readHeader(872);

        for (int i = 0; i < 30; i++) // level data
        {
            levelTable[i] = (short) readByte(address);
        }

        for (int i = 0; i < 17; i++) // frame delays
        {
            frameDelays[i] = (short) readByte(address);
        }

        slots = new byte[12][9];

        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 9; j++) {
                slots[i][j] = (byte) readByte(address);
            }
        }

        for (int i = 0; i < 17; i++) {
            bonusScores[i] = readShort(address);
            bonusScores[i] = Math.abs(bonusScores[i] | (readShort(address) << 16));
        }

        for (int i = 0; i < 32; i++) {
            cellCoords[i] = (short) readByte(address);
            cellCoords[i] *= 6;
            cellCoords[i] /= 5;

            if (i % 2 == 0) {
                cellCoords[i] += 15;
            } else {
                cellCoords[i] += 45;
            }
        }

        releaseEntry(address);
    }

    private void unloadGame() {
        if (menuItems != null) {
            labels = null;
            menuItems = null;
            entryIds = entryFlags = entryKinds = null;
            releaseEntry(870);

            if (font2 != null) {
                font2.release();
            }
            font2 = null;

            if (pendingMenu) {
                unloadResource(138);
                unloadResource(144);
                unloadResource(200);
            }

            unloadResource(718);
            unloadResource(132);
            unloadResource(170);
            unloadResource(166);
            unloadResource(174);
            unloadResource(178);

            unloadPanel(2292);
            helpPanel = null;
        }

        pendingMenu = false;

        currentMenu = prevMenu;
        releaseBuffer();
        if ((flags & 0x1008) != 4104) {
            stopSound(867);
            releaseSound(867);
        }

        unloaded = true;
    }

}
