import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    int[] charWidths;
    private byte[][] soundBuffers = new byte[8][];
    short[][][] shapeData;
    private int[] bestScores = new int[16];
    private int unlockedLevel;
    private int flashBlocks;
    int screenWidth;
    int screenHeight;
    private boolean started;
    int frameIndex;
    private boolean repaintNeeded;
    private boolean scrollingDown;
    private boolean messageVisible;
    private int pendingAction;
    private boolean busy;
    private int modeFlags;
    int tickCounter;
    byte currentLevel;
    byte playedLevel;
    private byte resultLevel;
    private int score;
    private int elapsedTime;
    int progress;
    private int bonusesFound;
    private int progressTotal;
    int resultFlags;
    int savedX;
    int savedY;
    int savedZ;
    private boolean messageSuppressed;
    private short[] menuScrollOffsets = new short[17];
    private int[] levelGoals = new int[17];
    private String[] texts;
    private int[][] menuTables;
    private int[] nodeIds;
    private int[] cursorPositions;
    private int[] menuTitles;
    private short columns;
    private short topHorizon;
    private int autoScrollMode;
    private int itemCount;
    private int nodeCount;
    private int initialCursorPos;
    private int cellSize;
    private boolean textScrollFlag;
    private int contentY;
    private boolean loading;
    private int contentHeight;
    private int pageWidth;
    private boolean debugMode;
    private boolean textViewActive;
    private boolean isHelpScreenActive;
    private int eraseIndex;
    private int maxScore;
    private int normalColor;
    private int highlightColor;
    private int pageOffset;
    private TextRenderer labeledFont;
    private FrameAnimator helpPanel;
    private boolean fullScreenMode;
    private int stateFlags;
    private short[] cellCoords = new short[32];
    private int overlayState;
    private int overlayMessage;
    private char levelPhase;
    private int phaseTimer;
    private FrameAnimator comboPanel;
    private Image pageImage;
    private static String[] menuText;
    final int[] resourceIds = {1388, 1890, 2158, 1756, 1622, 1488, 2024, 1274, 3545, 1068, 1043, 2548, 3639, 1332, 1226, 2517,
            1195, 3593, 1425, 903, 956, 1009};
    private Image buyImage = null;
    private int currentSet = 0;
    private int memIndex = 0;
    private String[] trialMenuItems = {"Play", "Buy", "Options", "High Scores", "Credits", "Help", "About", "More Games", "Exit"};
    private String[] fullMenuItems = {"Play", "Options", "High Scores", "Credits", "Help", "About", "More Games", "Exit"};
    private boolean clearPending;
    static Graphics currentGraphics;

    private void paintScreen() {
        if (clearPending) {
            fillClippedRect(0, 0, screenWidth, this.screenHeight, 5120883);
            clearPending = false;
        }
        if ((stateFlags & 0x100) != 0) {
            startGame();
            stateFlags |= 0x200;
            return;
        }
        if (fullScreenMode) {
            return;
        }
        if (menuTables == null && !textViewActive) {
            return;
        }
        setClip2(0, 0, screenWidth, this.screenHeight);
        int height = this.screenHeight;
        repaintNeeded = true;
        if ((modeFlags & 0x10000) != 65536 && loading) {
            if (autoScrollMode != 4) {
                fillClippedRect(0, 0, screenWidth, this.screenHeight, 5120883);
            }
            repaintNeeded = true;
            loading = false;
        }
        if (textViewActive) {
            fillClippedRect(0, 0, screenWidth, this.screenHeight, 5120883);
            drawFrame(200, 0, -20);
            int y = 0 + (pageOffset >> 8);
            int sourceY = contentY >> 8;
            int skip = this.initialCursorPos;
            // the page image is drawn in strips of one line each, wrapping around its height
            for (int row = 0; row < pageWidth / cellSize + 1; row++) {
                int rowHeight;
                if ((rowHeight = pageWidth - y) > cellSize) {
                    rowHeight = cellSize;
                }
                if (skip >= 0) {
                    if (row == 0) {
                        currentGraphics.setClip(0, 80, screenWidth, rowHeight);
                    } else {
                        currentGraphics.setClip(0, y + 80, screenWidth, rowHeight);
                    }
                    currentGraphics.drawImage(pageImage, 0, y - sourceY + 80, 20);
                } else {
                    skip++;
                }
                sourceY += cellSize;
                y += cellSize;
                if (sourceY >= pageWidth + cellSize) {
                    sourceY = 0;
                }
            }
            if (!textScrollFlag) {
                setClip2(0, 0, screenWidth, this.screenHeight);
                fillClippedRect(screenWidth - 4, 80, 3, pageWidth, 16711680);
                int barY = (pageWidth - 5) * this.initialCursorPos / contentHeight + 80;
                int barHeight;
                if ((barHeight = (pageWidth - 5) * (pageWidth / cellSize) / contentHeight) > pageWidth - 5) {
                    barHeight = pageWidth - 5;
                }
                fillClippedRect(screenWidth - 3, barY + 2, 1, barHeight, 16777215);
                return;
            }
        } else {
            setClip2(0, 0, screenWidth, height);
            if (autoScrollMode == 2 && !isHelpScreenActive) {
                if ((cursorPositions[nodeIds[nodeCount]] < 0 || cursorPositions[nodeIds[nodeCount]] > unlockedLevel) && !scrollingDown) {
                    cursorPositions[nodeIds[nodeCount]] = unlockedLevel;
                }
                int level = cursorPositions[nodeIds[nodeCount]];
                drawFrame(132, 0, 0);
                drawFrame(144, (screenWidth >> 1) - ((short) (charWidths[145] >> 16) >> 1), 0);
                drawFrame(174, screenWidth >> 3, this.screenHeight / 5);
                drawFrame(178, screenWidth - (screenWidth >> 3) - 8, this.screenHeight / 5);
                int lastStar;
                if (scrollingDown) {
                    lastStar = 15;
                } else {
                    lastStar = unlockedLevel;
                }
                for (int star = 0; star <= lastStar; star++) {
                    drawFrame(166, cellCoords[star << 1], cellCoords[(star << 1) + 1]);
                }
                drawFrame(170, cellCoords[level << 1], cellCoords[(level << 1) + 1]);
                labeledFont.drawText(texts[menuTitles[autoScrollMode]], 0, texts[menuTitles[autoScrollMode]].length(), screenWidth / 2, this.screenHeight / 6, 1);
                labeledFont.drawText(texts[menuTables[autoScrollMode][level << 2]], 0, texts[menuTables[autoScrollMode][level << 2]].length(), screenWidth / 2, this.screenHeight / 6 + 16, 1);
                if ((flashBlocks & 1 << level) != 0) {
                    int halfWidth = labeledFont.measureWidth(texts[menuTables[autoScrollMode][level << 2]], 0, texts[menuTables[autoScrollMode][level << 2]].length()) >> 1;
                    drawFrame(718, (screenWidth >> 1) + halfWidth + 8, this.screenHeight / 6 + 18);
                }
                return;
            }
            if (debugMode) {
                setClip2(0, 0, screenWidth, height);
                fillClippedRect(0, 0, screenWidth, this.screenHeight, 5120883);
                drawFrame(138, (screenWidth >> 1) - ((short) (charWidths[139] >> 16) >> 1), 0);
                drawFrame(144, (screenWidth >> 1) - ((short) (charWidths[145] >> 16) >> 1), 0);
                helpPanel.draw(32, 16, false);
                drawFrame(200, 0, 0);
            } else {
                GameCanvas canvas = this;
                setClip2(0, 0, canvas.screenWidth, canvas.screenHeight);
                canvas.fillClippedRect(0, 0, canvas.screenWidth, canvas.screenHeight, 5120883);
            }
            if (isHelpScreenActive) {
                int index = 0;
                int halfFrame = (short) (charWidths[201] & 0xffff) >> 1;
                int boxX = screenWidth / 8;
                int boxY = this.screenHeight / 6 + halfFrame;
                int boxWidth = screenWidth - boxX - boxX;
                int boxHeight = this.screenHeight - boxY - boxY + halfFrame;
                int buttonY = this.screenHeight - boxY + halfFrame - cellSize - (cellSize >> 1);
                fillClippedRect(boxX - 4, boxY - 4, boxWidth + 4 + 4, boxHeight + 4 + 4, 6623092);
                fillClippedRect(boxX, boxY, boxWidth, boxHeight, 2555957);
                labeledFont.setColor(16774769);
                labeledFont.drawWrapped(menuText[eraseIndex], 0, menuText[eraseIndex].length(), boxWidth - 8, screenWidth / 2, boxY + 8, 1, 2);
                int buttonWidth = boxWidth / 3;
                if (maxScore == 2) {
                    int centerX = screenWidth / 2;
                    fillClippedRect(centerX - buttonWidth / 2 - 1, buttonY - 1 - 1, buttonWidth + 1 + 1, cellSize + 1 + 1, 16774769);
                    fillClippedRect(centerX - buttonWidth / 2, buttonY - 1, buttonWidth, cellSize, 5120883);
                    labeledFont.drawText(menuText[19], 0, menuText[19].length(), centerX, buttonY, 1);
                    return;
                }
                if (maxScore == 1) {
                    fillClippedRect(boxX + buttonWidth / 2 - 1, buttonY - 1 - 1, buttonWidth + 1 + 1, cellSize + 1 + 1, 16774769);
                    fillClippedRect(boxX + buttonWidth / 2, buttonY - 1, buttonWidth, cellSize, 5120883);
                } else {
                    fillClippedRect(boxX + buttonWidth + buttonWidth / 2 - 1, buttonY - 1 - 1, buttonWidth + 1 + 1, cellSize + 1 + 1, 16774769);
                    fillClippedRect(boxX + buttonWidth + buttonWidth / 2, buttonY - 1, buttonWidth, cellSize, 5120883);
                }
                labeledFont.drawText(menuText[17], 0, menuText[17].length(), boxX + buttonWidth, buttonY, 1);
                labeledFont.drawText(menuText[18], 0, menuText[18].length(), boxX + buttonWidth + buttonWidth, buttonY, 1);
                return;
            }
            int index = 0;
            short rows = this.columns;
            int titleWidth = labeledFont.measureWidth(texts[menuTitles[autoScrollMode]], 0, texts[menuTitles[autoScrollMode]].length());
            fillClippedRect((screenWidth - titleWidth) / 2 - 5, 100 + cellSize, titleWidth + 10, 1, 16777215);
            labeledFont.setColor(11063980);
            labeledFont.drawText(texts[menuTitles[autoScrollMode]], 0, texts[menuTitles[autoScrollMode]].length(), screenWidth / 2, 100, 1);
            int y = 100 + (cellSize + 8);
            // menu entries take four ints each; the third one is non-zero for a visible entry
            int firstVisible;
            for (firstVisible = 0; menuTables[autoScrollMode][(firstVisible << 2) + 2] == 0; firstVisible++) {}
            if (this.topHorizon < firstVisible) {
                this.topHorizon = (short) firstVisible;
            }
            if (this.topHorizon > cursorPositions[nodeIds[nodeCount]]) {
                this.topHorizon = (short) cursorPositions[nodeIds[nodeCount]];
                firstVisible = this.topHorizon;
            }
            if (this.topHorizon < 0) {
                this.topHorizon = 0;
                cursorPositions[nodeIds[nodeCount]] = 0;
            }
            int item = this.topHorizon;
            if (autoScrollMode == 0 && Settings.enableSound) {
                for (int row = this.memIndex; row < rows + this.memIndex + 1; row++) {
                    if (currentSet == row) {
                        int textWidth = labeledFont.measureWidth(trialMenuItems[row], 0, trialMenuItems[row].length());
                        int left = (screenWidth - textWidth) / 2 - 5;
                        labeledFont.setColor(highlightColor);
                        int wobble = tickCounter / 128 & 3;
                        labeledFont.drawText(")", 0, ")".length(), left - 6 - wobble, y, 0);
                        labeledFont.drawText("(", 0, "(".length(), left + textWidth + 8 + wobble, y, 0);
                    } else {
                        labeledFont.setColor(normalColor);
                    }
                    if (row == 1 && currentSet != row) {
                        if (buyImage == null) {
                            try {
                                buyImage = Image.createImage("/buy.png");
                            } catch (IOException ex) {}
                        }
                        currentGraphics.setClip(0, 0, screenWidth, this.screenHeight);
                        currentGraphics.drawImage(buyImage, screenWidth / 2 - buyImage.getWidth() / 2 - 1, y + 4, 20);
                    } else {
                        labeledFont.drawText(trialMenuItems[row], 0, trialMenuItems[row].length(), screenWidth / 2, y, 1);
                    }
                    y += cellSize;
                }
            } else if (autoScrollMode != 0) {
                for (int row = 0; row < rows; row++) {
                    for (; item < itemCount && menuTables[autoScrollMode][(item << 2) + 2] == 0; item++) {}
                    if (item >= itemCount) {
                        break;
                    }
                    if (row == 0 && this.topHorizon != firstVisible && (tickCounter >> 8 & 1) != 0) {
                        // blinking up arrow: more entries above
                        int centerX = screenWidth / 2;
                        int arrowY = y - 4;
                        int arrowX = centerX;
                        GameCanvas canvas = this;
                        currentGraphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                        currentGraphics.setColor(255, 255, 255);
                        currentGraphics.drawLine(arrowX, arrowY + 2, arrowX + 4, arrowY + 2);
                        currentGraphics.drawLine(arrowX + 1, arrowY + 1, arrowX + 3, arrowY + 1);
                        currentGraphics.drawLine(arrowX + 2, arrowY, arrowX + 2, arrowY);
                    }
                    if (menuTables[autoScrollMode][(item << 2) + 2] != 0) {
                        if (item == cursorPositions[nodeIds[nodeCount]]) {
                            int textWidth = labeledFont.measureWidth(texts[menuTables[autoScrollMode][item << 2]], 0, texts[menuTables[autoScrollMode][item << 2]].length());
                            int left = (screenWidth - textWidth) / 2 - 5;
                            labeledFont.setColor(highlightColor);
                            int wobble = tickCounter / 128 & 3;
                            labeledFont.drawText(")", 0, ")".length(), left - 6 - wobble, y, 0);
                            labeledFont.drawText("(", 0, "(".length(), left + textWidth + 8 + wobble, y, 0);
                        } else {
                            labeledFont.setColor(normalColor);
                        }
                        labeledFont.drawText(texts[menuTables[autoScrollMode][item << 2]], 0, texts[menuTables[autoScrollMode][item << 2]].length(), screenWidth / 2, y, 1);
                        y += cellSize;
                        item++;
                    }
                }
            } else {
                for (int row = this.memIndex; row < rows + this.memIndex + 1; row++) {
                    if (currentSet == row) {
                        int textWidth = labeledFont.measureWidth(fullMenuItems[row], 0, fullMenuItems[row].length());
                        int left = (screenWidth - textWidth) / 2 - 5;
                        labeledFont.setColor(highlightColor);
                        int wobble = tickCounter / 128 & 3;
                        labeledFont.drawText(")", 0, ")".length(), left - 6 - wobble, y, 0);
                        labeledFont.drawText("(", 0, "(".length(), left + textWidth + 8 + wobble, y, 0);
                    } else {
                        labeledFont.setColor(normalColor);
                    }
                    labeledFont.drawText(fullMenuItems[row], 0, fullMenuItems[row].length(), screenWidth / 2, y, 1);
                    y += cellSize;
                }
            }
            int hasMore = 0;
            int remaining = 0;
            for (int next = this.topHorizon; next < itemCount; next++) {
                if (menuTables[autoScrollMode][(next << 2) + 2] != 0) {
                    remaining++;
                }
            }
            if (remaining > rows) {
                hasMore = 1;
            }
            if (hasMore != 0 && (tickCounter >> 8 & 1) == 1) {
                // blinking down arrow: more entries below
                int centerX = screenWidth / 2;
                int arrowY = y;
                int arrowX = centerX;
                GameCanvas canvas = this;
                currentGraphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                currentGraphics.setColor(255, 255, 255);
                currentGraphics.drawLine(arrowX, arrowY, arrowX + 4, arrowY);
                currentGraphics.drawLine(arrowX + 1, arrowY + 1, arrowX + 3, arrowY + 1);
                currentGraphics.drawLine(arrowX + 2, arrowY + 2, arrowX + 2, arrowY + 2);
            }
        }
    }

    private void releaseMenuResources() {
        unloadFrame(718);
        releaseSound(858);
        releaseSound(855);
        if (comboPanel != null) {
            int index = 33 + currentLevel / 4 - 30;
            unloadResource(resourceIds[index]);
            comboPanel = null;
        }
        if (labeledFont != null) {
            labeledFont.release();
        }
        labeledFont = null;
        unloadFrame(138);
        unloadFrame(144);
        freeMemory();
    }

    // scales value by the time passed since startTime, in thousandths
    private int countUp(int value, int startTime) {
        if (value == 0) {
            return 0;
        }
        int elapsed;
        int scaled;
        int result;
        return result = (scaled = (elapsed = phaseTimer - startTime) * value) / 1000;
    }

    private void paintResults() {
        if (overlayState > 1) {
            startGame();
            return;
        }
        currentGraphics.setClip(0, 0, screenWidth, pageWidth);
        drawFrame(138, (screenWidth >> 1) - ((short) (charWidths[139] >> 16) >> 1), 0);
        drawFrame(144, (screenWidth >> 1) - ((short) (charWidths[145] >> 16) >> 1), 0);
        if (overlayState > 0) {
            labeledFont.setColor(16774769);
            if (!messageSuppressed && messageVisible) {
                labeledFont.setColor(16774769);
                labeledFont.drawWrapped(menuText[0 + overlayMessage], 0, menuText[0 + overlayMessage].length(), screenWidth - 50, screenWidth / 2, screenHeight / 3, 1, 2);
            }
            repaintNeeded = overlayState == 1;
            return;
        }
        if (levelPhase != '\0') {
            labeledFont.setColor(16774769);
            int top;
            int y = (top = screenHeight / 4) + top / 2;
            Object spare = null;
            if (levelPhase == '\u0001') {
                if (playedLevel == 16) {
                    labeledFont.drawText(menuText[23], 0, menuText[23].length(), screenWidth / 2, top, 9);
                } else if ((resultFlags & 1) == 1) {
                    labeledFont.drawText(menuText[24], 0, menuText[24].length(), screenWidth / 2, top, 9);
                } else {
                    labeledFont.drawText(menuText[25], 0, menuText[25].length(), screenWidth / 2, top, 9);
                }
                int time = elapsedTime;
                int shownScore = score;
                int shownProgress = this.progress;
                int bonuses = bonusesFound;
                // the values count up one after another, a second each
                if (phaseTimer < 2000) {
                    time = countUp(time, 1000);
                } else if (phaseTimer < 3000) {
                    if (playedLevel != 16) {
                        shownScore = countUp(shownScore, 2000);
                    }
                } else if (phaseTimer < 4000) {
                    shownProgress = countUp(shownProgress, 3000);
                } else if (phaseTimer < 5000) {
                    bonuses = countUp(bonuses, 4000);
                }
                int minutes = time / 1000 / 60;
                int seconds = time / 1000 % 60;
                if (playedLevel != 16) {
                    labeledFont.drawText(menuText[26], 0, menuText[26].length(), (screenWidth >> 3) + 1, y, 8);
                    if (phaseTimer > 1000) {
                        if (seconds < 10) {
                            labeledFont.drawText(new StringBuffer().append("").append(minutes).append(":0").append(seconds).toString(), 0,
                                    new StringBuffer().append("").append(minutes).append(":0").append(seconds).toString().length(),
                                    screenWidth - (screenWidth >> 3) - 1, y, 10);
                        } else {
                            labeledFont.drawText(new StringBuffer().append("").append(minutes).append(":").append(seconds).toString(), 0,
                                    new StringBuffer().append("").append(minutes).append(":").append(seconds).toString().length(),
                                    screenWidth - (screenWidth >> 3) - 1, y, 10);
                        }
                    }
                }
                y += 19;
                labeledFont.drawText(menuText[27], 0, menuText[27].length(), (screenWidth >> 3) + 1, y, 8);
                if (phaseTimer > 2000) {
                    String text;
                    if (playedLevel % 4 == 3) {
                        text = new StringBuffer().append("").append(displayScore(shownScore)).toString();
                    } else {
                        text = new StringBuffer().append("").append(displayScore(shownScore)).append("/").append(displayScore(levelGoals[resultLevel])).toString();
                    }
                    labeledFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1 + 3, y, 10);
                }
                y += 19;
                labeledFont.drawText(menuText[28], 0, menuText[28].length(), (screenWidth >> 3) + 1, y, 8);
                if (phaseTimer > 3000) {
                    String text;
                    if (playedLevel % 4 == 3) {
                        text = new StringBuffer().append("").append(shownProgress).toString();
                    } else {
                        int percent;
                        if ((percent = shownProgress * 100 / (progressTotal >> 6)) > 100) {
                            percent = 100;
                        }
                        String percentText = new StringBuffer().append("").append(percent).toString();
                        text = new StringBuffer().append(percentText).append("%").toString();
                    }
                    labeledFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                }
                y += 19;
                if (playedLevel != 16 && playedLevel % 4 != 3) {
                    labeledFont.drawText(menuText[29], 0, menuText[29].length(), (screenWidth >> 3) + 1, y, 8);
                    if (phaseTimer > 4000) {
                        String text = new StringBuffer().append("").append(bonuses).append("/").append(6).toString();
                        labeledFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                    }
                    y += 19;
                    y += 19;
                    labeledFont.drawText(menuText[30], 0, menuText[30].length(), (screenWidth >> 3) + 1, y, 8);
                    if (phaseTimer > 6000) {
                        if (currentLevel == 16) {
                            labeledFont.drawText(menuText[17], 0, menuText[17].length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                        } else {
                            labeledFont.drawText(menuText[18], 0, menuText[18].length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                        }
                    }
                }
                if (phaseTimer > 7000) {
                    y += 19;
                    y += 19;
                    if ((resultFlags & 8) == 8) {
                        labeledFont.setColor(11063980);
                        labeledFont.drawText(menuText[32], 0, menuText[32].length(), screenWidth / 2 + 1, y + 1, 9);
                        if ((phaseTimer & 0x200) == 0) {
                            labeledFont.setColor(16774769);
                            labeledFont.drawText(menuText[32], 0, menuText[32].length(), screenWidth / 2, y, 9);
                        }
                    } else {
                        labeledFont.drawText(menuText[31], 0, menuText[31].length(), (screenWidth >> 3) - 5, y, 8);
                        String text = new StringBuffer().append("").append(displayScore(bestScores[resultLevel])).toString();
                        labeledFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) + 5, y, 10);
                    }
                }
            } else if (levelPhase == '\u0004') {
                if ((resultFlags & 1) == 1) {
                    labeledFont.drawText(menuText[33], 0, menuText[33].length(), screenWidth / 2, top, 9);
                    int shownScore = score;
                    if (phaseTimer >= 3000 && phaseTimer < 4000) {
                        shownScore = countUp(shownScore, 2000);
                    }
                    if (phaseTimer > 1000) {
                        labeledFont.drawText(menuText[27], 0, menuText[27].length(), (screenWidth >> 3) + 1, y, 8);
                        String text = new StringBuffer().append("").append(displayScore(score) / 2).toString();
                        labeledFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                    }
                    y += 19;
                    y += 19;
                    if (phaseTimer > 2000) {
                        labeledFont.drawText(menuText[34], 0, menuText[34].length(), screenWidth / 2, y, 9);
                    }
                    y += 19;
                    y += 19;
                    if (phaseTimer > 3000) {
                        String text = new StringBuffer().append("").append(displayScore(shownScore)).toString();
                        labeledFont.drawText(text, 0, text.length(), screenWidth / 2, y, 9);
                    }
                    drawFrame(718, (screenWidth >> 1) - ((short) (charWidths[719] >> 16) >> 1), screenHeight - (screenHeight >> 2));
                } else {
                    labeledFont.drawText(menuText[35], 0, menuText[35].length(), screenWidth / 2, top, 9);
                }
            } else if (levelPhase == '\u0003') {
                labeledFont.drawText(menuText[36], 0, menuText[36].length(), screenWidth / 2, top, 9);
                labeledFont.drawText(menuText[37], 0, menuText[37].length(), screenWidth / 2, y, 9);
            } else {
                int world = currentLevel / 4;
                int stage = currentLevel % 4;
                stage++;
                labeledFont.drawText(new StringBuffer().append(menuText[world + 43]).append(" ").append(menuText[41]).toString(), 0,
                        new StringBuffer().append(menuText[world + 43]).append(" ").append(menuText[41]).toString().length(),
                        screenWidth / 2, top, 9);
                top += 19;
                labeledFont.drawText(new StringBuffer().append(menuText[42]).append(" ").append(stage).toString(), 0,
                        new StringBuffer().append(menuText[42]).append(" ").append(stage).toString().length(), screenWidth / 2, top, 9);
                y += 38;
                labeledFont.drawText(menuText[38], 0, menuText[38].length(), screenWidth / 2, y, 9);
                y += 38;
                labeledFont.drawText(menuText[27], 0, menuText[27].length(), (screenWidth >> 3) + 1, y, 8);
                String text = new StringBuffer().append("").append(displayScore(levelGoals[currentLevel])).toString();
                labeledFont.drawText(text, 0, text.length(), screenWidth - (screenWidth >> 3) - 1, y, 10);
                y += 19;
                y += 9;
                labeledFont.drawText(menuText[39], 0, menuText[39].length(), (screenWidth >> 3) + 1, y, 8);
                String countText = new StringBuffer().append("").append(menuScrollOffsets[currentLevel]).toString();
                String label = new StringBuffer().append(countText).append("x").toString();
                int iconX = screenWidth - (screenWidth >> 3) - 1 - ((short) (charWidths[603] >> 16) >> 1);
                labeledFont.drawText(label, 0, label.length(), iconX - ((short) (charWidths[603] >> 16) >> 1), y, 10);
                if (comboPanel != null) {
                    comboPanel.draw(iconX, y, false);
                }
            }
            repaintNeeded = true;
        }
    }
}
