/*
 * Builds and draws a 64x64 tile map. loadLevel or loadTownMap fills the static tileBuffer, whose
 * bytes hold a tile number and a collision class. loadLevel grows rooms with addRoom, which sizes
 * and places each candidate, tests it with isRoomBlocked, then paints it with decorateRoom and
 * cuts a passage with connectRooms, all through blitTile and fillRegion. getTileAt reads the
 * collision class back for a pixel position. For display, the constructor creates the images and
 * initView fills a 224x240 back buffer used as a ring of 14 by 15 tile cells; the four scroll
 * methods then move the view one pixel per call, drawing incoming edge tiles a few at a time, and
 * paintView copies the ring to the screen in up to four pieces.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {

    public static boolean classLoaded = false;
    /**
     * View position in map pixels, kept at mapCol * 16 + horizDelta + 1 by initView and the
     * horizontal scrolls; scrollRight stops it at 816, or at 192 in town.
     */
    public int scrollX;
    /**
     * Vertical twin of scrollX: mapRow * 16 + vertDelta + 1, stopped at 800, or 192 in town.
     */
    public int scrollY;
    /**
     * Maps a map pixel onto the ring as (x + wrapX) % 224. It is set only in initView because the
     * ring always puts a given map column in the same buffer column, so the offset stays valid
     * while the view scrolls.
     */
    int wrapX;
    int wrapY;
    /**
     * Map cell drawn as view cell (0, 0); static, so every MapView shares it.
     */
    public static int mapCol;
    public static int mapRow;
    /**
     * Cells of the incoming top or bottom row drawn so far in the current tile step; the fetch
     * loops stop at 13, and both are cleared when vertDelta returns to 0 or a tile step ends.
     */
    public int topRowCount;
    public int bottomRowCount;
    /**
     * Pixels moved inside the current tile row, from -15 to 15: negative while moving up, positive
     * while moving down. Reaching 16 either way shifts mapRow and clears it.
     */
    public int vertDelta;
    /**
     * Cells of the incoming left or right column drawn so far; the fetch loops stop at 15.
     */
    public int leftColumnCount;
    public int rightColumnCount;
    /**
     * Horizontal twin of vertDelta, shifting mapCol when it reaches 16 either way.
     */
    public int horizDelta;
    /**
     * Ring column holding view column 0, cycling 0 to 13; stripStartRow is the ring row of view
     * row 0, cycling 0 to 14. Adding a view cell to them, with wrap, gives its ring cell.
     */
    private int stripStartCol;
    private int stripStartRow;
    /**
     * View cell read by drawCurrentTile, relative to mapCol and mapRow; -1 and 13 or 14 reach the
     * column or row just outside the view. initView also uses them as its loop counters.
     */
    public byte tileCol;
    public byte tileRow;
    /**
     * The constructor uses these as countdowns while building the step tables; afterwards they
     * index the tables by the pixel inside the current tile, and the resets at 0 and 16 pixels
     * keep them within 0 to 15.
     */
    private int rowStep;
    private int columnStep;
    /**
     * Tiles to draw on each pixel of a tile step, indexed by rowStep and columnStep; filled in the
     * constructor.
     */
    private byte[] rowSteps = new byte[16];
    private byte[] columnSteps = new byte[16];
    /**
     * Dungeon tilesets for chapters 1 and 2, chosen by GameCanvas.chapter - 1.
     */
    static Image[] tilesets = new Image[2];
    static Image townTileset = null;
    /**
     * Ring image of 14 by 15 tiles: the 13 by 14 view cells plus one spare column and row, which
     * take the incoming edge in either direction.
     */
    static Image backBuffer = null;
    int spawnPoints[][] = {{160, 16}, {16, 112}, {16, 320}, {64, 224}, {144, 288}, {240, 272}, {304, 112}, {336, 96}};
    /**
     * Graphics of backBuffer; every tile draw sets its clip first.
     */
    static Graphics bufferGraphics;
    /**
     * Screen placement of the paintView pieces: topPieceY stays 224 - topStripHeight and
     * leftPieceX stays 208 - leftStripWidth, while bottomPieceY and rightPieceX stay at the -16
     * initView gives them.
     */
    int topPieceY;
    int bottomPieceY;
    int leftPieceX;
    int rightPieceX;
    private int curX;
    /**
     * Kept at 224 * topStripHeight, so paintView's split / 224 gives topStripHeight back; 53760
     * means all 240 rows.
     */
    private int split;
    /**
     * Rows of the buffer's upper part, which paintView shows at the bottom of the screen;
     * topStripHeight + bottomStripHeight stays 240.
     */
    private int topStripHeight;
    private int bottomStripHeight;
    private int cur;
    /**
     * Moves in step with leftStripWidth and equals it after every update; leftStripWidth +
     * rightStripWidth stays 224.
     */
    private int wrapOffsetX;
    private int leftStripWidth;
    private int rightStripWidth;
    /**
     * Spare ring row (0 to 14) and column (0 to 13) where the next incoming row or column is
     * drawn; they move with each tile step.
     */
    int edgeRow;
    int edgeCol;
    // 64x64 map cells: the low five bits pick the tile, the high three bits the collision class.
    public static byte[] tileBuffer = new byte[4096];
    /**
     * 32 bytes from loadTileData, read as 8 groups of TILE_DATA_WIDTH; each is a whole cell byte,
     * tile and collision bits, that blitTile copies.
     */
    static byte[] tileData;
    private static final int TILE_DATA_WIDTH = 4;
    private static final int MAX_ROOMS = 25;
    private static final int[] seeds = {102, 1303, 2007, 2412, 4125, 5656, 666, 7521, 805, 8075, 1256, 12563, 1548, 3268,
            3865, 4153, 4258, 4289, 7451, 6985};
    /**
     * Rooms accepted so far; the slot at roomCount holds the candidate addRoom is testing.
     */
    public static int roomCount;
    /**
     * Room rectangles in map cells with inclusive ends, rightX = leftX + roomWidth and bottomY =
     * topY + roomHeight, so width 10 spans 11 cells; the outer cells become walls.
     */
    public static int[] leftX = new int[MAX_ROOMS];
    public static int[] topY = new int[MAX_ROOMS];
    public static int[] rightX = new int[MAX_ROOMS];
    public static int[] bottomY = new int[MAX_ROOMS];
    public static int[] roomWidth = new int[MAX_ROOMS];
    public static int[] roomHeight = new int[MAX_ROOMS];
    private static byte[] roomParent = new byte[MAX_ROOMS];
    /**
     * Entrance in pixels after loadLevel, (cell << 4) - 16.
     */
    public static int entranceX;
    public static int entranceY;
    /**
     * Marker in pixels after loadLevel, converted the same way as the entrance.
     */
    public static int markX;
    public static int markY;
    /**
     * With tileIndex, turns a kind 0 to 31 into the tileData offset tileIndex[kind] * 4 +
     * tileVariant[kind]; kind 2 gives 7 * 4 + 0 = 28, and the largest index 7 keeps every offset
     * under 32.
     */
    static byte[] tileVariant = {0, 2, 0, 0, 1, 1, 1, 3, 0, 2, 3, 2, 3, 2, 3, 1, 0, 1, 2, 0, 1, 2, 0, 2, 2, 1, 0, 1, 3, 3, 3, 3};
    static byte[] tileIndex = {2, 0, 7, 0, 1, 2, 0, 2, 1, 2, 0, 3, 3, 1, 1, 5, 4, 4, 4, 6, 6, 6, 5, 5, 7, 7, 3, 3, 6, 7, 4,
            5};
    /**
     * Target ring cell for drawCurrentTile, which turns them into pixels in place, so they must be
     * set again before every call.
     */
    int drawCol;
    int drawRow;
    /**
     * Map-row counter of the column being fetched, kept under 64 by the fetch loops.
     */
    private int newRow;
    /**
     * Scratch ring index, wrapped by subtracting 14 for columns or 15 for rows.
     */
    private int bufferCell;

    /**
     * Creates the back buffer and tilesets and builds the two step tables; an exception anywhere
     * skips the remaining steps silently.
     */
    public MapView() {
        try {
            scrollX = 0;
            scrollY = 0;
            mapCol = 0;
            mapRow = 0;
            System.gc();
            // 224 by 240 is 14 by 15 tiles of 16 pixels, one column and one row more than initView
            // draws.
            backBuffer = Image.createImage(224, 240);
            bufferGraphics = backBuffer.getGraphics();
            tilesets[0] = Image.createImage("/tileset1.png");
            System.gc();
            tilesets[1] = Image.createImage("/tileset2.png");
            System.gc();
            // A failed town tileset load is ignored and townTileset keeps its previous value.
            try {
                townTileset = Image.createImage("/tilesettown.png");
                System.gc();
            } catch (Exception e) {
            }
            bufferCell = 0;
            columnStep = 15;
            for (int idx = 0; idx < 16; idx++) {
                columnSteps[idx] = (byte) bufferCell;
            }
            // Spreads 15 single steps over the 16 slots in the order 0, 8, 1, 9, 2, 10 ... 7,
            // leaving 1 in every slot but 15. The horizontal scrolls draw columnSteps[columnStep] tiles
            // per pixel, so a full 15-tile column is done within the 16 pixels of one tile.
            int pos = 0;
            do {
                if (columnStep > 0) {
                    columnSteps[pos]++;
                    columnStep--;
                }
                pos += 8;
                if (pos > 15) {
                    if (columnStep > 0) {
                        pos -= 15;
                    }
                }
            } while (pos < 16);
            bufferCell = 0;
            rowStep = 14;
            for (int idx = 0; idx < 16; idx++) {
                rowSteps[idx] = (byte) bufferCell;
            }
            // Uses the same spread with 14 steps, in the order 0, 8, 1, 9 ... 6, 14, so slots 7
            // and 15 stay 0. The vertical scrolls draw rowSteps[rowStep] tiles per pixel, capped at
            // 13 per row strip.
            int pos2 = 0;
            do {
                if (rowStep > 0) {
                    rowSteps[pos2]++;
                    rowStep--;
                }
                pos2 += 8;
                if (pos2 > 15) {
                    if (rowStep > 0) {
                        pos2 -= 15;
                    }
                }
            } while (pos2 < 16);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces tileData with exactly 32 bytes from the resource; readFully fails on a shorter
     * stream, and every exception is swallowed, so tileData can stay partly filled.
     */
    void loadTileData(String path) {
        try {
            System.gc();
            InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            tileData = null;
            tileData = new byte[32];
            new DataInputStream(resourceAsStream).readFully(tileData);
            resourceAsStream.close();
            Object resourceAstream = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    // Fills a width x height block of map cells with the byte of tileData chosen by kind.
    static void blitTile(int x, int y, int width, int height, int kind) {
        // Row-major index with 64 cells per row; it is not range-checked, so an index past 4095
        // throws ArrayIndexOutOfBoundsException.
        int dst = y * 64 + x;
        // With both scales 1 every inner loop runs once per cell, so each cell of the block gets
        // the whole byte tileData[src], collision bits included; fillRegion has to come afterwards
        // to set the class.
        int scaleX = 1;
        int scaleY = 1;
        int rowsLeft = height;
        do {
            int rowStart = dst;
            int colsLeft = width;
            do {
                int cellStart = dst;
                int src = tileIndex[kind] * TILE_DATA_WIDTH + tileVariant[kind];
                int cellRow = scaleY;
                do {
                    // With scaleY 1 this only fires when height is 0 or less, so such a call
                    // writes nothing; a width of 0 still writes one cell per row, because the
                    // do-while body runs once.
                    if ((scaleY - cellRow) >= rowsLeft) {
                        return;
                    }
                    int cellCol = scaleX;
                    do {
                        tileBuffer[dst++] = tileData[src++];
                    } while (--cellCol > 0);
                    dst += (64 - scaleX);
                    src += (TILE_DATA_WIDTH - scaleX);
                } while (--cellRow > 0);
                dst = cellStart + scaleX;
                colsLeft -= scaleX;
            } while (colsLeft > 0);
            dst = rowStart + scaleY * 64;
            rowsLeft -= scaleY;
        } while (rowsLeft > 0);
    }

    /**
     * Returns low + BattleEngine.randomInt(high - low); equal bounds give 0, not low.
     */
    int randomRange(int low, int high) {
        if (high - low == 0) return 0;
        return BattleEngine.randomInt(high - low) + low;
    }

    /**
     * Tries up to five placements of a new room next to parent: dir 0 puts it left, 1 right, 2
     * below and 3 above, with the two wall lines adjacent; dir 1 with parent rightX 20 gives leftX
     * 21.
     */
    void addRoom(int parent, int dir) {
        int room = roomCount;
        int tries = 4;
        // roomParent records the parent index of the room.
        roomParent[room] = (byte) parent;
        do {
            // Roll 1 gives width 5 and roll 2 height 6; otherwise the size is doubled, so a draw
            // of 7 gives 14.
            int roll = BattleEngine.randomInt(10);
            if (roll == 1) roomWidth[room] = 5;
            else roomWidth[room] = randomRange(5, 9) << 1;
            if (roll == 2) roomHeight[room] = 6;
            else roomHeight[room] = randomRange(5, 9) << 1;
            switch (dir) {
                case 0:
                    leftX[room] = leftX[parent] - roomWidth[room] - 1;
                    // The new top is drawn from the parent's top quarter, so the rooms share rows
                    // for the passage; parent topY 10 and height 16 give randomRange(10, 14).
                    topY[room] = randomRange(topY[parent], topY[parent] + (roomHeight[parent] >> 2));
                    break;
                case 1:
                    leftX[room] = rightX[parent] + 1;
                    topY[room] = randomRange(topY[parent], topY[parent] + (roomHeight[parent] >> 2));
                    break;
                case 2:
                    leftX[room] = randomRange(leftX[parent], leftX[parent] + (roomWidth[parent] >> 2));
                    topY[room] = bottomY[parent] + 1;
                    break;
                case 3:
                    leftX[room] = randomRange(leftX[parent], leftX[parent] + (roomWidth[parent] >> 2));
                    topY[room] = topY[parent] - roomHeight[room] - 1;
                    break;
            }
            rightX[room] = leftX[room] + roomWidth[room];
            bottomY[room] = topY[room] + roomHeight[room];
        } while (isRoomBlocked(room) && --tries >= 0);
        // Only a fit found on one of the first four candidates leaves tries above 0. A fifth
        // candidate that fits still ends with tries at 0 and is not kept. Either way the slot at
        // roomCount is overwritten by the next call.
        if (tries > 0) {
            decorateRoom(room);
            connectRooms(parent, room, dir);
            roomCount++;
        }
    }

    /**
     * Returns true to reject. A candidate is rejected when it reaches outside cells 2..61 on
     * either axis, or when it touches any room already accepted (indices below roomCount).
     */
    boolean isRoomBlocked(int room) {
        int other;
        if (leftX[room] < 2 || rightX[room] > 61 || topY[room] < 2 || bottomY[room] > 61)
            return true;
        for (other = 0; other < roomCount; ++other) {
            // Inclusive tests, so rectangles sharing a single edge cell also count as touching.
            if (leftX[room] <= rightX[other] && topY[room] <= bottomY[other] && rightX[room] >= leftX[other] && bottomY[room] >= topY[other])
                return true;
        }
        return false;
    }

    /**
     * Opens a passage between parent from and new room to. When randomInt(100) is not a multiple
     * of 3 it cuts a two-cell door, barred with kind 30 and class 4 when randomInt(3) is 0;
     * otherwise it opens the whole stretch both walls share. dir matches addRoom.
     */
    void connectRooms(int from, int to, int dir) {
        int chance = 3;
        int unused = 0;

        switch (dir) {
            case 0: {
                // max..min is the run of rows both rooms cover; tops 10 and 12 and bottoms 26 and
                // 22 give 12..22.
                int max = Math.max(topY[from], topY[to]);
                int min = Math.min(bottomY[from], bottomY[to]);
                if (BattleEngine.randomInt(100) % chance != 0) {
                    // Door rows mid and mid + 1 need the two wall rows above them and a corner row
                    // below, hence the margins on both sides of the range.
                    int mid = randomRange(max + 3, min - 2);
                    // In case 0 the new room lies left, so rightX[to] and rightX[to] + 1, the
                    // parent's leftX, are the adjacent wall columns that the two-wide blits cover.
                    blitTile(rightX[to], mid - 1, 2, 1, 5);
                    fillRegion(rightX[to], mid - 2, 2, 2, (byte) 2);
                    int barredDoor;
                    if (BattleEngine.randomInt(3) == 0) {
                        blitTile(rightX[to], mid, 2, 2, 30);
                        fillRegion(rightX[to], mid, 2, 2, (byte) 4);
                        barredDoor = 1;
                    } else {
                        blitTile(rightX[to], mid, 2, 2, 2);
                        barredDoor = 0;
                    }
                    blitTile(rightX[to], mid + 2, 1, 1, 8);
                    fillRegion(rightX[to], mid + 2, 1, 1, (byte) 1);
                    blitTile(leftX[from], mid + 2, 1, 1, 9);
                    fillRegion(leftX[from], mid + 2, 1, 1, (byte) 1);
                    // A barred door also sets its corner row below to class 2.
                    if (barredDoor != 0)
                        fillRegion(rightX[to], mid + 2, 2, 1, (byte) 2);
                    blitTile(rightX[to], mid - 2, 1, 1, 11);
                    fillRegion(rightX[to], mid - 2, 1, 1, (byte) 2);
                    blitTile(leftX[from], mid - 2, 1, 1, 12);
                    fillRegion(leftX[from], mid - 2, 1, 1, (byte) 2);
                } else {
                    // Opens the whole shared span: wall tops on rows max and max + 1, floor from
                    // max + 2, kind 4 with class 1 on row min, and corner pieces where one room's
                    // top or bottom reaches past the other's.
                    int pos = max;
                    blitTile(rightX[to], pos, 2, 1, 4);
                    blitTile(rightX[to], pos + 1, 2, 1, 5);
                    fillRegion(rightX[to], pos, 2, 2, (byte) 2);
                    if (topY[from] < topY[to]) {
                        blitTile(leftX[from], topY[to], 1, 1, 12);
                        fillRegion(leftX[from], topY[to], 1, 1, (byte) 2);
                    } else if (topY[from] > topY[to]) {
                        blitTile(rightX[to], topY[from], 1, 1, 11);
                        fillRegion(rightX[to], topY[from], 1, 1, (byte) 2);
                    }
                    pos += 2;
                    for (; pos <= min - 1; pos++) {
                        blitTile(rightX[to], pos, 2, 2, 2);
                    }
                    blitTile(rightX[to], pos, 2, 1, 4);
                    fillRegion(rightX[to], pos, 2, 1, (byte) 1);
                    if (bottomY[from] < bottomY[to]) {
                        blitTile(rightX[to], bottomY[from], 1, 1, 8);
                        fillRegion(rightX[to], bottomY[from], 1, 1, (byte) 1);
                    } else if (bottomY[from] > bottomY[to]) {
                        blitTile(leftX[from], bottomY[to], 1, 1, 9);
                        fillRegion(leftX[from], bottomY[to], 1, 1, (byte) 1);
                    }
                }
                return;
            }

            // Mirror of case 0 with the new room on the right: the door columns are rightX[from]
            // and leftX[to].
            case 1: {
                int max = Math.max(topY[from], topY[to]);
                int min = Math.min(bottomY[from], bottomY[to]);
                if (BattleEngine.randomInt(100) % chance != 0) {
                    int mid = randomRange(max + 3, min - 2);
                    blitTile(rightX[from], mid - 2, 2, 1, 4);
                    blitTile(rightX[from], mid - 1, 2, 1, 5);
                    fillRegion(rightX[from], mid - 2, 2, 2, (byte) 2);
                    int barredDoor;
                    if (BattleEngine.randomInt(3) == 0) {
                        blitTile(rightX[from], mid, 2, 2, 30);
                        fillRegion(rightX[from], mid, 2, 2, (byte) 4);
                        barredDoor = 1;
                    } else {
                        blitTile(rightX[from], mid, 2, 2, 2);
                        barredDoor = 0;
                    }
                    blitTile(rightX[from], mid + 2, 1, 1, 8);
                    fillRegion(rightX[from], mid + 2, 1, 1, (byte) 1);
                    blitTile(leftX[to], mid + 2, 1, 1, 9);
                    fillRegion(leftX[to], mid + 2, 1, 1, (byte) 1);
                    if (barredDoor != 0)
                        fillRegion(rightX[from], mid + 2, 2, 1, (byte) 2);
                    blitTile(rightX[from], mid - 2, 1, 1, 11);
                    fillRegion(rightX[from], mid - 2, 1, 1, (byte) 2);
                    blitTile(leftX[to], mid - 2, 1, 1, 12);
                    fillRegion(leftX[to], mid - 2, 1, 1, (byte) 2);
                } else {
                    int pos = max;
                    blitTile(rightX[from], pos, 2, 1, 4);
                    blitTile(rightX[from], pos + 1, 2, 1, 5);
                    fillRegion(rightX[from], pos, 2, 2, (byte) 2);
                    if (topY[from] < topY[to]) {
                        blitTile(rightX[from], topY[to], 1, 1, 11);
                        fillRegion(rightX[from], topY[to], 1, 1, (byte) 2);
                    } else if (topY[from] > topY[to]) {
                        blitTile(leftX[to], topY[from], 1, 1, 12);
                        fillRegion(leftX[to], topY[from], 1, 1, (byte) 2);
                    }
                    pos += 2;
                    for (; pos <= min - 1; pos++) {
                        blitTile(rightX[from], pos, 2, 2, 2);
                    }
                    blitTile(rightX[from], pos, 2, 1, 4);
                    fillRegion(rightX[from], pos, 2, 1, (byte) 1);
                    if (bottomY[from] < bottomY[to]) {
                        blitTile(leftX[to], bottomY[from], 1, 1, 9);
                        fillRegion(leftX[to], bottomY[from], 1, 1, (byte) 1);
                    } else if (bottomY[from] > bottomY[to]) {
                        blitTile(rightX[from], bottomY[to], 1, 1, 8);
                        fillRegion(rightX[from], bottomY[to], 1, 1, (byte) 1);
                    }
                }
                return;
            }

            // New room below: the opening runs through the parent's bottom wall and the child's
            // two top wall rows, so the vertical blits are three high from bottomY[from]; bottomY
            // 30 covers rows 30, 31 and 32.
            case 2: {
                int max = Math.max(leftX[from], leftX[to]);
                int min = Math.min(rightX[from], rightX[to]);
                if (BattleEngine.randomInt(100) % chance != 0) {
                    // The door takes columns mid + 1 and mid + 2 with side pieces at mid and mid +
                    // 3, so mid must sit well inside the shared columns max..min.
                    int mid = randomRange(max + 1, min - 5);
                    if (BattleEngine.randomInt(3) == 0) {
                        blitTile(mid + 1, bottomY[from], 2, 3, 30);
                        fillRegion(mid + 1, bottomY[from], 2, 3, (byte) 4);
                    } else {
                        blitTile(mid + 1, bottomY[from], 2, 3, 2);
                    }
                    blitTile(mid, bottomY[from], 1, 1, 9);
                    fillRegion(mid, bottomY[from], 1, 1, (byte) 1);
                    blitTile(mid, bottomY[from] + 1, 1, 1, 12);
                    fillRegion(mid, bottomY[from] + 1, 1, 1, (byte) 2);
                    blitTile(mid + 3, bottomY[from], 1, 1, 8);
                    fillRegion(mid + 3, bottomY[from], 1, 1, (byte) 1);
                    blitTile(mid + 3, bottomY[from] + 1, 1, 1, 11);
                    fillRegion(mid + 3, bottomY[from] + 1, 1, 1, (byte) 2);
                } else {
                    // Opens every column strictly between max and min, then puts side walls (kind
                    // 7, class 2) two rows high on columns max and min, and corners where the
                    // rooms' sides differ.
                    for (int pos = max + 1; pos <= min - 1; pos++) {
                        blitTile(pos, bottomY[from], 1, 3, 2);
                    }
                    blitTile(max, bottomY[from], 1, 2, 7);
                    fillRegion(max, bottomY[from], 1, 2, (byte) 2);
                    if (leftX[from] > leftX[to]) {
                        blitTile(leftX[from], topY[to], 1, 1, 12);
                        fillRegion(leftX[from], topY[to], 1, 1, (byte) 2);
                    } else if (leftX[from] < leftX[to]) {
                        blitTile(leftX[to], bottomY[from], 1, 1, 9);
                        fillRegion(leftX[to], bottomY[from], 1, 1, (byte) 1);
                    }
                    blitTile(min, bottomY[from], 1, 2, 7);
                    fillRegion(min, bottomY[from], 1, 2, (byte) 2);
                    if (rightX[from] < rightX[to]) {
                        blitTile(rightX[from], topY[to], 1, 1, 11);
                        fillRegion(rightX[from], topY[to], 1, 1, (byte) 2);
                    } else if (rightX[from] > rightX[to]) {
                        blitTile(rightX[to], bottomY[from], 1, 1, 8);
                        fillRegion(rightX[to], bottomY[from], 1, 1, (byte) 1);
                    }
                }
                return;
            }

            // New room above: same layout as case 2 with the roles swapped, starting at the
            // child's bottom wall bottomY[to].
            case 3: {
                int max = Math.max(leftX[from], leftX[to]);
                int min = Math.min(rightX[from], rightX[to]);
                if (BattleEngine.randomInt(100) % chance != 0) {
                    int mid = randomRange(max + 1, min - 5);
                    if (BattleEngine.randomInt(3) == 0) {
                        blitTile(mid + 1, bottomY[to], 2, 3, 30);
                        fillRegion(mid + 1, bottomY[to], 2, 3, (byte) 4);
                    } else {
                        blitTile(mid + 1, bottomY[to], 2, 3, 2);
                    }
                    blitTile(mid, bottomY[to], 1, 1, 9);
                    fillRegion(mid, bottomY[to], 1, 1, (byte) 1);
                    blitTile(mid, bottomY[to] + 1, 1, 1, 12);
                    fillRegion(mid, bottomY[to] + 1, 1, 1, (byte) 2);
                    blitTile(mid + 3, bottomY[to], 1, 1, 8);
                    fillRegion(mid + 3, bottomY[to], 1, 1, (byte) 1);
                    blitTile(mid + 3, bottomY[to] + 1, 1, 1, 11);
                    fillRegion(mid + 3, bottomY[to] + 1, 1, 1, (byte) 2);
                } else {
                    for (int pos = max; pos <= min - 1; pos++) {
                        blitTile(pos, bottomY[to], 1, 3, 2);
                    }
                    blitTile(max, bottomY[to], 1, 2, 7);
                    fillRegion(max, bottomY[to], 1, 2, (byte) 2);
                    if (leftX[to] > leftX[from]) {
                        blitTile(leftX[to], topY[from], 1, 1, 12);
                        fillRegion(leftX[to], topY[from], 1, 1, (byte) 2);
                    } else if (leftX[to] < leftX[from]) {
                        blitTile(leftX[from], bottomY[to], 1, 1, 9);
                        fillRegion(leftX[from], bottomY[to], 1, 1, (byte) 1);
                    }
                    blitTile(min, bottomY[to], 1, 2, 7);
                    fillRegion(min, bottomY[to], 1, 2, (byte) 2);
                    if (rightX[to] < rightX[from]) {
                        blitTile(rightX[to], topY[from], 1, 1, 11);
                        fillRegion(rightX[to], topY[from], 1, 1, (byte) 2);
                    } else if (rightX[to] > rightX[from]) {
                        blitTile(rightX[from], bottomY[to], 1, 1, 8);
                        fillRegion(rightX[from], bottomY[to], 1, 1, (byte) 1);
                    }
                }
                return;
            }
        }
    }

    /**
     * Paints a room: floor (kind 2) over the whole block, six random details, a two-row top wall
     * with three random variants, side and bottom walls, corners, and sometimes an inner block.
     * Walls get class 2, the bottom wall class 1, and the floor keeps the bits tileData gives it.
     */
    void decorateRoom(int room) {
        blitTile(leftX[room], topY[room], roomWidth[room], roomHeight[room], 2);
        for (int pass = 0; pass < 2; pass++) {
            // Details go down before the walls, so any that land on a wall cell are painted over.
            blitTile(leftX[room] + BattleEngine.randomInt(roomWidth[room] - 3), topY[room] + BattleEngine.randomInt(roomHeight[room] - 3), 1, 1, 3);
            blitTile(leftX[room] + BattleEngine.randomInt(roomWidth[room] - 3), topY[room] + BattleEngine.randomInt(roomHeight[room] - 3), 1, 1, 1);
            blitTile(leftX[room] + BattleEngine.randomInt(roomWidth[room] - 3), topY[room] + BattleEngine.randomInt(roomHeight[room] - 3), 1, 1, 10);
        }
        // The top wall is two rows, kinds 4 then 5, which is why the corridors leave two rows
        // above each opening.
        blitTile(leftX[room] + 1, topY[room], roomWidth[room] - 1, 1, 4);
        blitTile(leftX[room] + 1, topY[room] + 1, roomWidth[room] - 1, 1, 5);
        for (int pass = 0; pass < 3; pass++) {
            blitTile(leftX[room] + 1 + BattleEngine.randomInt(roomWidth[room] - 2), topY[room] + 1, 1, 1, 6);
        }
        fillRegion(leftX[room] + 1, topY[room], roomWidth[room] - 1, 2, (byte) 2);
        blitTile(leftX[room], topY[room] + 1, 1, roomHeight[room] - 1, 7);
        fillRegion(leftX[room], topY[room] + 1, 1, roomHeight[room] - 1, (byte) 2);
        blitTile(rightX[room], topY[room] + 1, 1, roomHeight[room] - 1, 7);
        fillRegion(rightX[room], topY[room] + 1, 1, roomHeight[room] - 1, (byte) 2);
        blitTile(leftX[room] + 1, bottomY[room], roomWidth[room] - 1, 1, 4);
        fillRegion(leftX[room] + 1, bottomY[room], roomWidth[room] - 1, 1, (byte) 1);
        blitTile(leftX[room], topY[room], 1, 1, 8);
        fillRegion(leftX[room], topY[room], 1, 1, (byte) 2);
        blitTile(rightX[room], topY[room], 1, 1, 9);
        fillRegion(rightX[room], topY[room], 1, 1, (byte) 2);
        // The bottom corners switch to kinds 13 and 14 when randomInt(3) is 0.
        if (BattleEngine.randomInt(3) == 0)
            blitTile(leftX[room], bottomY[room], 1, 1, 13);
        else
            blitTile(leftX[room], bottomY[room], 1, 1, 11);
        fillRegion(leftX[room], bottomY[room], 1, 1, (byte) 2);
        if (BattleEngine.randomInt(3) == 0)
            blitTile(rightX[room], bottomY[room], 1, 1, 14);
        else
            blitTile(rightX[room], bottomY[room], 1, 1, 12);
        fillRegion(rightX[room], bottomY[room], 1, 1, (byte) 2);
        // Rooms larger than 8 in both sizes may get a block sizeW by sizeH, one side 4 and the
        // other from randomRange(4, 7), drawn from edge and corner kinds 15 to 27 and marked class
        // 3.
        if (roomHeight[room] > 8 && roomWidth[room] > 8 && BattleEngine.randomInt(5) == 0) {
            int sizeW;
            int sizeH;
            if (BattleEngine.randomInt(2) == 0) {
                sizeW = 4;
                sizeH = randomRange(4, 7);
            } else {
                sizeH = 4;
                sizeW = randomRange(4, 7);
            }
            // The margins keep the block off the side walls and below the two top wall rows; topY
            // 10 and height 10 with sizeH 4 give randomRange(12, 14).
            int x0 = randomRange(leftX[room] + 1, rightX[room] - sizeW - 1);
            int y0 = randomRange(topY[room] + 2, bottomY[room] - sizeH - 2);
            blitTile(x0 + 1, y0 + 1, 1, 1, 16);
            blitTile(x0 + sizeW - 1, y0 + 1, 1, 1, 18);
            blitTile(x0 + 1, y0 + sizeH - 1, 1, 1, 19);
            blitTile(x0 + sizeW - 1, y0 + sizeH - 1, 1, 1, 21);
            blitTile(x0 + 2, y0 + 1, sizeW - 3, 1, 17);
            blitTile(x0 + 2, y0 + sizeH - 1, sizeW - 3, 1, 20);
            blitTile(x0 + 1, y0 + 2, 1, sizeH - 3, 22);
            blitTile(x0 + sizeW - 1, y0 + 2, 1, sizeH - 3, 23);
            blitTile(x0 + 2, y0 + 2, sizeW - 3, sizeH - 3, 15);
            blitTile(x0 + 2, y0, sizeW - 3, 1, 24);
            blitTile(x0 + 2, y0 + sizeH, sizeW - 3, 1, 25);
            blitTile(x0, y0 + 2, 1, sizeH - 3, 26);
            blitTile(x0 + sizeW, y0 + 2, 1, sizeH - 3, 27);
            fillRegion(x0 + 1, y0, sizeW - 1, 1, (byte) 3);
            fillRegion(x0, y0 + 1, sizeW, sizeH - 1, (byte) 3);
            fillRegion(x0 + 1, y0 + sizeH, sizeW - 1, 1, (byte) 3);
        }
    }

    // Replaces the collision class (upper three bits) of a rectangle of cells.
    public void fillRegion(int x, int y, int w, int h, byte kind) {
        // Kinds 1 to 5 set class 1 to 5 (bits 0x20 to 0xA0), any other kind leaves class 0; a
        // width or height of 0 or less writes nothing, unlike blitTile.
        for (int col = x; col < x + w; col++) {
            for (int row = y; row < y + h; row++) {
                // Clears the old class first so classes never mix: 0x47 with kind 1 becomes 0x27.
                tileBuffer[row * 64 + col] &= 0x1F;
                switch (kind) {
                    case 1:
                        tileBuffer[row * 64 + col] |= 0x20;
                        break;
                    case 2:
                        tileBuffer[row * 64 + col] |= 0x40;
                        break;
                    case 3:
                        tileBuffer[row * 64 + col] |= 0x60;
                        break;
                    case 4:
                        tileBuffer[row * 64 + col] |= 0x80;
                        break;
                    case 5:
                        tileBuffer[row * 64 + col] |= 0xA0;
                        break;
                }
            }
        }
    }

    /**
     * Returns the collision class of the cell under pixel (x, y), or 0 outside the array; (100,
     * 40) reads cell 6 of row 2, index 134. Town maps use only two class bits, so there the result
     * is 0 to 3.
     */
    public static int getTileAt(int x, int y) {
        int index = (y >> 4) * 64 + (x >> 4);
        if (index >= 0 && index < tileBuffer.length) {
            if (BattleEngine.inTown)
                return (tileBuffer[index] & 0xC0) >> 6;
            return (tileBuffer[index] & 0xE0) >> 5;
        }
        return 0;
    }

    // Builds a seeded dungeon of rooms joined by corridors, then places the entrance and the marker.
    public void loadLevel(int level) {
        // Tile bytes for the dungeon have to be loaded before the first blitTile.
        loadTileData("/lev0.map");
        // Starts every cell as kind 0 with class 2, the class decorateRoom gives walls.
        blitTile(0, 0, 64, 64, 0);
        fillRegion(0, 0, 64, 64, (byte) 2);
        roomCount = 1;
        // (chapter - 1) * 10 + level - 1 picks one of the 20 seeds, covering chapters 1 and 2 with
        // levels 1 to 10; chapter 2 level 3 gives seeds[12] = 1548.
        BattleEngine.random.setSeed(seeds[(GameCanvas.chapter - 1) * 10 + level - 1]);
        // Room 0 is placed directly, without isRoomBlocked or a passage.
        leftX[0] = randomRange(1, 20);
        topY[0] = randomRange(1, 20);
        roomWidth[0] = randomRange(5, 16);
        roomHeight[0] = randomRange(5, 16);
        rightX[0] = leftX[0] + roomWidth[0];
        bottomY[0] = topY[0] + roomHeight[0];
        decorateRoom(0);
        int attempts = 20;
        do {
            // Each pass grows a chain, attaching every room to the newest accepted one; a failed
            // placement keeps the same parent for the next try, and the chain stops at 23 rooms.
            int count = randomRange(6, 15);
            for (int k = 0; k < count && roomCount != 23; k++)
                addRoom(roomCount - 1, randomRange(0, 3));
            int before = roomCount;
            int tries = 20;
            // After the chain, makes up to 20 tries to attach one room to a random existing room.
            // This can add one more, so roomCount peaks at 24, under the 25 slots of the room
            // arrays.
            do {
                addRoom(randomRange(0, roomCount - 1), randomRange(0, 3));
            } while (roomCount == before && --tries > 0);
        } while (roomCount < 23 && (--attempts > 0));
        decorateRoom(roomCount - 1);
        // Scans the second top-wall row (topY + 1) of a random room from leftX + 2 for a cell
        // whose class and both side neighbours' classes are nonzero; the outer loop keeps picking
        // rooms until one fits.
        int found = 0;
        while (found == 0) {
            int pick = randomRange(0, roomCount - 3);
            entranceY = topY[pick] + 1;
            entranceX = leftX[pick] + 2;
            while (entranceX < leftX[pick] + roomWidth[pick] - 2) {
                if ((tileBuffer[entranceY * 64 + entranceX] & 0xE0) >> 5 != 0 &&
                        (tileBuffer[entranceY * 64 + entranceX - 1] & 0xE0) >> 5 != 0 &&
                        (tileBuffer[entranceY * 64 + entranceX + 1] & 0xE0) >> 5 != 0) {
                    found = 1;
                    break;
                }
                entranceX++;
            }
        }
        // Marks the cell with kind 28, then converts it to pixels one tile up and left: cell (10,
        // 5) gives (144, 64).
        blitTile(entranceX, entranceY, 1, 1, 28);
        entranceX <<= 4;
        entranceX -= 16;
        entranceY <<= 4;
        entranceY -= 16;
        // The marker depends on GameCanvas.level: at 10 none is placed and markX and markY keep
        // earlier values.
        if (GameCanvas.level != 10) {
            int roomIdx = BattleEngine.randomInt(roomCount - 1);
            // The marker sits four cells right of the left wall and four above the bottom wall of
            // a random room.
            markX = leftX[roomIdx] + 4;
            markY = bottomY[roomIdx] - 4;
            blitTile(markX, markY, 1, 1, 29);
            markX <<= 4;
            markX -= 16;
            markY <<= 4;
            markY -= 16;
        }
    }

    /**
     * Reads 24 bytes per row into rows 1 to 24, columns 0 to 23; row 0 and all other cells keep
     * earlier content. Past the end read() gives -1, stored as 0xFF, and every exception is
     * swallowed.
     */
    public void loadTownMap() {
        try {
            System.gc();
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/town.map");
            for (int row = 1; row < 25; row++) {
                for (int col = 0; col < 24; col++)
                    tileBuffer[row * 64 + col] = (byte) resourceAsStream.read();
            }
            resourceAsStream.close();
            Object resourceAstream = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Draws the 13 by 14 cells starting at map cell (mapColStart, mapRowStart) into the same ring
     * cells and resets all scroll state; it needs a loaded map and comes before any scroll or
     * paintView.
     */
    public void initView(int mapColStart, int mapRowStart) {
        edgeRow = 191;
        topPieceY = -16;
        bottomPieceY = -16;
        rightPieceX = -16;
        leftPieceX = -16;
        rowStep = 0;
        columnStep = 0;
        horizDelta = 0;
        vertDelta = 0;
        topRowCount = 0;
        bottomRowCount = 0;
        leftColumnCount = 0;
        rightColumnCount = 0;
        mapCol = mapColStart;
        mapRow = mapRowStart;
        tileRow = 0;
        do {
            tileCol = 0;
            do {
                drawCol = tileCol;
                drawRow = tileRow;
                drawCurrentTile();
            } while (++tileCol < 13);
        } while (++tileRow < 14);
        // The spare ring column and row start just past the drawn block.
        edgeCol = 13;
        edgeRow = 14;
        stripStartCol = 0;
        stripStartRow = 0;
        // The pieces start one pixel into the buffer, with width and height 1 in the left and top
        // parts and the rest in the others, so widths sum to 224 and heights to 240.
        rightStripWidth = 223;
        bottomStripHeight = 239;
        leftPieceX = 207;
        topPieceY = 223;
        topStripHeight = 1;
        leftStripWidth = 1;
        wrapOffsetX = 1;
        split = 224;
        scrollX = mapCol << 4;
        scrollY = mapRow << 4;
        // mapCol 3 gives 48 % 224 = 48 and wrapX 176, so map pixel 48 lands at buffer x 0, the
        // column the fill above used.
        wrapX = 224 - mapCol * 16 % 224;
        wrapY = 240 - mapRow * 16 % 240;
        // Both scroll positions start one pixel on, like wrapOffsetX, leftStripWidth and topStripHeight.
        scrollY++;
        scrollX++;
    }

    // Draws the map tile at view cell (tileCol, tileRow) into back buffer cell (drawCol, drawRow).
    public void drawCurrentTile() {
        // Row -1 or 14 and column -1 or 13 reach the cells just outside the view.
        int index = (tileRow + mapRow) * 64 + (tileCol + mapCol);
        int unused = 0;
        int tile;
        // Town bytes keep six tile bits and dungeon bytes five, matching getTileAt's class masks.
        if (BattleEngine.inTown)
            tile = tileBuffer[index] & 63;
        else
            tile = tileBuffer[index] & 31;
        // Converts the cell to pixels in place and clips to it, so drawing the whole tileset at an
        // offset leaves one 16x16 tile.
        drawCol <<= 4;
        drawRow <<= 4;
        bufferGraphics.setClip(drawCol, drawRow, 16, 16);
        // Dungeon tilesets hold 8 tiles per row and the town tileset 7: tile 13 is at (5, 1) in a
        // dungeon set, shifting the image by (-80, -16), and at (6, 1) in town.
        if (!BattleEngine.inTown)
            bufferGraphics.drawImage(tilesets[GameCanvas.chapter - 1], drawCol - ((tile & 7) << 4), drawRow - ((tile >> 3) << 4), 0);
        else
            bufferGraphics.drawImage(townTileset, drawCol - ((tile % 7) << 4), drawRow - ((tile / 7) << 4), 0);
    }

    /**
     * Redraws the map tile under pixel (pixelX, pixelY) into its ring cell, using the dungeon tile
     * bits and tileset.
     */
    public void drawTileAtPixel(int pixelX, int pixelY) {
        int index = (pixelY >> 4) * 64 + (pixelX >> 4);
        // Indexes outside tileBuffer draw nothing.
        if (index >= 0 && index < tileBuffer.length) {
            int tile = tileBuffer[index] & 31;
            // & 0xFF0 snaps to the tile, so 100 becomes 96. wrapX then shifts it into the
            // buffer's wrap: with wrapX 128 that is (96 + 128) % 224 = 0.
            int screenX = ((pixelX & 0xFF0) + wrapX) % 224;
            int screenY = ((pixelY & 0xFF0) + wrapY) % 240;
            int tileX = ((pixelX - scrollX + leftStripWidth) % 224) & 0xF0;
            int tileY = ((pixelY - scrollY + topStripHeight) % 240) & 0xF0;
            int dx = screenX;
            int dy = screenY;
            bufferGraphics.setClip(dx, dy, 16, 16);
            bufferGraphics.drawImage(tilesets[GameCanvas.chapter - 1], dx - ((tile & 7) << 4), dy - ((tile >> 3) << 4), 0);
        }
    }

    /**
     * Each call moves the view one pixel left. Within a tile it fetches the new left column a few
     * cells at a time, and leftColumnCount counts the cells drawn so far.
     */
    public void scrollLeft() {
        // scrollX is mapCol * 16 + horizDelta + 1, so the view runs up to 15 pixels past the
        // map's left edge (the town's gate lies there) while mapCol stays 0.
        if (scrollX <= -14)
            return;
        // Fetches only while moving left inside the tile (horizDelta 0 or below) and with a map
        // column to the left; with one cell per pixel the 15 cells are done by pixel 15 of the 16.
        if (mapCol > 0 && horizDelta < 1 && leftColumnCount < 15) {
            tileCol = -1;
            newRow = mapRow + leftColumnCount - 1;
            // Ring row of view row leftColumnCount, wrapped at 15: stripStartRow 10 and count 7
            // give 17 - 15 = 2.
            bufferCell = leftColumnCount + stripStartRow;
            tileRow = (byte) leftColumnCount;
            for (int i = 0; i < columnSteps[columnStep]; i++) {
                if (leftColumnCount < 15 && newRow < 64) {
                    if (bufferCell > 14)
                        bufferCell -= 15;
                    // The spare column sits between the ring's rightmost and leftmost visible
                    // columns, so it can take the new column for either direction.
                    drawCol = edgeCol;
                    drawRow = bufferCell;
                    drawCurrentTile();
                    leftColumnCount++;
                    newRow++;
                    bufferCell++;
                    tileRow++;
                }
            }
            columnStep++;
        }
        scrollX--;
        horizDelta--;
        // Back at the tile boundary after a reversal, partial counts are dropped so the next
        // direction starts its column from the top.
        if (horizDelta == 0) {
            leftColumnCount = 0;
            rightColumnCount = 0;
            columnStep = 0;
        }
        // After 16 pixels the view is one tile further left: the map column and both ring indices
        // step back, and the old rightmost column becomes the spare.
        if (horizDelta < -15) {
            columnStep = 0;
            mapCol--;
            leftColumnCount = 0;
            rightColumnCount = 0;
            horizDelta = 0;
            edgeCol--;
            if (edgeCol < 0) edgeCol = 13;
            stripStartCol--;
            if (stripStartCol < 0)
                stripStartCol = 13;
            // A half-fetched row gets its cell in the new left column (ring column stripStartCol,
            // row edgeRow), and the other row's count is dropped.
            if (vertDelta != 0) {
                if (vertDelta < 0) {
                    bottomRowCount = 0;
                    if (mapRow > 1) {
                        tileCol = 0;
                        tileRow = -1;
                        drawCol = stripStartCol;
                        drawRow = edgeRow;
                        topRowCount++;
                        drawCurrentTile();
                    }
                } else {
                    topRowCount = 0;
                    if (mapRow + 14 < 65) {
                        drawCol = stripStartCol;
                        drawRow = edgeRow;
                        tileCol = 0;
                        tileRow = 14;
                        bottomRowCount++;
                        drawCurrentTile();
                    }
                }
            }
        }
        // Keeps leftPieceX = 208 - leftStripWidth and wrapOffsetX = leftStripWidth.
        leftPieceX += 1;
        leftStripWidth -= 1;
        rightStripWidth += 1;
        wrapOffsetX -= 1;
        // wrapOffsetX is the horizontal wrap offset into the back buffer, from 0 to 224. Reaching 0
        // restarts it at 224.
        if (wrapOffsetX <= 0) {
            leftPieceX = -16;
            leftStripWidth = 224;
            rightStripWidth = 0;
            wrapOffsetX = 224;
        }
    }

    public void scrollRight() {
        if (scrollX == 816)
            return;
        // The town map fills only 24 columns, so inTown mode stops at 192.
        if (BattleEngine.inTown && scrollX >= 192)
            return;

        // Mirrors scrollLeft, fetching map column mapCol + 13 into the spare column while
        // horizDelta is 0 or above.
        if (mapCol < 52 && horizDelta > -1 && rightColumnCount < 15) {
            tileCol = 13;
            newRow = mapRow + rightColumnCount - 1;
            bufferCell = rightColumnCount + stripStartRow;
            tileRow = (byte) rightColumnCount;
            for (int i = 0; i < columnSteps[columnStep]; i++) {
                if (rightColumnCount < 15 && newRow < 64) {
                    if (bufferCell > 14)
                        bufferCell -= 15;
                    drawCol = edgeCol;
                    drawRow = bufferCell;
                    drawCurrentTile();
                    rightColumnCount++;
                    newRow++;
                    tileRow++;
                    bufferCell++;
                }
            }
            columnStep++;
        }
        scrollX++;
        horizDelta++;
        if (horizDelta == 0) {
            columnStep = 0;
            leftColumnCount = 0;
            rightColumnCount = 0;
        }
        // Before mapCol advances, a half-fetched row gets one more cell: the next pending one at
        // index topRowCount or bottomRowCount, or the one in view column 13 once 13 are done; ring
        // columns wrap at 14.
        if (horizDelta > 15) {
            columnStep = 0;
            if (vertDelta != 0) {
                if (vertDelta < 0) {
                    bottomRowCount = 0;
                    if (mapRow > 1) {
                        if (topRowCount < 13) {
                            bufferCell = topRowCount + stripStartCol;
                            tileCol = (byte) topRowCount;
                        } else {
                            bufferCell = 13 + stripStartCol;
                            tileCol = 13;
                        }
                        if (bufferCell > 13)
                            bufferCell -= 14;
                        tileRow = -1;
                        drawCol = bufferCell;
                        drawRow = edgeRow;
                        drawCurrentTile();
                    }
                } else {
                    topRowCount = 0;
                    if (mapRow + 14 < 65) {
                        if (bottomRowCount < 13) {
                            bufferCell = bottomRowCount + stripStartCol;
                            tileCol = (byte) bottomRowCount;
                        } else {
                            bufferCell = 13 + stripStartCol;
                            tileCol = 13;
                        }
                        if (bufferCell > 13)
                            bufferCell -= 14;
                        tileRow = 14;
                        drawCol = bufferCell;
                        drawRow = edgeRow;
                        drawCurrentTile();
                    }
                }
            }
            // Steps the map column and both ring indices forward; the old leftmost column becomes
            // the spare.
            mapCol++;
            leftColumnCount = 0;
            rightColumnCount = 0;
            horizDelta = 0;
            edgeCol++;
            if (edgeCol > 13)
                edgeCol = 0;
            stripStartCol++;
            if (stripStartCol > 13)
                stripStartCol = 0;
        }
        leftPieceX -= 1;
        leftStripWidth += 1;
        rightStripWidth -= 1;
        wrapOffsetX += 1;
        // At 224 the left part is the whole buffer, which shows the same picture as none of it, so
        // the state restarts at width 0.
        if (wrapOffsetX >= 224) {
            leftPieceX = 208;
            leftStripWidth = 0;
            rightStripWidth = 224;
            wrapOffsetX = 0;
        }
    }

    /**
     * Mirrors the horizontal case. topRowCount counts the cells of the new top row drawn so
     * far, up to 13.
     */
    public void scrollUp() {
        if (scrollY <= 0)
            return;

        // Fetches map row mapRow - 1 across the 13 view columns into ring row edgeRow; rowSteps
        // gives one cell on 14 of the 16 pixels, enough for 13.
        if (mapRow > 1 && vertDelta < 1 && topRowCount < 13) {
            tileRow = -1;
            // Ring column wraps at 14: stripStartCol 9 and count 6 give 15 - 14 = 1.
            bufferCell = stripStartCol + topRowCount;
            tileCol = (byte) topRowCount;
            for (int i = 0; i < rowSteps[rowStep]; i++) {
                if (topRowCount < 13) {
                    if (bufferCell > 13)
                        bufferCell -= 14;
                    drawCol = bufferCell;
                    drawRow = edgeRow;
                    drawCurrentTile();
                    topRowCount++;
                    bufferCell++;
                    tileCol++;
                }
            }
            rowStep++;
        }
        scrollY--;
        vertDelta--;
        if (vertDelta == 0) {
            topRowCount = 0;
            bottomRowCount = 0;
            rowStep = 0;
        }
        // After 16 pixels the view is one tile higher: mapRow and the ring rows step back,
        // wrapping at 15, and the old bottom row becomes the spare.
        if (vertDelta < -15) {
            rowStep = 0;
            mapRow--;
            topRowCount = 0;
            bottomRowCount = 0;
            vertDelta = 0;
            edgeRow--;
            if (edgeRow < 0) edgeRow = 14;
            stripStartRow--;
            if (stripStartRow < 0)
                stripStartRow = 14;

            // A half-fetched column gets its cell in the new top row, ring row stripStartRow.
            if (horizDelta != 0) {
                if (horizDelta < 0) {
                    rightColumnCount = 0;
                    if (mapCol > 0) {
                        tileRow = 0;
                        tileCol = -1;
                        leftColumnCount++;
                        drawCol = edgeCol;
                        drawRow = stripStartRow;
                        drawCurrentTile();
                    }
                } else {
                    leftColumnCount = 0;
                    if (mapCol + 13 < 64) {
                        tileRow = 0;
                        tileCol = 13;
                        rightColumnCount++;
                        drawCol = edgeCol;
                        drawRow = stripStartRow;
                        drawCurrentTile();
                    }
                }
            }
        }
        // Keeps topPieceY = 224 - topStripHeight and split = 224 * topStripHeight; at 0 the top
        // part restarts as the whole buffer, 240 rows.
        topPieceY += 1;
        topStripHeight -= 1;
        bottomStripHeight += 1;
        split -= 224;
        if (split <= 0) {
            topPieceY = -16;
            topStripHeight = 240;
            bottomStripHeight = 0;
            split = 53760;
        }
    }

    public void scrollDown() {
        if (scrollY == 800)
            return;
        if (BattleEngine.inTown && scrollY >= 192)
            return;

        // Mirrors scrollUp, fetching map row mapRow + 14 into the spare ring row while vertDelta
        // is 0 or above.
        if (mapRow < 54 && vertDelta > -1 && bottomRowCount < 13) {
            tileRow = 14;
            bufferCell = bottomRowCount + stripStartCol;
            tileCol = (byte) bottomRowCount;
            for (int i = 0; i < rowSteps[rowStep]; i++) {
                if (bottomRowCount < 13) {
                    if (bufferCell > 13)
                        bufferCell -= 14;
                    drawCol = bufferCell;
                    drawRow = edgeRow;
                    drawCurrentTile();
                    bottomRowCount++;
                    tileCol++;
                    bufferCell++;
                }
            }
            rowStep++;
        }
        scrollY++;
        vertDelta++;
        if (vertDelta == 0) {
            rowStep = 0;
            topRowCount = 0;
            bottomRowCount = 0;
        }
        // Before mapRow advances, a half-fetched column gets one more cell: the next pending one,
        // or the one in view row 14 once 14 are done; ring rows wrap at 15.
        if (vertDelta > 15) {
            if (horizDelta != 0) {
                if (horizDelta < 0) {
                    rightColumnCount = 0;
                    if (mapCol > 0) {
                        if (leftColumnCount < 14) {
                            bufferCell = leftColumnCount + stripStartRow;
                            tileRow = (byte) leftColumnCount;
                        } else {
                            bufferCell = 14 + stripStartRow;
                            tileRow = 14;
                        }
                        if (bufferCell > 14)
                            bufferCell -= 15;
                        tileCol = -1;
                        drawCol = edgeCol;
                        drawRow = bufferCell;
                        drawCurrentTile();
                    }
                } else {
                    leftColumnCount = 0;
                    if (mapCol + 13 < 64) {
                        if (rightColumnCount < 14) {
                            bufferCell = rightColumnCount + stripStartRow;
                            tileRow = (byte) rightColumnCount;
                        } else {
                            bufferCell = 14 + stripStartRow;
                            tileRow = 14;
                        }
                        if (bufferCell > 14)
                            bufferCell -= 15;
                        tileCol = 13;
                        drawCol = edgeCol;
                        drawRow = bufferCell;
                        drawCurrentTile();
                    }
                }
            }
            // Steps the map row and both ring rows forward; the old top row becomes the spare.
            mapRow++;
            rowStep = 0;
            topRowCount = 0;
            bottomRowCount = 0;
            vertDelta = 0;
            edgeRow++;
            if (edgeRow > 14)
                edgeRow = 0;
            stripStartRow++;
            if (stripStartRow > 14)
                stripStartRow = 0;
        }
        topPieceY--;
        topStripHeight++;
        bottomStripHeight--;
        split += 224;
        // At 53760, all 240 rows, the top part is the whole buffer, which shows the same as none,
        // so it restarts at 0.
        if (split >= 53760) {
            topPieceY = 224;
            topStripHeight = 0;
            bottomStripHeight = 240;
            split = 0;
        }
    }

    // The back buffer wraps around in both directions, so it is drawn in up to four pieces.
    public void paintView(Graphics graphics) {
        // The buffer's first topStripHeight rows show at the bottom of the screen ending at y 224,
        // the rest from y -16; columns split the same way at x 208 and -16. leftStripWidth 100
        // puts buffer x 0..99 at screen 108..207 and buffer x 100..223 at -16..107.
        if (topStripHeight > 0) {
            if (leftStripWidth > 0) {
                graphics.setClip(leftPieceX, topPieceY, leftStripWidth, topStripHeight);
                graphics.drawImage(backBuffer, leftPieceX, topPieceY, 0);
            }
            if (rightStripWidth > 0) {
                graphics.setClip(rightPieceX, topPieceY, rightStripWidth, topStripHeight);
                graphics.drawImage(backBuffer, rightPieceX - wrapOffsetX, topPieceY, 0);
            }
        }
        if (bottomStripHeight > 0) {
            if (leftStripWidth > 0) {
                graphics.setClip(leftPieceX, bottomPieceY, leftStripWidth, bottomStripHeight);
                // split / 224 equals topStripHeight, so the image moves up past the rows the top
                // pieces already show.
                graphics.drawImage(backBuffer, leftPieceX, bottomPieceY - (split / 224), 0);
            }
            if (rightStripWidth > 0) {
                graphics.setClip(rightPieceX, bottomPieceY, rightStripWidth, bottomStripHeight);
                graphics.drawImage(backBuffer, rightPieceX - wrapOffsetX, bottomPieceY - (split / 224), 0);
            }
        }
    }
}
