import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    int[] charWidths;
    private Image[] images = new Image[34];
    private byte[][] chunks = new byte[8][];
    private byte[] buffer;
    private int[] cells;
    short[][] heights;
    short[][][] animFrames;
    private long lastFrameTime;
    private int[] keyStates = new int[16];
    private int frameCounter;
    private int gems;
    int screenWidth;
    int screenHeight;
    private boolean gameOver;
    private boolean paused;
    private boolean bonusFlag;
    int clipHeight;
    private boolean drawn;
    private boolean capReached;
    private boolean soundEnabled;
    private int difficulty;
    private boolean active;
    private int frameTimer;
    private int flags;
    int focusIndex;
    private boolean exiting;
    Board board;
    int camY;
    private byte menuStage;
    private byte eventCode;
    private short inputDelay;
    private boolean inGame;
    private int frameCount;
    private TextRenderer font;
    byte comboIndex;
    byte speedLevel;
    byte difficulty2;
    private byte combo;
    byte bonusMode;
    private int prevScore;
    private int bonusTimer;
    int distanceTravelled;
    int killCount;
    private int extraLives;
    int lastPickup;
    private int comboCount;
    int cameraX;
    private int invulnTimer;
    private int frameBudget;
    private int colorMask;
    int achievements;
    int coins;
    private int mapCols;
    int mapRows;
    private int exitX;
    int exitY;
    private int startX;
    int offsetB;
    int targetY;
    private int maxY;
    private int rowH;
    int drift2;
    private int[] effectSlots = new int[8];
    private int fadeLevel;
    int bonusCount;
    private int scrollB;
    private int scrollC;
    int health;
    byte controlScheme;
    int demoTimer;
    FrameAnimator sprites;
    private boolean hasBoss;
    private boolean busy;
    private byte introPhase;
    private boolean loaded;
    private byte buyIndex;
    private boolean confirmExit;
    private short[] levelTable = new short[30];
    private short[] frameDelays = new short[17];
    private int[] bonusScores = new int[17];
    static Sprite[] actors = new Sprite[26];
    static Sprite[] effects = new Sprite[4];
    private int[] labelIds;
    private int cheatScore;
    private int cheatPos;
    private int baseDifficulty;
    private boolean wrapped;
    private int bulletCount;
    private TextRenderer font2;
    private TextRenderer previousMenu;
    private int endTimer;
    private int lastDifficulty;
    private char gameState;
    private int deathTimer;
    private FrameAnimator endingPanel;
    private boolean canvasReady;
    private boolean needsRebuild;
    private boolean fireHeld;
    private Graphics graphics;
    int bufferWidth;
    private int mapW;
    int cameraX2;
    int cameraY;
    private int mapH;
    private int gridH;
    private int colsPerScreen;
    private static String[] messages;
    private int leftKeyCode;
    private int rightKeyCode;
    private TextRenderer currentMenu;
    private CacheEntry[] cache;
    private int[] menuIcons = { 2781, 2732, 2768, 3419, 3455, 2841, 3143, 2817, 3406 };
    final int[] frameDurations = {1388, 1890, 2158, 1756, 1622, 1488, 2024, 1274, 3545, 1068, 1043, 2548, 3639, 1332, 1226, 2517, 1195, 3593, 1425, 903, 956, 1009};
    private int[] offsetsA = {100, 56, 30, 70, 122};
    private int[] offsetsB = {106, 80, 20, 86, 46};
    private int[] offsetsC = {92, 52, 26, 66, 118};
    private int[] offsetsD = { 96, 60, 34, 74, 126 };
    private boolean secretActivated;
    private boolean clearPending;
    private AppMain appMain;
    static Graphics activeGraphics;
    private boolean exitFlag = false;

    public GameCanvas(AppMain appMain) {
        this.leftKeyCode = 0;
        this.rightKeyCode = 0;
        this.cache = new CacheEntry[11];
        this.appMain = appMain;
        this.active = false;
        this.setFullScreenMode(true);
    }

    private void drawLoadingIcon() {
        try {
            this.loadAnim(736, false);
            this.drawImage(736, (this.screenWidth >> 1) - 8, (this.screenHeight >> 1) - 12);
            this.prepareSprite(736);
        } catch (Exception e) {
        }
    }

    public final synchronized void showNotify() {
        this.frameBudget = 37000;
        this.gameOver = false;
        this.bonusFlag = true;
        this.lastFrameTime = System.currentTimeMillis();
        this.exitGame(true);
        this.run();
        if (this.exitFlag) {
            this.exitFlag = false;
            this.repaint();
        }
    }

    public final synchronized void hideNotify() {
        if (this.exitFlag) {
            this.exitFlag = false;
            this.repaint();
        }
        this.exitGame(false);
        this.gameOver = true;
        this.stopSound(-1);
    }

    final synchronized void releaseResources() {
        EventHooks.onShutdown();
        this.shutdown();
        System.currentTimeMillis();
    }

    private void loadGame() throws IOException {
        this.stopSound(-1);
        this.unloadMenu();
        this.exiting = true;
        this.flags = 4104;
        this.bonusFlag = true;

        try {
            this.initGame2();
        } catch (Exception e) {
            this.flags = 8192;
            e.printStackTrace();
            throw e;
        }
    }

    private void exitGame(boolean shown) {
        if (!shown && (this.flags & 0x2000) != 0) {
            try {
                if ((this.flags & 0x2000) != 0) {
                    try {
                        this.loadGame();
                    } catch (Exception e) {
                    }
                }

                if ((this.flags & 0x10000) != 0) {
                    try {
                        this.stopSound(-1);
                    } catch (Exception e) {
                    }
                }

                this.releaseScene();
                this.frameBudget = 37000;
            } catch (Exception e) {
                this.shutdown();
                ((MIDlet) this.appMain).notifyDestroyed();
                return;
            }
        }

        this.wrapped = true;
    }

    private void changeState(int newState) {
        this.clearPending = true;
        if ((this.flags & 0x1008) != 4104) {
            this.updateState();
        }

        System.gc();
        this.flags = newState;
        this.runStateMachine();
    }

    // Releases what the current state loaded before another state takes over.
    private void updateState() {
        if ((this.flags & 0x2000) != 0) {
            this.unloadLevel();
            return;
        }
        if ((this.flags & 0x1000) != 0) {
            this.unloadGame();
            return;
        }
        if ((this.flags & 0x4000) != 0) {
            this.prepareSprite(188);
            this.prepareSprite(184);
            this.prepareSprite(194);
            this.prepareSprite(138);
            this.prepareSprite(144);
            this.prepareSprite(200);
            this.mapW = this.screenWidth >> 4 << 4;
            this.mapW += this.screenWidth % 16 == 0 ? 0 : 16;
            this.colsPerScreen = this.mapW >> 4;
            this.gridH = (this.screenHeight >> 4) - 1;
            if (this.screenHeight % 16 > 0) {
                ++this.gridH;
            }

            this.releaseSound(861);
            this.releaseSound(864);
            this.drawn = true;
            return;
        }
        if ((this.flags & 0x10000) != 0) {
            this.releaseResources2();
        }
    }

    private void runStateMachine() {
        try {
            if ((this.flags & 0x2000) != 0) {
                this.controlScheme = 0;
                this.loaded = false;
                this.menuStage = 3;
                this.enterState(3);
                this.loadSound(867);
                return;
            }

            if ((this.flags & 0x1000) != 0) {
                this.initGame2();
                return;
            }

            if ((this.flags & 0x4000) != 0) {
                System.gc();
                this.frameBudget = 37000;
                if (this.font2 != null) {
                    this.font2.release();
                }

                this.initMenu(false);
                this.drawn = true;
                this.loadAnim(188, false);
                this.labelIds = new int[5];
                this.labelIds[0] = 35;
                this.labelIds[1] = 57;
                this.labelIds[2] = 54;
                this.labelIds[3] = 51;
                this.labelIds[4] = 35;
                this.cheatPos = 0;
                this.cheatScore = 0;
                this.menuStage = -1;
                this.buyIndex = 0;
                this.inGame = false;
                return;
            }

            if ((this.flags & 0x10000) != 0) {
                this.deathTimer = 0;
                this.clearLevel();
                if (this.font2 != null) {
                    this.font2.release();
                }

                this.initMenu(false);
                this.font2.setColor(16774769);
                if (this.hasBoss) {
                    this.saveSettings();
                }

                this.previousMenu = this.currentMenu;
                this.currentMenu = this.font2;
                this.setKeys(589824, 589828);
                this.currentMenu = this.previousMenu;
                this.loadAnim(138, false);
                this.loadAnim(144, false);
                this.endTimer = 0;
                this.gameState = '\0';
                this.lastDifficulty = this.comboIndex;
                activeGraphics = this.graphics;
                this.prepareSummary();
                this.baseDifficulty = this.combo;
                if ((this.flags & 0x10001) == 65537) {
                    if ((this.achievements & 1) == 1) {
                        this.restartSound(858);
                    } else {
                        this.restartSound(855);
                    }

                    if (this.difficulty2 == 16) {
                        this.gameState = '\u0004';
                    } else {
                        this.gameState = '\u0001';
                    }
                } else {
                    this.gameState = '\u0002';
                }

                int panel;
                if ((panel = 33 + this.comboIndex / 4 - 30) <= 36) {
                    this.showPanel(this.frameDurations[panel], false);
                    if (this.endingPanel == null) {
                        this.endingPanel = new FrameAnimator(this, null);
                    }

                    this.endingPanel.reset();
                    this.endingPanel.start(this.frameDurations[panel], true, false);
                } else {
                    this.endingPanel = null;
                }

                this.loadAnim(718, false);
                this.loadSound(858);
                this.loadSound(855);
                this.wrapped = true;
                this.refreshView();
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
                this.invulnTimer = -1;
                this.board = new Board(this);
                this.frameBudget = 37000;
                this.cameraX = 0;
                this.frameCount = 0;
                this.speedLevel = (byte) (this.comboIndex / 4);
                if (this.comboIndex != 16) {
                    this.achievements = 0;
                    byte level = this.comboIndex;
                    this.combo = level;
                    this.difficulty2 = level;
                    this.baseDifficulty = level;
                } else {
                    int kept = this.achievements & 2;
                    this.achievements = 0;
                    this.achievements |= kept;
                }

                this.board.phase = 0;
                this.board.counter = 0;
                this.board.selectedRow = -1;
                this.board.selectedColumn = -1;
                this.board.selectedItem = -1;
                this.board.progress = 0;
                this.lastPickup = 33 + this.comboIndex / 4;
                this.comboCount = 0;
                this.board.shift = 0;
                this.bonusMode = 0;
                this.killCount = 0;
                this.focusIndex = 0;
                this.bulletCount = 3;
                this.eventCode = 0;

                for (int slot = 0; slot < 26; ++slot) {
                    actors[slot] = new Sprite(this, null);
                    actors[slot].init();
                }

                for (int slot = 0; slot < 4; ++slot) {
                    effects[slot] = new Sprite(this, null);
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
                if (this.font2 != null) {
                    this.font2.release();
                }

                this.font2 = null;
                this.loadMenu();
                this.board.setMode(2);
                actors[0].timer = 1;
                actors[0].setFrameSet(this.menuIcons);
                actors[0].hitboxY = 34;
                actors[0].hitboxX = 225;
                actors[0].speed = 60;
                actors[0].active = true;
                actors[0].spinning = true;
                actors[0].posX = 12800;
                actors[0].health = 165000;
                if (this.comboIndex == 16) {
                    int row = this.camY >> 8;
                    actors[0].posY = (row << 8) / 2;
                } else {
                    actors[0].posY = 12800;
                }

                actors[0].velocityY = 0;
                actors[0].setAnimation(actors[0].frames[0], true, 0);
                this.sprites = new FrameAnimator(this, null);
                this.sprites.reset();
                this.sprites.start(3491, true, true);
                this.demoTimer = 0;
                this.controlScheme = 1;
                this.introPhase = 0;
                this.setKeys(0, 589830);
                this.bonusFlag = false;
                this.drawn = false;
                if (this.comboIndex != 16) {
                    this.bonusTimer = 0;
                }

                this.prevScore = 0;
                this.board.eventTimer = 0;
                this.board.eventY = -10000;
                this.board.eventCount = 0;
                if (this.comboIndex == 16) {
                    this.extraLives = 0;
                } else {
                    this.extraLives = 3;
                }

                this.distanceTravelled = 0;
                this.resetCamera(this.cameraX2, this.cameraY);
                if (this.soundEnabled) {
                    // Plays and stops each cached sound once with the level set to 0, then restores it.
                    int saved = this.difficulty;
                    this.difficulty = 0;

                    for (int slot = 10; slot > 3; --slot) {
                        if (this.cache[slot] != null) {
                            this.playSound(this.cache[slot].soundId);
                            this.stopSound(this.cache[slot].soundId);
                        }
                    }

                    this.difficulty = saved;
                }

                if (this.comboIndex != 16) {
                    int right = (actors[0].posX >> 8) + this.screenWidth;
                    this.board.setPosition(right, 240, 100);
                }

                if (this.comboIndex == 16) {
                    this.resetCamera(0, (actors[0].posY >> 8) + (this.screenHeight << 8 >> 1));
                } else {
                    this.resetCamera(0, 0);
                }

                activeGraphics = this.graphics;
                this.setClip2(0, 0, this.screenWidth, this.screenHeight);
                this.paintFrame();
                this.refreshView();
                this.font.setColor(16774769);
                this.inGame = true;
            } else if (stage == 3) {
                this.bufferWidth = 0;
                switch (this.comboIndex) {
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
                        this.colorMask = 0;
                        this.colorMask |= 1;
                        this.colorMask |= 0x80;
                        this.colorMask |= 0x800;
                        this.colorMask |= 0x8000;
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
                        this.colorMask = 0;
                        this.colorMask |= 1;
                        this.colorMask |= 0x100;
                        this.colorMask |= 0x1000;
                        this.colorMask |= 0x10000;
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
                        this.colorMask = 0;
                        this.colorMask |= 1;
                        this.colorMask |= 0x200;
                        this.colorMask |= 0x2000;
                        this.colorMask |= 0x20000;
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
                        this.colorMask = 0;
                        this.colorMask |= 1;
                        this.colorMask |= 0x400;
                        this.colorMask |= 0x4000;
                        this.colorMask |= 0x40000;
                        break;
                    case 16:
                        this.loadLevelData(901);
                        break;
                    default:
                        break;
                }

                this.camY = 124800;
                this.fadeLevel = 0;
                this.scrollB = 0;
                this.scrollC = 0;
                int world = this.comboIndex / 4;
                this.loadAnim(this.offsetsB[world], false);
                this.loadAnim(this.offsetsA[world], false);
                this.mapCols = (short) (this.charWidths[this.offsetsA[world] + 1] >> 16);
                this.mapRows = (short) (this.charWidths[this.offsetsA[world] + 1] & 0xffff);
                this.targetY = (short) (this.charWidths[this.offsetsB[world] + 1] & 0xffff) - 3;
                this.loadAnim(this.offsetsC[world], false);
                this.loadAnim(this.offsetsD[world], false);
                this.exitX = (short) (this.charWidths[this.offsetsC[world] + 1] >> 16);
                this.exitY = (short) (this.charWidths[this.offsetsC[world] + 1] & 0xffff) - 1;
                this.startX = (short) (this.charWidths[this.offsetsD[world] + 1] >> 16);
                this.offsetB = (short) (this.charWidths[this.offsetsD[world] + 1] & 0xffff) - 2;
                this.rowH = ((this.camY >> 8)
                        - ((this.camY >> 8) - (this.mapRows >> 1) + this.exitY - this.offsetB - this.targetY
                                + (this.mapRows >> 1) + 8 >> 1)) / 16;
                this.maxY = this.camY - (this.screenHeight << 8) / 2 + (this.mapRows << 8) / 4;

                // Interpolates eight colours between the world's start and end RGB values.
                int index = world * 6;
                int red = this.levelTable[index++];
                int green = this.levelTable[index++];
                int blue = this.levelTable[index++];
                int redStep = (this.levelTable[index++] - red) / 8;
                int greenStep = (this.levelTable[index++] - green) / 8;
                int blueStep = (this.levelTable[index] - blue) / 8;
                for (int slot = 0; slot < this.effectSlots.length; slot++) {
                    this.effectSlots[slot] = red << 16 | green << 8 | blue;
                    red += redStep;
                    green += greenStep;
                    blue += blueStep;
                }

                this.buildLevel(-1, null);
                this.mapH = 1 + (this.camY >> 8) / 16;
                System.gc();
                this.setKeys(0, 0);
                this.bonusFlag = false;
                this.drawn = false;
                if (this.comboIndex != 16) {
                    this.font = new TextRenderer(this, null);
                    this.font.init();
                    this.font.setText(1412);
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
        if (keyCode == -6 && this.leftKeyCode != 0) {
            key = this.leftKeyCode;
        } else if ((keyCode == -7 || keyCode == -11) && this.rightKeyCode != 0) {
            key = this.rightKeyCode;
        }

        int action = 0;
        try {
            if ((key & 0xffff0) != 589824 && key != -10) {
                action = this.getGameAction(key);
            }

            try {
                if ((this.flags & 0x8000) != 0) {
                    if (key == 589826 || action == 8 || key == 53) {
                        this.fireHeld = true;
                    }
                } else if ((this.flags & 0x2000) != 0) {
                    if (!this.busy) {
                        if (key == 57 && this.secretActivated) {
                            this.bonusTimer = this.bonusScores[this.comboIndex];
                            this.comboCount = this.frameDelays[this.comboIndex];
                            this.completeLevel(true);
                            return;
                        }

                        actors[0].spinning = true;
                        this.inputDelay = 0;
                        if (actors[0].state == 33554436 && key != 589830) {
                            this.eventCode = 0;
                            return;
                        }

                        if (key == 49) {
                            this.eventCode = 6;
                        } else if (key == 51) {
                            this.eventCode = 7;
                        } else if (key == 55) {
                            this.eventCode = 8;
                        } else if (key == 57) {
                            this.eventCode = 9;
                        } else if (action != 8 && key != 53) {
                            if (action != 2 && key != 52) {
                                if (action != 5 && key != 54) {
                                    if (action == 1 && key != 50) {
                                        this.eventCode = 11;
                                    } else if (action != 1 && key != 50) {
                                        if (action == 6 || key == 56) {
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

                        if (key == 42) {
                            this.eventCode = 10;
                            return;
                        }

                        if (key == 589830) {
                            this.invulnTimer = 0;
                            return;
                        }

                        if (key == 48) {
                            this.eventCode = 12;
                        }
                    }
                } else if ((this.flags & 0x1000) != 0) {
                    this.handleKey(key, action);
                } else if ((this.flags & 0x4000) != 0) {
                    if (this.menuStage == -1) {
                        if (action == 1 || key == 50 || action == 2 || key == 52) {
                            if (this.buyIndex > 0) {
                                --this.buyIndex;
                            }
                            return;
                        }

                        if (action == 6 || key == 56 || action == 5 || key == 54) {
                            if (this.buyIndex < 4) {
                                ++this.buyIndex;
                            }
                            return;
                        }
                    }

                    if (key == this.labelIds[this.cheatPos]) {
                        if (((MIDlet) this.appMain).getAppProperty("MIDlet-Cheats").indexOf("ON") != -1) {
                            this.cheatScore -= 500;
                            if (this.cheatScore < 0) {
                                this.cheatScore = 0;
                            }

                            ++this.cheatPos;
                            if (this.cheatPos == 5 || this.cheatPos == -6) {
                                this.capReached = true;
                                this.changeState(4097);
                                return;
                            }
                        }
                    } else if (action == 8 || key == 53) {
                        if (this.menuStage < 0) {
                            this.showMessages(messages, 0, 50);
                            this.cheatScore = 0;
                            ++this.menuStage;
                            return;
                        }

                        this.cheatScore = 2001;
                    }
                } else {
                    if ((this.flags & 0x10000) == 0) {
                        return;
                    }

                    if (key != 589824 && action != 8 && key != 53) {
                        if (key == 589828) {
                            this.confirmExit = false;
                            this.changeState(4112);
                        }

                        return;
                    }

                    if (this.endTimer > 0) {
                        this.endTimer = 2;
                    } else if (this.gameState == '\u0001') {
                        if (this.deathTimer < 7000) {
                            this.deathTimer = 7001;
                        } else if (this.hasBoss) {
                            this.gameState = '\u0003';
                        } else if (this.comboIndex == 16) {
                            if (GameConfig.returnToMenu) {
                                EventHooks.onReturnToMenu();
                                this.confirmExit = false;
                                this.changeState(4096);
                            } else {
                                this.gameState = '\u0002';
                                this.endTimer = 1;
                            }
                        } else {
                            this.gameState = '\u0002';
                        }
                    } else if (this.gameState == '\u0004') {
                        this.gameState = '\u0001';
                    } else if (this.gameState == '\u0003') {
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
            ((MIDlet) this.appMain).notifyDestroyed();
        }
    }

}
