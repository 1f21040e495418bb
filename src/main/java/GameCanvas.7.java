import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    int[] intTable;
    private Image[] images = new Image[34];
    private byte[][] resourceData = new byte[8][];
    private int activeIndex;
    private byte[] buffer;
    private int selectedIndex = -1;
    private int[] offsets;
    short[][] shortTable;
    short[][][] mapLayers;
    short[][][] objectLayers;
    short[][][] decorLayers;
    private long timestamp;
    private int[] slots = new int[16];
    private int bonusFlags;
    private int score;
    private boolean messageShown;
    int screenWidth;
    int screenHeight;
    private boolean halted;
    private boolean exitRequested;
    private boolean dirty;
    int originX;
    int originY;
    int levelLength;
    private boolean gameInitialized;
    private boolean loaded;
    private boolean gameStarted;
    private boolean isSelectHeld;
    private boolean paused;
    private int spawnGraceFrames;
    private int flags;
    int elapsedTime;
    private boolean clockRunning;
    Camera camera;
    private byte gameState;
    private byte pauseDialogSoftleft;
    private short repeatTimer;
    private int invincibilityTimer;
    private Animator cloudpos;
    byte currentStageIndex;
    byte previousStageIndex;
    private byte lastStageIndex;
    private int bonusScore;
    int playTime;
    private int targetItemKind;
    private int targetItemCount;
    int stageCounter;
    private int hitFlashTimer;
    private int soundDelay;
    int stageResult;
    private int jumpDebounce;
    int screenShakeX;
    int loadProgress;
    int nextState;
    byte playerCount;
    private boolean randomBounce;
    private boolean frozen;
    private byte introPhase;
    private int phaseStart;
    private boolean levelFailed;
    private short[] targetItemGoals = new short[17];
    private int[] scoreThresholds = new int[17];
    static Sprite[] actors = new Sprite[26];
    static Sprite[] effects = new Sprite[4];
    private int splashTimer;
    private int pauseDialogSoftleftTicks;
    private int pauseDialogEscapeTicks;
    private int textScrollPos;
    private int lineHeight;
    private boolean needsFullRedraw;
    private int textScrollOffset;
    private boolean pauseDialogActive;
    private int totalTextRows;
    private int visibleRows;
    private boolean wordWrap;
    private boolean cheatsEnabled;
    private boolean mainMenuActive;
    private int blackTextColor;
    private int blackTextColorSat;
    private int textScrollSubPixel;
    private int parallaxRatio;
    private Animator view;
    private int dialogRequest;
    private int warnMessage;
    private char endingMode;
    private int descriptionId;
    private Animator endingPanel;
    private boolean introComplete;
    private boolean levelLoaded;
    private static int cloudMaxHeight;
    private static int cloudCount;
    private static int[] cloudParams;
    private Graphics graphics;
    int cameraX;
    int cameraY;
    private int introStartX;
    private int introStartY;
    private int totalRows;
    private int totalCols;
    private static String[] messages;
    private int[] pickupFrames = {2182, 1914, 2182, 1780, 1646, 1512, 2048, 1281, 3569, 1089, 1050, 2572, 3663, 1345, 1250, 2524,
            1202, 3603, 1452, 938, 991, 1019};
    private boolean pauseDialogEscapeReady = false;
    private AppMain appMain;

    public final synchronized void run() {
        if (halted) {
            return;
        }

        if (exitRequested) {
            Display.getDisplay(appMain).setCurrent(null);
            hideNotify();
            releaseResources();
            ((MIDlet) appMain).notifyDestroyed();
            return;
        }

        try {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - timestamp);
            timestamp = now;
            if (elapsed > 200) {
                elapsed = 200;
            }

            if (!paused && !exitRequested) {
                // single pass; "continue" ends this frame's update early
                for (int pass = 0; pass < 1; pass++) {
                    int dt = elapsed;

                    if (clockRunning) {
                        elapsedTime += dt;
                    }

                    try {
                        if ((flags & 0x8000) != 0) {
                            int d = dt;
                            if (levelLoaded) {
                                d = 0;
                                levelLoaded = false;
                            }

                            if (introComplete) {
                                flags &= ~0x8000;
                                cloudParams = null;
                                if ((flags & 0x1000) == 4096) {
                                    gameInitialized = true;
                                }
                            } else {
                                int completed = 0;
                                for (int i = 0; i < cloudCount; i++) {
                                    cloudParams[i] += d * 7680 / 1000;
                                    if (cloudParams[i] >> 8 >= cloudMaxHeight) {
                                        cloudParams[i] = cloudMaxHeight << 8;
                                        completed++;
                                    }
                                }

                                if (completed >= cloudCount) {
                                    introComplete = true;
                                }
                            }
                        } else if ((flags & 0x2000) != 0) {
                            if (!frozen) {
                                if (gameState == 2) {
                                    int scaled = dt;
                                    // the first stages run slower
                                    if (currentStageIndex == 0) {
                                        scaled -= scaled * 25 / 100;
                                    } else if (currentStageIndex == 1) {
                                        scaled -= scaled * 20 / 100;
                                    } else if (currentStageIndex == 2) {
                                        scaled -= scaled * 15 / 100;
                                    }
                                    int step = scaled;

                                    if (hitFlashTimer != -1) {
                                        if (hitFlashTimer > 0) {
                                            updateHitFlash();
                                        }
                                        hitFlashTimer++;
                                    }

                                    if (flags != 4104) {
                                        updateSound(step, 867);
                                    }

                                    playTime += step;
                                    if (invincibilityTimer > 0) {
                                        invincibilityTimer -= step;
                                    }

                                    if (Math.abs(screenShakeX) < step) {
                                        screenShakeX = 0;
                                    } else if (screenShakeX < 0) {
                                        screenShakeX += step;
                                    } else {
                                        screenShakeX -= step;
                                    }

                                    cloudpos.update(step, false);
                                    jumpDebounce -= step;
                                    if (actors[0].state != 33554436 && actors[0].state != 16) {
                                        camera.scrollBy(step);
                                    }

                                    repeatTimer += step;

                                    handleEvent();

                                    if (introPhase == 0) {
                                        for (int i = 0; i < playerCount; i++) {
                                            if (actors[i].active) {
                                                actors[i].updateMovement(step);
                                            }
                                        }

                                        for (int i = 0; i < 4; i++) {
                                            if (effects[i].active) {
                                                effects[i].updateMovement(step);
                                            }
                                        }

                                        if ((stageResult & 0x10) == 16) {
                                            boolean goalReached = targetItemCount >= targetItemGoals[currentStageIndex]
                                                    && (stageResult & 1) == 1;
                                            unloadStages(true);
                                            updateBestScore();
                                            if (currentStageIndex == 16) {
                                                reset();
                                                if ((stageResult & 2) == 2) {
                                                    currentStageIndex = (byte) (previousStageIndex + 1);
                                                    if (currentStageIndex % 4 == 3) {
                                                        currentStageIndex++;
                                                    }
                                                } else {
                                                    currentStageIndex = previousStageIndex;
                                                }

                                                if ((stageResult & 1) == 1) {
                                                    bonusFlags |= 1 << previousStageIndex;
                                                    bonusScore <<= 1;
                                                    updateBestScore();
                                                }

                                                if (currentStageIndex > 15) {
                                                    randomBounce = true;
                                                    currentStageIndex = 0;
                                                    saveSettings();
                                                }

                                                previousStageIndex = 16;
                                                score = bonusScore;
                                                initPauseDialog(65537);
                                            } else if (goalReached) {
                                                reset();
                                                previousStageIndex = lastStageIndex = currentStageIndex;
                                                currentStageIndex = 16;
                                                score = bonusScore;
                                                initPauseDialog(65537);
                                            } else if ((stageResult & 2) == 2) {
                                                reset();
                                                previousStageIndex = lastStageIndex = currentStageIndex;
                                                currentStageIndex++;
                                                if (currentStageIndex % 4 == 3) {
                                                    currentStageIndex++;
                                                }
                                                score = bonusScore;
                                                if (currentStageIndex > 15) {
                                                    randomBounce = true;
                                                    currentStageIndex = 0;
                                                    saveSettings();
                                                }
                                                initPauseDialog(65537);
                                            } else {
                                                levelFailed = true;
                                                previousStageIndex = lastStageIndex = currentStageIndex;
                                                gameState = 16;
                                                reset();
                                                initPauseDialog(65537);
                                            }
                                            System.gc();
                                            continue;
                                        }

                                        if (gameState != 2) {
                                            continue;
                                        }

                                        int moveStep = step;
                                        for (int i = 0; i < playerCount; i++) {
                                            if (actors[i].active) {
                                                if (actors[i].kind == 1 && actors[i].state != 33554436) {
                                                    if (actors[0].state != 16 && (actors[0].phase == 0 || actors[0].phase == 6)) {
                                                        for (int j = 1; j < 26; j++) {
                                                            byte kind;
                                                            if (actors[j].active && actors[j].timer > 0
                                                                    && (kind = actors[j].kind) >= 30 && kind <= 51) {
                                                                Sprite item = actors[j];
                                                                Sprite player = actors[0];
                                                                int dx = (item.posX >> 8) - (item.width >> 1)
                                                                        - ((player.posX >> 8) - (player.width >> 1));
                                                                int dy = (item.posY >> 8) - item.height
                                                                        - ((player.posY >> 8) - player.height);
                                                                if (dx >= -item.width && dx <= player.width
                                                                        && dy >= -item.height && dy <= player.height) {
                                                                    switch (actors[j].kind) {
                                                                        case 30: {
                                                                            actors[0].health += 55000;
                                                                            if (actors[0].health > 165000) {
                                                                                actors[0].health = 165000;
                                                                            }
                                                                            actors[j].timer = 0;
                                                                            screenShakeX = 350;
                                                                            break;
                                                                        }
                                                                        case 31:
                                                                        case 32:
                                                                        case 33:
                                                                        case 34:
                                                                        case 35:
                                                                        case 36: {
                                                                            int value = actors[j].timer;
                                                                            boolean belowThreshold = bonusScore < scoreThresholds[currentStageIndex];
                                                                            bonusScore = addBcd(bonusScore, value);
                                                                            if (bonusScore >= scoreThresholds[currentStageIndex] && belowThreshold) {
                                                                                showMessage(messages[48], 3000);
                                                                            }
                                                                            if (kind == targetItemKind) {
                                                                                targetItemCount++;
                                                                            }
                                                                            actors[j].spinning = true;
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
                                                                            actors[j].hitboxY = 34;
                                                                            actors[j].spinning = true;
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
                                                                                actors[0].deactivateTick = elapsedTime + 150;
                                                                            }
                                                                            actors[0].takeDamage(actors[j].health);
                                                                            int value = actors[j].timer;
                                                                            if (actors[0].phase == 0) {
                                                                                // BCD subtraction via ten's complement
                                                                                bonusScore = addBcd(bonusScore, addBcd(0x99999999 - value, 1));
                                                                            }
                                                                            if (bonusScore < 0) {
                                                                                bonusScore = 0;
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
                                                                        actors[j].deactivateTick = elapsedTime + 10000;
                                                                        int pickID = actors[j].kind - 30;
                                                                        actors[j].setFrames(pickupFrames);
                                                                        actors[j].setAnimation(actors[j].frames[pickID], false, pickID);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                if (actors[i].spinning && (actors[i].state != 33554436 || i != 0)) {
                                                    int oldX = actors[i].posX;
                                                    Sprite drop = actors[i];
                                                    boolean wasHittable = drop.hitEnabled;
                                                    movement: {
                                                        if (drop.state != 16) {
                                                            if (drop.phase != 0) {
                                                                if (drop.phase == 2) {
                                                                    if (!drop.animation.playing) {
                                                                        drop.phase = 6;
                                                                        drop.setSpriteSize(200, 200);
                                                                    }
                                                                    break movement;
                                                                }
                                                                if (drop.phase == 6) {
                                                                    drop.phase = 0;
                                                                    drop.setSpriteSize(35, 24);
                                                                }
                                                                break movement;
                                                            }

                                                            if (drop.hitEnabled) {
                                                                if (drop.health > 0) {
                                                                    screenShakeX = -200;
                                                                    if (drop.velocityY > 0) {
                                                                        drop.velocityY -= moveStep * 180;
                                                                    } else {
                                                                        drop.velocityY -= moveStep * 100;
                                                                    }
                                                                }
                                                                actors[0].takeDamage(moveStep * 10);
                                                                if (drop == actors[0]) {
                                                                    drop.spinning = true;
                                                                }
                                                                drop.hitEnabled = false;
                                                            }

                                                            if (drop.dying) {
                                                                drop.velocityY += moveStep * 66;
                                                                screenShakeX = -200;
                                                                actors[0].takeDamage(moveStep * 10);
                                                                drop.dying = false;
                                                            }
                                                        }

                                                        int dtMs2 = moveStep << 8 >> 10;
                                                        int axis = drop.posX + (drop.driftX * moveStep >> 1);
                                                        if (drop.hitboxX != 0) {
                                                            int velX = drop.velocityX;
                                                            int accel = drop.velocityX < 0 ? (int) drop.hitboxX : -drop.hitboxX;
                                                            if (drop.velocityX == 0) {
                                                                accel = 0;
                                                            }
                                                            int deltaX = (velX * dtMs2 >> 8) + (accel * 128 * (dtMs2 * dtMs2 >> 8) >> 8);
                                                            int deltaVel = dtMs2 * accel;
                                                            axis += deltaX;
                                                            int newVel = drop.velocityX + deltaVel;
                                                            if (drop.velocityX > 0 && newVel > 0 || drop.velocityX < 0 && newVel < 0) {
                                                                drop.velocityX = newVel;
                                                            } else {
                                                                drop.velocityX = 0;
                                                            }
                                                        }

                                                        boolean isRising = (drop.state & 0x2000) == 8192;
                                                        if (isRising && drop.deactivateTick < elapsedTime) {
                                                            drop.state ^= 0x2000;
                                                        }

                                                        if (drop.state != 16 && drop.phase == 0 && drop.velocityY < 0) {
                                                            if (drop.posY < 9472) {
                                                                drop.velocityY = 0;
                                                            } else if (!wasHittable && !isRising) {
                                                                drop.velocityY += moveStep * 65;
                                                            }
                                                        }

                                                        int velY = drop.velocityY;
                                                        short accelY = drop.hitboxY;
                                                        int deltaY = (velY * dtMs2 >> 8) + (accelY * 128 * (dtMs2 * dtMs2 >> 8) >> 8);
                                                        drop.velocityY += dtMs2 * accelY;
                                                        int posY = drop.posY + deltaY;

                                                        drop.posX = axis;
                                                        drop.posY = posY;
                                                        if (drop.kind == 1 && drop.posX < 0) {
                                                            drop.posX = 2048;
                                                        }
                                                    }

                                                    if (actors[i].posX != oldX) {
                                                        actors[i].spriteWidth = oldX;
                                                    }
                                                }
                                            }
                                        }

                                        updateScene();
                                    } else if (introPhase == 1) {
                                        if (Math.abs((introStartX - cameraX) >> 8) <= 15
                                                && Math.abs((introStartY - cameraY) >> 8) <= 15) {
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
                                        updateScene();
                                        if (elapsedTime - phaseStart > 1000 && actors[0].posX > cameraX
                                                && actors[0].posX < cameraX + ((screenWidth + 32) << 8) && actors[0].posY > cameraY
                                                && actors[0].posY < cameraY + ((screenHeight + 32) << 8)) {
                                            introPhase = 0;
                                            actors[0].state = 0;
                                            actors[0].deactivateTick = 0;
                                        }
                                    }

                                    if ((flags & 0x2000) != 0 && gameState == 2) {
                                        if (actors[0].state != 16) {
                                            scrollCamera(step);
                                        } else {
                                            scrollCamera(0);
                                        }
                                    }
                                } else if (gameState == 3) {
                                    loadGame(2);
                                }
                            }
                        } else if ((flags & 0x1000) != 0) {
                            int delta = dt;
                            if (pauseDialogEscapeReady) {
                                pauseDialogEscapeReady = false;
                                PendingQueue.flushPending();
                            }

                            if (delta > 100) {
                                delta = 100;
                            }

                            if ((dialogRequest & 0x200) != 0) {
                                try {
                                    boolean scrolling = false;
                                    int type;
                                    if ((type = dialogRequest & 0xf) == 2) {
                                        scrolling = true;
                                    }

                                    blackTextColor = 11063980;
                                    blackTextColorSat = 16774769;
                                    initTextDialog(type);
                                    pauseDialogActive = true;
                                    needsFullRedraw = scrolling;
                                    wordWrap = true;
                                    textScrollOffset = 0;
                                    textScrollSubPixel = 0;
                                    graphics.setClip(0, 0, (totalCols << 4) + 16, (totalRows << 4) + 16);
                                    graphics.setColor(5120883);
                                    graphics.fillRect(0, 0, (totalCols << 4) + 16, (totalRows << 4) + 16);
                                    if (scrolling) {
                                        textScrollPos = -(visibleRows - 40) / lineHeight;
                                        textScrollSubPixel = -(lineHeight << 8);
                                    } else {
                                        drawTextLines(0, 0, visibleRows / lineHeight);
                                    }
                                } catch (Exception ex) {
                                    // a dialog that fails to set up is dropped
                                }

                                dialogRequest = 0;
                            }

                            if (cheatsEnabled) {
                                handleDialogResult(589825, 589829);
                            } else if (pauseDialogSoftleftTicks != 0 || pauseDialogEscapeTicks != 0) {
                                handleDialogResult(pauseDialogSoftleftTicks, pauseDialogEscapeTicks);
                                pauseDialogSoftleftTicks = 0;
                                pauseDialogEscapeTicks = 0;
                            }

                            if (mainMenuActive && gameStarted) {
                                updateSound(delta, 867);
                            } else {
                                soundDelay = 37000;
                            }

                            if ((flags & 0x1008) != 4104) {
                                view.update(delta, false);
                            }

                            if (needsFullRedraw) {
                                int scroll = parallaxRatio * delta / 1000;
                                textScrollSubPixel -= scroll;
                                if (textScrollSubPixel >> 8 <= -lineHeight) {
                                    textScrollSubPixel = 0;
                                    drawTextLines(textScrollOffset, textScrollPos + visibleRows / lineHeight, 1);
                                    textScrollPos++;
                                    textScrollOffset += lineHeight << 8;
                                    if (textScrollOffset >> 8 >= visibleRows + lineHeight) {
                                        textScrollOffset = 0;
                                    }

                                    if (textScrollPos >= totalTextRows) {
                                        needsFullRedraw = false;
                                        postCommand(589829, 0);
                                    }
                                } else {
                                    drawTextLines(-(visibleRows << 8), textScrollPos + visibleRows / lineHeight, 1);
                                }
                            } else {
                                repeatTimer += delta;
                                if (repeatTimer > 100) {
                                    repeatTimer = 0;
                                    if (pauseDialogSoftleft == 1) {
                                        if (textScrollPos > 0) {
                                            textScrollPos--;
                                            textScrollOffset -= lineHeight << 8;
                                            if (textScrollOffset >> 8 < 0) {
                                                textScrollOffset = visibleRows << 8;
                                            }

                                            drawTextLines(textScrollOffset, textScrollPos, 1);
                                        }
                                    } else if (pauseDialogSoftleft == 2 && textScrollPos + visibleRows / lineHeight < totalTextRows) {
                                        int row;
                                        if ((row = textScrollOffset + (visibleRows << 8)) >= visibleRows + lineHeight << 8) {
                                            row -= visibleRows + lineHeight << 8;
                                        }

                                        drawTextLines(row, textScrollPos + visibleRows / lineHeight, 1);
                                        textScrollPos++;
                                        textScrollOffset += lineHeight << 8;
                                        if (textScrollOffset >> 8 >= visibleRows + lineHeight) {
                                            textScrollOffset = 0;
                                        }
                                    }
                                }
                            }
                        } else if ((flags & 0x4000) != 0) {
                            splashTimer += dt;
                            if (splashTimer > 2000 && gameState > -1) {
                                splashTimer = 0;
                                gameState++;
                                switch (gameState) {
                                    case 0:
                                        playSound(861);
                                        break;
                                    case 1:
                                        releaseResource(188);
                                        spawnActor(184, false);
                                        playSound(864);
                                        break;
                                    case 3:
                                        releaseResource(184);
                                        spawnActor(194, false);
                                        spawnActor(138, false);
                                        spawnActor(144, false);
                                        spawnActor(200, false);
                                        break;
                                    default:
                                        break;
                                }

                                if (gameState > 4) {
                                    initPauseDialog(4097);
                                }
                            }
                        } else if ((flags & 0x10000) != 0) {
                            descriptionId += dt;
                            if (endingMode == '\u0002') {
                                endingPanel.update(dt, false);
                            }

                            if (warnMessage > 0) {
                                if (warnMessage > 2) {
                                    levelFailed = false;
                                    reset();
                                    if (randomBounce) {
                                        initPauseDialog(5122);
                                    } else {
                                        initPauseDialog(8192);
                                    }
                                }

                                if (!isSelectHeld || warnMessage > 1) {
                                    warnMessage++;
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

        spawnGraceFrames++;

        if (exitRequested) {
            Display.getDisplay(appMain).setCurrent(null);
            hideNotify();
            releaseResources();
            ((MIDlet) appMain).notifyDestroyed();
            return;
        }
        this.repaint();
        try {
            this.wait(5L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
