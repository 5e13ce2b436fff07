/*
 * Reads one level from archive records and draws it. loadLevel fills the per-tile arrays (frame id
 * with transform bits, kind, position), the optional background cell grid, the navigation cells
 * with their doubled pass grid and spawn list, and the optional event cells. It then sizes and
 * rebuilds the GridViewer, which is built around this object and reaches the grid through drawCell
 * and the public getters. paint draws the tiles in two passes split at playerIndex, with the grid
 * and the doors in the first pass, while renderTiles only requests images. loadBanks has to have
 * created the static dataBank and mapBank archives first, because every record and frame lookup
 * goes through them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.Engine;
import game.GameScreen;

/**
 * Several per-level tables (playerIndex, cellTypes, eventIds, revealed) and all animation counters
 * are static, so they are shared by every instance and hold whatever the most recent loadLevel or
 * paint left there.
 */
public final class TileMap implements TileSource {
    /**
     * Set to mapBank before each frame lookup in this class; paint and drawCell read lastImage
     * from it right after getImage.
     */
    private static BinArchive currentBank = null;
    /**
     * One entry per background cell, row-major with gridCols entries per row, holding a frame id
     * in its low 12 bits or -1 for an empty cell. It is null when the level has no grid, and
     * renderTiles and paint test for that.
     */
    private int[] gridFrames;
    private int[] gridFlags;
    /**
     * Per cell, the top 4 bits of the cell record; 0 draws the image plainly and any other value
     * is passed as the draw transform in drawCell.
     */
    private int[] gridTransform;
    /**
     * Cell size in pixels, read as signed bytes, and updated only when the level has grid cells.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Rounded up, so a partial cell at the right or bottom edge still gets a column or row.
     */
    private int gridRows;
    private int gridCols;
    public GridViewer viewer;
    /**
     * Indices of the tiles whose kind is not -1, in ascending tile order.
     */
    private int[] activeIndices;
    private int activeCount = 0;
    /**
     * Navigation indices of type-30 cells, in file order; there are 30 slots and spawnCount holds
     * how many are filled.
     */
    public int[] spawnPoints = new int[30];

    public byte spawnCount = 0;
    /**
     * Signed kind byte per tile; -1 marks a plain tile with no parameter byte in the record. Kinds
     * decide draw codes, visibility and the special drawing in paint.
     */
    public int[] tileKind;
    /**
     * Parameter byte per tile, or -1 when the tile kind is -1.
     */
    private int[] tileParam;
    /**
     * Index of the last tile with kind 90 or 31; tiles above it form the back layer and tiles 0 to
     * it the front layer.
     */
    private static int playerIndex;
    private int[] eventParam;
    /**
     * Event id per event cell, or -1 where the event file lists no event.
     */
    private static int[] eventIds;
    /**
     * Navigation type per cell, -1 where the nav file has no record. It is null when the level has
     * no nav data, and getCellType then returns -1.
     */
    private static int[] cellTypes;
    /**
     * Set to true for every event cell when events load.
     */
    private static boolean[] revealed;
    /**
     * True once an event grid with at least one cell has been allocated for this level.
     */
    private boolean eventsLoaded;
    private int cellCols;
    /**
     * Used as the stride of the cell index: index = a * cellRows + b, in getCellType and when
     * filling passGrid.
     */
    public int cellRows;
    private int cellCount;
    /**
     * Two sub-cells per navigation cell in each direction, so every nav cell owns a 2 by 2 block.
     */
    public byte[][] passGrid;
    private int eventCols;
    private int eventRows;
    /**
     * While true, paint plays the kind-96 attack sequence and advances attackFrame once per first
     * pass.
     */
    public static boolean attacking = false;

    private int spareQ;
    private int spareR;
    private Engine host;
    /**
     * Second argument for getImage, chosen per tile kind by mapDrawCode; -1 when the kind has no
     * mapping.
     */
    private byte drawCode;
    /**
     * Rows of x,y offsets from the attacking tile's draw position, picked by attackFrame / 2. Row
     * 0 is empty, so frame 1 adds nothing and frames 2 and 3 use row 1.
     */
    private static final int[][][] attackOffsets = {
            {},
            {{12, 88}, {77, 97}, {99, 89}},
            {{19, 93}, {86, 102}, {91, 93}},
            {{31, 100}, {83, 98}, {107, 110}},
            {{15, 113}, {77, 109}, {104, 110}}
    };

    /**
     * Stops the attack sequence and rewinds it, so the next attack starts again from frame 0.
     */
    public static void resetAttack() {
        attacking = false;
        attackFrame = 0;
    }

    /**
     * The GridViewer is built with this object, so it draws from this map's grid.
     */
    public TileMap(Engine host) {
        this.host = host;
        viewer = new GridViewer(this);
    }

    /**
     * Returns -1 before any level is loaded; the index is not range-checked.
     */
    private int getTileKind(int index) {
        if (tileKind == null)
            return -1;
        return tileKind[index];
    }

    /**
     * The row is the major index with cellRows as its stride; row 2, col 3 with cellRows 10 reads
     * index 23.
     */
    public final int getCellType(int row, int col) {
        int index = row * cellRows + col;

        if (cellTypes == null)
            return -1;
        return cellTypes[index];
    }

