import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {
    private String[] resourcePaths = { "/eg.txt", "/em.txt", "/ec.txt", "/es.txt", "/eh.txt", "/fg.txt", "/fm.txt", "/fc.txt", "/fs.txt", "/fh.txt", "/ig.txt", "/im.txt", "/ic.txt", "/is.txt", "/ih.txt", "/gg.txt", "/gm.txt", "/gc.txt", "/gs.txt", "/gh.txt", "/sg.txt", "/sm.txt", "/sc.txt", "/ss.txt", "/sh.txt" };
    int[] resourceTable;
    private Image[] images = new Image[34];
    private byte[][] chunks = new byte[8][];
    private int imageLength;
    private byte[] buffer;
    private int tintMode = -1;
    private int[] tintArgs;
    short[][] codes;
    short[][][] codePairs;
    short[][] heights;
    short[][][] animFrames;
    short[][] bonusCodes;
    short[][][] bonusPairs;
    private long lastFrameTime;
    private int numImages;
    int[] bestScores = new int[16];
    int unlockedLevel;
    private int bonusFlags;
    private int gems;
    boolean initialized;
    int screenWidth;
    int screenHeight;
    boolean halted;
    private boolean exitRequested;
    private boolean softKeysChanged;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    private boolean redrawSoftKeys;
    boolean capReached;
    boolean soundEnabled;
    boolean hintsEnabled;
    private int difficulty;
    private boolean initializing;
    private int frameTimer;
    int flags;
    int elapsedTime;
    private boolean clockRunning;
    Board board;
    int unusedCameraX;
    int groundY;
    byte menuStage;
    private byte eventCode;
    private short keyHoldTime;
    private boolean inGame;
    String message;
    int messageTimer;
    private FrameAnimator healthBarAnim;
    TextRenderer font;
    byte currentLevel;
    byte worldIndex;
    byte playedLevel;
    byte resultLevel;
    byte bonusMode;
    private int prevTargetItemCount;
    int levelScore;
    private int finishTime;
    int playTime;
    int distanceTravelled;
    private int extraLives;
    int targetItemKind;
    int targetItemCount;
    int cameraX;
    int levelLength;
    int playState;
    int musicTime;
    private int itemKindMask;
    int achievements;
    private int jumpDebounce;
    int healthFlash;
    int nearLayerWidth;
    int nearLayerHeight;
    int midLayerWidth;
    int midLayerHeight;
    int farLayerWidth;
    int farLayerHeight;
    int skyImageHeight;
    int cameraMaxY;
    private int skyBandHeight;
    int skyShiftY;
    int layerShiftY;
    int speedCap;
    private int[] colorRamp = new int[8];
    int farLayerScroll;
    int farLayerStep;
    int nearLayerScroll;
    private int nearLayerStep;
    int midLayerScroll;
    int midLayerStep;
    byte actorCount;
    int trailTimer;
    FrameAnimator trailAnimation;
    private boolean gameFinished;
    boolean busy;
    private byte introPhase;
    private boolean levelSpritesLoaded;
    private int phaseStart;
    private int menuReadPos;
    private byte languageIndex;
    private boolean forceTransition;
    private short[] skyColors = new short[30];
    private short[] targetItemGoals = new short[17];
    private int[] scoreGoals = new int[17];
    byte[][] slots = new byte[12][9];
    private static byte[] keyFifo = new byte[8];
    static Sprite[] actors = new Sprite[26];
    static Sprite[] effects = new Sprite[4];
    private int[] digitSpriteIds = {824, 820, 816, 812, 808, 804, 800, 796, 792, 788, 784};
    private int[] cheatKeys;
    private int splashTimer;
    private int cheatPos;
    String[] labels;
    int[][] menuItems;
    private int[] menuStack;
    int[] entryFlags;
    private int[] menuTitleIds;
    String[] wrappedLines;
    private int[] lineFlags;
    private byte[] textBytes;
    private short menuRowsShown;
    private short firstShownItem;
    private int chosenLevel;
    int menuId;
    private int itemCount;
    private int menuDepth;
    private int returnPage;
    private int lineIndex;
    private int textLength;
    private int pendingLeftSoftKey;
    private int pendingRightSoftKey;
    int scrollOffset;
    int cellSize;
    boolean autoScrolling;
    private int textScrollOffset;
    private boolean menuNeedsClear;
    int lineTotal;
    int visibleRows;
    private int bulletCount;
    private boolean settingsChanged;
    private boolean titleArtLoaded;
    boolean textViewShown;
    boolean dialogOpen;
    private boolean dialogConfirmed;
    private int dialogId;
    int dialogMessage;
    int buttonMode;
    private boolean menuMusicOn;
    private int normalColor;
    private int highlightColor;
    private int textScrollSubPixel;
    private int textScrollSpeed;
    private int unusedProgressY;
    private TextRenderer menuFont;
    private int itemHeight;
    private int itemGap;
    private FrameAnimator helpPanel;
    private TextRenderer savedSoftKeyFont;
    private boolean handlingKey;
    private int textViewRequest;
    private short[] levelMarkerCoords = new short[32];
    private int endTimer;
    private int hintLevel;
    char levelPhase;
    int phaseTimer;
    private FrameAnimator targetItemAnim;
    private boolean transitionFinished;
    private boolean transitionStarted;
    private boolean skipTransition;
    private static int halfCellW;
    private static int halfCellH;
    private static int halfCellMax;
    private static int cellW;
    private static int cellH;
    private static int cellCount;
    private static int[] cellRadius;
    private static int cols;
    private static int rows;
    private Image backBuffer;
    private Graphics graphics;
    int bufferWidth;
    private int gridRows;
    private int gridCols;
    private int mapW;
    int cameraX2;
    private int prevCameraX;
    int cameraY;
    private int mapH;
    private int velX0;
    private int velX1;
    private int velX2;
    int posX;
    private int posY0;
    private int posY1;
    private int posY2;
    private int posY3;
    private int cameraTargetX;
    private int cameraTargetY;
    private int gridH;
    private int colsPerScreen;
    static String[] messages;
    private long[] crcTable = new long[256];
    private int crcReady = 0;
    private Random random = new Random(System.currentTimeMillis());
    String[] softKeyLabels = {"OK", "SELECT", "NEXT", "OPTIONS", "EXIT", "BACK", "PAUSE", "DONE", "CANCEL"};
    int leftSoftKey = 0;
    int rightSoftKey = 0;
    private int softKeyWidth;
    private int softKeyHeight;
    private TextRenderer softKeyFont;
    private static Image leftSoftKeyImage;
    private static Image rightSoftKeyImage;
    private static Graphics leftSoftKeyGraphics;
    private static Graphics rightSoftKeyGraphics;
    private int softKeyTextColor;
    private CacheEntry[] soundSlots = new CacheEntry[11];
    SoundPlayer audio;
    private int[] playerAnimIds = {2781, 2732, 2768, 3419, 3455, 2841, 3143, 2817, 3406};
    int[] itemAnimIds = {1388, 1890, 2158, 1756, 1622, 1488, 2024, 1274, 3545, 1068, 1043, 2548, 3639, 1332, 1226, 2517, 1195, 3593, 1425, 903, 956, 1009};
    private int[] itemEndAnimIds = {2182, 1914, 2182, 1780, 1646, 1512, 2048, 1281, 3569, 1089, 1050, 2572, 3663, 1345, 1250, 2524, 1202, 3603, 1452, 938, 991, 1019};
    private int[] nearLayerImages = {100, 56, 30, 70, 122};
    private int[] skyImages = {106, 80, 20, 86, 46};
    private int[] midLayerImages = {92, 52, 26, 66, 118};
    private int[] farLayerImages = {96, 60, 34, 74, 126};
    int[] stageIcons = {112, 112, 112, 40, -1};
    private String[][] textTables = new String[1][];
    private String languageEnglish = "ENGLISH";
    private String languageFrench = "FRAN\u0004AIS";
    private String languageItalian = "ITALIANO";
    private String languageGerman = "DEUTSCH";
    private String languageSpanish = "ESPA\tOL";
    Image buyImage = null;
    private boolean moreGamesRequested = false;
    int menuSelection = 0;
    private int menuScroll = 0;
    private String[] menuItemsWithBuy = {"Play", "Buy", "Options", "High Scores", "Credits", "Help", "About", "More Games", "Exit"};
    private String[] fullMenuItems = {"Play", "Options", "High Scores", "Credits", "Help", "About", "More Games", "Exit"};
    private int dataReadPos;
    boolean secretActivated;
    private boolean clearPending;
    private AppMain appMain;
    static Graphics currentGraphics;
    private boolean repainting = false;
    private boolean repainted = false;
    private int hurtTimer;
    private int specialCount;
    int viewX;
    int viewY;
    int loadProgress;
    int nextState;
    int state;
    int subState;
    int stateTimer;
    int selection;
    int offsetX;
    int offsetY;
    int tick;
    int savedX;
    int savedY;
    int savedZ;

  final int getShort(int base, int index)
  {
    index++;
    int pos = base + (index >> 1);
    if ((index & 0x1) != 0) {
      return this.resourceTable[pos] & 0xFFFF;
    }
    return this.resourceTable[pos] >> 16 & 0xFFFF;
  }

  // Finds the PLTE chunk; idx[0] receives its offset, idx[1] its data length plus 4
  private boolean findPaletteChunk(int index, int[] idx)
  {
    for (int pos = 0; pos < this.imageLength; pos++) {
      if ((this.buffer[pos] == 80) && (this.buffer[(pos + 1)] == 76) && (this.buffer[(pos + 2)] == 84) && (this.buffer[(pos + 3)] == 69))
      {
        idx[1] = (((this.buffer[(pos - 4)] & 0xFF) << 24) + ((this.buffer[(pos - 3)] & 0xFF) << 16) + ((this.buffer[(pos - 2)] & 0xFF) << 8) + (this.buffer[(pos - 1)] & 0xFF) + 4);
        idx[0] = pos;
        return true;
      }
    }
    
    return false;
  }

  private int loadImage(String path, int slot)
  {
    if (this.tintMode == -1) {
      
    try {
      this.images[slot] = Image.createImage(path);
    } catch (Exception ex) {
    } catch (Error ex) {
    }
    
    }
    else {
      this.imageLength = 0;
      if (this.buffer != null)
      {
        
        System.gc();
        this.buffer = null;
      }
      try
      {
        // A file that does not start with the PNG signature stores its length in its first four bytes
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        int read;
        int n = 0;
        while ((read = dis.read()) != -1) {
          if (this.imageLength < 4) {
            n <<= 8;
            n += read;
            if ((this.imageLength == 3) && (n != -1991225785))
            {
              this.imageLength = n;
              break;
            }
          }
          this.imageLength += 1;
        }
        
        dis.close();

        dis = new DataInputStream(getClass().getResourceAsStream(path));
        this.buffer = new byte[this.imageLength];
        dis.readFully(this.buffer);
        dis.close();

      }
      catch (Exception e)
      {
        
        this.buffer = null;
        return -1;
      } catch (Error e) {
        
        this.buffer = null;
        return -1;
      }
      

      // Restore the PNG signature
      this.buffer[0] = -119;
      this.buffer[1] = 80;
      this.buffer[2] = 78;
      this.buffer[3] = 71;
      int[] palette = new int[2];
      findPaletteChunk(1347179589, palette);
      
      applyTint(this.buffer, palette[0] + 4, palette[1] - 4);
      
      // Recompute the CRC of the modified palette chunk
      byte[] bs = this.buffer;
      int length = palette[1];
      int start = palette[0];
      long crc = 4294967295L;
      if (this.crcReady == 0) {
        for (int entry = 0; entry < 256; entry++) {
          long value = entry;
          for (int bit = 0; bit < 8; bit++) {
            if ((value & 1L) != 0L)
              value = 3988292384L ^ value >> 1;
            else
              value >>= 1;
          }
          this.crcTable[entry] = value;
        }

        this.crcReady = 1;
      }
      for (int pos = 0; pos < length; pos++) {
        long mixed = crc ^ bs[(pos + start)];
        int tableIndex = (int)mixed & 0xFF;
        crc = this.crcTable[tableIndex] ^ crc >> 8;
      }
      
      crc ^= 4294967295L;
      bs[(start + length)] = ((byte)(crc >> 24 & 0xFF));
      bs[(start + length + 1)] = ((byte)(crc >> 16 & 0xFF));
      bs[(start + length + 2)] = ((byte)(crc >> 8 & 0xFF));
      bs[(start + length + 3)] = ((byte)(crc & 0xFF));

      try
      {
        this.images[slot] = Image.createImage(this.buffer, 0, this.imageLength);
      }
      catch (ArrayIndexOutOfBoundsException e) {}catch (IllegalArgumentException e)
      {
      }
      catch (NullPointerException e) {}
      

      this.buffer = null;
    }
    
    return 0;
  }
  
  private void setTint(int mode, int[] tintArgs) {
    this.tintMode = mode;
    this.tintArgs = tintArgs;
  }
  
  // Loads the referenced data chunk on first use and counts its references
  private void loadChunk(int entry) throws IOException {
    short ref = (short)(this.resourceTable[(entry + 1)] & 0xFFFF);
    int count = (short)(this.resourceTable[ref] & 0xFFFF);
    if (0 == count++) {
      short chunkIndex = (short)(this.resourceTable[ref] >> 16);
      String path = Integer.toString(chunkIndex) + ".dat";
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
      int size = dis.readInt();
      this.chunks[chunkIndex] = new byte[size];
      dis.readFully(this.chunks[chunkIndex]);
      dis.close();
    }
    this.resourceTable[ref] = (this.resourceTable[ref] & 0xFFFF0000 | count);
  }
  
  private void releaseChunk(int entry) {
    short ref = (short)(this.resourceTable[(entry + 1)] & 0xFFFF);
    int count = (short)(this.resourceTable[ref] & 0xFFFF);
    if (--count == 0) {
      short chunkIndex = (short)(this.resourceTable[ref] >> 16);
      this.chunks[chunkIndex] = null;
      System.gc();
    }
    this.resourceTable[ref] = (this.resourceTable[ref] & 0xFFFF0000 | count);
  }
  
  private void retainImage(int entry, boolean bool)
  {
    short ref = (short)(this.resourceTable[(entry + 2)] >> 16);
    int count = (short)(this.resourceTable[ref] & 0xFFFF);
    short slot = (short)(this.resourceTable[ref] >> 16);
    short fileNumber = (short)(this.resourceTable[(ref + 1)] & 0xFFFF);
    if (0 == count++) {
      String path = "/" + Integer.toString(fileNumber) + ".png";
      loadImage(path, slot);
    }
    this.resourceTable[ref] = (this.resourceTable[ref] & 0xFFFF0000 | count);
  }
  
  private void releaseImage(int entry) {
    short ref = (short)(this.resourceTable[(entry + 2)] >> 16);
    int count = (short)(this.resourceTable[ref] & 0xFFFF);
    short slot = (short)(this.resourceTable[ref] >> 16);
    if (--count == 0) {
      this.images[slot] = null;
    }
    if (count < 0) {
      count = 0;
    }
    this.resourceTable[ref] = (this.resourceTable[ref] & 0xFFFF0000 | count);
  }



  final void drawImageClipped(int image, int drawX, int drawY, int x, int y, int width, int height, boolean bool)
  {
    if (x < clipX) {
      width -= (clipX - x);
      x = clipX;
    }
    if (x + width > clipX + clipWidth) {
      width = clipX + clipWidth - x;
    }
    if (y < clipY) {
      height -= (clipY - y);
      y = clipY;
    }
    if (y + height > clipY + clipHeight) {
      height = clipY + clipHeight - y;
    }
    if ((width <= 0) || (height <= 0)) {
      return;
    }
    currentGraphics.setClip(x, y, width, height);
    
    if (this.images[image] != null) {
      currentGraphics.drawImage(this.images[image], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }
  }

  final void drawSprite(int sprite, int x, int y)
  {
    x += (short)(this.resourceTable[sprite] >> 16);
    y += (short)(this.resourceTable[sprite] & 0xFFFF);
    

    short width = (short)(this.resourceTable[(sprite + 1)] >> 16);
    short height = (short)(this.resourceTable[(sprite + 1)] & 0xFFFF);
    short sourceX = (short)(this.resourceTable[(sprite + 2)] & 0xFFFF);
    short sourceY = (short)(this.resourceTable[(sprite + 3)] >> 16);
    short imageRef = (short)(this.resourceTable[(sprite + 2)] >> 16);
    short image = (short)(this.resourceTable[imageRef] >> 16);
    drawImageClipped(image, x - sourceX, y - sourceY, x, y, width, height, false);
  }
  
  final void drawSpriteParts(int sprite, int x, int y, int skip) {
    short parts = (short)(this.resourceTable[(sprite + 1)] >> 16);
    short offsets = (short)(this.resourceTable[(sprite + 1)] & 0xFFFF);
    
    short count = (short)(this.resourceTable[parts] >> 16);
    for (int part = 0; part < count; part++) {
      if (part != skip) {
        int offset = getShort(offsets, part);
        drawSprite(getShort(parts, part), x + (short)(this.resourceTable[offset] >> 16), y + (short)(this.resourceTable[offset] & 0xFFFF));
      }
    }
  }
  
  final void drawSpriteMirrored(int sprite, int baseX, int baseY, int skip) {
    short parts = (short)(this.resourceTable[(sprite + 1)] >> 16);
    short offsets = (short)(this.resourceTable[(sprite + 1)] & 0xFFFF);
    
    short count = (short)(this.resourceTable[parts] >> 16);
    for (int part = 0; part < count; part++) {
      if (part != skip) {
        int offset = getShort(offsets, part);
        int partSprite = getShort(parts, part);
        
        int x = baseX - (short)(this.resourceTable[offset] >> 16);
        int y = baseY + (short)(this.resourceTable[offset] & 0xFFFF);
        
        x -= (short)(this.resourceTable[partSprite] >> 16);
        y += (short)(this.resourceTable[partSprite] & 0xFFFF);

        short width = (short)(this.resourceTable[(partSprite + 1)] >> 16);
        short height = (short)(this.resourceTable[(partSprite + 1)] & 0xFFFF);
        short sourceX = (short)(this.resourceTable[(partSprite + 2)] & 0xFFFF);
        short sourceY = (short)(this.resourceTable[(partSprite + 3)] >> 16);
        short imageRef = (short)(this.resourceTable[(partSprite + 2)] >> 16);
        short image = (short)(this.resourceTable[imageRef] >> 16);
        drawImageClipped(image, x + sourceX - this.images[image].getWidth(), y - sourceY, x - width, y, width, height, false);
      }
    }
  }

  private void retainLayer(int layer, boolean b1)
  {
    short list = (short)(this.resourceTable[layer] >> 16);
    short count = (short)(this.resourceTable[list] >> 16);
    for (int item = 0; item < count; item++) {
      int entry = getShort(list, item);
      int parts = 
        (short)(this.resourceTable[(entry + 1)] >> 16);
      int partCount = 
        (short)(this.resourceTable[parts] >> 16);
      for (int part = 0; part < partCount; part++) {
        int sprite = getShort(parts, part);
        retainImage(sprite, b1);
      }
    }
  }
  
  private void releaseLayer(int layer) {
    short list = (short)(this.resourceTable[layer] >> 16);
    short count = (short)(this.resourceTable[list] >> 16);
    for (int item = 0; item < count; item++) {
      int entry = getShort(list, item);
      int parts = 
        (short)(this.resourceTable[(entry + 1)] >> 16);
      int partCount = 
        (short)(this.resourceTable[parts] >> 16);
      for (int part = 0; part < partCount; part++) {
        int sprite = getShort(parts, part);
        releaseImage(sprite);
      }
    }
  }

  final void retainFontImages(int sequence) {
    setTint(1, null);
    short list = (short)(this.resourceTable[(sequence + 1)] & 0xFFFF);
    short count = (short)(this.resourceTable[list] >> 16);
    for (int item = 0; item < count; item++) {
      int entry = getShort(list, item);
      
      short red = (short)(this.resourceTable[entry] >> 16);
      short green = (short)(this.resourceTable[entry] & 0xFFFF);
      short blue = (short)(this.resourceTable[(entry + 1)] >> 16);
      setTint(1, new int[] { red << 16 | green << 8 | blue });
      
      retainImage(
        (short)(this.resourceTable[(entry + 1)] & 0xFFFF), false);
    }
    setTint(-1, null);
  }
  
  final void releaseFontImages(int sequence) {
    short list = (short)(this.resourceTable[(sequence + 1)] & 0xFFFF);
    short count = (short)(this.resourceTable[list] >> 16);
    for (int item = 0; item < count; item++) {
      int entry = getShort(list, item);
      
      releaseImage(
        (short)(this.resourceTable[(entry + 1)] & 0xFFFF));
      setTint(-1, null);
    }
  }
  
  private void applyTint(byte[] bs, int start, int length) {
    switch (this.tintMode) {
    case -1: 
      break;
    case 1: 
      // Tints grey palette entries with the colour in tintArgs[0]
      for (int pos = start; pos < start + length; pos += 3) {
        int red = 
          bs[pos] & 0xFF;
        if (red < 0) {
          red += 255;
        }
        int green = bs[(pos + 1)] & 0xFF;
        if (green < 0) {
          green += 255;
        }
        int blue = bs[(pos + 2)] & 0xFF;
        if (blue < 0) {
          blue += 255;
        }
        if ((red == green) && (red == blue) && (green == blue)) {
          int grey = red;
          int tintRed = this.tintArgs[0] >> 16 & 0xFF;
          int tintGreen = this.tintArgs[0] >> 8 & 0xFF;
          int tintBlue = this.tintArgs[0] & 0xFF;
          bs[pos] = ((byte)(tintRed * grey >> 8));
          bs[(pos + 1)] = ((byte)(tintGreen * grey >> 8));
          bs[(pos + 2)] = ((byte)(tintBlue * grey >> 8));
        }
      }
      break;
    case 2: 
      // Replaces each palette colour by the mapping of its nearest source colour in the chunk table
      try {
        loadChunk(this.tintArgs[0]);
      }
      catch (Exception e) {
        return;
      }
      
      short ref = (short)(this.resourceTable[(this.tintArgs[0] + 1)] & 0xFFFF);
      short chunkIndex = 
        (short)(this.resourceTable[ref] >> 16);
      int tableStart = 
        this.resourceTable[this.tintArgs[0]];
      short tableSize = (short)(this.resourceTable[(this.tintArgs[0] + 1)] >> 16);
      
      int mappedRed = 0;
      int mappedGreen = 0;
      for (int pos = start; pos < start + length; pos += 3) {
        int min = 268435455;
        int red = bs[pos] & 0xFF;
        int green = bs[(pos + 1)] & 0xFF;
        int blue = bs[(pos + 2)] & 0xFF;
        for (int entry = tableStart; entry < tableStart + (tableSize >> 1); entry += 3) {
          int sourceRed = this.chunks[chunkIndex][entry] & 0xFF;
          int sourceGreen = this.chunks[chunkIndex][(entry + 1)] & 0xFF;
          int sourceBlue = this.chunks[chunkIndex][(entry + 2)] & 0xFF;
          int distance = 
            (red - sourceRed) * (red - sourceRed) + (green - sourceGreen) * (green - sourceGreen) + (blue - sourceBlue) * (blue - sourceBlue);
          if (distance < min) {
            min = distance;
            mappedRed = this.chunks[chunkIndex][((tableSize >> 1) + entry)] & 0xFF;
            mappedGreen = this.chunks[chunkIndex][((tableSize >> 1) + entry + 1)] & 0xFF;
            int mappedBlue = this.chunks[chunkIndex][((tableSize >> 1) + entry + 2)] & 0xFF;
            bs[pos] = ((byte)mappedRed);
            bs[(pos + 1)] = ((byte)mappedGreen);
            bs[(pos + 2)] = ((byte)mappedBlue);
          }
        }
      }
      
      releaseChunk(this.tintArgs[0]);
    }
  }

  private synchronized void synchronizeFrame() {}

  // Sizes the soft key buttons to fit the widest label
  private void measureSoftKeys() {
    int widest = 0;
    int height = softKeyFont.getLineHeight();
    for (int label = 0; label < softKeyLabels.length; label++) {
      int width;
      if ((width = softKeyFont.measureWidth(softKeyLabels[label], 0, softKeyLabels[label].length())) > widest) {
        widest = width;
      }
    }
    softKeyWidth = widest + (height >> 1);
    softKeyHeight = height + (height >> 2);
  }

  private void renderSoftKey(Graphics target, int label) {
    Graphics previous = currentGraphics;
    currentGraphics = target;
    target.setClip(0, 0, softKeyWidth, softKeyHeight);
    TextRenderer font = this.softKeyFont;
    font.red = 0;
    font.green = 0;
    font.blue = 0;
    if (font.fontId >= 0) {
      font.chooseNearestVariant();
    }
    setClipBox(0, 0, softKeyWidth, softKeyHeight);
    this.softKeyFont.drawText(softKeyLabels[label & 0xFFFF], 0, softKeyLabels[label & 0xFFFF].length(), softKeyWidth >> 1, (softKeyHeight >> 1) + 1, 5);
    currentGraphics = previous;
    setClipBox(0, 0, screenWidth, screenHeight);
  }

  private void setSoftKeys(int leftSoftKey, int rightSoftKey) {
    this.leftSoftKey = leftSoftKey;
    this.rightSoftKey = rightSoftKey;
    if (this.leftSoftKey != 0 && leftSoftKeyImage != null) {
      renderSoftKey(leftSoftKeyGraphics, this.leftSoftKey);
    }
    if (this.rightSoftKey != 0 && rightSoftKeyImage != null) {
      renderSoftKey(rightSoftKeyGraphics, this.rightSoftKey);
    }
    softKeysChanged = true;
  }

  private void requestRepaint() {
    repainting = true;
    repaint();
    repainting = false;
    repainted = true;
  }

    private void saveSettings() {
        if (Config.soundEnabled) {
            return;
        }

        int[] values = new int[bestScores.length + 10]; // room for the scores and the settings

        // write all values
        int loc = 0;

        values[loc++] = 43; // record marker

        for (int i = 0; i < bestScores.length; i++) {
            values[loc++] = bestScores[i];
        }

        values[loc++] = unlockedLevel;
        values[loc++] = bonusFlags;
        values[loc++] = gems;
        values[loc++] = soundEnabled ? 1 : 0;
        values[loc++] = 5;
        values[loc++] = hintsEnabled ? 1 : 0;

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

    private void loadSettings() {
        resetScores();
        resetProgress();
        soundEnabled = false;
        hintsEnabled = true;
        int count = 10 + bestScores.length;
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

        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = values[loc++];
        }

        unlockedLevel = values[loc++];
        bonusFlags = values[loc++];
        gems = values[loc++];
        soundEnabled = (values[loc++] != 0);
        difficulty = values[loc++];
        difficulty = 5;
        hintsEnabled = (values[loc] != 0);
    }

    private void resetScores() {
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0x100;
        }
    }

    // gfx methods /////////////////////////////////////////////////////////////////
    private void fillClippedRect(int x, int y, int w, int h, int color) {
        currentGraphics.setColor(color);
        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        currentGraphics.fillRect(x, y, w, h);
    }

    static int findSpace(String s, int i, int length, char c) {
        while (i < length && s.charAt(i) != c) {
            i++;
        }

        return i;
    }

    // sets the clipping region used by fillClippedRect; the origin is always 0, 0
    private void setClipBox(int x, int y, int w, int h) {
        clipX = 0;
        clipY = 0;
        clipWidth = w;
        clipHeight = h;
    }

    private void shutdown() {
        releaseImage(728);
        halted = true;
        if (!initialized) {
            return;
        }

        releaseStateResources();
        try {
            System.gc();
        } catch (Exception e) {
        }
        saveSettings();
        stopGame();
        unloadMenus();
        resetText();
        if (menuFont != null) {
            menuFont.release();
        }
        releaseResultsScreen();
        setSoftKeys(0, 0);
        leftSoftKeyImage = rightSoftKeyImage = null;
        resourceTable = null;
        initialized = false;
    }

    private void resetProgress() {
        unlockedLevel = 0;
        bonusFlags = 0;
        gems = 0;
        currentLevel = 0;

        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
    }

    private void updateBestScore() {
        if (capReached) {
            return;
        }

        byte level = resultLevel;
        if (level >= 0 && level < 16) {
            if ((achievements & 0x0001) == 0x0001) {
                if (levelScore > bestScores[level]) {
                    // while the Config flag is set, no score is kept
                    bestScores[level] = Config.soundEnabled ? 0 : levelScore;
                    saveSettings();
                }
            }
        }
    }

    private int findSoundSlot(int id) {
        for (int i = 0; i < soundSlots.length; i++) {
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

        loadChunkSafe(id);

        short channel = (short) (resourceTable[id + 1] & 0xffff);
        short chunk = (short) (resourceTable[channel] >> 16);
        int offset = resourceTable[id];
        short soundSize = (short) (resourceTable[id + 1] >> 16);

        for (int i = 0; i < soundSlots.length; i++) {
            if (soundSlots[i] != null) {
                if (soundSlots[i].id == id) {
                    soundSlots[i].refCount++;
                    releaseChunk(id);
                    return;
                }
            }
        }

        for (int i = 0; i < soundSlots.length; i++) {
            if (soundSlots[i] == null) {
                soundSlots[i] = new CacheEntry(this);

                soundSlots[i].id = (short) id;
                soundSlots[i].refCount = 1;

                byte[] buffer = new byte[soundSize];
                for (int j = 0; j < soundSize; j++) {
                    buffer[j] = chunks[chunk][j + offset];
                }

                // set the mime type to match the type of sound file
                // this must correspond to the indexes into the mimeTypes array
                // in SoundPlayer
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
                SoundPlayer manager = audio;
                CacheEntry clip = soundSlots[i];
                int p = 0;
                try {
                    for (p = 0; p < manager.players.length; p++) {
                        if (manager.players[p] == null) {
                            manager.players[p] = new MediaPlayerHolder(manager);
                            manager.players[p].entry = clip;
                            manager.players[p].player = Manager.createPlayer(clip.stream, manager.mimeTypes[clip.mimeTypeIndex]);
                            manager.players[p].player.addPlayerListener(manager);
                            manager.players[p].player.prefetch();
                            manager.players[p].player.setLoopCount(1);
                            return;
                        }
                    }
                } catch (MediaException e) {
                } catch (IOException e) {
                    manager.players[p] = null;
                } catch (IllegalStateException e) {
                } catch (Exception e) {
                }

                return;
            }
        }
    }

    private synchronized void releaseSound(int id) {
        for (int i = 0; i < soundSlots.length; i++) {
            if (soundSlots[i] != null) {
                if (soundSlots[i].id == id) {
                    if (--soundSlots[i].refCount == 0) {
                        audio.stopSound(soundSlots[i]);

                        // unload resource when no longer needed
                        soundSlots[i].stream = null;
                        soundSlots[i].id = -1;
                        soundSlots[i] = null;
                        releaseChunk(id);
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

        int index = findSoundSlot(id);
        if (-1 != index) {
            audio.playSound(soundSlots[index]);
        }
    }

    private synchronized void restartSound(int id) {
        // return immediately if sound is disabled
        if (!soundEnabled) {
            return;
        }

        int index = findSoundSlot(id);
        if (-1 != index) {
            audio.stopAll();
            audio.playSound(soundSlots[index]);
        }
    }

    private void stopSound(int id) {
        if (-1 == id) {
            audio.stopAll();
            return;
        }

        int index = findSoundSlot(id);
        if (-1 != index) {
            try {
                for (int i = 0; i < audio.players.length; i++) {
                    if (audio.players[i] != null) {
                        if (audio.players[i].entry == soundSlots[index] && audio.players[i].player != null) {
                            audio.players[i].player.stop();
                            return;
                        }
                    }
                }
            } catch (MediaException e) {
            }
        }
    }

    private int readMenuByte(int chunk) {
        int b = chunks[chunk][menuReadPos];
        menuReadPos++;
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

    private static int decimalToHex(int value) {
        // packs the value as decimal digits, one per 4 bits
        int shift = 0;
        int packed = 0;
        for (; value > 0; value /= 10) {
            packed |= value % 10 << shift;
            shift += 4;
        }
        return packed;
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
        int id = start + languageIndex * 5;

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
                switch (languageIndex) {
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
        menuFont = new TextRenderer(this);
        menuFont.reset();
        menuFont.select(1417);

        itemHeight = menuFont.getLineHeight();
        int space = 1;
        itemGap = space;

        cellSize = itemHeight + space;
        if ((flags & 0x10000) != 0) {
            visibleRows = (screenHeight - softKeyHeight) / cellSize * cellSize;
        } else {
            visibleRows = (screenHeight - 80 - softKeyHeight) / cellSize * cellSize;
        }

        normalColor = 11063980;
        highlightColor = 16774769;

        menuRowsShown = (short) (144 / (cellSize));
        firstShownItem = 0;
    }

    private void loadMenus() throws IOException {
        chosenLevel = -1;
        textViewRequest = 0;
        pendingLeftSoftKey = 0;
        pendingRightSoftKey = 0;
        bulletCount = 3;
        autoScrolling = false;
        textViewShown = false;
        handlingKey = false;
        dialogConfirmed = false;
        dialogOpen = false;
        dialogId = -1;
        dialogMessage = -1;
        musicTime = 37000;

        if ((flags & 0x1008) != 4104) {
            loadSound(867);
        }

        if ((flags & 0x1008) != 4104) {
            levelSpritesLoaded = false;
        }

        if (softKeyFont == menuFont) {
            softKeyFont = savedSoftKeyFont; // the pause menu was left without unloadMenus: undo its swap first
        }
        if (menuFont != null) {
            menuFont.release();
        }

        initMenu(false);

        savedSoftKeyFont = softKeyFont;
        softKeyFont = menuFont;

        softKeyTextColor = 16774769;

        textScrollSpeed = 0x1000;

        loadChunkSafe(870);

        short channel = (short) (resourceTable[871] & 0xffff);
        short chunk = (short) (resourceTable[channel] >> 16);

        int descOffset = resourceTable[870];

        menuReadPos = descOffset;

        int numStrings = readMenuByte(chunk);

        labels = new String[numStrings];
        loadStrings(labels, 2 - 1, numStrings);

        int len = readMenuByte(chunk);

        menuStack = new int[len];
        entryFlags = new int[len];
        menuTitleIds = new int[len];

        menuItems = new int[len][];

        for (int i = 0; i < len; i++) {
            int titleId = readMenuByte(chunk);
            readMenuByte(chunk);

            menuTitleIds[i] = titleId;
            int numItems = readMenuByte(chunk);

            menuItems[i] = new int[numItems << 2];
            for (int j = 0; j < numItems; j++) {
                int labelId = readMenuByte(chunk);
                int commandId = readMenuByte(chunk);
                int commandParam = readMenuByte(chunk);
                int visible = readMenuByte(chunk);

                menuItems[i][j << 2] = labelId;
                menuItems[i][(j << 2) + 1] = commandId;
                menuItems[i][(j << 2) + 3] = commandParam;
                menuItems[i][(j << 2) + 2] = visible;
            }
        }

        menuDepth = -1;

        applySoundToggles();
        applyHintToggles();

        retainImage(718, false);
        retainImage(132, false);
        retainImage(170, false);
        retainImage(166, false);
        retainImage(174, false);
        retainImage(178, false);

        retainLayer(2292, false);
        if (helpPanel == null) {
            helpPanel = new FrameAnimator(this);
        }

        helpPanel.reset();
        helpPanel.start(2292, true, false);

        if ((flags & 0x1008) == 4104) {
            titleArtLoaded = false;
            menuMusicOn = false;

            handleCommand(80, 4);

            exitRequested = false;
        } else {
            createBackBuffer();

            entryFlags[2] = chosenLevel;
            if (!titleArtLoaded) {
                retainImage(138, false);
                retainImage(144, false);
                retainImage(200, false);
                titleArtLoaded = true;
            }

            menuMusicOn = true;
            handleCommand(80, 0);

            if ((flags & 0x1402) == 5122) {
                handleCommand(103, 0);
            }

            if ((flags & 0x1010) == 4112) {
                handleCommand(100, 0);
            }

            applySoundToggles();

            textScrollSubPixel = 0;

            currentGraphics = graphics;
            setClipBox(0, 0, screenWidth, screenHeight);
            paintScreen();

            startTransition();
        }

        eventCode = 0;
        keyHoldTime = 0;

        int address = readHeader(872);

        for (int i = 0; i < skyColors.length; i++) // sky colours: the start and end RGB of each world
        {
            skyColors[i] = readByte(address);
        }

        for (int i = 0; i < targetItemGoals.length; i++) // target item goal of each level
        {
            targetItemGoals[i] = readByte(address);
        }

        slots = new byte[12][9];

        for (int i = 0; i < slots.length; i++) {
            for (int j = 0; j < slots[i].length; j++) {
                slots[i][j] = (byte) readByte(address);
            }
        }

        for (int i = 0; i < scoreGoals.length; i++) {
            scoreGoals[i] = readShort(address) & 0xFFFF;
            scoreGoals[i] = Math.abs(scoreGoals[i] | (readShort(address) << 16));
        }

        for (int i = 0; i < levelMarkerCoords.length; i++) {
            levelMarkerCoords[i] = readByte(address);
            levelMarkerCoords[i] *= 6;
            levelMarkerCoords[i] /= 5;

            if (i % 2 == 0) {
                levelMarkerCoords[i] += 15;
            } else {
                levelMarkerCoords[i] += 45;
            }
        }

        releaseChunk(872);
    }

    private void unloadMenus() {
        if (menuItems != null) {
            labels = null;
            menuItems = null;
            menuStack = entryFlags = menuTitleIds = null;
            releaseChunk(870);

            if (menuFont != null) {
                menuFont.release();
            }
            menuFont = null;

            if (titleArtLoaded) {
                releaseImage(138);
                releaseImage(144);
                releaseImage(200);
            }

            releaseImage(718);
            releaseImage(132);
            releaseImage(170);
            releaseImage(166);
            releaseImage(174);
            releaseImage(178);

            releaseLayer(2292);
            helpPanel = null;
        }

        titleArtLoaded = false;

        softKeyFont = savedSoftKeyFont;
        releaseBuffer();
        if ((flags & 0x1008) != 4104) {
            stopSound(867);
            releaseSound(867);
        }

        clockRunning = true;
    }

    private void handleCommand(int command, int param)
    {
        int idx;
        if(command == 80)
            enterMenu(param);
        if(command == 100)
        {
            if(chosenLevel < 0 || entryFlags[2] < 0)
                entryFlags[2] = chosenLevel = unlockedLevel;
            enterMenu(2);
            for(idx = 0; idx < 16; idx++)
                if(idx > unlockedLevel && !capReached)
                    menuItems[2][(idx << 2) + 2] = 0;
                else
                    menuItems[2][(idx << 2) + 2] = 1;

        }
        if(command == 101)
            enterMenu(1);
        if(command == 90)
        {
            if(settingsChanged)
            {
                settingsChanged = false;
                saveSettings();
            }
            menuDepth -= 2;
            enterMenu(param);
        }
        if(command == 111)
            if(dialogConfirmed)
            {
                resetProgress();
                saveSettings();
            } else
            {
                dialogOpen = true;
                dialogConfirmed = false;
                dialogId = 111;
                dialogMessage = 21;
                buttonMode = 0;
                pendingLeftSoftKey = 589825;
                pendingRightSoftKey = 589829;
            }
        if(command == 112)
            if(dialogConfirmed)
            {
                hintsEnabled = true;
                applyHintToggles();
                soundEnabled = false;
                applySoundToggles();
                stopSound(-1);
                saveSettings();
            } else
            {
                dialogOpen = true;
                dialogConfirmed = false;
                dialogId = 112;
                dialogMessage = 49;
                buttonMode = 0;
                pendingLeftSoftKey = 589825;
                pendingRightSoftKey = 589829;
            }
        if(command >= 113 && command <= 128)
        {
            levelScore = 0;
            byte level = (byte)(command - 113);
            currentLevel = level;
            playedLevel = level;
            resultLevel = level;
            boolean runAction = true;
            // every fourth level needs the three levels before it
            if(currentLevel % 4 == 3 && ((bonusFlags & 1 << currentLevel - 1) == 0 || (bonusFlags & 1 << currentLevel - 2) == 0 || (bonusFlags & 1 << currentLevel - 3) == 0))
            {
                dialogOpen = true;
                dialogConfirmed = false;
                dialogId = command;
                dialogMessage = 22;
                buttonMode = 2;
                pendingLeftSoftKey = 589825;
                pendingRightSoftKey = 589829;
                runAction = false;
            }
            if(runAction)
            {
                prepareLevel();
                changeState(65536);
            }
        }
        if(command == 104)
        {
            bulletCount = 3;
            textViewRequest = 260;
            setSoftKeys(0, 589829);
        }
        if(command == 103)
        {
            bulletCount = 3;
            textViewRequest = 258;
            setSoftKeys(0, 589829);
        }
        if(command == 105)
        {
            bulletCount = 3;
            textViewRequest = 259;
            setSoftKeys(0, 589829);
        }
        if(command == 130)
        {
            if(settingsChanged)
            {
                settingsChanged = false;
                saveSettings();
            }
            updateBestScore();
            softKeyFont = savedSoftKeyFont; // leave the pause menu's soft-key font, as unloadMenus does
            this.setSoftKeys(0, 589830);
            this.flags = 8192;
            busy = true;
            softKeysChanged = false;
            loadLevelSprites();
            resetCamera((cameraX2 >> 8 & -16) << 8, (cameraY >> 8 & -16) << 8);
            clockRunning = true;
            busy = false;
            if(actors[0].state != 33554436)
            {
                playState = -15;
                actors[0].moving = false;
            } else
            {
                playState = -1;
            }
        }
        if(command == 131)
            if(!dialogConfirmed)
            {
                dialogOpen = true;
                dialogConfirmed = false;
                dialogId = command;
                dialogMessage = 20;
                buttonMode = 0;
                pendingLeftSoftKey = 589825;
                pendingRightSoftKey = 589829;
            } else
            {
                settingsChanged = false;
                saveSettings();
                updateBestScore();
                unloadLevel(true);
                stopMusic();
                forceTransition = false;
                changeState(4097);
            }
        if(command == 107 || command == 108)
        {
            hintsEnabled = !hintsEnabled;
            applyHintToggles();
            if(menuId == 4)
                entryFlags[menuStack[menuDepth]] = hintsEnabled ? 1 : 2;
            else
                entryFlags[menuStack[menuDepth]] = hintsEnabled ? 0 : 1;
            settingsChanged = true;
            saveSettings();
        }
        if(command == 109 || command == 110)
        {
            soundEnabled = !soundEnabled;
            musicTime = 37000;
            if(!soundEnabled)
                stopSound(-1);
            applySoundToggles();
            if(menuId == 4)
                entryFlags[menuStack[menuDepth]] = soundEnabled ? 3 : 4;
            else
            {
                entryFlags[menuStack[menuDepth]] = soundEnabled ? 2 : 3;
                if(!soundEnabled)
                    stopSound(867);
            }
            settingsChanged = true;
            saveSettings();
        }
        if(command == 102)
        {
            for(idx = 0; idx < 16; idx++)
                if(idx < unlockedLevel + 1)
                {
                    int score = hexToDecimal(bestScores[idx]);
                    int nameIdx = menuItems[3][idx << 2];
                    String name = (new StringBuffer()).append(labels[nameIdx].substring(0, 10)).append(score).toString();
                    labels[nameIdx] = name;
                    menuItems[3][(idx << 2) + 2] = 1;
                } else
                {
                    menuItems[3][(idx << 2) + 2] = 0;
                }

            enterMenu(3);
            setSoftKeys(0, 589829);
        }
        if(command == 106)
            if(dialogConfirmed)
            {
                exitRequested = true;
                return;
            } else
            {
                dialogOpen = true;
                dialogConfirmed = false;
                dialogId = 106;
                dialogMessage = 20;
                buttonMode = 0;
                pendingLeftSoftKey = 589825;
                pendingRightSoftKey = 589828;
            }
    }

    private void applySoundToggles()
    {
        menuItems[1][10] = soundEnabled ? 1 : 0;
        menuItems[1][14] = soundEnabled ? 0 : 1;
        menuItems[4][14] = soundEnabled ? 1 : 0;
        menuItems[4][18] = soundEnabled ? 0 : 1;
    }

    private void applyHintToggles()
    {
        menuItems[1][2] = hintsEnabled ? 1 : 0;
        menuItems[1][6] = hintsEnabled ? 0 : 1;
        menuItems[4][6] = hintsEnabled ? 1 : 0;
        menuItems[4][10] = hintsEnabled ? 0 : 1;
    }

    // each menu entry takes four ints; the third one tells whether it is shown
    private void enterMenu(int id)
    {
        menuDepth++;
        menuId = id;
        itemCount = menuItems[menuId].length / 4;
        if(menuId == 0)
            System.currentTimeMillis();
        if(menuDepth == 0 && menuId != 4)
            setSoftKeys(589825, 589828);
        else
            setSoftKeys(589825, 589829);
        menuStack[menuDepth] = id;
        firstShownItem = 0;
        while(menuItems[menuId][(entryFlags[menuStack[menuDepth]] << 2) + 2] == 0) 
        {
            entryFlags[menuStack[menuDepth]]++;
            if(entryFlags[menuStack[menuDepth]] > itemCount - 1)
                entryFlags[menuStack[menuDepth]] = 0;
        }
        clampSelection();
        menuNeedsClear = true;
    }

    private void clampSelection()
    {
        while(menuItems[menuId][(entryFlags[menuStack[menuDepth]] << 2) + 2] == 0) 
        {
            entryFlags[menuStack[menuDepth]]++;
            if(entryFlags[menuStack[menuDepth]] > itemCount - 1)
                entryFlags[menuStack[menuDepth]] = 0;
        }
        while(menuItems[menuId][(firstShownItem << 2) + 2] == 0) 
        {
            firstShownItem++;
            if(firstShownItem >= itemCount)
                firstShownItem = 0;
        }
        if(entryFlags[menuStack[menuDepth]] < firstShownItem)
        {
            firstShownItem = (short)entryFlags[menuStack[menuDepth]];
            return;
        }
        int scan = firstShownItem;
        int count = 1;
        while(scan != entryFlags[menuStack[menuDepth]]) 
        {
            if(menuItems[menuId][(scan << 2) + 2] != 0)
                count++;
            scan++;
            if(scan >= itemCount)
                scan = 0;
        }
        if(count > menuRowsShown)
        {
            int remaining = count - menuRowsShown;
            while(remaining > 0) 
            {
                firstShownItem++;
                if(firstShownItem >= itemCount)
                    firstShownItem = 0;
                if(menuItems[menuId][(firstShownItem << 2) + 2] != 0)
                    remaining--;
            }
        }
    }

    private void loadText(int i)
        throws IOException
    {
        System.gc();
        i += languageIndex * 5;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePaths[i]));
        int count = 0;
        // the resource is read once to count its bytes, then opened again and read whole
        try
        {
            do
            {
                stream.readByte();
                count++;
            } while(true);
        }
        catch(Exception ex)
        {
            int size = count;
            stream.close();
            DataInputStream stream2 = new DataInputStream(getClass().getResourceAsStream(resourcePaths[i]));
            lineIndex = 0;
            textLength = size;
            textBytes = new byte[size];
            stream2.readFully(textBytes);
            lineTotal = wrapText(true);
            wrappedLines = new String[lineTotal];
            lineFlags = new int[lineTotal];
            wrapText(false);
            scrollOffset = 0;
            textBytes = null;
            stream2.close();
            System.gc();
            return;
        }
    }

    private void resetText()
    {
        wrappedLines = null;
        lineFlags = null;
        autoScrolling = false;
        textViewShown = false;
        if(returnPage > -1)
            openPage(returnPage);
        normalColor = 11063980;
        highlightColor = 16774769;
        System.currentTimeMillis();
    }

    private int wrapText(boolean measureOnly)
    {
        int pos = 0;
        int count = 0;
        byte[] wordBuf = new byte[40];
        String line = "";
        int lineWidth = bulletCount;
        int alignFlag = 0;
        int highlightFlag = 0;
        int nextFlags = 0;
        while(pos < textLength) 
        {
            String word = null;
            if(!measureOnly && count < lineTotal)
                lineFlags[count] = nextFlags;
            byte ch;
            if((ch = textBytes[pos]) == 60 && textLength - pos > 1)
            {
                pos++;
                byte tag;
                if((tag = textBytes[pos]) < 97)
                    tag = (byte)(tag + 32);
                switch(tag)
                {
                case 118: // 'v'
                    word = (new StringBuffer()).append("VER.").append(appMain.getAppProperty("MIDlet-Version")).toString();
                    break;

                case 108: // 'l'
                    alignFlag = 4;
                    break;

                case 99: // 'c'
                    alignFlag = 2;
                    break;

                case 104: // 'h'
                    highlightFlag = 1;
                    if(line.length() <= 0 && count <= 0)
                        break;
                    if(measureOnly)
                        count++;
                    else
                        wrappedLines[count++] = line;
                    lineWidth = bulletCount;
                    line = "";
                    break;

                case 98: // 'b'
                    if((flags & 0x2000) == 0)
                    {
                        if(measureOnly)
                            count++;
                        else
                            wrappedLines[count++] = line;
                        lineWidth = bulletCount;
                        line = "";
                    }
                    break;

                case 110: // 'n'
                    highlightFlag = 0;
                    if(line.length() <= 0 && count <= 0)
                        break;
                    if(measureOnly)
                        count++;
                    else
                        wrappedLines[count++] = line;
                    lineWidth = bulletCount;
                    line = "";
                    break;

                case 112: // 'p'
                    if(measureOnly)
                    {
                        count += 2;
                    } else
                    {
                        wrappedLines[count++] = line;
                        wrappedLines[count++] = "";
                    }
                    lineWidth = bulletCount;
                    line = "";
                    break;
                }
                for(; textBytes[pos] != 62 && pos < textLength; pos++);
                pos++;
            } else
            {
                int wordLen = 0;
                for(; pos < textLength && textBytes[pos] <= 32; pos++);
                for(; pos < textLength && textBytes[pos] > 32 && textBytes[pos] != 60;)
                    wordBuf[wordLen++] = textBytes[pos++];

                if(wordLen > 0)
                {
                    wordBuf[wordLen++] = 32;
                    word = new String(wordBuf, 0, wordLen);
                }
            }
            if(word != null)
            {
                int wordWidth = menuFont.measureWidth(word, 0, word.length());
                if(lineWidth + wordWidth >= screenWidth - bulletCount)
                {
                    if(!measureOnly)
                        wrappedLines[count] = line;
                    count++;
                    line = word;
                    lineWidth = wordWidth;
                    nextFlags = alignFlag | highlightFlag;
                } else
                {
                    if(line.length() == 0)
                        nextFlags = alignFlag | highlightFlag;
                    lineWidth += wordWidth;
                    line = (new StringBuffer()).append(line).append(word).toString();
                }
            }
        }
        if(line.length() > 0)
            if(measureOnly)
            {
                count++;
            } else
            {
                lineFlags[count] = nextFlags;
                wrappedLines[count++] = line;
            }
        return count;
    }

    private void drawTextLines(int startY, int line, int rows)
    {
    	currentGraphics = graphics;
    	graphics.setClip(0, 0, screenWidth, screenHeight);
        int rowY = startY >> 8;
        for(int row = 0; row < rows; row++)
        {
            fillClippedRect(0, rowY, screenWidth, cellSize, 5120883);
            if(line >= lineTotal)
                break;
            if((lineFlags[line] & 1) == 1)
                menuFont.setColor(highlightColor);
            else
                menuFont.setColor(normalColor);
            if(wrappedLines[line] != null && wrappedLines[line].length() > 0)
                if((lineFlags[line] & 2) == 2)
                    menuFont.drawText(wrappedLines[line], 0, wrappedLines[line].length(), screenWidth / 2 + bulletCount / 2, rowY, 1);
                else
                    menuFont.drawText(wrappedLines[line], 0, wrappedLines[line].length(), bulletCount, rowY, 0);
            rowY += cellSize;
            line++;
        }

    }

    private void handleKey(int keyCode, int gameAction)
    {
        // a secret key sequence unlocks everything
        if(keyCode == cheatKeys[cheatPos])
        {
            cheatPos++;
            if(cheatPos == cheatKeys.length || cheatPos == -6)
            {
                secretActivated = true;
                capReached = true;
                cheatPos = 0;
            }
        }
        handlingKey = true;
        if(dialogOpen)
        {
            if(keyCode != 589825 && gameAction != FIRE && keyCode != KEY_NUM5)
            {
                if(keyCode != 589829 && keyCode != 589832)
                {
                    if((gameAction == UP || keyCode == KEY_NUM2 || gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == DOWN || keyCode == KEY_NUM8 || gameAction == RIGHT || keyCode == KEY_NUM6) && buttonMode != 2)
                        buttonMode = (buttonMode + 1) % 2;
                }
                else
                {
                    dialogConfirmed = false;
                    dialogOpen = false;
                }
            }
            else
            {
                if(buttonMode == 1)
                {
                    dialogConfirmed = true;
                    handleCommand(dialogId, -1);
                }
                dialogConfirmed = false;
                dialogOpen = false;
            }
            handlingKey = false;
            return;
        }
        if(textViewShown)
        {
            if(!autoScrolling)
                if(gameAction == UP || keyCode == KEY_NUM2)
                    eventCode = 1;
                else
                if(gameAction == DOWN || keyCode == KEY_NUM8)
                    eventCode = 2;
                else
                {
                    eventCode = 0;
                    keyHoldTime = 0;
                }
            if(keyCode == 589829 || keyCode == 589832)
            {
                resetText();
                menuNeedsClear = true;
                if(menuDepth == 0)
                    setSoftKeys(589825, 589828);
                else
                    setSoftKeys(589825, 589829);
            }
        } else
        {
            if(gameAction == UP || keyCode == KEY_NUM2 || gameAction == LEFT || keyCode == KEY_NUM4)
            {
                if(menuId == 0 && Config.soundEnabled)
                {
                    menuScroll = menuScroll <= 0 ? menuScroll : menuScroll != 0 && menuSelection == menuScroll ? menuScroll - 1 : menuScroll;
                    menuSelection = menuSelection != 0 ? menuSelection - 1 : 0;
                } else
                if(menuId == 0)
                {
                    menuScroll = menuScroll <= 0 ? menuScroll : menuScroll != 0 && menuSelection == menuScroll ? menuScroll - 1 : menuScroll;
                    menuSelection = menuSelection != 0 ? menuSelection - 1 : 0;
                } else
                {
                    int idx = entryFlags[this.menuStack[this.menuDepth]];
                    do
                    {
                        if(--idx < 0)
                            idx =  this.entryFlags[this.menuStack[this.menuDepth]];
                        if( this.firstShownItem > idx)
                             this.firstShownItem = (short)idx;
                    } while( this.menuItems[ this.menuId][(idx << 2) + 2] == 0);
                     this.entryFlags[ this.menuStack[ this.menuDepth]] = idx;
                     this.clampSelection();
                }
            }
            if(gameAction == DOWN || keyCode == KEY_NUM8 || gameAction == RIGHT || keyCode == KEY_NUM6)
            {
                if(menuId == 0 && Config.soundEnabled)
                {
                    menuScroll = menuSelection == menuScroll + 6 && menuSelection != menuItemsWithBuy.length - 1 ? menuScroll + 1 : menuScroll;
                    menuSelection = menuSelection == menuItemsWithBuy.length - 1 ? menuSelection : menuSelection + 1;
                } else
                if(menuId == 0)
                {
                    menuScroll = menuSelection == menuScroll + 6 && menuSelection != fullMenuItems.length - 1 ? menuScroll + 1 : menuScroll;
                    menuSelection = menuSelection == fullMenuItems.length - 1 ? menuSelection : menuSelection + 1;
                } else
                {
                    int idx = entryFlags[this.menuStack[this.menuDepth]];
                    do
                    {
                        if(++idx >= this.itemCount)
                            idx = this.entryFlags[this.menuStack[this.menuDepth]];
                    } while(this.menuItems[this.menuId][(idx << 2) + 2] == 0);
                    this.entryFlags[this.menuStack[this.menuDepth]] = idx;
                    this.clampSelection();
                }
            }
            if(keyCode == 589825 || gameAction == FIRE || keyCode == KEY_NUM5)
            {
                if(menuId == 0 && Config.soundEnabled)
                {
                    if(menuSelection == 0)
                        handleCommand(100, 0);
                    else
                    if(menuSelection == 1)
                        DisplayHelper.show();
                    else
                    if(menuSelection == 2)
                        handleCommand(101, 0);
                    else
                    if(menuSelection == 3)
                        handleCommand(102, 0);
                    else
                    if(menuSelection == 4)
                        handleCommand(103, 0);
                    else
                    if(menuSelection == 5)
                        handleCommand(104, 0);
                    else
                    if(menuSelection == 6)
                        handleCommand(105, 0);
                    else
                    if(menuSelection == 7)
                        moreGamesRequested = true;
                    else
                    if(menuSelection == 8)
                        handleCommand(106, 0);
                } else
                if(menuId == 0)
                {
                    if(menuSelection == 0)
                        handleCommand(100, 0);
                    else
                    if(menuSelection == 1)
                        handleCommand(101, 0);
                    else
                    if(menuSelection == 2)
                        handleCommand(102, 0);
                    else
                    if(menuSelection == 3)
                        handleCommand(103, 0);
                    else
                    if(menuSelection == 4)
                        handleCommand(104, 0);
                    else
                    if(menuSelection == 5)
                        handleCommand(105, 0);
                    else
                    if(menuSelection == 6)
                        moreGamesRequested = true;
                    else
                    if(menuSelection == 7)
                        handleCommand(106, 0);
                } else
                {
                    handleCommand(menuItems[menuId][(entryFlags[menuStack[menuDepth]] << 2) + 1], menuItems[menuId][(entryFlags[menuStack[menuDepth]] << 2) + 3]);
                }
            }
            if(keyCode == 589828)
                handleCommand(106, -1);
            if(keyCode == 589829 || keyCode == 589832)
                if(menuId == 4)
                    handleCommand(130, 0);
                else
                    handleCommand(90, menuStack[menuDepth - 1]);
            if(menuId == 4)
                menuNeedsClear = true;
        }
        handlingKey = false;
        if(menuId != 4)
            menuMusicOn = true;
        else
            menuMusicOn = false;
    }

    private void paintScreen() {
        if (clearPending) {
            fillClippedRect(0, 0, screenWidth, this.screenHeight, 5120883);
            clearPending = false;
        }
        if ((textViewRequest & 0x100) != 0) {
            drawLoadingIcon();
            textViewRequest |= 0x200;
            return;
        }
        if (handlingKey) {
            return;
        }
        if (menuItems == null && !textViewShown) {
            return;
        }
        setClipBox(0, 0, screenWidth, this.screenHeight);
        int height = this.screenHeight;
        redrawSoftKeys = true;
        if ((flags & 0x10000) != 65536 && menuNeedsClear) {
            if (menuId != 4) {
                fillClippedRect(0, 0, screenWidth, this.screenHeight, 5120883);
            }
            redrawSoftKeys = true;
            menuNeedsClear = false;
        }
        if (textViewShown) {
            fillClippedRect(0, 0, screenWidth, this.screenHeight, 5120883);
            drawSprite(200, 0, -20);
            int y = 0 + (textScrollSubPixel >> 8);
            int sourceY = textScrollOffset >> 8;
            int skip = this.scrollOffset;
            // the page image is drawn in strips of one line each, wrapping around its height
            for (int row = 0; row < visibleRows / cellSize + 1; row++) {
                int rowHeight;
                if ((rowHeight = visibleRows - y) > cellSize) {
                    rowHeight = cellSize;
                }
                if (skip >= 0) {
                    if (row == 0) {
                        currentGraphics.setClip(0, 80, screenWidth, rowHeight);
                    } else {
                        currentGraphics.setClip(0, y + 80, screenWidth, rowHeight);
                    }
                    currentGraphics.drawImage(backBuffer, 0, y - sourceY + 80, Graphics.TOP | Graphics.LEFT);
                } else {
                    skip++;
                }
                sourceY += cellSize;
                y += cellSize;
                if (sourceY >= visibleRows + cellSize) {
                    sourceY = 0;
                }
            }
            if (!autoScrolling) {
                setClipBox(0, 0, screenWidth, this.screenHeight);
                fillClippedRect(screenWidth - 4, 80, 3, visibleRows, 16711680);
                int barY = (visibleRows - 5) * this.scrollOffset / lineTotal + 80;
                int barHeight;
                if ((barHeight = (visibleRows - 5) * (visibleRows / cellSize) / lineTotal) > visibleRows - 5) {
                    barHeight = visibleRows - 5;
                }
                fillClippedRect(screenWidth - 3, barY + 2, 1, barHeight, 16777215);
                return;
            }
        } else {
            setClipBox(0, 0, screenWidth, height);
            if (menuId == 2 && !dialogOpen) {
                if ((entryFlags[menuStack[menuDepth]] < 0 || entryFlags[menuStack[menuDepth]] > unlockedLevel) && !capReached) {
                    entryFlags[menuStack[menuDepth]] = unlockedLevel;
                }
                int level = entryFlags[menuStack[menuDepth]];
                drawSprite(132, 0, 0);
                drawSprite(144, (screenWidth >> 1) - ((short) (resourceTable[145] >> 16) >> 1), 0);
                drawSprite(174, screenWidth >> 3, this.screenHeight / 5);
                drawSprite(178, screenWidth - (screenWidth >> 3) - 8, this.screenHeight / 5);
                int lastStar;
                if (capReached) {
                    lastStar = 15;
                } else {
                    lastStar = unlockedLevel;
                }
                for (int star = 0; star <= lastStar; star++) {
                    drawSprite(166, levelMarkerCoords[star << 1], levelMarkerCoords[(star << 1) + 1]);
                }
                drawSprite(170, levelMarkerCoords[level << 1], levelMarkerCoords[(level << 1) + 1]);
                menuFont.drawText(labels[menuTitleIds[menuId]], 0, labels[menuTitleIds[menuId]].length(), screenWidth / 2, this.screenHeight / 6, 1);
                menuFont.drawText(labels[menuItems[menuId][level << 2]], 0, labels[menuItems[menuId][level << 2]].length(), screenWidth / 2, this.screenHeight / 6 + 16, 1);
                if ((bonusFlags & 1 << level) != 0) {
                    int halfWidth = menuFont.measureWidth(labels[menuItems[menuId][level << 2]], 0, labels[menuItems[menuId][level << 2]].length()) >> 1;
                    drawSprite(718, (screenWidth >> 1) + halfWidth + 8, this.screenHeight / 6 + 18);
                }
                return;
            }
            if (titleArtLoaded) {
                setClipBox(0, 0, screenWidth, height);
                fillClippedRect(0, 0, screenWidth, this.screenHeight, 5120883);
                drawSprite(138, (screenWidth >> 1) - ((short) (resourceTable[139] >> 16) >> 1), 0);
                drawSprite(144, (screenWidth >> 1) - ((short) (resourceTable[145] >> 16) >> 1), 0);
                helpPanel.draw(32, 16, false);
                drawSprite(200, 0, 0);
            } else {
                setClipBox(0, 0, this.screenWidth, this.screenHeight);
                this.fillClippedRect(0, 0, this.screenWidth, this.screenHeight, 5120883);
            }
            if (dialogOpen) {
                int halfFrame = (short) (resourceTable[201] & 0xffff) >> 1;
                int boxX = screenWidth / 8;
                int boxY = this.screenHeight / 6 + halfFrame;
                int boxWidth = screenWidth - boxX - boxX;
                int boxHeight = this.screenHeight - boxY - boxY + halfFrame;
                int buttonY = this.screenHeight - boxY + halfFrame - cellSize - (cellSize >> 1);
                fillClippedRect(boxX - 4, boxY - 4, boxWidth + 4 + 4, boxHeight + 4 + 4, 6623092);
                fillClippedRect(boxX, boxY, boxWidth, boxHeight, 2555957);
                menuFont.setColor(16774769);
                menuFont.drawWrapped(messages[dialogMessage], 0, messages[dialogMessage].length(), boxWidth - 8, screenWidth / 2, boxY + 8, 1, 2);
                int buttonWidth = boxWidth / 3;
                if (buttonMode == 2) {
                    int centerX = screenWidth / 2;
                    fillClippedRect(centerX - buttonWidth / 2 - 1, buttonY - 1 - 1, buttonWidth + 1 + 1, cellSize + 1 + 1, 16774769);
                    fillClippedRect(centerX - buttonWidth / 2, buttonY - 1, buttonWidth, cellSize, 5120883);
                    menuFont.drawText(messages[19], 0, messages[19].length(), centerX, buttonY, 1);
                    return;
                }
                if (buttonMode == 1) {
                    fillClippedRect(boxX + buttonWidth / 2 - 1, buttonY - 1 - 1, buttonWidth + 1 + 1, cellSize + 1 + 1, 16774769);
                    fillClippedRect(boxX + buttonWidth / 2, buttonY - 1, buttonWidth, cellSize, 5120883);
                } else {
                    fillClippedRect(boxX + buttonWidth + buttonWidth / 2 - 1, buttonY - 1 - 1, buttonWidth + 1 + 1, cellSize + 1 + 1, 16774769);
                    fillClippedRect(boxX + buttonWidth + buttonWidth / 2, buttonY - 1, buttonWidth, cellSize, 5120883);
                }
                menuFont.drawText(messages[17], 0, messages[17].length(), boxX + buttonWidth, buttonY, 1);
                menuFont.drawText(messages[18], 0, messages[18].length(), boxX + buttonWidth + buttonWidth, buttonY, 1);
                return;
            }
            int titleWidth = menuFont.measureWidth(labels[menuTitleIds[menuId]], 0, labels[menuTitleIds[menuId]].length());
            fillClippedRect((screenWidth - titleWidth) / 2 - 5, 100 + cellSize, titleWidth + 10, 1, 16777215);
            menuFont.setColor(11063980);
            menuFont.drawText(labels[menuTitleIds[menuId]], 0, labels[menuTitleIds[menuId]].length(), screenWidth / 2, 100, 1);
            int y = 100 + (cellSize + 8);
            // menu entries take four ints each; the third one is non-zero for a visible entry
            int firstVisible;
            for (firstVisible = 0; menuItems[menuId][(firstVisible << 2) + 2] == 0; firstVisible++) {}
            if (this.firstShownItem < firstVisible) {
                this.firstShownItem = (short) firstVisible;
            }
            if (this.firstShownItem > entryFlags[menuStack[menuDepth]]) {
                this.firstShownItem = (short) entryFlags[menuStack[menuDepth]];
                firstVisible = this.firstShownItem;
            }
            if (this.firstShownItem < 0) {
                this.firstShownItem = 0;
                entryFlags[menuStack[menuDepth]] = 0;
            }
            int item = this.firstShownItem;
            if (menuId == 0 && Config.soundEnabled) {
                for (int row = this.menuScroll; row < this.menuRowsShown + this.menuScroll + 1; row++) {
                    if (menuSelection == row) {
                        int textWidth = menuFont.measureWidth(menuItemsWithBuy[row], 0, menuItemsWithBuy[row].length());
                        int left = (screenWidth - textWidth) / 2 - 5;
                        menuFont.setColor(highlightColor);
                        int wobble = elapsedTime / 128 & 3;
                        menuFont.drawText(")", 0, ")".length(), left - 6 - wobble, y, 0);
                        menuFont.drawText("(", 0, "(".length(), left + textWidth + 8 + wobble, y, 0);
                    } else {
                        menuFont.setColor(normalColor);
                    }
                    if (row == 1 && menuSelection != row) {
                        if (buyImage == null) {
                            try {
                                buyImage = Image.createImage("/buy.png");
                            } catch (IOException ex) {}
                        }
                        currentGraphics.setClip(0, 0, screenWidth, this.screenHeight);
                        currentGraphics.drawImage(buyImage, screenWidth / 2 - buyImage.getWidth() / 2 - 1, y + 4, Graphics.TOP | Graphics.LEFT);
                    } else {
                        menuFont.drawText(menuItemsWithBuy[row], 0, menuItemsWithBuy[row].length(), screenWidth / 2, y, 1);
                    }
                    y += cellSize;
                }
            } else if (menuId != 0) {
                for (int row = 0; row < this.menuRowsShown; row++) {
                    for (; item < itemCount && menuItems[menuId][(item << 2) + 2] == 0; item++) {}
                    if (item >= itemCount) {
                        break;
                    }
                    if (row == 0 && this.firstShownItem != firstVisible && (elapsedTime >> 8 & 1) != 0) {
                        // blinking up arrow: more entries above
                        int centerX = screenWidth / 2;
                        int arrowY = y - 4;
                        int arrowX = centerX;
                        currentGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        currentGraphics.setColor(255, 255, 255);
                        currentGraphics.drawLine(arrowX, arrowY + 2, arrowX + 4, arrowY + 2);
                        currentGraphics.drawLine(arrowX + 1, arrowY + 1, arrowX + 3, arrowY + 1);
                        currentGraphics.drawLine(arrowX + 2, arrowY, arrowX + 2, arrowY);
                    }
                    if (menuItems[menuId][(item << 2) + 2] != 0) {
                        if (item == entryFlags[menuStack[menuDepth]]) {
                            int textWidth = menuFont.measureWidth(labels[menuItems[menuId][item << 2]], 0, labels[menuItems[menuId][item << 2]].length());
                            int left = (screenWidth - textWidth) / 2 - 5;
                            menuFont.setColor(highlightColor);
                            int wobble = elapsedTime / 128 & 3;
                            menuFont.drawText(")", 0, ")".length(), left - 6 - wobble, y, 0);
                            menuFont.drawText("(", 0, "(".length(), left + textWidth + 8 + wobble, y, 0);
                        } else {
                            menuFont.setColor(normalColor);
                        }
                        menuFont.drawText(labels[menuItems[menuId][item << 2]], 0, labels[menuItems[menuId][item << 2]].length(), screenWidth / 2, y, 1);
                        y += cellSize;
                        item++;
                    }
                }
            } else {
                for (int row = this.menuScroll; row < this.menuRowsShown + this.menuScroll + 1; row++) {
                    if (menuSelection == row) {
                        int textWidth = menuFont.measureWidth(fullMenuItems[row], 0, fullMenuItems[row].length());
                        int left = (screenWidth - textWidth) / 2 - 5;
                        menuFont.setColor(highlightColor);
                        int wobble = elapsedTime / 128 & 3;
                        menuFont.drawText(")", 0, ")".length(), left - 6 - wobble, y, 0);
                        menuFont.drawText("(", 0, "(".length(), left + textWidth + 8 + wobble, y, 0);
                    } else {
                        menuFont.setColor(normalColor);
                    }
                    menuFont.drawText(fullMenuItems[row], 0, fullMenuItems[row].length(), screenWidth / 2, y, 1);
                    y += cellSize;
                }
            }
            int hasMore = 0;
            int remaining = 0;
            for (int next = this.firstShownItem; next < itemCount; next++) {
                if (menuItems[menuId][(next << 2) + 2] != 0) {
                    remaining++;
                }
            }
            if (remaining > this.menuRowsShown) {
                hasMore = 1;
            }
            if (hasMore != 0 && (elapsedTime >> 8 & 1) == 1) {
                // blinking down arrow: more entries below
                int centerX = screenWidth / 2;
                int arrowY = y;
                int arrowX = centerX;
                currentGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.drawLine(arrowX, arrowY, arrowX + 4, arrowY);
                currentGraphics.drawLine(arrowX + 1, arrowY + 1, arrowX + 3, arrowY + 1);
                currentGraphics.drawLine(arrowX + 2, arrowY + 2, arrowX + 2, arrowY + 2);
            }
        }
    }

    private void releaseResultsScreen() {
        releaseImage(718);
        releaseSound(858);
        releaseSound(855);
        if (targetItemAnim != null) {
            int index = 33 + currentLevel / 4 - 30;
            releaseLayer(itemAnimIds[index]);
            targetItemAnim = null;
        }
        if (menuFont != null) {
            menuFont.release();
        }
        menuFont = null;
        releaseImage(138);
        releaseImage(144);
        freeMemory();
    }

    // scales value by the time passed since startTime, in thousandths
    private int countUp(int value, int startTime) {
        if (value == 0) {
            return 0;
        }
        return (phaseTimer - startTime) * value / 1000;
    }

    private void paintResults() {
        if (endTimer > 1) {
            drawLoadingIcon();
            return;
        }
        currentGraphics.setClip(0, 0, screenWidth, visibleRows);
        drawSprite(138, (screenWidth >> 1) - ((short) (resourceTable[139] >> 16) >> 1), 0);
        drawSprite(144, (screenWidth >> 1) - ((short) (resourceTable[145] >> 16) >> 1), 0);
        if (endTimer > 0) {
            menuFont.setColor(16774769);
            if (!forceTransition && hintsEnabled) {
                menuFont.setColor(16774769);
                menuFont.drawWrapped(messages[hintLevel], 0, messages[hintLevel].length(), screenWidth - 50, screenWidth / 2, screenHeight / 3, 1, 2);
            }
            redrawSoftKeys = endTimer == 1;
            return;
        }
        if (levelPhase != '\0') {
            menuFont.setColor(16774769);
            int top;
            int y = (top = screenHeight / 4) + top / 2;
            if (levelPhase == '\u0001') {
                if (playedLevel == 16) {
                    menuFont.drawText(messages[23], 0, messages[23].length(), screenWidth / 2, top, 9);
                } else if ((achievements & 1) == 1) {
                    menuFont.drawText(messages[24], 0, messages[24].length(), screenWidth / 2, top, 9);
                } else {
                    menuFont.drawText(messages[25], 0, messages[25].length(), screenWidth / 2, top, 9);
                }
                int time = finishTime;
                int shownScore = levelScore;
                int shownProgress = this.distanceTravelled;
                int bonuses = targetItemCount;
                // the values count up one after another, a second each
                if (phaseTimer < 2000) {
                    time = countUp(time, 1000);
                } else if (phaseTimer < 3000) {
                    if (playedLevel != 16) {
                        // counted in decimal, then packed again
                        shownScore = decimalToHex(countUp(hexToDecimal(shownScore), 2000));
                    }
                } else if (phaseTimer < 4000) {
                    shownProgress = countUp(shownProgress, 3000);
                } else if (phaseTimer < 5000) {
                    bonuses = countUp(bonuses, 4000);
                }
                int minutes = time / 1000 / 60;
                int seconds = time / 1000 % 60;
                if (playedLevel != 16) {
                    menuFont.drawText(messages[26], 0, messages[26].length(), (screenWidth >> 3) + 1, y, 8);
                    if (phaseTimer > 1000) {
                        if (seconds < 10) {
                            menuFont.drawText(new StringBuffer().append("").append(minutes).append(":0").append(seconds).toString(), 0,
                                    new StringBuffer().append("").append(minutes).append(":0").append(seconds).toString().length(),
                                    screenWidth - (screenWidth >> 3) - 1, y, 10);
                        } else {
                            menuFont.drawText(new StringBuffer().append("").append(minutes).append(":").append(seconds).toString(), 0,
                                    new StringBuffer().append("").append(minutes).append(":").append(seconds).toString().length(),
                                    screenWidth - (screenWidth >> 3) - 1, y, 10);
                        }
                    }
                }
                y += 19;
                menuFont.drawText(messages[27], 0, messages[27].length(), (screenWidth >> 3) + 1, y, 8);
                if (phaseTimer > 2000) {
                    String text;
                    if (playedLevel % 4 == 3) {
                        text = new StringBuffer().append("").append(hexToDecimal(shownScore)).toString();
                    } else {
                        text = new StringBuffer().append("").append(hexToDecimal(shownScore)).append("/").append(hexToDecimal(scoreGoals[resultLevel])).toString();
                    }
                    menuFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1 + 3, y, 10);
                }
                y += 19;
                menuFont.drawText(messages[28], 0, messages[28].length(), (screenWidth >> 3) + 1, y, 8);
                if (phaseTimer > 3000) {
                    String text;
                    if (playedLevel % 4 == 3) {
                        text = new StringBuffer().append("").append(shownProgress).toString();
                    } else {
                        int percent;
                        if ((percent = shownProgress * 100 / (levelLength >> 6)) > 100) {
                            percent = 100;
                        }
                        String percentText = new StringBuffer().append("").append(percent).toString();
                        text = new StringBuffer().append(percentText).append("%").toString();
                    }
                    menuFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                }
                y += 19;
                if (playedLevel != 16 && playedLevel % 4 != 3) {
                    menuFont.drawText(messages[29], 0, messages[29].length(), (screenWidth >> 3) + 1, y, 8);
                    if (phaseTimer > 4000) {
                        String text = new StringBuffer().append("").append(bonuses).append("/").append(6).toString();
                        menuFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                    }
                    y += 19;
                    y += 19;
                    menuFont.drawText(messages[30], 0, messages[30].length(), (screenWidth >> 3) + 1, y, 8);
                    if (phaseTimer > 6000) {
                        if (currentLevel == 16) {
                            menuFont.drawText(messages[17], 0, messages[17].length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                        } else {
                            menuFont.drawText(messages[18], 0, messages[18].length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                        }
                    }
                }
                if (phaseTimer > 7000) {
                    y += 19;
                    y += 19;
                    if ((achievements & 8) == 8) {
                        menuFont.setColor(11063980);
                        menuFont.drawText(messages[32], 0, messages[32].length(), screenWidth / 2 + 1, y + 1, 9);
                        if ((phaseTimer & 0x200) == 0) {
                            menuFont.setColor(16774769);
                            menuFont.drawText(messages[32], 0, messages[32].length(), screenWidth / 2, y, 9);
                        }
                    } else {
                        menuFont.drawText(messages[31], 0, messages[31].length(), (screenWidth >> 3) - 5, y, 8);
                        String text = new StringBuffer().append("").append(hexToDecimal(bestScores[resultLevel])).toString();
                        menuFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) + 5, y, 10);
                    }
                }
            } else if (levelPhase == '\u0004') {
                if ((achievements & 1) == 1) {
                    menuFont.drawText(messages[33], 0, messages[33].length(), screenWidth / 2, top, 9);
                    int shownScore = levelScore;
                    if (phaseTimer >= 3000 && phaseTimer < 4000) {
                        shownScore = decimalToHex(countUp(hexToDecimal(shownScore) / 2, 2000));
                    }
                    if (phaseTimer > 1000) {
                        menuFont.drawText(messages[27], 0, messages[27].length(), (screenWidth >> 3) + 1, y, 8);
                        String text = new StringBuffer().append("").append(hexToDecimal(levelScore) / 2).toString();
                        menuFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                    }
                    y += 19;
                    y += 19;
                    if (phaseTimer > 2000) {
                        menuFont.drawText(messages[34], 0, messages[34].length(), screenWidth / 2, y, 9);
                    }
                    y += 19;
                    y += 19;
                    if (phaseTimer > 3000) {
                        String text = new StringBuffer().append("").append(hexToDecimal(shownScore)).toString();
                        menuFont.drawText(text, 0, text.length(), screenWidth / 2, y, 9);
                    }
                    drawSprite(718, (screenWidth >> 1) - ((short) (resourceTable[719] >> 16) >> 1), screenHeight - (screenHeight >> 2));
                } else {
                    menuFont.drawText(messages[35], 0, messages[35].length(), screenWidth / 2, top, 9);
                }
            } else if (levelPhase == '\u0003') {
                menuFont.drawText(messages[36], 0, messages[36].length(), screenWidth / 2, top, 9);
                menuFont.drawText(messages[37], 0, messages[37].length(), screenWidth / 2, y, 9);
            } else {
                int world = currentLevel / 4;
                int stage = currentLevel % 4;
                stage++;
                menuFont.drawText(new StringBuffer().append(messages[world + 43]).append(" ").append(messages[41]).toString(), 0,
                        new StringBuffer().append(messages[world + 43]).append(" ").append(messages[41]).toString().length(),
                        screenWidth / 2, top, 9);
                top += 19;
                menuFont.drawText(new StringBuffer().append(messages[42]).append(" ").append(stage).toString(), 0,
                        new StringBuffer().append(messages[42]).append(" ").append(stage).toString().length(), screenWidth / 2, top, 9);
                y += 38;
                menuFont.drawText(messages[38], 0, messages[38].length(), screenWidth / 2, y, 9);
                y += 38;
                menuFont.drawText(messages[27], 0, messages[27].length(), (screenWidth >> 3) + 1, y, 8);
                String text = new StringBuffer().append("").append(hexToDecimal(scoreGoals[currentLevel])).toString();
                menuFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                y += 19;
                y += 9;
                menuFont.drawText(messages[39], 0, messages[39].length(), (screenWidth >> 3) + 1, y, 8);
                String countText = new StringBuffer().append("").append(targetItemGoals[currentLevel]).toString();
                String label = new StringBuffer().append(countText).append("x").toString();
                int iconX = screenWidth - (screenWidth >> 3) - 1 - ((short) (resourceTable[603] >> 16) >> 1);
                menuFont.drawText(label, 0, label.length(), iconX - ((short) (resourceTable[603] >> 16) >> 1), y, 10);
                if (targetItemAnim != null) {
                    targetItemAnim.draw(iconX, y, false);
                }
            }
            redrawSoftKeys = true;
        }
    }

    private void startTransition() {
        transitionStarted = true;
        skipTransition = false;
        softKeysChanged = false;
        flags |= 32768;
        cellW = screenWidth / 8;
        cellH = screenHeight / 8;
        if ((cellW & 0x1) == 1) {
            cellW++;
        }
        if ((cellH & 0x1) == 1) {
            cellH++;
        }
        halfCellW = cellW / 2;
        halfCellH = cellH / 2;
        halfCellMax = halfCellW > halfCellH ? halfCellW : halfCellH;
        cols = screenWidth / cellW + (screenWidth % cellW == 0 ? 0 : 1);
        rows = screenHeight / cellH + (screenHeight % cellH == 0 ? 0 : 1);
        cellRadius = new int[cellCount = cols * rows];
        // Start offsets grow towards the middle cell from both ends
        for (int idx = 0; idx <= cellCount / 2; idx++) {
            cellRadius[idx] = -(idx << 1 << 8);
        }
        for (int idx = cellCount - 1; idx > cellCount / 2; idx--) {
            cellRadius[idx] = -(cellCount - idx << 1 << 8);
        }
        transitionFinished = false;
    }

    private void moveCamera(int step) {
        prevCameraX = cameraX2;
        int dx = step * (cameraTargetX - cameraX2);
        if (Math.abs(cameraTargetX - cameraX2) << 8 < Math.abs(dx)) {
            dx = cameraTargetX - cameraX2 << 8;
        }
        int dy = step * (cameraTargetY - cameraY);
        if (Math.abs(cameraTargetY - cameraY) << 8 < Math.abs(dy)) {
            dy = cameraTargetY - cameraY << 8;
        }
        int moveX;
        int moveY;
        if (actors[0].phase == 0) {
            moveX = dx >> 8;
            moveY = dy >> 8;
        } else {
            moveX = dx >> 7;
            moveY = dy >> 9;
        }
        if (moveY > 3840) {
            moveY = 3840;
        }
        if (moveY < -3840) {
            moveY = -3840;
        }
        if (moveX < 0) {
            if (cameraX2 - Math.abs(moveX) < 0) {
                moveX = 0 - cameraX2;
            }
            int absMove = Math.abs(moveX);
            cameraX2 -= absMove;
            this.velX0 += absMove;
            this.velX1 -= absMove;
            this.velX2 -= absMove;
            if (this.posX < this.mapW << 8) {
                this.posX += absMove;
            }
            if (this.velX2 >> 8 <= 0) {
                int amount = -this.velX2;
                this.velX0 = amount;
                this.velX1 = (this.mapW << 8) - amount;
                this.velX2 = (this.mapW + 16 << 8) - amount;
                this.posX = amount;
            }
        } else if (moveX > 0) {
            int amount = moveX;
            cameraX2 += amount;
            this.velX0 -= amount;
            this.velX1 += amount;
            this.velX2 += amount;
            if (this.velX1 >> 8 > 0) {
                this.posX = (this.mapW << 8) - this.velX1;
                if (this.posX >> 8 <= -16) {
                    int offset = -(this.posX + 4096);
                    this.velX0 = (this.mapW << 8) - offset;
                    this.velX1 = offset;
                    this.velX2 = offset + 4096;
                    this.posX = (this.mapW << 8) - offset;
                }
            }
        }
        if (moveY < 0) {
            if (cameraY - Math.abs(moveY) >> 8 >= 0) {
                int absMove = Math.abs(moveY);
                cameraY -= absMove;
                this.posY0 += absMove;
                this.posY1 -= absMove;
                this.posY2 -= absMove;
                if (this.posY3 < this.gridRows << 12) {
                    this.posY3 += absMove;
                }
                if (this.posY2 >> 8 <= 0) {
                    int amount = -this.posY2;
                    this.posY0 = amount;
                    this.posY1 = (this.gridRows << 12) - amount;
                    this.posY2 = (this.gridRows + 1 << 12) - amount;
                    this.posY3 = amount;
                }
            }
        } else if (moveY > 0) {
            if ((cameraY + moveY) + (screenHeight - 16 << 8) >= mapH << 12) {
                moveY = (mapH << 12) - cameraY - (screenHeight - 16 << 8);
            }
            int amount = moveY;
            cameraY += amount;
            this.posY0 -= amount;
            this.posY1 += amount;
            this.posY2 += amount;
            if (this.posY1 >> 8 > 0) {
                this.posY3 = (this.gridRows << 12) - this.posY1;
                if (this.posY3 >> 8 <= -16) {
                    int offset = -(this.posY3 + 4096);
                    this.posY0 = (this.gridRows << 12) - offset;
                    this.posY1 = offset;
                    this.posY2 = offset + 4096;
                    this.posY3 = (this.gridRows << 12) - offset;
                }
            }
        }
    }

    private void resetCamera(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        this.cameraX2 = x;
        this.cameraY = y;
        cameraTargetX = x;
        cameraTargetY = y;
        gridRows = gridH;
        gridCols = colsPerScreen;
        velX0 = gridCols + 1 << 12;
        velX1 = -4096;
        velX2 = 0;
        posX = gridCols << 12;
        posY0 = gridRows + 1 << 12;
        posY1 = -4096;
        posY2 = 0;
        posY3 = gridRows << 12;
    }

    private void createBackBuffer() {
        backBuffer = Image.createImage((colsPerScreen << 4) + 16, (gridH << 4) + 16);
        graphics = backBuffer.getGraphics();
    }

    private void releaseBuffer() {
        currentGraphics = null;
        graphics = null;
        backBuffer = null;
    }

    private int readHeader(int i) {
        try {
            loadChunk(i);
            short ref = (short) (resourceTable[i + 1] & 0xffff);
            short chunk = (short) (resourceTable[ref] >> 16);
            dataReadPos = resourceTable[i];
            return chunk;
        } catch (Exception e1) {
            e1.printStackTrace();
            return -1;
        }
    }

    private short readByte(int i) {
        int value;
        if ((value = chunks[i][dataReadPos]) < 0) {
            value += 256;
        }
        dataReadPos++;
        return (short) value;
    }

    // Reads a little-endian 16-bit value
    private short readShort(int i) {
        int lo = chunks[i][dataReadPos];
        int hi = chunks[i][dataReadPos + 1];
        if (lo < 0) {
            lo += 256;
        }
        if (hi < 0) {
            hi += 256;
        }
        dataReadPos += 2;
        return (short) (lo & 0xff | (hi & 0xff) << 8);
    }

    private void loadLevelData(int i) {
        int chunk = -1;
        if (i > -1) {
            chunk = readHeader(i);
        }
        int comboSlot = playedLevel - playedLevel / 4;
        int rowCount;
        int colCount;
        short[][] codeRows;
        short[][][] pairRows;
        if (currentLevel == 16) {
            if (comboSlot > 11) {
                comboSlot = 11;
            }
            rowCount = 12;
            colCount = 199;
            this.bonusCodes = new short[12][199];
            this.bonusPairs = new short[12][199][2];
            codeRows = this.bonusCodes;
            pairRows = this.bonusPairs;
        } else {
            if (currentLevel % 4 == 3) {
                heights = new short[1][4];
                animFrames = new short[1][4][2];
                return;
            }
            rowCount = 3;
            colCount = 206;
            codes = new short[3][206];
            codePairs = new short[3][206][2];
            codeRows = codes;
            pairRows = codePairs;
        }
        itemKindMask = 0;
        levelLength = 0;
        for (int row = 0; row < rowCount; row++) {
            int skip = 0;
            for (int col = 0; col < colCount; col++) {
                if (skip == 0) {
                    codeRows[row][col] = readByte(chunk);
                    if (codeRows[row][col] != 254) {
                        pairRows[row][col][0] = readShort(chunk);
                        pairRows[row][col][1] = readShort(chunk);
                    } else {
                        skip = 1;
                    }
                }
                if (skip == 1) {
                    if (col == colCount - 1) {
                        codeRows[row][col] = readByte(chunk);
                        pairRows[row][col][0] = readShort(chunk);
                        pairRows[row][col][1] = readShort(chunk);
                    } else {
                        codeRows[row][col] = 255;
                        pairRows[row][col][0] = -1;
                        pairRows[row][col][1] = -1;
                    }
                }
                if (col == colCount - 1) {
                    if (currentLevel == 16) {
                        for (int slot = 0; slot < 9; slot++) {
                            if (slots[comboSlot][slot] == row) {
                                levelLength += pairRows[row][col][1];
                            }
                        }
                    } else {
                        levelLength += pairRows[row][col][1];
                    }
                }
                if (codeRows[row][col] < 21) {
                    itemKindMask |= 1 << codeRows[row][col];
                }
            }
        }
        if (currentLevel == 16) {
            levelLength += screenWidth * 9;
        }
        int index = i;
        this.releaseChunk(index);
    }

    private void loadLevelSprites() {
        for (int idx = 0; idx < playerAnimIds.length; idx++) {
            retainLayer(playerAnimIds[idx], true);
        }
        for (int idx = 0; idx < 21; idx++) {
            if ((itemKindMask & 1 << idx) != 0) {
                retainLayer(itemAnimIds[idx], false);
                retainLayer(itemEndAnimIds[idx], false);
            }
        }
        retainImage(828, false);
        int stage = currentLevel / 4;
        if (stageIcons[stage] >= 0) {
            retainImage(stageIcons[stage], false);
        }
        for (int idx = 0; idx < digitSpriteIds.length; idx++) {
            retainImage(digitSpriteIds[idx], false);
        }
        if (currentLevel != 16) {
            retainImage(732, false);
        }
        retainLayer(1358, false);
        if (healthBarAnim == null) {
            healthBarAnim = new FrameAnimator(this);
        }
        healthBarAnim.reset();
        healthBarAnim.start(1358, true, false);
        levelSpritesLoaded = true;
        createBackBuffer();
    }

    private void unloadLevelSprites() {
        releaseBuffer();
        if (levelSpritesLoaded) {
            healthBarAnim = null;
            releaseLayer(1358);
            if (currentLevel != 16) {
                releaseImage(732);
            }
            for (int idx = 0; idx < digitSpriteIds.length; idx++) {
                releaseImage(digitSpriteIds[idx]);
            }
            int stage = currentLevel / 4;
            if (stageIcons[stage] >= 0) {
                releaseImage(stageIcons[stage]);
            }
            releaseImage(828);
            for (int idx = 0; idx < 21; idx++) {
                if ((itemKindMask & 1 << idx) != 0) {
                    releaseLayer(itemEndAnimIds[idx]);
                    releaseLayer(itemAnimIds[idx]);
                }
            }
            for (int idx = 0; idx < playerAnimIds.length; idx++) {
                releaseLayer(playerAnimIds[idx]);
            }
            levelSpritesLoaded = false;
        }
    }

    private void unloadLevel(boolean z) {
        if (!inGame) {
            return;
        }
        if (font != null) {
            font.release();
        }
        unloadLevelSprites();
        int stage = currentLevel / 4;
        this.releaseImage(this.farLayerImages[stage]);
        this.releaseImage(this.midLayerImages[stage]);
        this.releaseImage(this.nearLayerImages[stage]);
        this.releaseImage(this.skyImages[stage]);
        this.codes = null;
        this.heights = null;
        this.bonusCodes = null;
        this.codePairs = null;
        this.animFrames = null;
        this.bonusPairs = null;
        actorCount = 1;
        for (int idx = 0; idx < actors.length; idx++) {
            actors[idx] = null;
        }
        for (int idx = 0; idx < effects.length; idx++) {
            effects[idx] = null;
        }
        for (int idx = 0; idx < 1; idx++) {
            textTables[0] = null;
        }
        board = null;
        inGame = false;
    }

    final void updateProgress(boolean z) {
        actors[0].state = 16;
        finishTime = playTime;
        if (this.currentLevel % 4 == 3) {
            z = true;
            levelScore = decimalToHex(distanceTravelled * 3);
        }
        if (z) {
            distanceTravelled = levelLength >> 6;
        }
        if (levelScore < scoreGoals[this.currentLevel]) {
            z = false;
        }
        if (z) {
            achievements |= 1;
            if ((achievements & 0x1) == 1 && resultLevel >= unlockedLevel) {
                achievements |= 2;
            }
            if (targetItemCount >= targetItemGoals[this.currentLevel]) {
                achievements |= 4;
            }
            byte level = this.currentLevel;
            if (this.currentLevel == 16) {
                level = playedLevel;
            }
            if (levelScore > bestScores[level]) {
                achievements |= 8;
            }
            int next;
            if ((next = this.currentLevel + 1) % 4 == 3) {
                next++;
            }
            if (next > unlockedLevel && next <= 15 && !capReached && !Config.soundEnabled) {
                unlockedLevel = next;
            }
            saveSettings();
        }
    }

    private void applyEventFlags() {
        if (eventCode != 1 && eventCode != 11 && eventCode != 5) {
            if (eventCode == 2) {
                actors[0].diving = true;
            } else if (eventCode == 3) {
                if (currentLevel != 16 && actors[0].state != 8192 && actors[0].state != 33554436) {
                    actors[0].state |= 8193;
                }
            }
            return;
        }
        actors[0].thrustPending = true;
    }

    private void updateCamera() {
        int offsetX;
        if (actors[0].phase != 0) {
            offsetX = screenWidth >> 2;
        } else {
            offsetX = screenWidth / 2 - 8;
        }
        int targetX = actors[0].posX + (offsetX << 8);
        int targetY = actors[0].posY - 5120;
        if (actors[0].phase != 0) {
            short s = (short) (resourceTable[actors[0].animation.frameList] >> 16);
            int mode = actors[0].animation.currentFrame / (s >> 3);
            int halfH = screenHeight << 8 >> 1;
            int thirdW = (screenWidth << 8) / 3;
            switch (mode) {
                case 0:
                    targetY -= halfH >> 2;
                    break;
                case 1:
                    targetY -= halfH >> 1;
                    break;
                case 2:
                    targetY -= halfH - (halfH >> 2);
                    break;
                case 3:
                    targetY -= halfH;
                    break;
                case 4:
                    targetX -= thirdW >> 1;
                    targetY -= halfH - (halfH >> 2);
                    break;
                case 5:
                    targetX -= thirdW;
                    targetY -= halfH >> 1;
                    break;
                case 6:
                    targetX -= thirdW >> 1;
                    targetY -= halfH >> 2;
                    break;
                case 7:
                    targetX -= thirdW >> 1;
                    targetY -= halfH >> 2;
                    break;
                default:
                    break;
            }
        }
        if (targetY > cameraMaxY) {
            targetY = cameraMaxY;
        }
        int camX = targetX - (this.colsPerScreen << 4 << 8) / 2;
        int cameraTopY = targetY - (this.gridH << 4 << 8) / 2;
        if (Math.abs(camX - this.cameraTargetX) > 512) {
            this.cameraTargetX = camX;
        }
        if (Math.abs(cameraTopY - this.cameraTargetY) > 512) {
            this.cameraTargetY = cameraTopY;
        }
    }

    private void paintFrame() {
        if (playState < -1) {
            if (playState == -2) {
                actors[0].moving = true;
            }
            return;
        }
        if (playState != -1) {
            fillClippedRect(0, 0, screenWidth, screenHeight, 5120883);
            drawLoadingIcon();
            return;
        }
        int baseY;
        int rowY = (baseY = this.cameraY >> 8) + (this.screenHeight >> 1);
        int scrollTop = ((this.groundY >> 8) - (this.nearLayerHeight >> 1) + this.midLayerHeight - this.farLayerHeight - rowY << 3);
        int dropY;
        if ((dropY = this.cameraX2 - this.prevCameraX) < 0 && actors[0].phase == 0) {
            dropY = 0;
        }
        this.nearLayerStep = dropY >> 8;
        this.nearLayerScroll += this.nearLayerStep;
        if (this.nearLayerScroll > this.nearLayerWidth << 4) {
            this.nearLayerScroll -= this.nearLayerWidth << 4;
        }
        this.farLayerStep = (dropY << 4) / 1800;
        this.farLayerScroll += this.farLayerStep;
        if (this.farLayerScroll > this.farLayerWidth << 4) {
            this.farLayerScroll -= this.farLayerWidth << 4;
        }
        this.midLayerStep = (dropY << 4) / 8600;
        this.midLayerScroll += this.midLayerStep;
        if (this.nearLayerScroll > this.nearLayerWidth << 4) {
            this.nearLayerScroll -= this.nearLayerWidth << 4;
        }
        int bandIdx = 0;
        this.skyShiftY = scrollTop / 12;
        // Sky bands drawn bottom-up, the last color repeats
        for (int y = (this.groundY >> 8) - (this.nearLayerHeight >> 1) + this.midLayerHeight - this.farLayerHeight - this.skyImageHeight + (this.nearLayerHeight >> 1) + 8 - this.skyBandHeight - baseY - this.skyShiftY; y > -this.skyBandHeight; y -= this.skyBandHeight) {
            if (bandIdx >= 8) {
                bandIdx = 7;
            }
            if (y < this.screenHeight) {
                this.fillClippedRect(0, y, this.screenWidth, this.skyBandHeight, this.colorRamp[bandIdx]);
            }
            bandIdx++;
        }
        this.drawSprite(this.skyImages[this.worldIndex], 0, (this.groundY >> 8) - (this.nearLayerHeight >> 1) + this.midLayerHeight - this.farLayerHeight - this.skyImageHeight + (this.nearLayerHeight >> 1) + 8 - baseY - this.skyShiftY);
        this.layerShiftY = 0;
        this.layerShiftY = scrollTop / 14;
        for (int x = -(this.farLayerScroll >> 4); x < this.screenWidth; x += this.farLayerWidth) {
            this.drawSprite(this.farLayerImages[this.worldIndex], x, (this.groundY >> 8) - (this.nearLayerHeight >> 1) + this.midLayerHeight - this.farLayerHeight - baseY - this.layerShiftY);
        }
        for (int x = -this.midLayerScroll; x < this.screenWidth; x += this.midLayerWidth) {
            this.drawSprite(this.midLayerImages[this.worldIndex], x, (this.groundY >> 8) - (this.nearLayerHeight >> 1) + this.midLayerHeight - baseY - this.layerShiftY);
        }
        for (int idx = 0; idx < effects.length; idx++) {
            if (effects[idx].active) {
                effects[idx].draw();
            }
        }
        for (int idx = actorCount - 1; idx >= 0; idx--) {
            if (actors[idx].active) {
                actors[idx].draw();
            }
        }
        for (int x = -nearLayerScroll; x < this.screenWidth; x += this.nearLayerWidth) {
            this.drawSprite(this.nearLayerImages[this.worldIndex], x, (this.groundY >> 8) - (this.nearLayerHeight >> 1) - (this.cameraY >> 8));
        }
        if (currentLevel != 16) {
            int barUnit = (this.screenWidth << 14) / 165000;
            int colorA;
            int colorB;
            if (this.healthFlash < 0) {
                colorA = 16728128;
                colorB = 13647936;
            } else if (this.healthFlash > 0) {
                colorA = 16777078;
                colorB = 16775506;
            } else {
                colorA = 16772686;
                colorB = 16765226;
            }
            int barMaxWidth = barUnit * 165000 >> 15;
            this.fillClippedRect(this.screenWidth - 5 - barMaxWidth, 3, barMaxWidth + 2, 15, 0);
            int barFillWidth = (actors[0].health * barUnit) >> 15;
            this.fillClippedRect(this.screenWidth - 4 - barMaxWidth, 4, barFillWidth, 6, colorA);
            this.fillClippedRect(this.screenWidth - 4 - barMaxWidth, 10, barFillWidth, 6, colorB);
            if (this.healthFlash != 0) {
                if (actors[0].health > 0) {
                    this.healthBarAnim.draw(this.screenWidth - 4 - barMaxWidth + barFillWidth, 8, false);
                }
            }
        }
        if (this.prevTargetItemCount < this.targetItemGoals[this.currentLevel] && this.targetItemCount >= this.targetItemGoals[this.currentLevel]) {
            this.showMessage(messages[40], 3000);
        }
        this.prevTargetItemCount = this.targetItemCount;
        int digitVal = this.levelScore;
        int digitX = 76;
        // Six decimal digits, 4 bits each, drawn right to left
        for (int d = 0; d < 6; d++) {
            int digit = digitVal & 0xf;
            digitVal >>= 4;
            this.drawSprite(this.digitSpriteIds[digit], digitX, 5);
            digitX -= 12;
        }
        int iconX = 8;
        for (int k = 0; k < this.extraLives; k++) {
            this.drawSprite(732, iconX, this.screenHeight - (short) (this.resourceTable[733] & 0xffff) - 3);
            iconX += 20;
        }
        this.redrawSoftKeys = true;
        if (this.messageTimer > 0) {
            int barY = this.screenHeight - (this.screenHeight >> 3);
            int textH = this.font.getLineHeight();
            this.fillClippedRect(0, barY - textH - 3, this.screenWidth, textH + 3 + 3, 6623092);
            this.fillClippedRect(0, barY - textH, this.screenWidth, textH, 2555957);
            if (((this.messageTimer & 0x1ff) < 256 || this.messageTimer < 1000) && this.message != null) {
                this.font.drawText(this.message, 0, this.message.length(), this.screenWidth >> 1, barY, 9);
            }
        }
    }

    private void showMessage(String text, int time) {
        this.message = text;
        messageTimer = time;
    }

    private void stopGame() {
        if (menuFont != null) {
            menuFont.release();
        }
        if (inGame) {
            try {
                unloadLevel(true);
            } catch (Exception e1) {}
            stopMusic();
        }
    }

    private void stopMusic() {
        stopSound(-1);
        releaseSound(867);
    }

    private void updateMusicLoop(int elapsed, int music) {
        if (soundEnabled) {
            musicTime += elapsed;
            if (soundEnabled && musicTime > 37000) {
                stopSound(-1);
                restartSound(music);
                musicTime = 0;
            }
        }
    }

    public GameCanvas(AppMain appMain) {
        this.leftSoftKey = 0;
        this.rightSoftKey = 0;
        this.soundSlots = new CacheEntry[11];
        this.appMain = appMain;
        this.initializing = false;
        this.setFullScreenMode(true);
    }

    private void drawLoadingIcon() {
        try {
            this.retainImage(736, false);
            this.drawSprite(736, (this.screenWidth >> 1) - 8, (this.screenHeight >> 1) - 12);
            this.releaseImage(736);
        } catch (Exception e) {
        }
    }

    public final synchronized void showNotify() {
        this.musicTime = 37000;
        this.halted = false;
        this.softKeysChanged = true;
        this.lastFrameTime = System.currentTimeMillis();
        this.visibilityChanged(true);
        this.run();
        if (this.repainted) {
            this.repainted = false;
            this.repaint();
        }
    }

    public final synchronized void hideNotify() {
        if (this.repainted) {
            this.repainted = false;
            this.repaint();
        }
        this.visibilityChanged(false);
        this.halted = true;
        this.stopSound(-1);
    }

    final synchronized void releaseResources() {
        EventHooks.onShutdown();
        this.shutdown();
        System.currentTimeMillis();
    }

    private void openPauseMenu() throws IOException {
        this.stopSound(-1);
        this.unloadLevelSprites();
        this.clockRunning = true;
        this.flags = 4104;
        this.softKeysChanged = true;

        try {
            this.loadMenus();
        } catch (Exception e) {
            this.flags = 8192;
            e.printStackTrace();
            throw e;
        }
    }

    private void visibilityChanged(boolean shown) {
        if (!shown && (this.flags & 0x2000) != 0) {
            try {
                if ((this.flags & 0x2000) != 0) {
                    try {
                        this.openPauseMenu();
                    } catch (Exception e) {
                    }
                }

                if ((this.flags & 0x10000) != 0) {
                    try {
                        this.stopSound(-1);
                    } catch (Exception e) {
                    }
                }

                this.requestRepaint();
                this.musicTime = 37000;
            } catch (Exception e) {
                this.shutdown();
                this.appMain.notifyDestroyed();
                return;
            }
        }

        this.menuNeedsClear = true;
    }

    private void changeState(int newState) {
        this.clearPending = true;
        if ((this.flags & 0x1008) != 4104) {
            this.releaseStateResources();
        }

        System.gc();
        this.flags = newState;
        this.loadStateResources();
    }

    // Releases what the current state loaded before another state takes over.
    private void releaseStateResources() {
        if ((this.flags & 0x2000) != 0) {
            this.stopGame();
            return;
        }
        if ((this.flags & 0x1000) != 0) {
            this.unloadMenus();
            return;
        }
        if ((this.flags & 0x4000) != 0) {
            this.releaseImage(188);
            this.releaseImage(184);
            this.releaseImage(194);
            this.releaseImage(138);
            this.releaseImage(144);
            this.releaseImage(200);
            this.mapW = this.screenWidth >> 4 << 4;
            this.mapW += this.screenWidth % 16 == 0 ? 0 : 16;
            this.colsPerScreen = this.mapW >> 4;
            this.gridH = (this.screenHeight >> 4) - 1;
            if (this.screenHeight % 16 > 0) {
                ++this.gridH;
            }

            this.releaseSound(861);
            this.releaseSound(864);
            this.redrawSoftKeys = true;
            return;
        }
        if ((this.flags & 0x10000) != 0) {
            this.releaseResultsScreen();
        }
    }

    private void loadStateResources() {
        try {
            if ((this.flags & 0x2000) != 0) {
                this.actorCount = 0;
                this.levelSpritesLoaded = false;
                this.menuStage = 3;
                this.enterState(3);
                this.loadSound(867);
                return;
            }

            if ((this.flags & 0x1000) != 0) {
                this.loadMenus();
                return;
            }

            if ((this.flags & 0x4000) != 0) {
                System.gc();
                this.musicTime = 37000;
                if (this.menuFont != null) {
                    this.menuFont.release();
                }

                this.initMenu(false);
                this.redrawSoftKeys = true;
                this.retainImage(188, false);
                this.loadSound(861);
                this.loadSound(864);
                this.cheatKeys = new int[5];
                this.cheatKeys[0] = 35;
                this.cheatKeys[1] = 57;
                this.cheatKeys[2] = 54;
                this.cheatKeys[3] = 51;
                this.cheatKeys[4] = 35;
                this.cheatPos = 0;
                this.splashTimer = 0;
                this.menuStage = -1;
                this.languageIndex = 0;
                this.inGame = false;
                return;
            }

            if ((this.flags & 0x10000) != 0) {
                this.phaseTimer = 0;
                this.createBackBuffer();
                if (this.menuFont != null) {
                    this.menuFont.release();
                }

                this.initMenu(false);
                this.menuFont.setColor(16774769);
                if (this.gameFinished) {
                    this.saveSettings();
                }

                this.savedSoftKeyFont = this.softKeyFont;
                this.softKeyFont = this.menuFont;
                this.setSoftKeys(589824, 589828);
                this.softKeyFont = this.savedSoftKeyFont;
                this.retainImage(138, false);
                this.retainImage(144, false);
                this.endTimer = 0;
                this.levelPhase = '\0';
                this.hintLevel = this.currentLevel;
                currentGraphics = this.graphics;
                this.paintResults();
                this.chosenLevel = this.resultLevel;
                if ((this.flags & 0x10001) == 65537) {
                    if ((this.achievements & 1) == 1) {
                        this.restartSound(858);
                    } else {
                        this.restartSound(855);
                    }

                    if (this.playedLevel == 16) {
                        this.levelPhase = '\u0004';
                    } else {
                        this.levelPhase = '\u0001';
                    }
                } else {
                    this.levelPhase = '\u0002';
                }

                int panel;
                if ((panel = 33 + this.currentLevel / 4 - 30) <= 36) {
                    this.retainLayer(this.itemAnimIds[panel], false);
                    if (this.targetItemAnim == null) {
                        this.targetItemAnim = new FrameAnimator(this);
                    }

                    this.targetItemAnim.reset();
                    this.targetItemAnim.start(this.itemAnimIds[panel], true, false);
                } else {
                    this.targetItemAnim = null;
                }

                this.retainImage(718, false);
                this.loadSound(858);
                this.loadSound(855);
                this.menuNeedsClear = true;
                this.startTransition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    private void enterState(int stage) {
        this.busy = true;
        this.menuStage = (byte) stage;
        try {
            if (stage == 2) {
                this.playState = -1;
                this.board = new Board(this);
                this.musicTime = 37000;
                this.cameraX = 0;
                this.messageTimer = 0;
                this.worldIndex = (byte) (this.currentLevel / 4);
                if (this.currentLevel != 16) {
                    this.achievements = 0;
                    byte level = this.currentLevel;
                    this.resultLevel = level;
                    this.playedLevel = level;
                    this.chosenLevel = level;
                } else {
                    int kept = this.achievements & 2;
                    this.achievements = 0;
                    this.achievements |= kept;
                }

                this.board.phase = 0;
                this.board.stretchCount = 0;
                this.board.selectedRow = -1;
                this.board.selectedColumn = -1;
                this.board.selectedItem = -1;
                this.board.lookAhead = 0;
                this.targetItemKind = 33 + this.currentLevel / 4;
                this.targetItemCount = 0;
                this.board.stretchStartX = 0;
                this.bonusMode = 0;
                this.distanceTravelled = 0;
                this.elapsedTime = 0;
                this.bulletCount = 3;
                this.eventCode = 0;

                for (int slot = 0; slot < actors.length; ++slot) {
                    actors[slot] = new Sprite(this);
                    actors[slot].init();
                }

                for (int slot = 0; slot < effects.length; ++slot) {
                    effects[slot] = new Sprite(this);
                    effects[slot].init();
                    effects[slot].active = false;
                }

                if (this.mapH << 4 < this.screenHeight) {
                    this.cameraY = 0;
                } else {
                    this.cameraY = this.mapH - this.gridH << 4 << 8;
                }

                actors[0].reset(1, 0, 64, 64);
                actors[0].timer = 6;
                actors[0].flipped = false;
                this.cameraX2 = 0;
                this.cameraY = 0;
                if (this.menuFont != null) {
                    this.menuFont.release();
                }

                this.menuFont = null;
                this.loadLevelSprites();
                this.board.setMode(2);
                actors[0].timer = 1;
                actors[0].setAnimations(this.playerAnimIds);
                actors[0].gravity = 34;
                actors[0].dragX = 225;
                actors[0].speed = 60;
                actors[0].active = true;
                actors[0].moving = true;
                actors[0].posX = 12800;
                actors[0].health = 165000;
                if (this.currentLevel == 16) {
                    int row = this.groundY >> 8;
                    actors[0].posY = (row << 8) / 2;
                } else {
                    actors[0].posY = 12800;
                }

                actors[0].velocityY = 0;
                actors[0].setAnimation(actors[0].animations[0], true, 0);
                this.trailAnimation = new FrameAnimator(this);
                this.trailAnimation.reset();
                this.trailAnimation.start(3491, true, true);
                this.trailTimer = 0;
                this.actorCount = 1;
                this.introPhase = 0;
                this.setSoftKeys(0, 589830);
                this.softKeysChanged = false;
                this.redrawSoftKeys = false;
                if (this.currentLevel != 16) {
                    this.levelScore = 0;
                }

                this.prevTargetItemCount = 0;
                this.board.eventTimer = 0;
                this.board.eventY = -10000;
                this.board.eventCount = 0;
                if (this.currentLevel == 16) {
                    this.extraLives = 0;
                } else {
                    this.extraLives = 3;
                }

                this.playTime = 0;
                this.resetCamera(this.cameraX2, this.cameraY);
                if (this.soundEnabled) {
                    // Plays and stops each cached sound once with the level set to 0, then restores it.
                    int saved = this.difficulty;
                    this.difficulty = 0;

                    for (int slot = 10; slot > 3; --slot) {
                        if (this.soundSlots[slot] != null) {
                            this.playSound(this.soundSlots[slot].id);
                            this.stopSound(this.soundSlots[slot].id);
                        }
                    }

                    this.difficulty = saved;
                }

                if (this.currentLevel != 16) {
                    int right = (actors[0].posX >> 8) + this.screenWidth;
                    this.board.setPosition(right, 240, 100);
                }

                if (this.currentLevel == 16) {
                    this.resetCamera(0, (actors[0].posY >> 8) + (this.screenHeight << 8 >> 1));
                } else {
                    this.resetCamera(0, 0);
                }

                currentGraphics = this.graphics;
                this.setClipBox(0, 0, this.screenWidth, this.screenHeight);
                this.paintFrame();
                this.startTransition();
                this.font.setColor(16774769);
                this.inGame = true;
            } else if (stage == 3) {
                this.bufferWidth = 0;
                switch (this.currentLevel) {
                    case 0:
                        this.loadLevelData(899);
                        break;
                    case 1:
                        this.loadLevelData(897);
                        break;
                    case 2:
                        this.loadLevelData(895);
                        break;
                    case 3:
                        this.loadLevelData(-1);
                        this.itemKindMask = 0;
                        this.itemKindMask |= 1;
                        this.itemKindMask |= 0x80;
                        this.itemKindMask |= 0x800;
                        this.itemKindMask |= 0x8000;
                        break;
                    case 4:
                        this.loadLevelData(893);
                        break;
                    case 5:
                        this.loadLevelData(891);
                        break;
                    case 6:
                        this.loadLevelData(889);
                        break;
                    case 7:
                        this.loadLevelData(-1);
                        this.itemKindMask = 0;
                        this.itemKindMask |= 1;
                        this.itemKindMask |= 0x100;
                        this.itemKindMask |= 0x1000;
                        this.itemKindMask |= 0x10000;
                        break;
                    case 8:
                        this.loadLevelData(887);
                        break;
                    case 9:
                        this.loadLevelData(885);
                        break;
                    case 10:
                        this.loadLevelData(883);
                        break;
                    case 11:
                        this.loadLevelData(-1);
                        this.itemKindMask = 0;
                        this.itemKindMask |= 1;
                        this.itemKindMask |= 0x200;
                        this.itemKindMask |= 0x2000;
                        this.itemKindMask |= 0x20000;
                        break;
                    case 12:
                        this.loadLevelData(881);
                        break;
                    case 13:
                        this.loadLevelData(879);
                        break;
                    case 14:
                        this.loadLevelData(877);
                        break;
                    case 15:
                        this.loadLevelData(-1);
                        this.itemKindMask = 0;
                        this.itemKindMask |= 1;
                        this.itemKindMask |= 0x400;
                        this.itemKindMask |= 0x4000;
                        this.itemKindMask |= 0x40000;
                        break;
                    case 16:
                        this.loadLevelData(901);
                        break;
                    default:
                        break;
                }

                this.groundY = 124800;
                this.farLayerScroll = 0;
                this.nearLayerScroll = 0;
                this.midLayerScroll = 0;
                int world = this.currentLevel / 4;
                this.retainImage(this.skyImages[world], false);
                this.retainImage(this.nearLayerImages[world], false);
                this.nearLayerWidth = (short) (this.resourceTable[this.nearLayerImages[world] + 1] >> 16);
                this.nearLayerHeight = (short) (this.resourceTable[this.nearLayerImages[world] + 1] & 0xffff);
                this.skyImageHeight = (short) (this.resourceTable[this.skyImages[world] + 1] & 0xffff) - 3;
                this.retainImage(this.midLayerImages[world], false);
                this.retainImage(this.farLayerImages[world], false);
                this.midLayerWidth = (short) (this.resourceTable[this.midLayerImages[world] + 1] >> 16);
                this.midLayerHeight = (short) (this.resourceTable[this.midLayerImages[world] + 1] & 0xffff) - 1;
                this.farLayerWidth = (short) (this.resourceTable[this.farLayerImages[world] + 1] >> 16);
                this.farLayerHeight = (short) (this.resourceTable[this.farLayerImages[world] + 1] & 0xffff) - 2;
                this.skyBandHeight = ((this.groundY >> 8)
                        - ((this.groundY >> 8) - (this.nearLayerHeight >> 1) + this.midLayerHeight - this.farLayerHeight - this.skyImageHeight
                                + (this.nearLayerHeight >> 1) + 8 >> 1)) / 16;
                this.cameraMaxY = this.groundY - (this.screenHeight << 8) / 2 + (this.nearLayerHeight << 8) / 4;

                // Interpolates eight colours between the world's start and end RGB values.
                int index = world * 6;
                int red = this.skyColors[index++];
                int green = this.skyColors[index++];
                int blue = this.skyColors[index++];
                int redStep = (this.skyColors[index++] - red) / 8;
                int greenStep = (this.skyColors[index++] - green) / 8;
                int blueStep = (this.skyColors[index] - blue) / 8;
                for (int slot = 0; slot < this.colorRamp.length; slot++) {
                    this.colorRamp[slot] = red << 16 | green << 8 | blue;
                    red += redStep;
                    green += greenStep;
                    blue += blueStep;
                }

                this.setTint(-1, null);
                this.mapH = 1 + (this.groundY >> 8) / 16;
                System.gc();
                this.setSoftKeys(0, 0);
                this.softKeysChanged = false;
                this.redrawSoftKeys = false;
                if (this.currentLevel != 16) {
                    this.font = new TextRenderer(this);
                    this.font.reset();
                    this.font.select(1412);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.busy = false;
    }

    protected final synchronized void keyPressed(int keyCode) {
        EventHooks.onKeyPressed(keyCode);

        // Soft keys may be remapped to other key codes.
        int key = keyCode;
        if (keyCode == -6 && this.leftSoftKey != 0) {
            key = this.leftSoftKey;
        } else if ((keyCode == -7 || keyCode == -11) && this.rightSoftKey != 0) {
            key = this.rightSoftKey;
        }

        int action = 0;
        try {
            if ((key & 0xffff0) != 589824 && key != -10) {
                action = this.getGameAction(key);
            }

            try {
                if ((this.flags & 0x8000) != 0) {
                    if (key == 589826 || action == FIRE || key == KEY_NUM5) {
                        this.skipTransition = true;
                    }
                } else if ((this.flags & 0x2000) != 0) {
                    if (!this.busy) {
                        if (key == KEY_NUM9 && this.secretActivated) {
                            this.levelScore = this.scoreGoals[this.currentLevel];
                            this.targetItemCount = this.targetItemGoals[this.currentLevel];
                            this.updateProgress(true);
                            return;
                        }

                        actors[0].moving = true;
                        this.keyHoldTime = 0;
                        if (actors[0].state == 33554436 && key != 589830) {
                            this.eventCode = 0;
                            return;
                        }

                        if (key == KEY_NUM1) {
                            this.eventCode = 6;
                        } else if (key == KEY_NUM3) {
                            this.eventCode = 7;
                        } else if (key == KEY_NUM7) {
                            this.eventCode = 8;
                        } else if (key == KEY_NUM9) {
                            this.eventCode = 9;
                        } else if (action != FIRE && key != KEY_NUM5) {
                            if (action != LEFT && key != KEY_NUM4) {
                                if (action != RIGHT && key != KEY_NUM6) {
                                    if (action == UP && key != KEY_NUM2) {
                                        this.eventCode = 11;
                                    } else if (action != UP && key != KEY_NUM2) {
                                        if (action == DOWN || key == KEY_NUM8) {
                                            this.eventCode = 2;
                                        }
                                    } else {
                                        this.eventCode = 1;
                                    }
                                } else {
                                    this.eventCode = 4;
                                }
                            } else {
                                this.eventCode = 3;
                            }
                        } else {
                            this.eventCode = 5;
                        }

                        if (key == KEY_STAR) {
                            this.eventCode = 10;
                            return;
                        }

                        if (key == 589830) {
                            this.playState = 0;
                            return;
                        }

                        if (key == KEY_NUM0) {
                            this.eventCode = 12;
                        }
                    }
                } else if ((this.flags & 0x1000) != 0) {
                    this.handleKey(key, action);
                } else if ((this.flags & 0x4000) != 0) {
                    if (this.menuStage == -1) {
                        if (action == UP || key == KEY_NUM2 || action == LEFT || key == KEY_NUM4) {
                            if (this.languageIndex > 0) {
                                --this.languageIndex;
                            }
                            return;
                        }

                        if (action == DOWN || key == KEY_NUM8 || action == RIGHT || key == KEY_NUM6) {
                            if (this.languageIndex < 4) {
                                ++this.languageIndex;
                            }
                            return;
                        }
                    }

                    if (key == this.cheatKeys[this.cheatPos]) {
                        if (this.appMain.getAppProperty("MIDlet-Cheats").indexOf("ON") != -1) {
                            this.splashTimer -= 500;
                            if (this.splashTimer < 0) {
                                this.splashTimer = 0;
                            }

                            ++this.cheatPos;
                            if (this.cheatPos == this.cheatKeys.length || this.cheatPos == -6) {
                                this.cheatPos = 0;
                                this.capReached = true;
                                this.changeState(4097);
                                return;
                            }
                        }
                    } else if (action == FIRE || key == KEY_NUM5) {
                        if (this.menuStage < 0) {
                            this.loadStrings(messages, 0, 50);
                            this.splashTimer = 0;
                            ++this.menuStage;
                            return;
                        }

                        this.splashTimer = 2001;
                    }
                } else {
                    if ((this.flags & 0x10000) == 0) {
                        return;
                    }

                    if (key != 589824 && action != FIRE && key != KEY_NUM5) {
                        if (key == 589828) {
                            this.forceTransition = false;
                            this.changeState(4112);
                        }

                        return;
                    }

                    if (this.endTimer > 0) {
                        this.endTimer = 2;
                    } else if (this.levelPhase == '\u0001') {
                        if (this.phaseTimer < 7000) {
                            this.phaseTimer = 7001;
                        } else if (this.gameFinished) {
                            this.levelPhase = '\u0003';
                        } else if (this.currentLevel == 16) {
                            if (GameConfig.returnToMenu) {
                                EventHooks.onReturnToMenu();
                                this.forceTransition = false;
                                this.changeState(4096);
                            } else {
                                this.levelPhase = '\u0002';
                                this.endTimer = 1;
                            }
                        } else {
                            this.levelPhase = '\u0002';
                        }
                    } else if (this.levelPhase == '\u0004') {
                        this.levelPhase = '\u0001';
                    } else if (this.levelPhase == '\u0003') {
                        this.endTimer = 2;
                    } else {
                        this.endTimer = 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } catch (Error e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            this.releaseResources();
            this.appMain.notifyDestroyed();
        }
    }

    public final synchronized void run() {
        if (halted) {
            return;
        }

        if (exitRequested) {
            Display.getDisplay(appMain).setCurrent(null);
            hideNotify();
            releaseResources();
            appMain.notifyDestroyed();
            return;
        }

        try {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - lastFrameTime);
            lastFrameTime = now;
            if (elapsed > 200) {
                elapsed = 200;
            }

            if (!initializing && !exitRequested) {
                // single pass; "continue" ends this frame's update early
                for (int pass = 0; pass < 1; pass++) {

                    if (clockRunning) {
                        elapsedTime += elapsed;
                    }

                    try {
                        if ((flags & 0x8000) != 0) {
                            int d = elapsed;
                            if (transitionStarted) {
                                d = 0;
                                transitionStarted = false;
                            }

                            if (transitionFinished) {
                                flags &= ~0x8000;
                                cellRadius = null;
                                if ((flags & 0x1000) == 4096) {
                                    redrawSoftKeys = true;
                                }
                            } else {
                                int completed = 0;
                                for (int i = 0; i < cellCount; i++) {
                                    cellRadius[i] += d * 7680 / 1000;
                                    if (cellRadius[i] >> 8 >= halfCellMax) {
                                        cellRadius[i] = halfCellMax << 8;
                                        completed++;
                                    }
                                }

                                if (completed >= cellCount) {
                                    transitionFinished = true;
                                }
                            }
                        } else if ((flags & 0x2000) != 0) {
                            if (!busy) {
                                if (menuStage == 2) {
                                    int step = elapsed;
                                    // the first stages run slower
                                    if (currentLevel == 0) {
                                        step -= step * 25 / 100;
                                    } else if (currentLevel == 1) {
                                        step -= step * 20 / 100;
                                    } else if (currentLevel == 2) {
                                        step -= step * 15 / 100;
                                    }

                                    if (playState != -1) {
                                        if (playState > 0) {
                                            openPauseMenu();
                                        }
                                        playState++;
                                    }

                                    if (flags != 4104) {
                                        updateMusicLoop(step, 867);
                                    }

                                    playTime += step;
                                    if (messageTimer > 0) {
                                        messageTimer -= step;
                                    }

                                    if (Math.abs(healthFlash) < step) {
                                        healthFlash = 0;
                                    } else if (healthFlash < 0) {
                                        healthFlash += step;
                                    } else {
                                        healthFlash -= step;
                                    }

                                    healthBarAnim.update(step, false);
                                    jumpDebounce -= step;
                                    if (actors[0].state != 33554436 && actors[0].state != 16) {
                                        board.placeAhead(step);
                                    }

                                    keyHoldTime += step;

                                    applyEventFlags();

                                    if (introPhase == 0) {
                                        for (int i = 0; i < actorCount; i++) {
                                            if (actors[i].active) {
                                                actors[i].updateMovement(step);
                                            }
                                        }

                                        for (int i = 0; i < effects.length; i++) {
                                            if (effects[i].active) {
                                                effects[i].updateMovement(step);
                                            }
                                        }

                                        if ((achievements & 0x10) == 16) {
                                            boolean goalReached = targetItemCount >= targetItemGoals[currentLevel]
                                                    && (achievements & 1) == 1;
                                            unloadLevel(true);
                                            updateBestScore();
                                            if (currentLevel == 16) {
                                                stopMusic();
                                                if ((achievements & 2) == 2) {
                                                    currentLevel = (byte) (playedLevel + 1);
                                                    if (currentLevel % 4 == 3) {
                                                        currentLevel++;
                                                    }
                                                } else {
                                                    currentLevel = playedLevel;
                                                }

                                                if ((achievements & 1) == 1) {
                                                    bonusFlags |= 1 << playedLevel;
                                                    levelScore = addBcd(levelScore, levelScore);
                                                    updateBestScore();
                                                }

                                                if (currentLevel > 15) {
                                                    gameFinished = true;
                                                    currentLevel = 0;
                                                    saveSettings();
                                                }

                                                playedLevel = 16;
                                                gems = levelScore;
                                                changeState(65537);
                                            } else if (goalReached) {
                                                stopMusic();
                                                playedLevel = resultLevel = currentLevel;
                                                currentLevel = 16;
                                                gems = levelScore;
                                                changeState(65537);
                                            } else if ((achievements & 2) == 2) {
                                                stopMusic();
                                                playedLevel = resultLevel = currentLevel;
                                                currentLevel++;
                                                if (currentLevel % 4 == 3) {
                                                    currentLevel++;
                                                }
                                                gems = levelScore;
                                                if (currentLevel > 15) {
                                                    gameFinished = true;
                                                    currentLevel = 0;
                                                    saveSettings();
                                                }
                                                changeState(65537);
                                            } else {
                                                forceTransition = true;
                                                playedLevel = resultLevel = currentLevel;
                                                menuStage = 16;
                                                stopMusic();
                                                changeState(65537);
                                            }
                                            System.gc();
                                            continue;
                                        }

                                        if (menuStage != 2) {
                                            continue;
                                        }

                                        for (int i = 0; i < actorCount; i++) {
                                            if (actors[i].active) {
                                                if (actors[i].kind == 1 && actors[i].state != 33554436) {
                                                    if (actors[0].state != 16 && (actors[0].phase == 0 || actors[0].phase == 6)) {
                                                        for (int j = 1; j < actors.length; j++) {
                                                            byte kind;
                                                            if (actors[j].active && actors[j].timer > 0
                                                                    && (kind = actors[j].kind) >= 30 && kind <= 51) {
                                                                Sprite item = actors[j];
                                                                Sprite player = actors[0];
                                                                int dx = (item.posX >> 8) - (item.spriteWidth >> 1)
                                                                        - ((player.posX >> 8) - (player.spriteWidth >> 1));
                                                                int dy = (item.posY >> 8) - item.spriteHeight
                                                                        - ((player.posY >> 8) - player.spriteHeight);
                                                                if (dx >= -item.spriteWidth && dx <= player.spriteWidth
                                                                        && dy >= -item.spriteHeight && dy <= player.spriteHeight) {
                                                                    switch (actors[j].kind) {
                                                                        case 30: {
                                                                            actors[0].health += 55000;
                                                                            if (actors[0].health > 165000) {
                                                                                actors[0].health = 165000;
                                                                            }
                                                                            actors[j].timer = 0;
                                                                            healthFlash = 350;
                                                                            break;
                                                                        }
                                                                        case 31:
                                                                        case 32:
                                                                        case 33:
                                                                        case 34:
                                                                        case 35:
                                                                        case 36: {
                                                                            int value = actors[j].timer;
                                                                            boolean belowThreshold = levelScore < scoreGoals[currentLevel];
                                                                            levelScore = addBcd(levelScore, value);
                                                                            if (levelScore >= scoreGoals[currentLevel] && belowThreshold) {
                                                                                showMessage(messages[48], 3000);
                                                                            }
                                                                            if (kind == targetItemKind) {
                                                                                targetItemCount++;
                                                                            }
                                                                            actors[j].moving = true;
                                                                            actors[j].velocityX = actors[0].velocityX >> 1;
                                                                            actors[j].velocityY = -60000;
                                                                            jumpDebounce = 200;
                                                                            actors[j].timer = 0;
                                                                            break;
                                                                        }
                                                                        case 41:
                                                                        case 42:
                                                                        case 43:
                                                                        case 44:
                                                                            actors[j].gravity = 34;
                                                                            actors[j].moving = true;
                                                                            // falls through to the damage handling
                                                                        case 37:
                                                                        case 38:
                                                                        case 39:
                                                                        case 40:
                                                                        case 45:
                                                                        case 46:
                                                                        case 47:
                                                                        case 48: {
                                                                            if (actors[0].phase == 0) {
                                                                                actors[0].state = 8192;
                                                                                actors[0].expireTime = elapsedTime + 150;
                                                                            }
                                                                            actors[0].takeDamage(actors[j].health);
                                                                            int value = actors[j].timer;
                                                                            if (actors[0].phase == 0) {
                                                                                // BCD subtraction via ten's complement
                                                                                levelScore = addBcd(levelScore, addBcd(0x99999999 - value, 1));
                                                                            }
                                                                            if (levelScore < 0) {
                                                                                levelScore = 0;
                                                                            }
                                                                            actors[j].timer = 0;
                                                                            break;
                                                                        }
                                                                        case 49:
                                                                        case 50:
                                                                        case 51:
                                                                            updateProgress(false);
                                                                            actors[j].timer = 0;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }

                                                                    if (actors[j].timer <= 0) {
                                                                        actors[j].expireTime = elapsedTime + 10000;
                                                                        int pickID = actors[j].kind - 30;
                                                                        actors[j].setAnimations(itemEndAnimIds);
                                                                        actors[j].setAnimation(actors[j].animations[pickID], false, pickID);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                if (actors[i].moving && (actors[i].state != 33554436 || i != 0)) {
                                                    int oldX = actors[i].posX;
                                                    Sprite actor = actors[i];
                                                    boolean hadThrust = actor.thrustPending;
                                                    movement: {
                                                        if (actor.state != 16) {
                                                            if (actor.phase != 0) {
                                                                if (actor.phase == 2) {
                                                                    if (!actor.animation.playing) {
                                                                        actor.phase = 6;
                                                                        actor.setSpriteSize(200, 200);
                                                                    }
                                                                    break movement;
                                                                }
                                                                if (actor.phase == 6) {
                                                                    actor.phase = 0;
                                                                    actor.setSpriteSize(35, 24);
                                                                }
                                                                break movement;
                                                            }

                                                            if (actor.thrustPending) {
                                                                if (actor.health > 0) {
                                                                    healthFlash = -200;
                                                                    if (actor.velocityY > 0) {
                                                                        actor.velocityY -= step * 180;
                                                                    } else {
                                                                        actor.velocityY -= step * 100;
                                                                    }
                                                                }
                                                                actors[0].takeDamage(step * 10);
                                                                if (actor == actors[0]) {
                                                                    actor.moving = true;
                                                                }
                                                                actor.thrustPending = false;
                                                            }

                                                            if (actor.diving) {
                                                                actor.velocityY += step * 66;
                                                                healthFlash = -200;
                                                                actors[0].takeDamage(step * 10);
                                                                actor.diving = false;
                                                            }
                                                        }

                                                        int dtMs2 = step << 8 >> 10;
                                                        int newX = actor.posX + (actor.speed * step >> 1);
                                                        if (actor.dragX != 0) {
                                                            int velX = actor.velocityX;
                                                            int accel = actor.velocityX < 0 ? actor.dragX : -actor.dragX;
                                                            if (actor.velocityX == 0) {
                                                                accel = 0;
                                                            }
                                                            int deltaX = (velX * dtMs2 >> 8) + (accel * 128 * (dtMs2 * dtMs2 >> 8) >> 8);
                                                            int deltaVel = dtMs2 * accel;
                                                            newX += deltaX;
                                                            int newVel = actor.velocityX + deltaVel;
                                                            if (actor.velocityX > 0 && newVel > 0 || actor.velocityX < 0 && newVel < 0) {
                                                                actor.velocityX = newVel;
                                                            } else {
                                                                actor.velocityX = 0;
                                                            }
                                                        }

                                                        boolean isRising = (actor.state & 0x2000) == 8192;
                                                        if (isRising && actor.expireTime < elapsedTime) {
                                                            actor.state ^= 0x2000;
                                                        }

                                                        if (actor.state != 16 && actor.phase == 0 && actor.velocityY < 0) {
                                                            if (actor.posY < 9472) {
                                                                actor.velocityY = 0;
                                                            } else if (!hadThrust && !isRising) {
                                                                actor.velocityY += step * 65;
                                                            }
                                                        }

                                                        int velY = actor.velocityY;
                                                        short accelY = actor.gravity;
                                                        int deltaY = (velY * dtMs2 >> 8) + (accelY * 128 * (dtMs2 * dtMs2 >> 8) >> 8);
                                                        actor.velocityY += dtMs2 * accelY;
                                                        int posY = actor.posY + deltaY;

                                                        actor.posX = newX;
                                                        actor.posY = posY;
                                                        if (actor.kind == 1 && actor.posX < 0) {
                                                            actor.posX = 2048;
                                                        }
                                                    }

                                                    if (actors[i].posX != oldX) {
                                                        actors[i].startX = oldX;
                                                    }
                                                }
                                            }
                                        }

                                        updateCamera();
                                    } else if (introPhase == 1) {
                                        if (Math.abs((cameraTargetX - cameraX2) >> 8) <= 15
                                                && Math.abs((cameraTargetY - cameraY) >> 8) <= 15) {
                                            introPhase = 2;
                                            phaseStart = elapsedTime;
                                        }
                                    } else if (introPhase == 2) {
                                        if (elapsedTime - phaseStart > 1000) {
                                            introPhase = 3;
                                        }
                                    } else if (introPhase == 3) {
                                        if (elapsedTime - phaseStart > 500) {
                                            introPhase = 4;
                                            phaseStart = elapsedTime;
                                        }
                                    } else {
                                        updateCamera();
                                        if (elapsedTime - phaseStart > 1000 && actors[0].posX > cameraX2
                                                && actors[0].posX < cameraX2 + ((screenWidth + 32) << 8) && actors[0].posY > cameraY
                                                && actors[0].posY < cameraY + ((screenHeight + 32) << 8)) {
                                            introPhase = 0;
                                            actors[0].state = 0;
                                            actors[0].expireTime = 0;
                                        }
                                    }

                                    if ((flags & 0x2000) != 0 && menuStage == 2) {
                                        if (actors[0].state != 16) {
                                            moveCamera(step);
                                        } else {
                                            moveCamera(0);
                                        }
                                    }
                                } else if (menuStage == 3) {
                                    enterState(2);
                                }
                            }
                        } else if ((flags & 0x1000) != 0) {
                            int delta = elapsed;
                            if (moreGamesRequested) {
                                moreGamesRequested = false;
                                PendingQueue.openMoreGames();
                            }

                            if (delta > 100) {
                                delta = 100;
                            }

                            if ((textViewRequest & 0x200) != 0) {
                                try {
                                    boolean scrolling = false;
                                    int type;
                                    if ((type = textViewRequest & 0xf) == 2) {
                                        scrolling = true;
                                    }

                                    normalColor = 11063980;
                                    highlightColor = 16774769;
                                    loadText(type);
                                    menuNeedsClear = true;
                                    autoScrolling = scrolling;
                                    textViewShown = true;
                                    textScrollOffset = 0;
                                    textScrollSubPixel = 0;
                                    graphics.setClip(0, 0, (colsPerScreen << 4) + 16, (gridH << 4) + 16);
                                    graphics.setColor(5120883);
                                    graphics.fillRect(0, 0, (colsPerScreen << 4) + 16, (gridH << 4) + 16);
                                    if (scrolling) {
                                        scrollOffset = -(visibleRows - 40) / cellSize;
                                        textScrollSubPixel = -(cellSize << 8);
                                    } else {
                                        drawTextLines(0, 0, visibleRows / cellSize);
                                    }
                                } catch (Exception ex) {
                                    // a dialog that fails to set up is dropped
                                }

                                textViewRequest = 0;
                            }

                            if (dialogOpen) {
                                setSoftKeys(589825, 589829);
                            } else if (pendingLeftSoftKey != 0 || pendingRightSoftKey != 0) {
                                setSoftKeys(pendingLeftSoftKey, pendingRightSoftKey);
                                pendingLeftSoftKey = 0;
                                pendingRightSoftKey = 0;
                            }

                            if (menuMusicOn && soundEnabled) {
                                updateMusicLoop(delta, 867);
                            } else {
                                musicTime = 37000;
                            }

                            if ((flags & 0x1008) != 4104) {
                                helpPanel.update(delta, false);
                            }

                            if (autoScrolling) {
                                int scroll = textScrollSpeed * delta / 1000;
                                textScrollSubPixel -= scroll;
                                if (textScrollSubPixel >> 8 <= -cellSize) {
                                    textScrollSubPixel = 0;
                                    drawTextLines(textScrollOffset, scrollOffset + visibleRows / cellSize, 1);
                                    scrollOffset++;
                                    textScrollOffset += cellSize << 8;
                                    if (textScrollOffset >> 8 >= visibleRows + cellSize) {
                                        textScrollOffset = 0;
                                    }

                                    if (scrollOffset >= lineTotal) {
                                        autoScrolling = false;
                                        handleKey(589829, 0);
                                    }
                                } else {
                                    drawTextLines(-(visibleRows << 8), scrollOffset + visibleRows / cellSize, 1);
                                }
                            } else {
                                keyHoldTime += delta;
                                if (keyHoldTime > 100) {
                                    keyHoldTime = 0;
                                    if (eventCode == 1) {
                                        if (scrollOffset > 0) {
                                            scrollOffset--;
                                            textScrollOffset -= cellSize << 8;
                                            if (textScrollOffset >> 8 < 0) {
                                                textScrollOffset = visibleRows << 8;
                                            }

                                            drawTextLines(textScrollOffset, scrollOffset, 1);
                                        }
                                    } else if (eventCode == 2 && scrollOffset + visibleRows / cellSize < lineTotal) {
                                        int row;
                                        if ((row = textScrollOffset + (visibleRows << 8)) >= visibleRows + cellSize << 8) {
                                            row -= visibleRows + cellSize << 8;
                                        }

                                        drawTextLines(row, scrollOffset + visibleRows / cellSize, 1);
                                        scrollOffset++;
                                        textScrollOffset += cellSize << 8;
                                        if (textScrollOffset >> 8 >= visibleRows + cellSize) {
                                            textScrollOffset = 0;
                                        }
                                    }
                                }
                            }
                        } else if ((flags & 0x4000) != 0) {
                            splashTimer += elapsed;
                            if (splashTimer > 2000 && menuStage > -1) {
                                splashTimer = 0;
                                menuStage++;
                                switch (menuStage) {
                                    case 0:
                                        playSound(861);
                                        break;
                                    case 1:
                                        releaseImage(188);
                                        retainImage(184, false);
                                        playSound(864);
                                        break;
                                    case 3:
                                        releaseImage(184);
                                        retainImage(194, false);
                                        retainImage(138, false);
                                        retainImage(144, false);
                                        retainImage(200, false);
                                        break;
                                    default:
                                        break;
                                }

                                if (menuStage > 4) {
                                    changeState(4097);
                                }
                            }
                        } else if ((flags & 0x10000) != 0) {
                            phaseTimer += elapsed;
                            if (levelPhase == '\u0002') {
                                targetItemAnim.update(elapsed, false);
                            }

                            if (endTimer > 0) {
                                if (endTimer > 2) {
                                    forceTransition = false;
                                    stopMusic();
                                    if (gameFinished) {
                                        changeState(5122);
                                    } else {
                                        changeState(8192);
                                    }
                                }

                                if (!hintsEnabled || endTimer > 1) {
                                    endTimer++;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception | Error ex) {
            exitRequested = true;
        }

        frameTimer++;

        if (exitRequested) {
            Display.getDisplay(appMain).setCurrent(null);
            hideNotify();
            releaseResources();
            appMain.notifyDestroyed();
            return;
        }
        this.repaint();
        try {
            this.wait(5L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public final void setRunning(boolean v) { Config.soundEnabled = v; }

    public final void showAndStart() {
        Display.getDisplay(appMain).setCurrent(this);
        new Thread(this).start();
    }

    protected final synchronized void keyReleased(int keyCode) {
        getGameAction(keyCode);
        if ((flags & 0x8000) == 0) {
            if ((flags & 0x2000) != 0) {
                if (!busy && menuStage == 2) {
                    // Keep the last eight released keys
                    for (int i = 0; i < 7; i++) {
                        keyFifo[i] = keyFifo[i + 1];
                    }
                    keyFifo[7] = eventCode;
                    // Secret key sequence
                    if (keyFifo[0] == 4 && keyFifo[1] == 1 && keyFifo[2] == 5 && keyFifo[3] == 7 && keyFifo[4] == 3
                            && keyFifo[5] == 2 && keyFifo[6] == 8 && keyFifo[7] == 4) {
                        actors[0].powerLevel = 6;
                    }
                    // Short press
                    if (keyHoldTime < 300) {
                        applyEventFlags();
                        if (eventCode == 12 && specialCount > 0 && actors[0].specialActive == 0
                                && actors[0].state != 33554436) {
                            specialCount--;
                            actors[0].specialActive = 1;
                        }
                    }
                    eventCode = 0;
                    keyHoldTime = 0;
                }
                return;
            }
            if ((flags & 0x1000) != 0) {
                eventCode = 0;
                keyHoldTime = 0;
            }
        }
    }

    final synchronized void initGame() {
        try {
            this.initializing = true;
            if (!initialized) {
                screenWidth = getWidth();
                screenHeight = getHeight();
                clipX = 0;
                clipY = 0;
                clipWidth = screenWidth;
                clipHeight = screenHeight;
                audio = new SoundPlayer(this);
                audio.initMimeTypes();
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("data.bin"));
                int length = stream.readInt();
                resourceTable = new int[length >> 2];
                byte[] bytes = new byte[length];
                stream.readFully(bytes);
                int count = length >> 2;
                // Big-endian ints
                for (int i = 0; i < count; i++) {
                    int offset = i << 2;
                    resourceTable[i] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16
                            | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
                }
                stream.close();
                loadSettings();
                softKeyFont = new TextRenderer(this);
                softKeyFont.reset();
                softKeyFont.select(1417);
                measureSoftKeys();
                if (screenWidth - (softKeyWidth << 1) < softKeyWidth >> 1) {
                    measureSoftKeys();
                }
                softKeyTextColor = 16711680;
                leftSoftKeyImage = Image.createImage(softKeyWidth, softKeyHeight);
                rightSoftKeyImage = Image.createImage(softKeyWidth, softKeyHeight);
                leftSoftKeyGraphics = leftSoftKeyImage.getGraphics();
                rightSoftKeyGraphics = rightSoftKeyImage.getGraphics();
                retainImage(728, true);
                titleArtLoaded = false;
                menuNeedsClear = true;
                returnPage = -1;
                messages = new String[50];
                settingsChanged = false;
                playedLevel = 0;
                currentLevel = 0;
                worldIndex = 0;
                actors[0] = new Sprite(this);
                actors[0] = null;
                flags = 16384;
                elapsedTime = 0;
                clockRunning = true;
                forceTransition = false;
                loadStateResources();
                initialized = true;
                loadStrings(messages, 0, 50);
                splashTimer = 0;
                menuStage++;
            }
            this.initializing = false;
            frameTimer = 0;
            System.currentTimeMillis();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final synchronized void paint(Graphics g) {
        if (halted) {
            Display.getDisplay(appMain).callSerially(this);
            return;
        }
        currentGraphics = g;
        if (!repainted) {
            if (!halted) {
                try {
                    if ((flags & 0x8000) != 0) {
                        // Screen transition: reveal the game screen cell by cell
                        if (!skipTransition && ((flags & ~0x8000 & 0x2000) == 8192 || forceTransition)) {
                            int y = halfCellH;
                            int i = 0;
                            for (int row = 0; row < rows; row++) {
                                int x = halfCellW;
                                for (int col = 0; col < cols; col++) {
                                    if (cellRadius[i] >> 8 > 0 && cellRadius[i] >> 8 <= halfCellMax) {
                                        currentGraphics.setClip(x - (cellRadius[i] >> 8), y - (cellRadius[i] >> 8),
                                                cellRadius[i] >> 8 << 1, cellRadius[i] >> 8 << 1);
                                        currentGraphics.drawImage(backBuffer, 0, 0, 0);
                                    }
                                    x += cellW;
                                    i++;
                                }
                                y += cellH;
                            }
                        } else {
                            setClipBox(0, 0, screenWidth, screenHeight);
                            currentGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                            transitionFinished = true;
                        }
                    } else if ((flags & 0x2000) != 0) {
                        if (!busy && menuStage == 2) {
                            paintFrame();
                        }
                    } else if ((flags & 0x1000) != 0) {
                        paintScreen();
                    } else if ((flags & 0x4000) != 0) {
                        setClipBox(0, 0, screenWidth, screenHeight);
                        switch (menuStage) {
                            case -1:
                                {
                                    // Language selection
                                    int fifth = screenHeight / 5;
                                    int y = fifth - (fifth >> 1);
                                    int lineStep = screenHeight / 6;
                                    fillClippedRect(0, 0, screenWidth, screenHeight, 0);
                                    fillClippedRect(10, y + lineStep * languageIndex, screenWidth - 20, menuFont.getLineHeight(),
                                            6579300);
                                    menuFont.setColor(11063980);
                                    menuFont.drawText(languageEnglish, 0, languageEnglish.length(), screenWidth >> 1, y, 1);
                                    int y2 = y + lineStep;
                                    menuFont.drawText(languageFrench, 0, languageFrench.length(), screenWidth >> 1, y2, 1);
                                    int y3 = y2 + lineStep;
                                    menuFont.drawText(languageItalian, 0, languageItalian.length(), screenWidth >> 1, y3, 1);
                                    int y4 = y3 + lineStep;
                                    menuFont.drawText(languageGerman, 0, languageGerman.length(), screenWidth >> 1, y4, 1);
                                    menuFont.drawText(languageSpanish, 0, languageSpanish.length(), screenWidth >> 1,
                                            y4 + lineStep, 1);
                                    try {
                                        retainImage(728, false);
                                        drawSprite(728, 0, screenHeight - softKeyHeight);
                                        releaseImage(728);
                                        retainImage(724, false);
                                        drawSprite(724, (softKeyWidth >> 1) - ((short) (resourceTable[725] >> 16) >> 1),
                                                screenHeight - (softKeyHeight >> 1) - ((short) (resourceTable[725] & 0xffff) >> 1)
                                                        - 2);
                                        releaseImage(724);
                                    } catch (Exception e) {
                                    }
                                    break;
                                }
                            case 0:
                                redrawSoftKeys = false;
                                fillClippedRect(0, 0, screenWidth, screenHeight, 0);
                                drawSprite(188,
                                        screenWidth - (short) (resourceTable[189] >> 16) - (short) (resourceTable[188] >> 16) >> 1,
                                        screenHeight - (short) (resourceTable[189] & 0xffff) >> 1);
                                break;
                            case 1:
                                fillClippedRect(0, 0, screenWidth, screenHeight, 16777215);
                                drawSprite(184,
                                        screenWidth - (short) (resourceTable[185] >> 16) - (short) (resourceTable[184] >> 16) >> 1,
                                        screenHeight - (short) (resourceTable[185] & 0xffff) >> 1);
                                break;
                            case 2:
                                fillClippedRect(0, 0, screenWidth, screenHeight, 16777215);
                                drawSprite(184,
                                        screenWidth - (short) (resourceTable[185] >> 16) - (short) (resourceTable[184] >> 16) >> 1,
                                        screenHeight - (short) (resourceTable[185] & 0xffff) >> 1);
                                splashTimer = 2001;
                                break;
                            case 3:
                                fillClippedRect(0, 0, screenWidth, screenHeight, 5120883);
                                drawSprite(138, (screenWidth >> 1) - ((short) (resourceTable[139] >> 16) >> 1), 0);
                                drawSprite(144, (screenWidth >> 1) - ((short) (resourceTable[145] >> 16) >> 1), 0);
                                drawSprite(194, 0, 0);
                                drawSprite(200, 0, 0);
                                menuFont.drawText(messages[47], 0, messages[47].length(), screenWidth >> 1, screenHeight,
                                        9);
                                break;
                            case 4:
                                drawLoadingIcon();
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
                if (this.softKeysChanged || redrawSoftKeys) {
                    currentGraphics.setClip(0, 0, screenWidth, screenHeight);
                    softKeyFont.setColor(softKeyTextColor);
                    if (leftSoftKey != 0) {
                        drawSprite(728, 0, screenHeight - softKeyHeight + 1);
                        softKeyFont.drawText(softKeyLabels[leftSoftKey & 0xffff], 0,
                                softKeyLabels[leftSoftKey & 0xffff].length(), softKeyWidth >> 1, screenHeight - 2, 9);
                    }
                    if (rightSoftKey != 0) {
                        drawSprite(728, screenWidth - 82, screenHeight - softKeyHeight + 1);
                        softKeyFont.drawText(softKeyLabels[rightSoftKey & 0xffff], 0,
                                softKeyLabels[rightSoftKey & 0xffff].length(), screenWidth - (softKeyWidth >> 1),
                                screenHeight - 2, 9);
                    }
                    redrawSoftKeys = false;
                }
            }
            this.softKeysChanged = false;
        }
        currentGraphics = null;
        Display.getDisplay(appMain).callSerially(this);
    }

    private void loadChunkSafe(int entry) { try { loadChunk(entry); } catch (IOException e) { } }
    static RuntimeException sneakyThrow(Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        throw new RuntimeException(t.toString());
    }
    private void freeMemory() { System.gc(); }
    // a level was chosen: the 'game finished' flag of the last run must not carry into its results
    private void prepareLevel() { gameFinished = false; }
    // after a text view: show menu page `page` again at the same depth (enterMenu would push a level)
    private void openPage(int page) { menuId = page; itemCount = menuItems[page].length / 4; menuNeedsClear = true; }

}
