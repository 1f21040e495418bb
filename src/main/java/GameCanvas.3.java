import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    int[] values;
    private byte[][] chunks = new byte[8][];
    private byte[] buffer;
    private int[] cells;
    short[][][] animFrames;
    short[][][] activePairs;
    private int[] keyStates = new int[16];
    private int frameCounter;
    private int bestScore;
    private int gems;
    int screenWidth;
    int screenHeight;
    private boolean paused;
    private boolean bonusFlag;
    int clipHeight;
    private boolean drawn;
    private boolean capReached;
    private boolean soundEnabled;
    private boolean configLoaded;
    private int flags;
    private boolean exiting;
    private byte eventCode;
    private short inputDelay;
    private boolean inGame;
    byte comboIndex;
    byte difficulty2;
    private byte combo;
    private int bonusTimer;
    int cameraX;
    private int invulnTimer;
    private int toggleTimer;
    int achievements;
    int coins;
    int mapRows;
    int exitY;
    int offsetB;
    int targetY;
    int drift1;
    private boolean busy;
    private boolean confirmExit;
    static Sprite[] spriteDefs = new Sprite[26];
    private int[] labelIds;
    private int cheatPos;
    private String[] labels;
    private int[][] menuItems;
    private int[] entryIds;
    private int[] entryFlags;
    private String[] wrappedLines;
    private int[] lineFlags;
    private byte[] textBytes;
    private short columns;
    private short cursorIndex;
    private int baseDifficulty;
    private int menuId;
    private int itemCount;
    private int menuDepth;
    private int returnPage;
    private int lineIndex;
    private int textLength;
    private int okKey;
    private int cancelKey;
    private int scrollOffset;
    private int cellSize;
    private boolean busy2;
    private boolean inGame2;
    private int lineTotal;
    private int bulletCount;
    private boolean busy3;
    private boolean optionsShown;
    private boolean dialogOpen;
    private boolean aboutShown;
    private int dialogId;
    private int dialogFrame;
    private int buttonMode;
    private boolean isPlaying;
    private int normalColor;
    private int highlightColor;
    private TextRenderer font2;
    private boolean changed;
    private int inputFlags;
    private boolean canvasReady;
    private Graphics graphics;
    int cameraX2;
    int cameraY;
    private boolean exitRequested = false;
    private int cursorRow = 0;
    private int firstVisibleIndex = 0;
    private String[] mainMenuItems = {"Play", "Buy", "Options", "High Scores", "Credits", "Help", "About", "More Games", "Exit"};
    private String[] shortMenuItems = {"Play", "Options", "High Scores", "Credits", "Help", "About", "More Games", "Exit"};
    private boolean secretActivated;
    private AppMain midlet;

  	static Graphics currentGraphics;
    private void handleCommand(int command, int param)
    {
        int idx;
        if(command == 80)
            enterMenu(param);
        if(command == 100)
        {
            if(baseDifficulty < 0 || entryFlags[2] < 0)
                entryFlags[2] = baseDifficulty = frameCounter;
            enterMenu(2);
            for(idx = 0; idx < 16; idx++)
                if(idx > frameCounter && !capReached)
                    menuItems[2][(idx << 2) + 2] = 0;
                else
                    menuItems[2][(idx << 2) + 2] = 1;

        }
        if(command == 101)
            enterMenu(1);
        if(command == 90)
        {
            if(busy3)
            {
                busy3 = false;
                saveSettings();
            }
            menuDepth -= 2;
            enterMenu(param);
        }
        if(command == 111)
            if(aboutShown)
            {
                resetProgress();
                saveSettings();
            } else
            {
                dialogOpen = true;
                aboutShown = false;
                dialogId = 111;
                dialogFrame = 21;
                buttonMode = 0;
                okKey = 589825;
                cancelKey = 589829;
            }
        if(command == 112)
            if(aboutShown)
            {
                configLoaded = true;
                applyMusicToggles();
                soundEnabled = false;
                applySoundToggles();
                stopSound(-1);
                saveSettings();
            } else
            {
                dialogOpen = true;
                aboutShown = false;
                dialogId = 112;
                dialogFrame = 49;
                buttonMode = 0;
                okKey = 589825;
                cancelKey = 589829;
            }
        if(command >= 113 && command <= 128)
        {
            bonusTimer = 0;
            byte slot = (byte)(command - 113);
            comboIndex = slot;
            difficulty2 = slot;
            combo = slot;
            boolean runAction = true;
            // every fourth slot needs the three slots before it
            if(comboIndex % 4 == 3 && ((bestScore & 1 << comboIndex - 1) == 0 || (bestScore & 1 << comboIndex - 2) == 0 || (bestScore & 1 << comboIndex - 3) == 0))
            {
                dialogOpen = true;
                aboutShown = false;
                dialogId = command;
                dialogFrame = 22;
                buttonMode = 2;
                okKey = 589825;
                cancelKey = 589829;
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
            inputFlags = 260;
            setPendingScreens(0, 589829);
        }
        if(command == 103)
        {
            bulletCount = 3;
            inputFlags = 258;
            setPendingScreens(0, 589829);
        }
        if(command == 105)
        {
            bulletCount = 3;
            inputFlags = 259;
            setPendingScreens(0, 589829);
        }
        if(command == 130)
        {
            if(busy3)
            {
                busy3 = false;
                saveSettings();
            }
            GameCanvas canvas = this;
            updateBestScore();
            canvas.setPendingScreens(0, 589830);
            canvas.flags = 8192;
            busy = true;
            bonusFlag = false;
            loadMenu();
            resetCamera((cameraX2 >> 8 & -16) << 8, (cameraY >> 8 & -16) << 8);
            exiting = true;
            busy = false;
            if(spriteDefs[0].state != 33554436)
            {
                invulnTimer = -15;
                spriteDefs[0].spinning = false;
            } else
            {
                invulnTimer = -1;
            }
        }
        if(command == 131)
            if(!aboutShown)
            {
                dialogOpen = true;
                aboutShown = false;
                dialogId = command;
                dialogFrame = 20;
                buttonMode = 0;
                okKey = 589825;
                cancelKey = 589829;
            } else
            {
                busy3 = false;
                resetScores();
                saveSettings();
                updateBestScore();
                unloadLevel(true);
                resetState();
                confirmExit = false;
                changeState(4097);
            }
        if(command == 107 || command == 108)
        {
            configLoaded = !configLoaded;
            applyMusicToggles();
            if(menuId == 4)
                entryFlags[entryIds[menuDepth]] = configLoaded ? 1 : 2;
            else
                entryFlags[entryIds[menuDepth]] = configLoaded ? 0 : 1;
            busy3 = true;
            saveSettings();
        }
        if(command == 109 || command == 110)
        {
            soundEnabled = !soundEnabled;
            toggleTimer = 37000;
            if(!soundEnabled)
                stopSound(-1);
            applySoundToggles();
            if(menuId == 4)
                entryFlags[entryIds[menuDepth]] = soundEnabled ? 3 : 4;
            else
            {
                entryFlags[entryIds[menuDepth]] = soundEnabled ? 2 : 3;
                if(!soundEnabled)
                    stopSound(867);
            }
            busy3 = true;
            saveSettings();
        }
        if(command == 102)
        {
            for(idx = 0; idx < 16; idx++)
                if(idx < frameCounter + 1)
                {
                    int hex = hexToDecimal(keyStates[idx]);
                    int nameIdx = menuItems[3][idx << 2];
                    String name = (new StringBuffer()).append(labels[nameIdx].substring(0, 10)).append(hex).toString();
                    labels[nameIdx] = name;
                    menuItems[3][(idx << 2) + 2] = 1;
                } else
                {
                    menuItems[3][(idx << 2) + 2] = 0;
                }

            enterMenu(3);
            setPendingScreens(0, 589829);
        }
        if(command == 106)
            if(aboutShown)
            {
                paused = true;
                return;
            } else
            {
                dialogOpen = true;
                aboutShown = false;
                dialogId = 106;
                dialogFrame = 20;
                buttonMode = 0;
                okKey = 589825;
                cancelKey = 589828;
            }
    }

    private void applySoundToggles()
    {
        menuItems[1][10] = soundEnabled ? 1 : 0;
        menuItems[1][14] = soundEnabled ? 0 : 1;
        menuItems[4][14] = soundEnabled ? 1 : 0;
        menuItems[4][18] = soundEnabled ? 0 : 1;
    }

    private void applyMusicToggles()
    {
        menuItems[1][2] = configLoaded ? 1 : 0;
        menuItems[1][6] = configLoaded ? 0 : 1;
        menuItems[4][6] = configLoaded ? 1 : 0;
        menuItems[4][10] = configLoaded ? 0 : 1;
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
            setPendingScreens(589825, 589828);
        else
            setPendingScreens(589825, 589829);
        entryIds[menuDepth] = id;
        cursorIndex = 0;
        while(menuItems[menuId][(entryFlags[entryIds[menuDepth]] << 2) + 2] == 0) 
        {
            entryFlags[entryIds[menuDepth]]++;
            if(entryFlags[entryIds[menuDepth]] > itemCount - 1)
                entryFlags[entryIds[menuDepth]] = 0;
        }
        clampSelection();
        inGame2 = true;
    }

    private void clampSelection()
    {
        while(menuItems[menuId][(entryFlags[entryIds[menuDepth]] << 2) + 2] == 0) 
        {
            entryFlags[entryIds[menuDepth]]++;
            if(entryFlags[entryIds[menuDepth]] > itemCount - 1)
                entryFlags[entryIds[menuDepth]] = 0;
        }
        while(menuItems[menuId][(cursorIndex << 2) + 2] == 0) 
        {
            cursorIndex++;
            if(cursorIndex >= itemCount)
                cursorIndex = 0;
        }
        short cols = columns;
        if(entryFlags[entryIds[menuDepth]] < cursorIndex)
        {
            cursorIndex = (short)entryFlags[entryIds[menuDepth]];
            return;
        }
        int scan = cursorIndex;
        int count = 1;
        while(scan != entryFlags[entryIds[menuDepth]]) 
        {
            if(menuItems[menuId][(scan << 2) + 2] != 0)
                count++;
            scan++;
            if(scan >= itemCount)
                scan = 0;
        }
        if(count > cols)
        {
            int remaining = count - cols;
            while(remaining > 0) 
            {
                cursorIndex++;
                if(cursorIndex >= itemCount)
                    cursorIndex = 0;
                if(menuItems[menuId][(cursorIndex << 2) + 2] != 0)
                    remaining--;
            }
        }
    }

    private void loadText(int i)
        throws IOException
    {
        System.gc();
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
        busy2 = false;
        optionsShown = false;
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
        int breakFlag = 0;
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
                    word = (new StringBuffer()).append("VER.").append(((MIDlet)midlet).getAppProperty("MIDlet-Version")).toString();
                    break;

                case 108: // 'l'
                    alignFlag = 4;
                    break;

                case 99: // 'c'
                    alignFlag = 2;
                    break;

                case 104: // 'h'
                    breakFlag = 1;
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
                    breakFlag = 0;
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
                int wordWidth = font2.measureWidth(word, 0, word.length());
                if(lineWidth + wordWidth >= screenWidth - bulletCount)
                {
                    if(!measureOnly)
                        wrappedLines[count] = line;
                    count++;
                    line = word;
                    lineWidth = wordWidth;
                    nextFlags = alignFlag | breakFlag;
                } else
                {
                    if(line.length() == 0)
                        nextFlags = alignFlag | breakFlag;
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
                font2.setColor(highlightColor);
            else
                font2.setColor(normalColor);
            if(wrappedLines[line] != null && wrappedLines[line].length() > 0)
                if((lineFlags[line] & 2) == 2)
                    font2.drawText(wrappedLines[line], 0, wrappedLines[line].length(), screenWidth / 2 + bulletCount / 2, rowY, 1);
                else
                    font2.drawText(wrappedLines[line], 0, wrappedLines[line].length(), bulletCount, rowY, 0);
            rowY += cellSize;
            line++;
        }

    }

    private void handleKey(int keyCode, int gameAction)
    {
        // a secret key sequence unlocks everything
        if(keyCode == labelIds[cheatPos])
        {
            cheatPos++;
            if(cheatPos == 5 || cheatPos == -6)
            {
                secretActivated = true;
                capReached = true;
                cheatPos = 0;
            }
        }
        changed = true;
        if(dialogOpen)
        {
            if(keyCode != 589825 && gameAction != 8 && keyCode != 53)
            {
                if(keyCode != 589829 && keyCode != 589832)
                {
                    if((gameAction == 1 || keyCode == 50 || gameAction == 2 || keyCode == 52 || gameAction == 6 || keyCode == 56 || gameAction == 5 || keyCode == 54) && buttonMode != 2)
                        buttonMode = (buttonMode + 1) % 2;
                }
                else
                {
                    aboutShown = false;
                    dialogOpen = false;
                }
            }
            else
            {
                if(buttonMode == 1)
                {
                    aboutShown = true;
                    handleCommand(dialogId, -1);
                }
                aboutShown = false;
                dialogOpen = false;
            }
            changed = false;
            return;
        }
        if(optionsShown)
        {
            if(!busy2)
                if(gameAction == 1 || keyCode == 50)
                    eventCode = 1;
                else
                if(gameAction == 6 || keyCode == 56)
                    eventCode = 2;
                else
                {
                    eventCode = 0;
                    inputDelay = 0;
                }
            if(keyCode == 589829 || keyCode == 589832)
            {
                resetText();
                inGame2 = true;
                if(menuDepth == 0)
                    setPendingScreens(589825, 589828);
                else
                    setPendingScreens(589825, 589829);
            }
        } else
        {
            if(gameAction == 1 || keyCode == 50 || gameAction == 2 || keyCode == 52)
            {
                if(menuId == 0 && Config.soundEnabled)
                {
                    firstVisibleIndex = firstVisibleIndex <= 0 ? firstVisibleIndex : firstVisibleIndex != 0 && cursorRow == firstVisibleIndex ? firstVisibleIndex - 1 : firstVisibleIndex;
                    cursorRow = cursorRow != 0 ? cursorRow - 1 : 0;
                } else
                if(menuId == 0)
                {
                    firstVisibleIndex = firstVisibleIndex <= 0 ? firstVisibleIndex : firstVisibleIndex != 0 && cursorRow == firstVisibleIndex ? firstVisibleIndex - 1 : firstVisibleIndex;
                    cursorRow = cursorRow != 0 ? cursorRow - 1 : 0;
                } else
                {
                    GameCanvas canvas = this;
                    int idx = entryFlags[canvas.entryIds[canvas.menuDepth]];
                    do
                    {
                        if(--idx < 0)
                            idx =  canvas.entryFlags[canvas.entryIds[canvas.menuDepth]];
                        if( canvas.cursorIndex > idx)
                             canvas.cursorIndex = (short)idx;
                    } while( canvas.menuItems[ canvas.menuId][(idx << 2) + 2] == 0);
                     canvas.entryFlags[ canvas.entryIds[ canvas.menuDepth]] = idx;
                     canvas.clampSelection();
                }
            }
            if(gameAction == 6 || keyCode == 56 || gameAction == 5 || keyCode == 54)
            {
                if(menuId == 0 && Config.soundEnabled)
                {
                    firstVisibleIndex = cursorRow == firstVisibleIndex + 6 && cursorRow != mainMenuItems.length - 1 ? firstVisibleIndex + 1 : firstVisibleIndex;
                    cursorRow = cursorRow == mainMenuItems.length - 1 ? cursorRow : cursorRow + 1;
                } else
                if(menuId == 0)
                {
                    firstVisibleIndex = cursorRow == firstVisibleIndex + 6 && cursorRow != shortMenuItems.length - 1 ? firstVisibleIndex + 1 : firstVisibleIndex;
                    cursorRow = cursorRow == shortMenuItems.length - 1 ? cursorRow : cursorRow + 1;
                } else
                {
                    GameCanvas canvas = this;
                    int idx = entryFlags[canvas.entryIds[canvas.menuDepth]];
                    do
                    {
                        if(++idx >= canvas.itemCount)
                            idx = canvas.entryFlags[canvas.entryIds[canvas.menuDepth]];
                    } while(canvas.menuItems[canvas.menuId][(idx << 2) + 2] == 0);
                    canvas.entryFlags[canvas.entryIds[canvas.menuDepth]] = idx;
                    canvas.clampSelection();
                }
            }
            if(keyCode == 589825 || gameAction == 8 || keyCode == 53)
            {
                if(menuId == 0 && Config.soundEnabled)
                {
                    if(cursorRow == 0)
                        handleCommand(100, 0);
                    else
                    if(cursorRow == 1)
                        DisplayHelper.show();
                    else
                    if(cursorRow == 2)
                        handleCommand(101, 0);
                    else
                    if(cursorRow == 3)
                        handleCommand(102, 0);
                    else
                    if(cursorRow == 4)
                        handleCommand(103, 0);
                    else
                    if(cursorRow == 5)
                        handleCommand(104, 0);
                    else
                    if(cursorRow == 6)
                        handleCommand(105, 0);
                    else
                    if(cursorRow == 7)
                        exitRequested = true;
                    else
                    if(cursorRow == 8)
                        handleCommand(106, 0);
                } else
                if(menuId == 0)
                {
                    if(cursorRow == 0)
                        handleCommand(100, 0);
                    else
                    if(cursorRow == 1)
                        handleCommand(101, 0);
                    else
                    if(cursorRow == 2)
                        handleCommand(102, 0);
                    else
                    if(cursorRow == 3)
                        handleCommand(103, 0);
                    else
                    if(cursorRow == 4)
                        handleCommand(104, 0);
                    else
                    if(cursorRow == 5)
                        handleCommand(105, 0);
                    else
                    if(cursorRow == 6)
                        exitRequested = true;
                    else
                    if(cursorRow == 7)
                        handleCommand(106, 0);
                } else
                {
                    handleCommand(menuItems[menuId][(entryFlags[entryIds[menuDepth]] << 2) + 1], menuItems[menuId][(entryFlags[entryIds[menuDepth]] << 2) + 3]);
                }
            }
            if(keyCode == 589828)
                handleCommand(106, -1);
            if(keyCode == 589829 || keyCode == 589832)
                if(menuId == 4)
                    handleCommand(130, 0);
                else
                    handleCommand(90, entryIds[menuDepth - 1]);
            if(menuId == 4)
                inGame2 = true;
        }
        changed = false;
        if(menuId != 4)
            isPlaying = true;
        else
            isPlaying = false;
    }

}
