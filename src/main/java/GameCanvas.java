import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private String[] resourcePaths = { "/eg.txt", "/em.txt", "/ec.txt", "/es.txt", "/eh.txt", "/fg.txt", "/fm.txt", "/fc.txt", "/fs.txt", "/fh.txt", "/ig.txt", "/im.txt", "/ic.txt", "/is.txt", "/ih.txt", "/gg.txt", "/gm.txt", "/gc.txt", "/gs.txt", "/gh.txt", "/sg.txt", "/sm.txt", "/sc.txt", "/ss.txt", "/sh.txt" };
  private short[] shortArrayB = new short[17];
  private byte[][] chunks = new byte[8][];
  private Image[] images = new Image[34];
  private int[] bonusScores = new int[17];
  private long lastFrameTime;
  private int numImages;
  private int[] keyStates = new  int[16];
  private int stackDepth;
  private int lastKey;
  private boolean fadingOut;

  short[][] primaryTable;
  short[][][] primaryTables;
  short[][] secondaryTable;
  short[][][] secondaryTables;
  short[][] tertiaryTable;
  short[][][] tertiaryTables;
  int screenWidth;
  int screenHeight;
  private boolean paused;
  private boolean running;
  private boolean softKeysChanged;
  int clipX;
  int clipY;
  int clipWidth;
  int clipHeight;
  private boolean gameOver;
  private boolean levelComplete;
  private boolean soundEnabled;
  private boolean vibrationEnabled;
  private int gameState;
  private boolean stateChanged;
  private int previousState;
  private int nextState;
  int frameCount;
  private boolean loading;
  Level level;
  int cameraX;
  int cameraY;
  private byte difficulty;
  private byte language;
  private short menuTimer;
  private boolean keyPressed;
  private String message;
  private int messageTimer;
  private Entity player;
  private BitmapFont titleFont;
  byte playerLives;
  byte currentLevel;
  byte currentStage;
  private byte bonusType;
  byte weaponType;
  private int scoreDisplayed;
  private int scoreTarget;
  private int highScore;
  int score;
  int bonus;
  private int timeLeft;
  private int timeLimit;
  private int comboCount;
  int playerX;
  private int playerVelocityX;
  private int playerVelocityY;
  private int targetX;
  private int targetY;
  int playerY;
  private int animationFrame;
  int animationTimer;
  private int shakeTimer;
  int shakeOffset;
  private int scrollSpeed;
  int scrollX;
  private int scrollTarget;
  int worldWidth;
  int worldHeight;
  private int spawnTimer;
  private int spawnInterval;
  int enemyCount;
  int itemCount;
  private int[] counters = new int[8];
  private int selection;
  int selectionCount;
  private int scrollOffset;
  private int scrollLimit;
  private int blinkTimer;
  int fadeLevel;
  byte fadeDirection;
  int transitionTimer;
  Entity cursor;
  private boolean showHud;
  private boolean showCursor;
  private byte menuPage;
  private boolean confirmExit;
  private int dialogX;
  private int dialogY;
  private byte dialogType;
  private boolean dialogVisible;
  private short[] textLineStarts = new short[30];
  byte[][] grid = new byte[12][9];
  private static byte[] recordData = new byte[8];
  static Tile[] tiles = new Tile[26];
  static Tile[] specialTiles = new Tile[4];
  private int[] stepDelays = {824, 820, 816, 812, 808, 804, 800, 796, 792, 788, 784};
  private int[] highScores;
  private int highScoreCount;
  private int highScoreRank;
  private String[] highScoreNames;
  private int[][] animationTable;
  private int[] frameDurations;
  private int[] frameOffsetsX;
  private int[] frameOffsetsY;
  private String[] textLines;
  private int[] lineWidths;
  private byte[] saveData;
  private short textScroll;
  private short textScrollMax;
  private int textX;
  private int textY;
  private int textWidth;
  private int textHeight;
  private int pageIndex;
  private int pageCount;
  private int lineCount;
  private int lineHeight;
  private int charsShown;
  private int typingTimer;
  private int typingSpeed;
  private boolean textFinished;
  private int popupTimer;
  private boolean popupVisible;
  private int popupX;
  private int popupY;
  private int popupValue;
  private boolean leftPressed;
  private boolean rightPressed;
  private boolean upPressed;
  private boolean downPressed;
  private boolean firePressed;
  private int pointerX;
  private int pointerY;
  private int pointerTimer;
  private boolean pointerDown;
  private int loadStep;
  private int loadTotal;
  private int progressWidth;
  private int progressX;
  private int progressY;
  private BitmapFont menuFont;
  private int menuX;
  private int menuY;
  private Entity background;
  private BitmapFont smallFont;
  private boolean demoMode;
  private int demoTimer;
  private short[] inputBuffer = new short[32];
  private int inputLength;
  private int inputCursor;
  private char lastChar;
  private int charTimer;
  private Entity overlay;
  private boolean hasFocus;
  private boolean shown;
  private boolean exitRequested;
  private static int keyLeft;
  private static int keyRight;
  private static int keyUp;
  private static int keyDown;
  private static int keyFire;
  private static int keySoftLeft;
  private static int[] keyCodes;
  private static int softLeftCode;
  private static int softRightCode;
  private Image backBuffer;
  private Graphics graphics;
  int posX;
  private int minX;
  private int maxX;
  private int minY;
  int posY;
  private int maxY;
  int posZ;
  private int offsetX;
  private int offsetY;
  private int deltaX;
  private int deltaY;
  private int stepX;
  private int stepY;
  private int startX;
  private int startY;
  private int endX;
  private int endY;
  private int speed;
  private int distance;
  private int angle;
  private static String[] texts;
  private long[] crcTable = new long[256];
  private int crcReady = 0;
  private Random random = new Random(System.currentTimeMillis());
  private String[] softKeyLabels = {"OK", "SELECT", "NEXT", "OPTIONS", "EXIT", "BACK", "PAUSE", "DONE", "CANCEL"};
  private int leftSoftKey = 0;
  private int rightSoftKey = 0;
  private int softKeyWidth;
  private int softKeyHeight;
  private BitmapFont softKeyFont;
  private static Image screenImageA;
  private static Image screenImageB;
  private static Graphics screenGraphicsA;
  private static Graphics backGraphics;
  private int backgroundColor;
  private Button[] buttons = new Button[11];
  private Board board;
  private int[] labelOffsets = {2781, 2732, 2768, 3419, 3455, 2841, 3143, 2817, 3406};
  final int[] frameStarts = {1388, 1890, 2158, 1756, 1622, 1488, 2024, 1274, 3545, 1068, 1043, 2548, 3639, 1332, 1226, 2517,
          1195, 3593, 1425, 903, 956, 1009};
  private int[] frameEnds = {2182, 1914, 2182, 1780, 1646, 1512, 2048, 1281, 3569, 1089, 1050, 2572, 3663, 1345, 1250, 2524,
          1202, 3603, 1452, 938, 991, 1019};
  private int[] layoutX = {100, 56, 30, 70, 122};
  private int[] layoutY = {106, 80, 20, 86, 46};
  private int[] layoutLeft = {92, 52, 26, 66, 118};
  private int[] layoutRight = {96, 60, 34, 74, 126};
  final int[] layoutWidths = {112, 112, 112, 40, -1};
  private String[][] textTables = new String[1][];
  private String languageEnglish = "ENGLISH";
  private String languageFrench = "FRAN\u0004AIS";
  private String languageItalian = "ITALIANO";
  private String languageGerman = "DEUTSCH";
  private String languageSpanish = "ESPA\tOL";
  private Image logoImage = null;
  private boolean logoLoaded = false;
  private int menuSelection = 0;
  private int menuScroll = 0;
  private String[] menuItemsWithBuy = {"Play", "Buy", "Options", "High Scores", "Credits", "Help", "About", "More Games", "Exit"};
  private String[] menuItems = {"Play", "Options", "High Scores", "Credits", "Help", "About", "More Games", "Exit"};
  private int menuItemCount;
  private boolean buyEnabled;
  private boolean moreGamesEnabled;
  private AppMain appMain;
  static Graphics activeGraphics;
  private boolean repainting = false;
  private boolean repainted = false;

  int[] charWidths;

  final int getShort(int base, int index)
  {
    index++;
    int pos = base + (index >> 1);
    if ((index & 0x1) != 0) {
      return this.charWidths[pos] & 0xFFFF;
    }
    return this.charWidths[pos] >> 16 & 0xFFFF;
  }

  // Finds the PLTE chunk; idx[0] receives its offset, idx[1] its data length plus 4
  private boolean findPaletteChunk(int index, int[] idx)
  {
    for (int pos = 0; pos < this.levelIndex; pos++) {
      if ((this.buffer[pos] == 80) && (this.buffer[(pos + 1)] == 76) && (this.buffer[(pos + 2)] == 84) && (this.buffer[(pos + 3)] == 69))
      {
        idx[1] = (((this.buffer[(pos - 4)] & 0xFF) << 24) + ((this.buffer[(pos - 3)] & 0xFF) << 16) + ((this.buffer[(pos - 2)] & 0xFF) << 8) + (this.buffer[(pos - 1)] & 0xFF) + 4);
        idx[0] = pos;
        return true;
      }
    }
    
    return false;
  }
  

  private int levelIndex;
  
  private byte[] buffer;
  
  private int currentIndex = -1;
  private int[] cells;
  
  private int loadImage(String path, int slot)
  {
    if (this.currentIndex == -1) {
      
    try {
      this.images[slot] = Image.createImage(path);
    } catch (Exception ex) {
      String etxt = path + ex.toString();
    } catch (Error ex) {
      String etxt = path + ex.toString();
    }
    
    }
    else {
      this.levelIndex = 0;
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
          if (this.levelIndex < 4) {
            n <<= 8;
            n += read;
            if ((this.levelIndex == 3) && (n != -1991225785))
            {
              this.levelIndex = n;
              break;
            }
          }
          this.levelIndex += 1;
        }
        
        dis.close();

        dis = new DataInputStream(getClass().getResourceAsStream(path));
        this.buffer = new byte[this.levelIndex];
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
      
      long mask = 4294967295L;
      crc ^= mask;
      bs[(start + length)] = ((byte)(int)(crc >> 24 & 0xFF));
      bs[(start + length + 1)] = ((byte)(int)(crc >> 16 & 0xFF));
      bs[(start + length + 2)] = ((byte)(int)(crc >> 8 & 0xFF));
      bs[(start + length + 3)] = ((byte)(int)(crc & 0xFF));

      try
      {
        this.images[slot] = Image.createImage(this.buffer, 0, this.levelIndex);
      }
      catch (ArrayIndexOutOfBoundsException e) {}catch (IllegalArgumentException e)
      {
      }
      catch (NullPointerException e) {}
      

      this.buffer = null;
    }
    
    return 0;
  }
  
  private void setCurrentIndex(int index, int[] cells) {
    this.currentIndex = index;
    this.cells = cells;
  }
  
  // Loads the referenced data chunk on first use and counts its references
  private void loadChunk(int entry) throws IOException {
    short ref = (short)(this.charWidths[(entry + 1)] & 0xFFFF);
    int count = (short)(this.charWidths[ref] & 0xFFFF);
    if (0 == count++) {
      short chunkIndex = (short)(this.charWidths[ref] >> 16);
      String string = Integer.toString(chunkIndex) + ".dat";
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(string));
      int size = dis.readInt();
      this.chunks[chunkIndex] = new byte[size];
      dis.readFully(this.chunks[chunkIndex]);
      dis.close();
    }
    this.charWidths[ref] = (this.charWidths[ref] & 0xFFFF0000 | count);
  }
  
  private void releaseChunk(int entry) {
    short ref = (short)(this.charWidths[(entry + 1)] & 0xFFFF);
    int count = (short)(this.charWidths[ref] & 0xFFFF);
    if (--count == 0) {
      short chunkIndex = (short)(this.charWidths[ref] >> 16);
      this.chunks[chunkIndex] = null;
      System.gc();
    }
    this.charWidths[ref] = (this.charWidths[ref] & 0xFFFF0000 | count);
  }
  
  private void retainImage(int entry, boolean bool)
  {
    short ref = (short)(this.charWidths[(entry + 2)] >> 16);
    int count = (short)(this.charWidths[ref] & 0xFFFF);
    short slot = (short)(this.charWidths[ref] >> 16);
    short fileNumber = (short)(this.charWidths[(ref + 1)] & 0xFFFF);
    if (0 == count++) {
      String string = "/" + Integer.toString(fileNumber) + ".png";
      loadImage(string, slot);
    }
    this.charWidths[ref] = (this.charWidths[ref] & 0xFFFF0000 | count);
  }
  
  private void releaseImage(int entry) {
    short ref = (short)(this.charWidths[(entry + 2)] >> 16);
    int count = (short)(this.charWidths[ref] & 0xFFFF);
    short slot = (short)(this.charWidths[ref] >> 16);
    if (--count == 0) {
      this.images[slot] = null;
    }
    if (count < 0) {
      count = 0;
    }
    this.charWidths[ref] = (this.charWidths[ref] & 0xFFFF0000 | count);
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
    activeGraphics.setClip(x, y, width, height);
    
    if (this.images[image] != null) {
      activeGraphics.drawImage(this.images[image], drawX, drawY, 20);
    }
  }

  final void drawSprite(int sprite, int x, int y)
  {
    x += (short)(this.charWidths[sprite] >> 16);
    y += (short)(this.charWidths[sprite] & 0xFFFF);
    

    short width = (short)(this.charWidths[(sprite + 1)] >> 16);
    short height = (short)(this.charWidths[(sprite + 1)] & 0xFFFF);
    short sourceX = (short)(this.charWidths[(sprite + 2)] & 0xFFFF);
    short sourceY = (short)(this.charWidths[(sprite + 3)] >> 16);
    short imageRef = (short)(this.charWidths[(sprite + 2)] >> 16);
    short image = (short)(this.charWidths[imageRef] >> 16);
    drawImageClipped(image, x - sourceX, y - sourceY, x, y, width, height, false);
  }
  
  final void drawSpriteParts(int sprite, int x, int y, int skip) {
    short parts = (short)(this.charWidths[(sprite + 1)] >> 16);
    short offsets = (short)(this.charWidths[(sprite + 1)] & 0xFFFF);
    
    short count = (short)(this.charWidths[parts] >> 16);
    for (int part = 0; part < count; part++) {
      if (part != skip) {
        int offset = getShort(offsets, part);
        drawSprite(getShort(parts, part), x + (short)(this.charWidths[offset] >> 16), y + (short)(this.charWidths[offset] & 0xFFFF));
      }
    }
  }
  
  final void drawSpriteMirrored(int sprite, int baseX, int baseY, int skip) {
    short parts = (short)(this.charWidths[(sprite + 1)] >> 16);
    short offsets = (short)(this.charWidths[(sprite + 1)] & 0xFFFF);
    
    short count = (short)(this.charWidths[parts] >> 16);
    for (int part = 0; part < count; part++) {
      if (part != skip) {
        int offset = getShort(offsets, part);
        int partSprite = getShort(parts, part);
        
        int x = baseX - (short)(this.charWidths[offset] >> 16);
        int y = baseY + (short)(this.charWidths[offset] & 0xFFFF);
        
        x -= (short)(this.charWidths[partSprite] >> 16);
        y += (short)(this.charWidths[partSprite] & 0xFFFF);

        short width = (short)(this.charWidths[(partSprite + 1)] >> 16);
        short height = (short)(this.charWidths[(partSprite + 1)] & 0xFFFF);
        short sourceX = (short)(this.charWidths[(partSprite + 2)] & 0xFFFF);
        short sourceY = (short)(this.charWidths[(partSprite + 3)] >> 16);
        short imageRef = (short)(this.charWidths[(partSprite + 2)] >> 16);
        short image = (short)(this.charWidths[imageRef] >> 16);
        drawImageClipped(image, x + sourceX - this.images[image].getWidth(), y - sourceY, x - width, y, width, height, false);
      }
    }
  }

  private void drawLayer(int layer, boolean b1)
  {
    short list = (short)(this.charWidths[layer] >> 16);
    short count = (short)(this.charWidths[list] >> 16);
    for (int item = 0; item < count; item++) {
      int entry = getShort(list, item);
      int parts = 
        (short)(this.charWidths[(entry + 1)] >> 16);
      int partCount = 
        (short)(this.charWidths[parts] >> 16);
      for (int part = 0; part < partCount; part++) {
        int sprite = getShort(parts, part);
        retainImage(sprite, b1);
      }
    }
  }
  
  private void releaseLayer(int layer) {
    short list = (short)(this.charWidths[layer] >> 16);
    short count = (short)(this.charWidths[list] >> 16);
    for (int item = 0; item < count; item++) {
      int entry = getShort(list, item);
      int parts = 
        (short)(this.charWidths[(entry + 1)] >> 16);
      int partCount = 
        (short)(this.charWidths[parts] >> 16);
      for (int part = 0; part < partCount; part++) {
        int sprite = getShort(parts, part);
        releaseImage(sprite);
      }
    }
  }

  final void drawSequence(int sequence) {
    setCurrentIndex(1, null);
    short list = (short)(this.charWidths[(sequence + 1)] & 0xFFFF);
    short count = (short)(this.charWidths[list] >> 16);
    for (int item = 0; item < count; item++) {
      int entry = getShort(list, item);
      
      short red = (short)(this.charWidths[entry] >> 16);
      short green = (short)(this.charWidths[entry] & 0xFFFF);
      short blue = (short)(this.charWidths[(entry + 1)] >> 16);
      setCurrentIndex(1, new int[] { red << 16 | green << 8 | blue });
      
      retainImage(
        (short)(this.charWidths[(entry + 1)] & 0xFFFF), false);
    }
    setCurrentIndex(-1, null);
  }
  
  final void releaseSequence(int sequence) {
    short list = (short)(this.charWidths[(sequence + 1)] & 0xFFFF);
    short count = (short)(this.charWidths[list] >> 16);
    for (int item = 0; item < count; item++) {
      int entry = getShort(list, item);
      
      releaseImage(
        (short)(this.charWidths[(entry + 1)] & 0xFFFF));
      setCurrentIndex(-1, null);
    }
  }
  
  private void applyTint(byte[] bs, int start, int length) {
    switch (this.currentIndex) {
    case -1: 
      break;
    case 1: 
      // Tints grey palette entries with the colour in cells[0]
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
          int tintRed = this.cells[0] >> 16 & 0xFF;
          int tintGreen = this.cells[0] >> 8 & 0xFF;
          int tintBlue = this.cells[0] & 0xFF;
          bs[pos] = ((byte)(tintRed * grey >> 8));
          bs[(pos + 1)] = ((byte)(tintGreen * grey >> 8));
          bs[(pos + 2)] = ((byte)(tintBlue * grey >> 8));
        }
      }
      break;
    case 2: 
      // Replaces each palette colour by the mapping of its nearest source colour in the chunk table
      try {
        loadChunk(this.cells[0]);
      }
      catch (Exception e) {
        return;
      }
      
      short ref = (short)(this.charWidths[(this.cells[0] + 1)] & 0xFFFF);
      short chunkIndex = 
        (short)(this.charWidths[ref] >> 16);
      int tableStart = 
        this.charWidths[this.cells[0]];
      short tableSize = (short)(this.charWidths[(this.cells[0] + 1)] >> 16);
      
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
      
      releaseChunk(this.cells[0]);
    }
  }

  private synchronized void synchronizeFrame() {}

  // Sizes the soft key buttons to fit the widest label
  private void measureSoftKeys() {
    int widest = 0;
    int height = softKeyFont.getHeight();
    for (int label = 0; label < 9; label++) {
      int width;
      if ((width = softKeyFont.substringWidth(softKeyLabels[label], 0, softKeyLabels[label].length())) > widest) {
        widest = width;
      }
    }
    softKeyWidth = widest + (height >> 1);
    softKeyHeight = height + (height >> 2);
  }

  private void renderSoftKey(Graphics target, int label) {
    Graphics previous = activeGraphics;
    activeGraphics = target;
    target.setClip(0, 0, softKeyWidth, softKeyHeight);
    BitmapFont font = this.softKeyFont;
    font.cursorX = 0;
    font.cursorY = 0;
    font.cursorIndex = 0;
    if (font.paletteIndex >= 0) {
      font.applyPalette();
    }
    setClipRegion(0, 0, softKeyWidth, softKeyHeight);
    this.softKeyFont.drawSubstring(softKeyLabels[label & 0xFFFF], 0, softKeyLabels[label & 0xFFFF].length(), softKeyWidth >> 1, (softKeyHeight >> 1) + 1, 5);
    activeGraphics = previous;
    setClipRegion(0, 0, screenWidth, screenHeight);
  }

  private void setSoftKeys(int leftSoftKey, int rightSoftKey) {
    this.leftSoftKey = leftSoftKey;
    this.rightSoftKey = rightSoftKey;
    if (this.leftSoftKey != 0 && screenImageA != null) {
      renderSoftKey(screenGraphicsA, this.leftSoftKey);
    }
    if (this.rightSoftKey != 0 && screenImageB != null) {
      renderSoftKey(backGraphics, this.rightSoftKey);
    }
    softKeysChanged = true;
  }

  private void requestRepaint() {
    repainting = true;
    repaint();
    repainting = false;
    repainted = true;
  }

}
