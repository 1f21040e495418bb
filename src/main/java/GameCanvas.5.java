import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    int[] charWidths;
    private Image[] images = new Image[34];
    private byte[][] chunks = new byte[8][];
    private int levelIndex;
    private byte[] buffer;
    private int currentIndex = -1;
    private int[] cells;
    short[][] codes;
    short[][][] codePairs;
    short[][] heights;
    short[][][] animFrames;
    short[][] activeCodes;
    short[][][] activePairs;
    private long lastFrameTime;
    private int[] keyStates = new int[16];
    private int unlockedLevel;
    private int bestScore;
    private int gems;
    private boolean fadingOut;
    int screenWidth;
    int screenHeight;
    private boolean bonusFlag;
    int clipHeight;
    private boolean drawn;
    private boolean capReached;
    private boolean musicEnabled;
    private int difficulty;
    private boolean active;
    private int flags;
    private boolean exiting;
    Board board;
    int camY;
    private byte eventCode;
    private boolean inGame;
    private String message;
    private int messageTimer;
    private FrameAnimator menu;
    private TextRenderer font;
    byte comboIndex;
    byte speedLevel;
    byte difficulty2;
    private byte combo;
    private int prevScore;
    private int bonusTimer;
    private int lastTotal;
    int distanceTravelled;
    int killCount;
    private int extraLives;
    private int comboCount;
    int cameraX;
    private int cellsTotal;
    private int playState;
    private int idleTotal;
    private int colorMask;
    int achievements;
    int coins;
    private int nearLayerWidth;
    int mapRows;
    private int midLayerWidth;
    int exitY;
    private int farLayerWidth;
    int offsetB;
    int skyOffset;
    private int maxY;
    private int rowH;
    int drift1;
    int drift2;
    private int[] colorRamp = new int[8];
    private int scrollA;
    int scrollStepA;
    private int scrollB;
    private int deltaX;
    private int scrollC;
    int scrollStepC;
    byte activeLayers;
    int demoTimer;
    private boolean loaded;
    private short[] comboTargets = new short[17];
    private int[] bonusScores = new int[17];
    byte[][] slots = new byte[12][9];
    static Actor[] actors = new Actor[26];
    static Actor[] effects = new Actor[4];
    private int[] menuYPositions = {824, 820, 816, 812, 808, 804, 800, 796, 792, 788, 784};
    private TextRenderer font2;
    private boolean transitionPending;
    private boolean transitionFinished;
    private boolean transitionStarted;
    private boolean vibrating;
    private static int halfCellW;
    private static int halfCellH;
    private static int halfCellMax;
    private static int cellW;
    private static int cellH;
    private static int cellCount;
    private static int[] rankOrder;
    private static int cols;
    private static int rows;
    private Image backBuffer;
    private Graphics graphics;
    private int gridRows;
    private int gridCols;
    private int mapW;
    int cameraX2;
    private int prevY;
    int cameraY;
    private int mapH;
    private int velX0;
    private int velX1;
    private int velX2;
    private int posX;
    private int posY0;
    private int posY1;
    private int posY2;
    private int posY3;
    private int introStartX;
    private int introStartY;
    private int gridH;
    private int colsPerScreen;
    private static String[] messages;
    private int[] menuIcons = {2781, 2732, 2768, 3419, 3455, 2841, 3143, 2817, 3406};
    final int[] stepsA = {1388, 1890, 2158, 1756, 1622, 1488, 2024, 1274, 3545, 1068, 1043, 2548, 3639, 1332, 1226, 2517,
            1195, 3593, 1425, 903, 956, 1009};
    private int[] stepsB = {2182, 1914, 2182, 1780, 1646, 1512, 2048, 1281, 3569, 1089, 1050, 2572, 3663, 1345, 1250, 2524,
            1202, 3603, 1452, 938, 991, 1019};
    private int[] layerYs = {100, 56, 30, 70, 122};
    private int[] layerXs = {106, 80, 20, 86, 46};
    private int[] layerZs = {92, 52, 26, 66, 118};
    private int[] doorIdx = {96, 60, 34, 74, 126};
    final int[] stageIcons = {112, 112, 112, 40, -1};
    private String[][] labels2 = new String[1][];
    private int readPos2;
    static Graphics currentGraphics;

    private void initGrid() {
        transitionStarted = true;
        vibrating = false;
        bonusFlag = false;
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
        rankOrder = new int[cellCount = cols * rows];
        // Start offsets grow towards the middle cell from both ends
        for (int idx = 0; idx <= cellCount / 2; idx++) {
            rankOrder[idx] = -(idx << 1 << 8);
        }
        for (int idx = cellCount - 1; idx > cellCount / 2; idx--) {
            rankOrder[idx] = -(cellCount - idx << 1 << 8);
        }
        transitionFinished = false;
    }

    private void moveCamera(int step) {
        prevY = cameraX2;
        int dx = step * (introStartX - cameraX2);
        if (Math.abs(introStartX - cameraX2) << 8 < Math.abs(dx)) {
            dx = introStartX - cameraX2 << 8;
        }
        int dy = step * (introStartY - cameraY);
        if (Math.abs(introStartY - cameraY) << 8 < Math.abs(dy)) {
            dy = introStartY - cameraY << 8;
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
            GameCanvas self = this;
            cameraX2 -= absMove;
            self.velX0 += absMove;
            self.velX1 -= absMove;
            self.velX2 -= absMove;
            if (self.posX < self.mapW << 8) {
                self.posX += absMove;
            }
            if (self.velX2 >> 8 <= 0) {
                int amount = -self.velX2;
                self.velX0 = amount;
                self.velX1 = (self.mapW << 8) - amount;
                self.velX2 = (self.mapW + 16 << 8) - amount;
                self.posX = amount;
            }
        } else if (moveX > 0) {
            int amount = moveX;
            GameCanvas self = this;
            cameraX2 += amount;
            self.velX0 -= amount;
            self.velX1 += amount;
            self.velX2 += amount;
            if (self.velX1 >> 8 > 0) {
                self.posX = (self.mapW << 8) - self.velX1;
                if (self.posX >> 8 <= -16) {
                    int offset = -(self.posX + 4096);
                    self.velX0 = (self.mapW << 8) - offset;
                    self.velX1 = offset;
                    self.velX2 = offset + 4096;
                    self.posX = (self.mapW << 8) - offset;
                }
            }
        }
        if (moveY < 0) {
            if (cameraY - Math.abs(moveY) >> 8 >= 0) {
                int absMove = Math.abs(moveY);
                GameCanvas self = this;
                cameraY -= absMove;
                self.posY0 += absMove;
                self.posY1 -= absMove;
                self.posY2 -= absMove;
                if (self.posY3 < self.gridRows << 12) {
                    self.posY3 += absMove;
                }
                if (self.posY2 >> 8 <= 0) {
                    int amount = -self.posY2;
                    self.posY0 = amount;
                    self.posY1 = (self.gridRows << 12) - amount;
                    self.posY2 = (self.gridRows + 1 << 12) - amount;
                    self.posY3 = amount;
                }
            }
        } else if (moveY > 0) {
            if ((cameraY + moveY) + (screenHeight - 16 << 8) >= mapH << 12) {
                moveY = (mapH << 12) - cameraY - (screenHeight - 16 << 8);
            }
            int amount = moveY;
            GameCanvas self = this;
            cameraY += amount;
            self.posY0 -= amount;
            self.posY1 += amount;
            self.posY2 += amount;
            if (self.posY1 >> 8 > 0) {
                self.posY3 = (self.gridRows << 12) - self.posY1;
                if (self.posY3 >> 8 <= -16) {
                    int offset = -(self.posY3 + 4096);
                    self.posY0 = (self.gridRows << 12) - offset;
                    self.posY1 = offset;
                    self.posY2 = offset + 4096;
                    self.posY3 = (self.gridRows << 12) - offset;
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
        introStartX = x;
        introStartY = y;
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
            seekTo(i);
            short s = (short) (charWidths[i + 1] & 0xffff);
            short s1 = (short) (charWidths[s] >> 16);
            readPos2 = charWidths[i];
            return s1;
        } catch (Exception e1) {
            Exception e2 = e1;
            e1.printStackTrace();
            return -1;
        }
    }

    private short readByte(int i) {
        int value;
        if ((value = chunks[i][readPos2]) < 0) {
            value += 256;
        }
        readPos2++;
        return (short) value;
    }

    // Reads a little-endian 16-bit value
    private short readShort(int i) {
        int lo = chunks[i][readPos2];
        int hi = chunks[i][readPos2 + 1];
        if (lo < 0) {
            lo += 256;
        }
        if (hi < 0) {
            hi += 256;
        }
        readPos2 += 2;
        return (short) (lo & 0xff | (hi & 0xff) << 8);
    }

    private void loadLevelData(int i) {
        int chunk = -1;
        if (i > -1) {
            chunk = readHeader(i);
        }
        int comboSlot = difficulty2 - difficulty2 / 4;
        int rowCount;
        int colCount;
        short[][] codeRows;
        short[][][] pairRows;
        if (comboIndex == 16) {
            if (comboSlot > 11) {
                comboSlot = 11;
            }
            rowCount = 12;
            colCount = 199;
            this.activeCodes = new short[12][199];
            this.activePairs = new short[12][199][2];
            codeRows = this.activeCodes;
            pairRows = this.activePairs;
        } else {
            if (comboIndex % 4 == 3) {
                int unusedA = 0;
                int unusedB = 0;
                heights = new short[1][4];
                animFrames = new short[1][4][2];
                Object o = null;
                Object o1 = null;
                return;
            }
            rowCount = 3;
            colCount = 206;
            codes = new short[3][206];
            codePairs = new short[3][206][2];
            codeRows = codes;
            pairRows = codePairs;
        }
        colorMask = 0;
        cellsTotal = 0;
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
                    if (comboIndex == 16) {
                        for (int slot = 0; slot < 9; slot++) {
                            if (slots[comboSlot][slot] == row) {
                                cellsTotal += pairRows[row][col][1];
                            }
                        }
                    } else {
                        cellsTotal += pairRows[row][col][1];
                    }
                }
                if (codeRows[row][col] < 21) {
                    colorMask |= 1 << codeRows[row][col];
                }
            }
        }
        if (comboIndex == 16) {
            cellsTotal += screenWidth * 9;
        }
        int index = i;
        GameCanvas self = this;
        self.applyLevelData(index);
    }

    private void loadMenu() {
        for (int idx = 0; idx < 9; idx++) {
            loadAnim(menuIcons[idx], true);
        }
        for (int idx = 0; idx < 21; idx++) {
            if ((colorMask & 1 << idx) != 0) {
                loadAnim(stepsA[idx], false);
                loadAnim(stepsB[idx], false);
            }
        }
        loadImage(828, false);
        int stage = comboIndex / 4;
        if (stageIcons[stage] >= 0) {
            loadImage(stageIcons[stage], false);
        }
        for (int idx = 0; idx < menuYPositions.length; idx++) {
            loadImage(menuYPositions[idx], false);
        }
        if (comboIndex != 16) {
            loadImage(732, false);
        }
        loadAnim(1358, false);
        if (menu == null) {
            menu = new FrameAnimator(this, null);
        }
        menu.reset();
        menu.start(1358, true, false);
        loaded = true;
        createBackBuffer();
    }

    private void unloadMenu() {
        releaseBuffer();
        if (loaded) {
            menu = null;
            releaseAnim(1358);
            if (comboIndex != 16) {
                releaseImage(732);
            }
            for (int idx = 0; idx < 11; idx++) {
                releaseImage(menuYPositions[idx]);
            }
            int stage = comboIndex / 4;
            if (stageIcons[stage] >= 0) {
                releaseImage(stageIcons[stage]);
            }
            releaseImage(828);
            for (int idx = 0; idx < 21; idx++) {
                if ((colorMask & 1 << idx) != 0) {
                    releaseAnim(stepsB[idx]);
                    releaseAnim(stepsA[idx]);
                }
            }
            for (int idx = 0; idx < 9; idx++) {
                releaseAnim(menuIcons[idx]);
            }
            loaded = false;
        }
    }

    private void unloadLevel(boolean z) {
        if (!inGame) {
            return;
        }
        if (font != null) {
            font.release();
        }
        unloadMenu();
        GameCanvas self = this;
        int stage = comboIndex / 4;
        self.releaseImage(self.doorIdx[stage]);
        self.releaseImage(self.layerZs[stage]);
        self.releaseImage(self.layerYs[stage]);
        self.releaseImage(self.layerXs[stage]);
        self.codes = null;
        self.heights = null;
        self.activeCodes = null;
        self.codePairs = null;
        self.animFrames = null;
        self.activePairs = null;
        activeLayers = 1;
        for (int idx = 0; idx < 26; idx++) {
            actors[idx] = null;
        }
        for (int idx = 0; idx < 4; idx++) {
            effects[idx] = null;
        }
        for (int idx = 0; idx < 1; idx++) {
            labels2[0] = null;
        }
        board = null;
        inGame = false;
    }

    final void updateProgress(boolean z) {
        actors[0].state = 16;
        lastTotal = distanceTravelled;
        if (this.comboIndex % 4 == 3) {
            z = true;
            // Pack the value as decimal digits, one per 4 bits
            int value = killCount * 3;
            int shift = 0;
            int packed = 0;
            for (; value > 0; value /= 10) {
                packed |= value % 10 << shift;
                shift += 4;
            }
            bonusTimer = packed;
        }
        if (z) {
            killCount = cellsTotal >> 6;
        }
        if (bonusTimer < bonusScores[this.comboIndex]) {
            z = false;
        }
        if (z) {
            achievements |= 1;
            if ((achievements & 0x1) == 1 && combo >= unlockedLevel) {
                achievements |= 2;
            }
            if (comboCount >= comboTargets[this.comboIndex]) {
                achievements |= 4;
            }
            byte level = this.comboIndex;
            if (this.comboIndex == 16) {
                level = difficulty2;
            }
            if (bonusTimer > keyStates[level]) {
                achievements |= 8;
            }
            int next;
            if ((next = this.comboIndex + 1) % 4 == 3) {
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
                actors[0].dying = true;
            } else if (eventCode == 3) {
                if (comboIndex != 16 && actors[0].state != 8192 && actors[0].state != 33554436) {
                    actors[0].state |= 8193;
                }
            }
            return;
        }
        actors[0].hitEnabled = true;
    }

    private void updateCamera() {
        int offsetX;
        if (actors[0].phase != 0) {
            offsetX = screenWidth >> 2;
        } else {
            offsetX = screenWidth / 2 - 8;
        }
        int targetX = actors[0].posX + (offsetX << 8);
        int targetYv = actors[0].posY - 5120;
        if (actors[0].phase != 0) {
            short s = (short) (charWidths[actors[0].animation.frameCount] >> 16);
            int mode = actors[0].animation.currentFrame / (s >> 3);
            int halfH = screenHeight << 8 >> 1;
            int thirdW = (screenWidth << 8) / 3;
            switch (mode) {
                case 0:
                    targetYv -= halfH >> 2;
                    break;
                case 1:
                    targetYv -= halfH >> 1;
                    break;
                case 2:
                    targetYv -= halfH - (halfH >> 2);
                    break;
                case 3:
                    targetYv -= halfH;
                    break;
                case 4:
                    targetX -= thirdW >> 1;
                    targetYv -= halfH - (halfH >> 2);
                    break;
                case 5:
                    targetX -= thirdW;
                    targetYv -= halfH >> 1;
                    break;
                case 6:
                    targetX -= thirdW >> 1;
                    targetYv -= halfH >> 2;
                    break;
                case 7:
                    targetX -= thirdW >> 1;
                    targetYv -= halfH >> 2;
                    break;
                default:
                    break;
            }
        }
        if (targetYv > maxY) {
            targetYv = maxY;
        }
        int finalY = targetYv;
        int finalX = targetX;
        GameCanvas self = this;
        int camX = finalX - (self.colsPerScreen << 4 << 8) / 2;
        int camYv = finalY - (self.gridH << 4 << 8) / 2;
        if (Math.abs(camX - self.introStartX) > 512) {
            self.introStartX = camX;
        }
        if (Math.abs(camYv - self.introStartY) > 512) {
            self.introStartY = camYv;
        }
    }

    private void paintFrame() {
        if (playState < -1) {
            if (playState == -2) {
                actors[0].spinning = true;
            }
            return;
        }
        if (playState != -1) {
            fillClippedRect(0, 0, screenWidth, screenHeight, 5120883);
            startGame();
            return;
        }
        GameCanvas self = this;
        int baseY;
        int rowY = (baseY = self.cameraY >> 8) + (self.screenHeight >> 1);
        int scrollTop = ((self.camY >> 8) - (self.mapRows >> 1) + self.exitY - self.offsetB - rowY << 3);
        int dropY;
        if ((dropY = self.cameraX2 - self.prevY) < 0 && actors[0].phase == 0) {
            dropY = 0;
        }
        self.deltaX = dropY >> 8;
        self.scrollB += self.deltaX;
        if (self.scrollB > self.nearLayerWidth << 4) {
            self.scrollB -= self.nearLayerWidth << 4;
        }
        self.scrollStepA = (dropY << 4) / 1800;
        self.scrollA += self.scrollStepA;
        if (self.scrollA > self.farLayerWidth << 4) {
            self.scrollA -= self.farLayerWidth << 4;
        }
        self.scrollStepC = (dropY << 4) / 8600;
        self.scrollC += self.scrollStepC;
        if (self.scrollB > self.nearLayerWidth << 4) {
            self.scrollB -= self.nearLayerWidth << 4;
        }
        int bandIdx = 0;
        self.drift1 = scrollTop / 12;
        // Sky bands drawn bottom-up, the last color repeats
        for (int y = (self.camY >> 8) - (self.mapRows >> 1) + self.exitY - self.offsetB - self.skyOffset + (self.mapRows >> 1) + 8 - self.rowH - baseY - self.drift1; y > -self.rowH; y -= self.rowH) {
            if (bandIdx >= 8) {
                bandIdx = 7;
            }
            if (y < self.screenHeight) {
                self.fillClippedRect(0, y, self.screenWidth, self.rowH, self.colorRamp[bandIdx]);
            }
            bandIdx++;
        }
        self.drawLayer(self.layerXs[self.speedLevel], 0, (self.camY >> 8) - (self.mapRows >> 1) + self.exitY - self.offsetB - self.skyOffset + (self.mapRows >> 1) + 8 - baseY - self.drift1);
        self.drift2 = 0;
        self.drift2 = scrollTop / 14;
        for (int x = -(self.scrollA >> 4); x < self.screenWidth; x += self.farLayerWidth) {
            self.drawLayer(self.doorIdx[self.speedLevel], x, (self.camY >> 8) - (self.mapRows >> 1) + self.exitY - self.offsetB - baseY - self.drift2);
        }
        for (int x = -self.scrollC; x < self.screenWidth; x += self.midLayerWidth) {
            self.drawLayer(self.layerZs[self.speedLevel], x, (self.camY >> 8) - (self.mapRows >> 1) + self.exitY - baseY - self.drift2);
        }
        for (int idx = 0; idx < 4; idx++) {
            if (effects[idx].active) {
                effects[idx].update();
            }
        }
        for (int idx = activeLayers - 1; idx >= 0; idx--) {
            if (actors[idx].active) {
                actors[idx].update();
            }
        }
        GameCanvas self1 = this;
        for (int x = -scrollB; x < self1.screenWidth; x += self1.nearLayerWidth) {
            self1.drawLayer(self1.layerYs[self1.speedLevel], x, (self1.camY >> 8) - (self1.mapRows >> 1) - (self1.cameraY >> 8));
        }
        GameCanvas self2 = this;
        if (comboIndex != 16) {
            int barUnit = (self2.screenWidth << 14) / 165000;
            int colorA;
            int colorB;
            if (self2.coins < 0) {
                colorA = 16728128;
                colorB = 13647936;
            } else if (self2.coins > 0) {
                colorA = 16777078;
                colorB = 16775506;
            } else {
                colorA = 16772686;
                colorB = 16765226;
            }
            int barShift = barUnit * 165000 >> 15;
            self2.fillClippedRect(self2.screenWidth - 5 - barShift, 3, barShift + 2, 15, 0);
            int barW = (actors[0].health * barUnit) >> 15;
            self2.fillClippedRect(self2.screenWidth - 4 - barShift, 4, barW, 6, colorA);
            self2.fillClippedRect(self2.screenWidth - 4 - barShift, 10, barW, 6, colorB);
            if (self2.coins != 0) {
                if (actors[0].health > 0) {
                    self2.menu.draw(self2.screenWidth - 4 - barShift + barW, 8, false);
                }
            }
        }
        if (self2.prevScore < self2.comboTargets[self2.comboIndex] && self2.comboCount >= self2.comboTargets[self2.comboIndex]) {
            self2.showMessage(messages[40], 3000);
        }
        self2.prevScore = self2.comboCount;
        int bonus = self2.bonusTimer;
        int digitCount = 6;
        int digitPos = 5;
        int digitStep = 4;
        int digitVal = bonus;
        GameCanvas self3 = self2;
        int digitX = 76;
        // Six decimal digits, 4 bits each, drawn right to left
        for (int d = 0; d < 6; d++) {
            int digit = digitVal & 0xf;
            digitVal >>= 4;
            self3.drawLayer(self3.menuYPositions[digit], digitX, 5);
            digitX -= 12;
        }
        int iconX = 8;
        for (int k = 0; k < self2.extraLives; k++) {
            self2.drawLayer(732, iconX, self2.screenHeight - (short) (self2.charWidths[733] & 0xffff) - 3);
            iconX += 20;
        }
        self2.drawn = true;
        GameCanvas self4 = self2;
        if (self2.messageTimer > 0) {
            int barY = self4.screenHeight - (self4.screenHeight >> 3);
            int textH = self4.font.getLineHeight();
            self4.fillClippedRect(0, barY - textH - 3, self4.screenWidth, textH + 3 + 3, 6623092);
            self4.fillClippedRect(0, barY - textH, self4.screenWidth, textH, 2555957);
            if (((self4.messageTimer & 0x1ff) < 256 || self4.messageTimer < 1000) && self4.message != null) {
                self4.font.drawText(self4.message, 0, self4.message.length(), self4.screenWidth >> 1, barY, 9);
            }
        }
    }

    private void showMessage(String text, int time) {
        this.message = text;
        messageTimer = 3000;
    }

    private void stopGame() {
        if (font2 != null) {
            font2.release();
        }
        if (inGame) {
            try {
                unloadLevel(true);
            } catch (Exception e1) {}
            resetState();
        }
    }

    private void resetState() {
        stopSound(-1);
        releaseSound(867);
    }

    private void accumulateIdle(int dx, int dy) {
        if (musicEnabled) {
            idleTotal += dx;
            if (musicEnabled && idleTotal > 37000) {
                stopSound(-1);
                restartSound(867);
                idleTotal = 0;
            }
        }
    }
}
