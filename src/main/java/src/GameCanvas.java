import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // Packed resource table read from data.bin
    int[] resData;
    private Image[] images = new Image[34];
    private byte[][] imageData = new byte[8][];
    private int imageCursor;
    private int[] workData;
    short[][][] frames;
    private int[] slotValues = new int[16];
    private int counter;
    private boolean initialized;
    int canvasWidth;
    int canvasHeight;
    private boolean exiting;
    private boolean drawInBatch;
    // Current clipping box in absolute coords
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;
    private boolean wasContentTooBig;
    private int frameCounter;
    private boolean initializing;
    private int elapsedTicks;
    private int flags;
    int stateTimer;
    private boolean needsRefresh;
    private byte menuStage;
    private byte lastKey;
    private short keyHoldTime;
    private boolean ready;
    byte menuIndex;
    byte menuOffset;
    private byte menuPage;
    private int specialCount;
    int viewX;
    int viewY;
    private boolean paused;
    private byte languageIndex;
    private boolean forceTransition;
    private static byte[] keyFifo = new byte[8];
    static Sprite[] actors = new Sprite[26];
    private int pendingAction;
    private int selectedItem;
    private boolean soundEnabled;
    private boolean canvasOpened;
    private boolean stopSounds;
    private TextRenderer font;
    private boolean transitionDone;
    private boolean fullRedraw;
    private static int cellWHalved;
    private static int cellHHalved;
    private static int maxDimHalved;
    private static int cellW;
    private static int cellH;
    private static int[] sinTable;
    private static int gridCols;
    private static int gridRows;
    private Image gameScreen;
    private static String[] messages;
    private String[] softNames = {"OK", "SELECT", "NEXT", "OPTIONS", "EXIT", "BACK", "PAUSE", "DONE", "CANCEL"};
    private int leftSoftKey = 0;
    private int rightSoftKey = 0;
    private int softKeysWidth;
    private int softKeysHeight;
    private TextRenderer softKeyFont;
    private static Image barBuffer;
    private static Image barBackBuffer;
    private static Graphics barGraphics;
    private static Graphics barBackGraphics;
    private int softKeyColor;
    private SoundPlayer audio;
    private String englishRegion = "ENGLISH";
    private String frenchRegion = "FRAN\u0004AIS";
    private String italianRegion = "ITALIANO";
    private String germanRegion = "DEUTSCH";
    private String spanishRegion = "ESPA\tOL";
    private AppMain gameApp;
    static Graphics currentGraphics;
    private boolean appPaused = false;

    protected final synchronized void keyReleased(int keyCode) {
        getGameAction(keyCode);
        if ((flags & 0x8000) == 0) {
            if ((flags & 0x2000) != 0) {
                if (!paused && menuStage == 2) {
                    // Keep the last eight released keys
                    for (int i = 0; i < 7; i++) {
                        keyFifo[i] = keyFifo[i + 1];
                    }
                    keyFifo[7] = lastKey;
                    // Secret key sequence
                    if (keyFifo[0] == 4 && keyFifo[1] == 1 && keyFifo[2] == 5 && keyFifo[3] == 7 && keyFifo[4] == 3
                            && keyFifo[5] == 2 && keyFifo[6] == 8 && keyFifo[7] == 4) {
                        actors[0].powerLevel = 6;
                    }
                    // Short press
                    if (keyHoldTime < 300) {
                        handleEvent();
                        if (lastKey == 12 && specialCount > 0 && actors[0].specialActive == 0
                                && actors[0].state != 33554436) {
                            specialCount--;
                            actors[0].specialActive = 1;
                        }
                    }
                    lastKey = 0;
                    keyHoldTime = 0;
                }
                return;
            }
            if ((flags & 0x1000) != 0) {
                lastKey = 0;
                keyHoldTime = 0;
            }
        }
    }

    final synchronized void initGame() {
        try {
            this.initializing = true;
            if (!initialized) {
                canvasWidth = getWidth();
                canvasHeight = getHeight();
                canvasHeight = 208;
                canvasHeight = 320;
                clipLeft = 0;
                clipTop = 0;
                clipRight = canvasWidth;
                clipBottom = canvasHeight;
                audio = new SoundPlayer(this);
                audio.initMimeTypes();
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("data.bin"));
                int length = stream.readInt();
                resData = new int[length >> 2];
                byte[] bytes = new byte[length];
                stream.readFully(bytes);
                int count = length >> 2;
                // Big-endian ints
                for (int i = 0; i < count; i++) {
                    int offset = i << 2;
                    resData[i] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16
                            | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
                }
                stream.close();
                loadSettings();
                softKeyFont = new TextRenderer(this, null);
                softKeyFont.reset();
                softKeyFont.select(1417);
                measureSoftKeys();
                if (canvasWidth - (softKeysWidth << 1) < softKeysWidth >> 1) {
                    measureSoftKeys();
                }
                softKeyColor = 16711680;
                barBuffer = Image.createImage(softKeysWidth, softKeysHeight);
                barBackBuffer = Image.createImage(softKeysWidth, softKeysHeight);
                barGraphics = barBuffer.getGraphics();
                barBackGraphics = barBackBuffer.getGraphics();
                loadImage(728, true);
                stopSounds = false;
                soundEnabled = true;
                selectedItem = -1;
                messages = new String[50];
                canvasOpened = false;
                menuPage = 0;
                menuIndex = 0;
                menuOffset = 0;
                actors[0] = new Sprite(this, null);
                actors[0] = null;
                flags = 16384;
                stateTimer = 0;
                needsRefresh = true;
                forceTransition = false;
                resetGame();
                initialized = true;
                loadMessages(messages, 0, 50);
                pendingAction = 0;
                menuStage++;
            }
            this.initializing = false;
            elapsedTicks = 0;
            System.currentTimeMillis();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final synchronized void paint(Graphics g) {
        if (exiting) {
            Display.getDisplay(gameApp).callSerially(this);
            return;
        }
        currentGraphics = g;
        if (!appPaused) {
            if (!exiting) {
                try {
                    if ((flags & 0x8000) != 0) {
                        // Screen transition: reveal the game screen cell by cell
                        if (!fullRedraw && ((flags & ~0x8000 & 0x2000) == 8192 || forceTransition)) {
                            int y = cellHHalved;
                            int i = 0;
                            for (int row = 0; row < gridRows; row++) {
                                int x = cellWHalved;
                                for (int col = 0; col < gridCols; col++) {
                                    if (sinTable[i] >> 8 > 0 && sinTable[i] >> 8 <= maxDimHalved) {
                                        currentGraphics.setClip(x - (sinTable[i] >> 8), y - (sinTable[i] >> 8),
                                                sinTable[i] >> 8 << 1, sinTable[i] >> 8 << 1);
                                        currentGraphics.drawImage(gameScreen, 0, 0, 0);
                                    }
                                    x += cellW;
                                    i++;
                                }
                                y += cellH;
                            }
                        } else {
                            setClipRect(0, 0, canvasWidth, canvasHeight);
                            currentGraphics.drawImage(gameScreen, 0, 0, 20);
                            transitionDone = true;
                        }
                    } else if ((flags & 0x2000) != 0) {
                        if (!paused && menuStage == 2) {
                            paintFrame();
                        }
                    } else if ((flags & 0x1000) != 0) {
                        paintScreen();
                    } else if ((flags & 0x4000) != 0) {
                        setClipRect(0, 0, canvasWidth, canvasHeight);
                        switch (menuStage) {
                            case -1:
                                {
                                    // Language selection
                                    int fifth = canvasHeight / 5;
                                    int y = fifth - (fifth >> 1);
                                    int lineStep = canvasHeight / 6;
                                    fillRect(0, 0, canvasWidth, canvasHeight, 0);
                                    fillRect(10, y + lineStep * languageIndex, canvasWidth - 20, font.getLineHeight(),
                                            6579300);
                                    font.setColor(11063980);
                                    font.drawText(englishRegion, 0, englishRegion.length(), canvasWidth >> 1, y, 1);
                                    int y2 = y + lineStep;
                                    font.drawText(frenchRegion, 0, frenchRegion.length(), canvasWidth >> 1, y2, 1);
                                    int y3 = y2 + lineStep;
                                    font.drawText(italianRegion, 0, italianRegion.length(), canvasWidth >> 1, y3, 1);
                                    int y4 = y3 + lineStep;
                                    font.drawText(germanRegion, 0, germanRegion.length(), canvasWidth >> 1, y4, 1);
                                    font.drawText(spanishRegion, 0, spanishRegion.length(), canvasWidth >> 1,
                                            y4 + lineStep, 1);
                                    int barWidth = softKeysWidth;
                                    int barHeight = softKeysHeight;
                                    try {
                                        loadImage(728, false);
                                        drawSprite(728, 0, canvasHeight - barHeight);
                                        unloadImage(728);
                                        loadImage(724, false);
                                        drawSprite(724, (barWidth >> 1) - ((short) (resData[725] >> 16) >> 1),
                                                canvasHeight - (barHeight >> 1) - ((short) (resData[725] & 0xffff) >> 1)
                                                        - 2);
                                        unloadImage(724);
                                    } catch (Exception e) {
                                    }
                                    break;
                                }
                            case 0:
                                wasContentTooBig = false;
                                fillRect(0, 0, canvasWidth, canvasHeight, 0);
                                drawSprite(188,
                                        canvasWidth - (short) (resData[189] >> 16) - (short) (resData[188] >> 16) >> 1,
                                        canvasHeight - (short) (resData[189] & 0xffff) >> 1);
                                break;
                            case 1:
                                fillRect(0, 0, canvasWidth, canvasHeight, 16777215);
                                drawSprite(184,
                                        canvasWidth - (short) (resData[185] >> 16) - (short) (resData[184] >> 16) >> 1,
                                        canvasHeight - (short) (resData[185] & 0xffff) >> 1);
                                break;
                            case 2:
                                fillRect(0, 0, canvasWidth, canvasHeight, 16777215);
                                drawSprite(184,
                                        canvasWidth - (short) (resData[185] >> 16) - (short) (resData[184] >> 16) >> 1,
                                        canvasHeight - (short) (resData[185] & 0xffff) >> 1);
                                pendingAction = 2001;
                                break;
                            case 3:
                                fillRect(0, 0, canvasWidth, canvasHeight, 5120883);
                                drawSprite(138, (canvasWidth >> 1) - ((short) (resData[139] >> 16) >> 1), 0);
                                drawSprite(144, (canvasWidth >> 1) - ((short) (resData[145] >> 16) >> 1), 0);
                                drawSprite(194, 0, 0);
                                drawSprite(200, 0, 0);
                                font.drawText(messages[47], 0, messages[47].length(), canvasWidth >> 1, canvasHeight,
                                        9);
                                break;
                            case 4:
                                startGame();
                                menuStage++;
                                break;
                            default:
                                break;
                        }
                    } else if ((flags & 0x10000) != 0) {
                        paintResults();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                // Soft key bar
                if (this.drawInBatch || wasContentTooBig) {
                    currentGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                    softKeyFont.setColor(softKeyColor);
                    if (leftSoftKey != 0) {
                        drawSprite(728, 0, canvasHeight - softKeysHeight + 1);
                        softKeyFont.drawText(softNames[leftSoftKey & 0xffff], 0,
                                softNames[leftSoftKey & 0xffff].length(), softKeysWidth >> 1, canvasHeight - 2, 9);
                    }
                    if (rightSoftKey != 0) {
                        drawSprite(728, canvasWidth - 82, canvasHeight - softKeysHeight + 1);
                        softKeyFont.drawText(softNames[rightSoftKey & 0xffff], 0,
                                softNames[rightSoftKey & 0xffff].length(), canvasWidth - (softKeysWidth >> 1),
                                canvasHeight - 2, 9);
                    }
                    wasContentTooBig = false;
                }
            }
            this.drawInBatch = false;
        }
        currentGraphics = null;
        Display.getDisplay(gameApp).callSerially(this);
    }
}