    /**
     * Fills buf[0..3] with tile x, y and the width and height of its frame, so buf needs at least
     * four slots. The frame id is the low 10 bits of tileIds and bits 12 to 14 hold the transform.
     */
    public final void getTileInfo(int[] buf, int index) {
        buf[0] = tileX[index];
        buf[1] = tileY[index];
        currentBank = mapBank;
        buf[2] = currentBank.getFrameWidth(tileIds[index] & 0x3ff);
        buf[3] = currentBank.getFrameHeight(tileIds[index] & 0x3ff);
        switch ((tileIds[index] >> 12) & 0x7) {
            case 4:
            case 5:
            case 6:
            case 7:
                buf[2] = currentBank.getFrameWidth(tileIds[index] & 0x3ff);
                buf[3] = currentBank.getFrameHeight(tileIds[index] & 0x3ff);
                break;
        }
    }

    /**
     * Requests the image of every non-empty grid cell and every drawable tile from mapBank without
     * drawing anything.
     */
    public final void renderTiles() {
        int i;

        if (gridFrames == null) {
            return;
        }
        for (i = 0; i < gridFrames.length; i++) {
            if (gridFrames[i] >= 0) {
                currentBank = mapBank;
                tileCode = -1;
                // With flag 1 equal to 12, grid frames 6 to 115 are requested with code 59 instead
                // of -1; drawCell applies the same rule.
                if ((GameScreen.getFlag(1) == 12) && ((gridFrames[i] >= 6) && (gridFrames[i] <= 115))) {
                    tileCode = 59;
                }
                currentBank.getImage(gridFrames[i], tileCode);
            }
        }
        curIndex = 0;

        // Tiles whose bit 15 is set are skipped here and in paint. tileIds are read as unsigned
        // shorts, so the shift leaves only 0 or 1.
        for (i = tileCount - 1; i >= 0; i--) {
            curIndex = tileIds[i] & 0x3ff;
            if (tileIds[i] >> 15 != 1) {
                currentBank = mapBank;
                mapDrawCode(i);
                drawTile(curIndex, drawCode);
            }
        }
    }

    public static void reset() {
    }

    /**
     * Maps a tile kind to the draw code passed to getImage, for example kind 14 gives 15 and kinds
     * 18, 27 and 28 share 60. Any other kind, including -1, leaves -1.
     */
    private void mapDrawCode(int index) {
        drawCode = -1;
        switch (getTileKind(index)) {
            case 14:
                drawCode = 15;
                return;
            case 19:
                drawCode = 61;
                return;
            case 10:
                drawCode = 7;
                return;
            case 11:
                drawCode = 8;
                return;
            case 16:
                drawCode = 66;
                return;
            case 12:
                drawCode = 65;
                return;
            case 13:
                drawCode = 14;
                return;
            case 25:
                drawCode = 64;
                return;
            case 17:
                drawCode = 67;
                return;
            case 20:
                drawCode = 62;
                return;
            case 21:
                drawCode = 63;
                return;
            case 18:
            case 27:
            case 28:
                drawCode = 60;
                return;
        }
    }

