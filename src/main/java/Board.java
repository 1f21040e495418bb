// Places a level's objects into GameCanvas.actors as the camera advances.
// Map (loadLevelData): rows of cells {code, a, b}; a row is one stretch of the level, played in order
// (codes/codePairs rows 0..2; on the bonus level the bonusCodes rows listed in slots[], a screen apart).
// A cell puts object kind 30+code with its bottom at y=a, b px after the stretch's start; the last
// cell's b is the stretch length (the sum loadLevelData takes as levelLength). 254/255 = no object.
// Passing the end of the last stretch wins the level: updateProgress(true) sets the distance to levelLength.
final class Board {
    int phase;          // mode from setMode; 2 = placing the map's objects, 3 = all placed, 4 = end passed
    int stretchCount;   // stretches begun
    int selectedRow;    // map row being placed, -1 before the next stretch
    int selectedColumn; // next cell of that row
    int selectedItem;   // bonus level: index into slots[]
    int lookAhead;      // look-ahead from the camera's left edge (px)
    int stretchStartX;  // x where the current stretch starts (px)
    int eventTimer;
    int eventY;
    int eventCount;
    int placedCount;    // objects placed and not yet expired

    private final GameCanvas owner;

    Board(GameCanvas owner) {
        this.owner = owner;
    }

    final void setMode(int mode) {
        phase = mode;
    }

    final void setPosition(int x, int width, int margin) {
        stretchStartX = x;
        lookAhead = width + margin;
    }

    /**
     * Slot 0 is never handed out. Returns the first empty or inactive slot from 1 on, or -1 when
     * all are live; the kind is not consulted.
     */
    final int findFreeSlot(int kind) {
        for (int i = 1; i < GameCanvas.actors.length; i++) {
            if (GameCanvas.actors[i] == null || !GameCanvas.actors[i].active) {
                // Raises actorCount to one past the slot so loops bounded by it reach the new
                // object; it never lowers it.
                if (i >= owner.actorCount) {
                    owner.actorCount = (byte) (i + 1);
                }
                return i;
            }
        }
        return -1;
    }

    final void placeAhead(int step) {
        boolean bonus = owner.currentLevel == 16;
        short[][] codes = bonus ? owner.bonusCodes : owner.codes;
        short[][][] pairs = bonus ? owner.bonusPairs : owner.codePairs;
        // Checked before the phase-2 return so the win is still noticed after placing has stopped.
        // posX is 8.8 fixed point; >> 8 gives pixels.
        if (phase == 3 && (GameCanvas.actors[0].posX >> 8) >= stretchStartX) {
            phase = 4;
            owner.updateProgress(true); // past the end of the last stretch: the level is won
        }
        if (phase != 2 || codes == null) {
            return;
        }
        // Camera x in pixels plus the look-ahead, or the screen width when none is set: camera
        // 1000 px with width 240 places objects up to x 1240.
        int ahead = (owner.cameraX2 >> 8) + (lookAhead > 0 ? lookAhead : owner.screenWidth);
        while (true) {
            if (selectedRow < 0) {
                if (bonus) {
                    // playedLevel 8 gives 8 - 2 = 6; 15 gives 12, capped to 11, the last slots
                    // row.
                    int slot = owner.playedLevel - owner.playedLevel / 4;
                    // The bonus level has nine stretches, whichever rows slots[] names.
                    if (stretchCount >= 9) {
                        phase = 3;
                        return;
                    }
                    selectedItem = stretchCount;
                    selectedRow = owner.slots[slot > 11 ? 11 : slot][stretchCount];
                    // Each bonus stretch begins a further screen width on top of the previous
                    // stretch's length.
                    stretchStartX += owner.screenWidth;
                } else {
                    if (stretchCount >= codes.length) {
                        phase = 3;
                        return;
                    }
                    selectedRow = stretchCount;
                }
                selectedColumn = 0;
                stretchCount++;
            }
            short[] row = codes[selectedRow];
            int last = row.length - 1;
            int code = row[selectedColumn];
            short[] cell = pairs[selectedRow][selectedColumn];
            // Codes 22 and up put nothing, but the cell still advances and a last cell still adds
            // its length.
            if (code < 22) {
                int x = stretchStartX + cell[1];
                // Returning without advancing makes the next call retry this cell, whether it lies
                // beyond the look-ahead or no slot was free.
                if (x > ahead || !place(code, x, cell[0])) {
                    return;
                }
            }
            if (selectedColumn == last) {
                stretchStartX += cell[1];
                selectedRow = -1;
            } else {
                selectedColumn++;
            }
        }
    }

    private boolean place(int code, int x, int y) {
        int slot = findFreeSlot(30 + code);
        if (slot < 0) {
            return false;
        }
        Sprite s = GameCanvas.actors[slot];
        s.reset(30 + code, slot, x, y);
        s.setAnimations(owner.itemAnimIds);
        s.setAnimation(s.animations[code], true, 0);
        // size of the animation's first part (A -> frames -> parts -> sprite w/h)
        int[] t = owner.resourceTable;
        // Entries keep an index or width in the high 16 bits and a height in the low 16.
        int frame = owner.getShort(t[s.animations[code]] >> 16, 0);
        int part = owner.getShort(t[frame + 1] >> 16, 0);
        s.setSpriteSize(t[part + 1] >> 16, t[part + 1] & 0xFFFF);
        // Kinds 30..36 hover about y, given in 8.8; 37..48 start with 55000 health; higher kinds
        // get neither.
        if (s.kind <= 36) {
            s.startHover(true, y << 8);
        } else if (s.kind <= 48) {
            s.health = 55000;
        }
        placedCount++;
        return true;
    }
}