    /**
     * Kind-95 tiles are drawn at their world position minus half the camera offset, so they scroll
     * at half speed: tileX 100 with cameraX 60 draws at x 70. The return value tells callers the
     * tile was a parallax one, whether or not it was drawn.
     */
    private boolean drawParallaxTile(int curIndex, int i, int index, boolean draw) {

        if (getTileKind(index) == 95) {
            if (draw) {
                GameCanvas.drawImage(currentBank.lastImage, tileX[index] - (Engine.cameraX / 2), tileY[index] - (Engine.cameraY / 2), (tileIds[index] >> 12) & 7);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the level in two passes. With part false it clears the map area, draws kind-95 tiles,
     * then the cell grid, then tiles after playerIndex, then the doors. With part true it draws
     * tiles 0 to playerIndex on top. Animation counters advance on every call, including when a
     * flash colour is pending.
     */
    public final void paint(boolean part) {

        // During the intro or once the title is loaded, the map is not drawn; the first pass fills
        // the screen with one colour and centres altImage instead.
        if (!GameScreen.skipIntro && !Engine.titleLoaded) {
            if (attacking && !part) {
                // attackFrame advances only on the first pass, so it counts whole frames. On
                // reaching 5 the attack stops and host.onResume runs once.
                if (++attackFrame >= 5) {
                    attacking = false;
                    host.onResume();
                }
            }
            // doorTick wraps after 4, so door0Frame and door1Frame step once every 5 calls.
            if (++doorTick > 4) {
                doorTick = 0;
                door0Frame++;
                door1Frame++;
            }
            markerTick++;
            arrowTick++;
            // arrowBob steps every 3 calls and is kept within 0 to 4. It is the bob distance in
            // pixels for the arrow tiles.
            if (arrowTick > 2) {
                arrowTick = 0;
                arrowBob++;
            }
            arrowBob = arrowBob % 5;
            // cursorBob ping-pongs: while cursorPhase is even it counts up until it passes 12,
            // then down until it drops below 0. drawCursor adds cursorBob / 3, a 0 to 4 pixel
            // offset.
            if (cursorPhase % 2 == 0) {
                cursorBob++;
                if (cursorBob > 12) {
                    cursorPhase++;
                }
            } else {
                cursorBob--;
                if (cursorBob < 0) {
                    cursorPhase++;
                }
            }
            // A pending flash colour skips all drawing for this call, but the counters above have
            // already advanced.
            if (Engine.flashColor != -1) {
                return;
            }
            // Drawing is clipped to the map's width and height at the screen position of world
            // 0,0, and the clip is reset to the full screen at the end.
            GameCanvas.graphics.setClip(Screen.toScreenX(0), Screen.toScreenY(0), mapWidth, mapHeight);
            if (!part) {
                GameCanvas.graphics.setColor(backgroundColor);
                GameCanvas.graphics.fillRect(Screen.toScreenX(0), Screen.toScreenY(0), mapWidth, mapHeight);
                curIndex = 0;
                // Index of the last tile, the start of the back-to-front walk over the back layer.
                int lastIndex = tileCount - 1;

                // This first loop only fetches images. drawParallaxTile(..., true) draws just the
                // kind-95 tiles, so they land beneath the grid drawn next; the second loop skips
                // them.
                for (int i = lastIndex; i >= playerIndex + 1; i -= 1) {
                    curIndex = tileIds[i] & 0x3ff;
                    if (tileIds[i] >> 15 != 1) {
                        currentBank = mapBank;
                        if (isVisible(i, curIndex, 0, 0)) {
                            mapDrawCode(i);
                            drawTile(curIndex, drawCode);
                            drawParallaxTile(0, 0, i, true);
                        }
                    }
                }
            }
            // The grid top is the screen y of the first row whose column-0 cell is set, at 24
            // pixels per row; with gridCols 10 and gridFrames[20] the first set one, row 2 gives
            // toScreenY(48). If no such row exists, y stays 0.
            if (!part && gridFrames != null) {
                int y = 0;
                for (int i = 0; i < gridFrames.length; i += gridCols) {
                    if (gridFrames[i] >= 0) {
                        y = Screen.toScreenY(24 * (i / gridCols));
                        break;
                    }
                }
                viewer.draw(GameCanvas.graphics, y, 0);
            }

            curIndex = 0;
            // Tiles are drawn back to front; the player tile index splits the two layers
            for (int i = part ? playerIndex : tileCount - 1; i >= (part ? 0 : playerIndex + 1); i--) {
                curIndex = tileIds[i] & 0x3ff;
                // Culling needs mapBank as currentBank, since isVisible reads frame sizes from it.
                if (!(tileIds[i] >> 15 == 1)) {
                    currentBank = mapBank;
                    if (isVisible(i, curIndex, 0, 0)) {
                        mapDrawCode(i);
                        drawTile(curIndex, drawCode);
                        // Kind-95 tiles are skipped here because the first loop already drew them
                        // beneath the grid. Those at or below playerIndex are drawn by neither
                        // pass.
                        if (!drawParallaxTile(0, 0, i, false)) {
                            // Kinds 91 to 94 show only while neighbourFlags 0 to 3 are set, and
                            // kinds 80 to 83 with 29, 30, 27 and 28 only while the matching flag
                            // is clear. With neighbourFlags[2] set, kind 93 draws and kinds 82 and
                            // 27 are hidden.
                            if (!((getTileKind(i) == 91 && !GameScreen.neighbourFlags[0]) || (getTileKind(i) == 92 && !GameScreen.neighbourFlags[1]) || (getTileKind(i) == 93 && !GameScreen.neighbourFlags[2]) || (getTileKind(i) == 94 && !GameScreen.neighbourFlags[3]))
                                    && !(((getTileKind(i) == 80 || getTileKind(i) == 29) && GameScreen.neighbourFlags[0]) || ((getTileKind(i) == 81 || getTileKind(i) == 30) && GameScreen.neighbourFlags[1]) || ((getTileKind(i) == 82 || getTileKind(i) == 27) && GameScreen.neighbourFlags[2]) || ((getTileKind(i) == 83 || getTileKind(i) == 28) && GameScreen.neighbourFlags[3]))) {
                                int mapCode = i;
                                boolean drawn = false;
                                // Kinds 84 to 87 never get the plain draw below. They show an
                                // arrow only while their neighbour flag is set, shifted by
                                // arrowBob up, down, left or right respectively.
                                switch (getTileKind(mapCode)) {
                                    case 84:
                                        // While a companion return is pending and the screen is
                                        // not active, this tile shows one of two images instead of
                                        // its arrow.
                                        if (CompanionUnit.returnPending && !Screen.isActive()) {
                                            int width = currentBank.lastImage.getWidth();
                                            int height = currentBank.lastImage.getHeight();
                                            int centerX = tileX[mapCode] + (width / 2);
                                            int bottomY = tileY[mapCode] + height;

                                            // The test strip is the bottom 20 pixels of the tile
                                            // image, and the player box is centred on posX with
                                            // posY as its bottom edge. A 40 by 60 image at 100,50
                                            // gives a strip at x 100, y 90, 40 wide, with the
                                            // image anchored HCENTER|BOTTOM at 120,100.
                                            if (Engine.overlaps(centerX - (width / 2), bottomY - 20, width, 20, Engine.player.posX - (Engine.player.boundsWidth / 2), Engine.player.posY - Engine.player.boundsHeight, Engine.player.boundsWidth, Engine.player.boundsHeight)) {
                                                GameCanvas.graphics.drawImage(Group.groups[8].getRawImage(37), Screen.toScreenX(centerX), Screen.toScreenY(bottomY - 10), 33);
                                            } else {
                                                GameCanvas.graphics.drawImage(Group.groups[8].getRawImage(38), Screen.toScreenX(centerX), Screen.toScreenY(bottomY - 10), 33);
                                            }
                                            drawn = true;
                                        }
                                        if (!drawn) {
                                            if (GameScreen.neighbourFlags[0]) {
                                                // On the level with flag 1 equal to 9, the up arrow
                                                // and its cursor are raised by 20 pixels.
                                                int offsetY = 0 - (9 == GameScreen.getFlag(1) ? 20 : 0);
                                                // Slot status 1 replaces the arrow with the bobbing
                                                // cursor image.
                                                if (GameScreen.slotStatus[GameScreen.cursorIndex] == 1) {
                                                    drawCursor(0, offsetY, mapCode);
                                                } else {
                                                    GameCanvas.drawImage(currentBank.lastImage, Screen.toScreenX(tileX[mapCode]), Screen.toScreenY(offsetY + tileY[mapCode]) - arrowBob, (tileIds[mapCode] >> 12) & 7);
                                                }
                                            }
                                        }
                                        drawn = true;
                                        break;
                                    case 86:
                                        if (GameScreen.neighbourFlags[2]) {
                                            if (GameScreen.slotStatus[GameScreen.cursorIndex] == 1) {
                                                drawCursor(0, 0, mapCode);
                                            } else {
                                                GameCanvas.drawImage(currentBank.lastImage, Screen.toScreenX(tileX[mapCode]) - arrowBob, Screen.toScreenY(tileY[mapCode]), (tileIds[mapCode] >> 12) & 7);
                                            }
                                        }
                                        drawn = true;
                                        break;
                                    case 87:
                                        if (GameScreen.neighbourFlags[3]) {
                                            if (GameScreen.slotStatus[GameScreen.cursorIndex] == 1) {
                                                drawCursor(0, 0, mapCode);
                                            } else {
                                                GameCanvas.drawImage(currentBank.lastImage, Screen.toScreenX(tileX[mapCode]) + arrowBob, Screen.toScreenY(tileY[mapCode]), (tileIds[mapCode] >> 12) & 7);
                                            }
                                        }
                                        drawn = true;
                                        break;
                                    case 85:
                                        if (GameScreen.neighbourFlags[1]) {
                                            if (GameScreen.slotStatus[GameScreen.cursorIndex] == 1) {
                                                drawCursor(0, 0, mapCode);
                                            } else {
                                                GameCanvas.drawImage(currentBank.lastImage, Screen.toScreenX(tileX[mapCode]), Screen.toScreenY(tileY[mapCode]) + arrowBob, (tileIds[mapCode] >> 12) & 7);
                                            }
                                        }
                                        drawn = true;
                                        break;
                                }
                                if (!drawn) {
                                    drawn = false;
                                    // An attacking kind-96 tile is drawn 5 pixels left of its
                                    // position, one more on even frames so it shakes, with the
                                    // same half-camera offset as parallax tiles.
                                    if (getTileKind(mapCode) == 96 && attacking) {
                                        int drawX = tileX[mapCode] - 5 + ((attackFrame % 2) == 0 ? -1 : 0) - (Engine.cameraX / 2);
                                        int drawY = tileY[mapCode] - (Engine.cameraY / 2);
                                        GameCanvas.drawImage(currentBank.lastImage, drawX, drawY, (tileIds[mapCode] >> 12) & 7);
                                        if (attackFrame > 0) {
                                            // attackFrame 3 uses row 1, so the three images land
                                            // at drawX plus 12, 77 and 99 and drawY plus 88, 97
                                            // and 89.
                                            for (int j = 0; j < attackOffsets[attackFrame / 2].length; j++) {
                                                GameCanvas.graphics.drawImage(GameScreen.espImages.getRawImage(15), drawX + attackOffsets[attackFrame / 2][j][0], drawY + attackOffsets[attackFrame / 2][j][1], 20);
                                            }
                                        }
                                        // Frames 0 to 4 each add one overlay, mirrored for frames
                                        // 2 to 4, and mark the tile as drawn so the plain draw
                                        // below is skipped.
                                        switch (attackFrame) {
                                            case 0:
                                                GameCanvas.graphics.drawImage(GameScreen.espImages.getRawImage(12), drawX + 81, drawY + 1, 20);
                                                drawn = true;
                                                break;
                                            case 1:
                                                GameCanvas.graphics.drawImage(GameScreen.espImages.getRawImage(13), drawX + 90, drawY - 10, 20);
                                                drawn = true;
                                                break;
                                            case 2:
                                                GameCanvas.drawMirrored(GameScreen.espImages.getRawImage(12), drawX + 9, drawY + 18, 20);
                                                GameCanvas.graphics.drawImage(GameScreen.espImages.getRawImage(14), drawX + 111, drawY - 23, 20);
                                                drawn = true;
                                                break;
                                            case 3:
                                                GameCanvas.drawMirrored(GameScreen.espImages.getRawImage(13), drawX - 17, drawY - 1, 20);
                                                drawn = true;
                                                break;
                                            case 4:
                                                GameCanvas.drawMirrored(GameScreen.espImages.getRawImage(14), drawX - 41, drawY - 16, 20);
                                                drawn = true;
                                                break;
                                        }
                                    }
                                    // Every other tile is drawn at its screen position with the
                                    // transform from bits 12 to 14.
                                    if (!drawn) {
                                        GameCanvas.drawImage(currentBank.lastImage, Screen.toScreenX(tileX[mapCode]), Screen.toScreenY(tileY[mapCode]), (tileIds[mapCode] >> 12) & 7);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Two doors are drawn on the first pass, only while the screen is active.
            if (!part) {
                for (int i = 0; i < 2; i++) {
                    if (Screen.isActive()) {
                        int iconIndex = 0;
                        // Door i reads bits 2i and 2i+1 of the slot flags; 0 means no door. Flags
                        // 9 give door 0 the value 1 (sprite 230, icon 0) and door 1 the value 2
                        // (sprite 225, icon 2).
                        switch ((GameScreen.slotFlags[GameScreen.cursorIndex] >> (i << 1)) & 3) {
                            case 1:
                                iconIndex = 0;
                                spriteId = 230;
                                if (!((GameScreen.slotStatus[GameScreen.cursorIndex] != 2) || Engine.getLevel((byte) 0) == 0)) {
                                    // The door animates through 5 sprites only when the slot
                                    // status is 2 and its door state is non-zero. Door 0 follows
                                    // door0Frame and door 1 follows door1Frame.
                                    spriteId += (i == 0 ? door0Frame : door1Frame) % 5;
                                }
                                break;
                            case 2:
                                iconIndex = 2;
                                spriteId = 225;
                                if (!((GameScreen.slotStatus[GameScreen.cursorIndex] != 2) || Engine.getLevel((byte) 2) == 0)) {
                                    spriteId += (i == 0 ? door0Frame : door1Frame) % 5;
                                }
                                break;
                            case 3:
                                iconIndex = 1;
                                spriteId = 235;
                                if (!((GameScreen.slotStatus[GameScreen.cursorIndex] != 2) || Engine.getLevel((byte) 1) == 0)) {
                                    spriteId += (i == 0 ? door0Frame : door1Frame) % 5;
                                }
                                break;
                            default:
                                continue;
                        }
                        // getGroup loads the door sprite into resourceLoader.current, whose frame
                        // table is then walked from its last part to its first.
                        BattleUnit.resourceLoader.getGroup(spriteId);
                        spriteId = 0;
                        for (int j = BattleUnit.resourceLoader.current.frameCount - 1; j >= 0; j--) {
                            // The low 12 bits of xOffsets name the image and bits 12 to 14 its
                            // transform; heights names the group it comes from.
                            spriteId = BattleUnit.resourceLoader.current.xOffsets[j] & 0xfff;
                            Group.groups[BattleUnit.resourceLoader.current.heights[j]].getRawImage(spriteId);
                            // doorPositions holds two entries per flag-1 value, so flag 1 equal to
                            // 3 and door 1 use entry 7; the sprite anchor is subtracted before
                            // converting to screen space.
                            ImageTransform.drawFrame(Group.groups[BattleUnit.resourceLoader.current.heights[j]].lastImage, BattleUnit.resourceLoader.current.yOffsets[j], BattleUnit.resourceLoader.current.widths[j], Screen.toScreenX(Screen.doorPositions[(GameScreen.getFlag(1) << 1) + i][0] - BattleUnit.resourceLoader.getAnchorX()), Screen.toScreenY(Screen.doorPositions[(GameScreen.getFlag(1) << 1) + i][1] - BattleUnit.resourceLoader.getAnchorY()), BattleUnit.resourceLoader.current.frameWidth, BattleUnit.resourceLoader.current.frameHeight, (BattleUnit.resourceLoader.current.xOffsets[j] >> 12) & 7, 0);
                        }
                        // The marker goes over the door that the player's gather spot search
                        // returns, 40 pixels above its position, with the icon drawn one pixel
                        // higher on top of image 9, both centred.
                        if (((PlayerUnit) Engine.player).findGatherSpot(true) == i) {
                            markerX = Screen.toScreenX(Screen.doorPositions[(GameScreen.getFlag(1) << 1) + i][0]);
                            // (markerTick / 3) % 6 runs 0 to 5 and maps to 0, -1, -2, -2, -1, 0.
                            // The marker therefore rises 2 pixels and returns, one step every 3
                            // calls.
                            markerY = (Screen.toScreenY(Screen.doorPositions[(GameScreen.getFlag(1) << 1) + i][1]) - 40) + ((markerTick / 3) % 6 < 3 ? -((markerTick / 3) % 6) : ((markerTick / 3) % 6) - 5);
                            GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(9), markerX, markerY, 3);
                            GameCanvas.graphics.drawImage(GameScreen.iconImages.getRawImage(iconIndex), markerX, markerY - 1, 3);
                        }
                    }
                }
            }
            GameCanvas.graphics.setClip(0, 0, GameCanvas.SC_W, GameCanvas.SC_H);
        } else if (!part) {
            GameCanvas.fillScreen(15855048);
            GameCanvas.graphics.drawImage(GameScreen.altImage, 120, 160, 3);
        }
    }

    /**
     * offsetX is not used; the cursor moves down by cursorBob / 3, so cursorBob 13 gives 4 pixels.
     */
    private void drawCursor(int offsetX, int offsetY, int index) {
        GameCanvas.graphics.drawImage(GameScreen.fpImages.getRawImage(40), Screen.toScreenX(tileX[index]), Screen.toScreenY(offsetY + tileY[index]) + (cursorBob / 3), 20);
    }

    /**
     * Tests the tile's frame box against the camera rectangle, both in world coordinates.
     */
    private boolean isVisible(int index, int frameId, int offX, int offY) {
        int x = tileX[index];
        int y = tileY[index];
        int w = currentBank.getFrameWidth(frameId);
        int h = currentBank.getFrameHeight(frameId);
        int transform = (tileIds[index] >> 12) & 7;
        int kind = getTileKind(index);
        // Kind-95 tiles are drawn with a half-camera offset, so the world-space test would not
        // match where they appear; they always pass.
        if (kind == 95) {
            return true;
        }

        switch (transform) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (Engine.overlaps(x, y, w, h, Engine.cameraX, Engine.cameraY, GameCanvas.SC_W, GameCanvas.SC_H)) {
                    return true;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Transforms 4 to 7 swap width and height in the test, so a 40 by 10 frame with
                // transform 5 is tested as 10 by 40.
                if (Engine.overlaps(x, y, h, w, Engine.cameraX, Engine.cameraY, GameCanvas.SC_W, GameCanvas.SC_H)) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Only requests the frame from mapBank, setting currentBank on the way; the caller draws
     * lastImage afterwards.
     */
    private static void drawTile(int index, byte k) {
        (currentBank = mapBank).getImage(index, k);
    }


    /**
     * Reads the layout, navigation and event records for the current level, chosen by ScriptVm
     * counters 2 and 1, then rebuilds the grid viewer.
     */
    public final void loadLevel() {

        try {

            spawnCount = 0;
            eventsLoaded = false;
            // Layout header: tile count, map width and height as unsigned shorts, then the
            // background colour.
            DataInputStream in = dataBank.openFrame(Screen.layoutFiles[ScriptVm.counters[2]]);
            tileCount = in.readUnsignedShort();
            mapWidth = in.readUnsignedShort();
            mapHeight = in.readUnsignedShort();
            // Only the low 24 bits are kept, so the colour is plain RGB.
            backgroundColor = 16777215 & in.readInt();
            tileIds = new int[tileCount];
            tileType = new int[tileCount];
            tileKind = new int[tileCount];
            tileX = new int[tileCount];
            tileY = new int[tileCount];
            tileParam = new int[tileCount];

            playerIndex = 0;
            // Each tile record is an unsigned short id, a type byte, a signed kind byte, a
            // parameter byte only when the kind is not -1, then signed x and y shorts.
            for (int i = 0; i < tileCount; i++) {
                tileIds[i] = in.readUnsignedShort();
                tileType[i] = in.readUnsignedByte();
                tileKind[i] = in.readByte();
                // A later kind-90 or kind-31 tile overwrites an earlier one, so the last one in
                // the file wins; with neither, the split stays at 0.
                if (tileKind[i] == 90 || tileKind[i] == 31) {
                    playerIndex = i;
                }
                tileParam[i] = -1;
                if (tileKind[i] != -1) {
                    tileParam[i] = in.readByte();
                    activeCount++;
                }
                tileX[i] = in.readShort();
                tileY[i] = in.readShort();
            }

            int nAnim = in.readUnsignedShort();

            gridFrames = null;
            // A non-zero cell count means the record carries cell sizes and that many cell
            // entries; otherwise gridFrames stays null.
            if (nAnim > 0) {
                cellWidth = in.readByte();
                cellHeight = in.readByte();
                // mapWidth 250 with cellWidth 24 gives 10 with remainder 10, so 11 columns.
                gridCols = mapWidth / cellWidth;
                if (mapWidth % cellWidth != 0) {
                    gridCols++;
                }
                gridRows = mapHeight / cellHeight;
                if (mapHeight % cellHeight != 0) {
                    gridRows++;
                }
                gridFrames = new int[gridRows * gridCols];
                gridTransform = new int[gridFrames.length];
                gridFlags = new int[gridFrames.length];

                // Cells not listed in the record must read as empty.
                for (int i = 0; i < gridFrames.length; i++) {
                    gridFrames[i] = -1;
                }
                for (int i = 0; i < nAnim; i++) {
                    // Each entry is a cell index, a short whose top 4 bits are the transform and
                    // low 12 bits the frame, and a flag byte. A value of 0x5007 gives transform 5
                    // and frame 7.
                    short k = in.readShort();
                    gridFrames[k] = in.readShort();
                    gridTransform[k] = (gridFrames[k] >> 12) & 0xf;
                    gridFrames[k] = gridFrames[k] & 0xfff;
                    gridFlags[k] = in.readUnsignedByte();
                }
            }
            in.close();
            int i = 0;

            // A second walk collects the indices of tiles with a kind, once the layout stream is
            // closed.
            activeIndices = new int[activeCount];
            for (int k = 0; k < tileCount; k++) {
                if (getTileKind(k) != -1) {
                    activeIndices[i] = k;
                    i++;
                }
            }

            cellTypes = null;
            // The first byte of the nav record tells whether navigation data follows.
            if ((in = dataBank.openFrame(Screen.navFiles[ScriptVm.counters[2]])).readByte() > 0) {

                cellCols = in.readUnsignedShort();
                cellRows = in.readUnsignedShort();
                cellCount = cellCols * cellRows;
                cellTypes = new int[cellCount];
                // Each nav cell index maps to sub-cells (2a, 2b) to (2a+1, 2b+1) where a = index /
                // cellRows and b = index % cellRows.
                passGrid = new byte[cellCols << 1][cellRows << 1];
                int n = 0;
                for (i = 0; i < cellTypes.length; i++) {
                    cellTypes[i] = -1;
                }
                n = in.readUnsignedShort(); //number of navigation cells
                for (i = 0; i < n; i++) {
                    int index = in.readUnsignedShort();
                    cellTypes[index] = in.readByte();
                    // Types 10 to 13 fill the whole 2 by 2 block with 6 to 9.
                    switch (cellTypes[index]) {
                        case 10:
                            passGrid[index / cellRows << 1][index % cellRows << 1] = 6;
                            passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 6;
                            passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 6;
                            passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 6;
                            break;
                        case 11:
                            passGrid[index / cellRows << 1][index % cellRows << 1] = 7;
                            passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 7;
                            passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 7;
                            passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 7;
                            break;
                        case 12:
                            passGrid[index / cellRows << 1][index % cellRows << 1] = 8;
                            passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 8;
                            passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 8;
                            passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 8;
                            break;
                        case 13:
                            passGrid[index / cellRows << 1][index % cellRows << 1] = 9;
                            passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 9;
                            passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 9;
                            passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 9;
                            break;
                        default:
                            // Types 1 to 9 mark sub-cells with 1: type 1 the whole block, types 2
                            // to 5 one half each, types 6 to 9 three quarters. Index 23 of type 2
                            // with cellRows 10 sets passGrid[4][6] and passGrid[4][7].
                            switch (cellTypes[index]) {
                                case 1:
                                    passGrid[index / cellRows << 1][index % cellRows << 1] = 1;
                                    passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 1;
                                    break;
                                case 2:
                                    passGrid[index / cellRows << 1][index % cellRows << 1] = 1;
                                    passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 1;
                                    break;
                                case 3:
                                    passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 1;
                                    break;
                                case 4:
                                    passGrid[index / cellRows << 1][index % cellRows << 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 1;
                                    break;
                                case 5:
                                    passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 1;
                                    break;
                                case 6:
                                    passGrid[index / cellRows << 1][index % cellRows << 1] = 1;
                                    passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 1;
                                    break;
                                case 7:
                                    passGrid[index / cellRows << 1][index % cellRows << 1] = 1;
                                    passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 1;
                                    break;
                                case 8:
                                    passGrid[index / cellRows << 1][index % cellRows << 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 1;
                                    break;
                                case 9:
                                    passGrid[index / cellRows << 1][(index % cellRows << 1) + 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][index % cellRows << 1] = 1;
                                    passGrid[(index / cellRows << 1) + 1][(index % cellRows << 1) + 1] = 1;
                                    break;
                            }
                    }
                    // Type-30 cells are recorded as spawn points in the order the file lists them.
                    if (cellTypes[index] == 30) {
                        spawnPoints[spawnCount] = index;
                        spawnCount++;
                    }
                }
            }
            in.close();
            // Event data is chosen by counter 1, not counter 2, and is skipped when no event files
            // exist or the entry is negative.
            if (Screen.eventFiles != null && Screen.eventFiles.length > 0 && Screen.eventFiles[ScriptVm.counters[1]] >= 0) {
                int mapID = Screen.eventFiles[ScriptVm.counters[1]];
                byte present = (in = dataBank.openFrame(mapID)).readByte();

                eventRows = 0;
                eventCols = 0;
                eventIds = null;
                revealed = null;
                eventParam = null;
                // Old event tables are dropped first, so a level without events leaves them null
                // and zero-sized.
                if (present > 0) {
                    eventCols = in.readUnsignedShort();
                    eventRows = in.readUnsignedShort();
                    eventIds = new int[eventCols * eventRows];
                    revealed = new boolean[eventCols * eventRows];
                    eventParam = new int[eventCols * eventRows];
                    for (i = 0; i < eventIds.length; i++) {
                        eventIds[i] = -1;
                        revealed[i] = true;
                        if (!eventsLoaded) {
                            eventsLoaded = true;
                        }
                    }

                    int eventCount = in.readUnsignedShort(); //number of events
                    // Each event entry is a cell index, an unsigned short event id and a parameter
                    // byte.
                    for (i = 0; i < eventCount; i++) {

                        int index = in.readUnsignedShort();
                        eventIds[index] = in.readUnsignedShort();
                        eventParam[index] = in.readUnsignedByte();

                    }
                }
            }
            in.close();
            dataBank.closeStream();
        } catch (Exception ex) {
            new StringBuffer().append(ex.getMessage()).append(" Script.pub[X.Pub_var_Map_ID]").append(ScriptVm.counters[1]).toString();
        }

        // The viewer gets enough cells to cover a 320 by 240 area plus two: with 24-pixel cells,
        // 320 / 24 = 13 gives 15 and 240 / 24 = 10 gives 12.
        if (gridFrames != null)
            viewer.init((320 / cellHeight) + 2, (240 / cellWidth) + 2);
        viewer.rebuild();
    }

    /**
     * direction 0 to 3 selects the arrow kind 84 to 87 and writes a point offset from the first
     * such tile into point. When the neighbouring slot (+4, -4, +1 or -1 in slotOrder) is the
     * last cell, point is set to 288,240 instead. With no matching tile, point is left unchanged.
     */
    public final void placeMarkers(byte direction, int[] point) {
        int i = 0;

        // Needs a loaded level, since tileKind.length is read directly. Only the first tile of the
        // matching kind is used; tiles of other kinds only break out of the switch and the scan
        // goes on.
        for (i = 0; i < tileKind.length; i++) {
            switch (getTileKind(i)) {
                case 84:
                    if (direction == 0) { //up
                        // pointBuf is a shared static buffer, so only its first two slots are read
                        // here. An up tile at 100,50 gives 115,80.
                        getTileInfo(pointBuf, i);
                        point[0] = pointBuf[0] + 15;
                        point[1] = pointBuf[1] + 30;
                        // The neighbouring slot is looked up by adding 4 to the cursor's slot
                        // order; a match with the last cell overrides the tile-based point.
                        if (GameScreen.findIndexOf(4 + GameScreen.slotOrder[GameScreen.cursorIndex]) == ((GameScreen.cellCount) - 1)) {
                            point[0] = 288;
                            point[1] = 240;
                        }
                        return;
                    }
                    break;
                case 85:
                    if (direction == 1) { //down
                        getTileInfo(pointBuf, i);
                        point[0] = pointBuf[0] + 15;
                        point[1] = pointBuf[1] - 10;
                        if (GameScreen.findIndexOf(GameScreen.slotOrder[GameScreen.cursorIndex] - 4) == ((GameScreen.cellCount) - 1)) {
                            point[0] = 288;
                            point[1] = 240;
                        }
                        return;
                    }
                    break;
                case 86:
                    if (direction == 2) { //left
                        getTileInfo(pointBuf, i);
                        point[0] = pointBuf[0] + 40;
                        point[1] = pointBuf[1] + 15;
                        if (GameScreen.findIndexOf(GameScreen.slotOrder[GameScreen.cursorIndex] + 1) == ((GameScreen.cellCount) - 1)) {
                            point[0] = 288;
                            point[1] = 240;
                        }
                        return;
                    }
                    break;
                case 87:
                    if (direction == 3) { //right
                        getTileInfo(pointBuf, i);
                        point[0] = pointBuf[0] - 20;
                        point[1] = pointBuf[1] + 15;
                        if (GameScreen.findIndexOf(GameScreen.slotOrder[GameScreen.cursorIndex] - 1) == ((GameScreen.cellCount) - 1)) {
                            point[0] = 288;
                            point[1] = 240;
                        }
                        return;
                    }

                    break;
            }
        }

    }
    /**
     * Number of tiles in the current layout; every per-tile array has this length.
     */
    private int tileCount;

    public int mapWidth;

    public int mapHeight;
    /**
     * 24-bit RGB used to fill the map area before drawing and reported first by getDimensions.
     */
    private int backgroundColor;
    private int[] tileX;
    private int[] tileY;

    private int[] tileType;
    /**
     * Per tile: low 10 bits the frame id, bits 12 to 14 the transform, bit 15 set to skip the
     * tile.
     */
    private int[] tileIds;

    /**
     * Archive holding the layout, navigation and event records; created once by loadBanks.
     */
    private static BinArchive dataBank;
    /**
     * Archive holding the tile and cell images; created once by loadBanks and emptied by
     * releaseBanks.
     */
    public static BinArchive mapBank;

    /**
     * Draw code for grid cells, -1 or 59 depending on the level and frame.
     */
    private static byte tileCode;

    private static int curIndex;

    /**
     * Counts paint calls up to 4, then steps both door frames.
     */
    private static int doorTick;
    private static int door0Frame;
    private static int door1Frame;
    private static int spriteId;
    private static int markerTick;
    private static int markerX;
    private static int markerY;
    /**
     * Ping-pong counter for the cursor, stepped in paint and read as cursorBob / 3 by drawCursor.
     */
    private static int cursorBob;
    /**
     * Counts calls between arrowBob steps.
     */
    private static int arrowTick;
    private static int arrowBob;
    private static int cursorPhase;
    private static int attackFrame;

    /**
     * Each archive is created only while its field is null, so repeated calls reuse the existing
     * objects, and its stream is closed right after creation.
     */
    public static void loadBanks() throws IOException {
        if (dataBank == null) {
            dataBank = new BinArchive("md", 30, 2);
            dataBank.closeStream();
        }
        if (mapBank == null) {
            mapBank = new BinArchive("mp0", 447, 223);
            mapBank.closeStream();
        }
    }

    /**
     * Only the image cache of mapBank is cleared; both objects remain, so loadBanks will not
     * create them again.
     */
    public static void releaseBanks() {
        if (mapBank != null) {
            mapBank.clearCache();
        }
    }

    /**
     * Scratch buffer for getTileInfo in placeMarkers, shared by all instances.
     */
    private static int[] pointBuf = new int[4];

    /**
     * A new array each call, covering the whole screen from 0,0.
     */
    public final int[] getViewport() {
        return new int[] { 0, 0, GameCanvas.SC_W, GameCanvas.SC_H };
    }

    /**
     * A new array each call, in the order background colour, cell width, cell height, rows,
     * columns.
     */
    public final int[] getDimensions() {
        return new int[] { backgroundColor, cellWidth, cellHeight, gridRows, gridCols };
    }

    public final int getCameraX() {
        return Engine.cameraX;
    }

    public final int getCameraY() {
        return Engine.cameraY;
    }

    /**
     * Draws one grid cell at screen position cx, cy on g. It needs a loaded grid, because
     * gridFrames.length is read before any null test.
     */
    public final void drawCell(Graphics g, int cx, int cy, int index) {


        // Out-of-range and empty cells are ignored, so the caller can pass any index.
        if (index < 0 || index >= gridFrames.length) {
            return;
        }
        if (gridFrames[index] < 0) {
            return;
        }
        currentBank = mapBank;
        tileCode = -1;
        // Same recolouring rule as renderTiles, so both paths request the same images.
        if ((GameScreen.getFlag(1) == 12) && ((gridFrames[index] >= 6) && (gridFrames[index] <= 115))) {
            tileCode = 59;
        }
        currentBank.getImage(gridFrames[index], tileCode);
        // GameCanvas.drawImage draws on GameCanvas.graphics, so g is installed there for this one
        // draw and the previous context is put back afterwards.
        Graphics tmp = GameCanvas.graphics;
        GameCanvas.graphics = g;

        // A gridTransform of 0 draws plainly at anchor 20, TOP|LEFT; any other value is passed as
        // the transform.
        if (gridTransform[index] == 0) {
            if (GameCanvas.graphics == null) {
                System.out.println("g is null");
            }
            try {
                GameCanvas.graphics.drawImage(currentBank.lastImage, cx, cy, 20);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                GameCanvas.drawImage(currentBank.lastImage, cx, cy, gridTransform[index]);
            } catch (Exception ex) {

            }
        }
        // Drawing errors are caught above, so this restore always runs.
        GameCanvas.graphics = tmp;
    }
}
