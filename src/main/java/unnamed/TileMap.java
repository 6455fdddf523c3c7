/*
 * load() must run before any drawing. It fills parallel byte tables in stream order: the
 * nibble-packed tile grid, objects, condition and action tables, event lists, the '|'-separated
 * strings and the encounter list. Each frame, drawScene draws the map through drawMapLayer unless
 * the active script action is kind 8, then overlays that action's text. drawMapLayer shares its
 * cache state through RpgCanvas fields (mapBuffer, mapCache, cachedLayer, lastAnchorX/Y,
 * checkpointX/Y) and places tile (anchorX, anchorY) at the base screen point. tileRenderer must be
 * assigned before drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Isometric tile map read from one binary stream: tiles, objects, condition and action tables,
 * events, strings and random encounters. It composes frames in RpgCanvas.mapBuffer and keeps the
 * last map-only frame in RpgCanvas.mapCache so small scrolls can shift it instead of redrawing.
 */
public final class TileMap {

    // 等距地图的基准屏幕坐标
    private static final int baseScreenX = 73;
    /**
     * With baseScreenX, the screen point of tile (anchorX, anchorY); each step in tile x moves
     * +16,+8 pixels and each step in tile y moves -16,+8.
     */
    private static final int baseScreenY = 88;
    /**
     * Half-tile unit: mode offsets move the base by twice this (8) horizontally and by this (4)
     * vertically.
     */
    private static final int tileGap = 4;
    private static final int offsetAdjust = -17;
    /**
     * Clip box around the player, spanning offsets 77..98 by 71..101 from the player's projected
     * tile, where covering objects are redrawn.
     */
    private static final int playerBoxWidth = 22;
    private static final int playerBoxHeight = 31;

    public byte mapWidth;
    public byte mapHeight;
    /**
     * Compared with RpgCanvas.cachedLayer to tell whether the cached frame belongs to this map.
     */
    private byte mapLayer;
    public byte objectCount;
    /**
     * Indexed [x][y] with values 0..15. The low three bits pick the tile sprite, 7 in those bits
     * draws nothing, and isPassable blocks 7 and above.
     */
    public byte[][] tileGrid;
    public byte[] objectTileX;
    public byte[] objectTileY;
    public byte[] objectSprite;
    /**
     * Objects whose state is 0 or below are not drawn.
     */
    public byte[] objectState;
    public byte anchorX;
    public byte anchorY;
    public byte eventCount;
    private byte conditionCount;
    private byte actionCount;
    private byte stringCount;
    public byte[][] eventConditions;
    /**
     * Each event's entries are indices into the action tables; drawScene reads entry
     * RpgCanvas.eventStep of the active event.
     */
    public byte[][] eventActions;
    public byte[] eventType;
    public byte[] conditionKind;
    public byte[] actionKind;
    public byte[] conditionParam;
    public byte[] conditionArgA;
    public byte[] conditionArgB;
    public byte[] conditionArgC;
    public byte[] actionParam;
    public byte[] actionArgA;
    public byte[] actionArgB;
    public byte[] actionArgC;
    /**
     * The whole string table as one String; textStart and textEnd hold each string's inclusive
     * char range.
     */
    public String textBlob;
    public short[] textStart;
    public short[] textEnd;
    public byte encounterCount;
    public byte battleScene;
    public byte[] encounterEnemies;
    public byte[] encounterSlots;
    public static ImageBank tileRenderer;
    /**
     * These labels record, as text, the milliseconds spent in each drawMapLayer stage.
     */
    static String lastBufTiming = "0";
    static String lastTiledTiming = "0";
    static String lastObjectTiming = "0";
    static String lastSaveTiming = "0";
    static String lastPeopleTiming = "0";
    static String lastScreenTiming = "0";

    public void load(InputStream is, byte mapLayer)
            throws IOException {
        this.mapLayer = mapLayer;
        DataInputStream in = new DataInputStream(is);

        mapWidth = in.readByte();
        mapHeight = in.readByte();
        tileGrid = new byte[mapWidth][mapHeight];

        // Two tiles share a byte, rounded up: a 5x3 map of 15 tiles reads 8 bytes.
        byte[] buf2 = new byte[mapWidth * mapHeight + 1 >> 1];
        in.readFully(buf2);
        int b = 0;
        boolean msb = true;
        for (byte y = 0; y < mapHeight; ++y) {
            for (byte x = 0; x < mapWidth; ++x) {
                // The high nibble comes first, and the nibble stream is not realigned at row ends,
                // so a row can start in the low half of a byte.
                tileGrid[x][y] = msb ? (byte) (buf2[b] >>> 4 & 0x0F) : (byte) (buf2[b] & 0x0F);
                msb = !msb;
                if (msb) {
                    ++b;
                }
            }
        }

        objectCount = in.readByte();
        objectTileX = new byte[objectCount];
        objectTileY = new byte[objectCount];
        objectSprite = new byte[objectCount];
        objectState = new byte[objectCount];
        for (int i = 0; i < objectCount; ++i) {
            objectTileX[i] = in.readByte();
            objectTileY[i] = in.readByte();
            objectSprite[i] = in.readByte();
            objectState[i] = in.readByte();
        }

        conditionCount = in.readByte();
        byte aCnt = in.readByte();
        byte bCnt = in.readByte();
        byte cCnt = in.readByte();
        conditionKind = new byte[conditionCount];
        conditionParam = new byte[conditionCount];
        // The ArgA/ArgB/ArgC arrays may be shorter than the condition count and cover only the
        // first aCnt, bCnt and cCnt conditions.
        conditionArgA = new byte[aCnt];
        conditionArgB = new byte[bCnt];
        conditionArgC = new byte[cCnt];
        for (byte i = 0; i < conditionCount; ++i) {
            conditionKind[i] = in.readByte();
            // A kind-1 condition has no param byte, so its conditionParam stays 0.
            if (conditionKind[i] != 1) {
                conditionParam[i] = in.readByte();
            }

            if (i < aCnt) {
                conditionArgA[i] = in.readByte();
            }

            if (i < bCnt) {
                conditionArgB[i] = in.readByte();
            }

            if (i < cCnt) {
                conditionArgC[i] = in.readByte();
            }
        }

        actionCount = in.readByte();
        aCnt = in.readByte();
        bCnt = in.readByte();
        cCnt = in.readByte();
        actionKind = new byte[actionCount];
        actionParam = new byte[actionCount];
        actionArgA = new byte[aCnt];
        actionArgB = new byte[bCnt];
        actionArgC = new byte[cCnt];
        for (byte i = 0; i < actionCount; ++i) {
            actionKind[i] = in.readByte();
            // Kinds 1 and 16 carry no param byte, so their actionParam stays 0.
            if (actionKind[i] != 1 && actionKind[i] != 16) {
                actionParam[i] = in.readByte();
            }

            if (i < aCnt) {
                actionArgA[i] = in.readByte();
            }

            if (i < bCnt) {
                actionArgB[i] = in.readByte();
            }

            if (i < cCnt) {
                actionArgC[i] = in.readByte();
            }
        }

        eventCount = in.readByte();
        eventConditions = new byte[eventCount][];
        eventActions = new byte[eventCount][];
        eventType = new byte[eventCount];
        // Each event is laid out as: type, condition count, conditions, action count, actions.
        for (byte i = 0; i < eventCount; ++i) {
            eventType[i] = in.readByte();
            byte cnt = in.readByte();
            eventConditions[i] = new byte[cnt];

            byte j;
            for (j = 0; j < cnt; ++j) {
                eventConditions[i][j] = in.readByte();
            }

            cnt = in.readByte();
            eventActions[i] = new byte[cnt];

            for (j = 0; j < cnt; ++j) {
                eventActions[i][j] = in.readByte();
            }
        }

        stringCount = in.readByte();
        // Big-endian 16-bit length in bytes, two bytes per char.
        int blobLen = (in.readUnsignedByte() << 8) + in.readUnsignedByte();
        textStart = new short[stringCount + 1];
        textEnd = new short[stringCount + 1];

        byte[] blob = new byte[blobLen];
        in.readFully(blob);
        StringBuffer sb = new StringBuffer();

        for (int k = 0; k < blobLen; k += 2) {
            // Chars are stored big-endian; masking the low byte stops sign extension, and the char
            // cast drops the sign bits of the high byte.
            sb.append((char) ((blob[k] << 8) + (blob[k + 1] & 255)));
        }

        textBlob = new String(sb);
        b = 0;
        short lastPipe = -1;

        for (short iChar = 0; iChar < blobLen >> 1; ++iChar) {
            // Example: "ab|c" gives string 0 as chars 0..1 and string 1 as 3..3; "a||b" gives an
            // empty middle string with start 2 and end 1.
            if (sb.charAt(iChar) == '|') {
                textStart[b] = (short) (lastPipe + 1);
                textEnd[b] = (short) (iChar - 1);
                ++b;
                lastPipe = iChar;
            }
        }

        // The text after the last '|' becomes the final string, so the table holds one more string
        // than there are separators.
        textStart[b] = (short) (lastPipe + 1);
        textEnd[b] = (short) ((blobLen >> 1) - 1);

        // The high nibble is battleScene and the low nibble is the count (0..15), so 0x23 gives
        // scene 2 and count 3. A zero or negative byte leaves the encounter arrays null.
        encounterCount = in.readByte();
        if (encounterCount > 0) {
            battleScene = (byte) (encounterCount >> 4);
            encounterCount &= 15;
            encounterEnemies = new byte[encounterCount];
            encounterSlots = new byte[encounterCount];

            for (int i = 0; i < encounterCount; ++i) {
                encounterEnemies[i] = in.readByte();
                encounterSlots[i] = in.readByte();
            }
        }

    }

    public boolean isPassable(int tx, int ty) {
        // Example: value 9 is drawn as sprite 1 but is blocked, while value 6 is both drawn and
        // passable.
        return tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight && tileGrid[tx][ty] < 7;
    }

    /**
     * Composes the map, objects and player into mapBuffer, then blits it to g. When the
     * selected tile is not the player tile, modes 1/7 shift the base x by -8 and modes 3/5 by +8;
     * modes 1/3 shift the base y by -4 and modes 5/7 by +4.
     */
    private void drawMapLayer(Graphics g, int mode, int playerX, int playerY) {
        boolean direct;
        byte baseX;
        byte baseY;
        // Only a frame whose player tile equals the checkpoint draws at the unshifted base and may
        // refresh the cache.
        if (RpgCanvas.checkpointX == playerX && RpgCanvas.checkpointY == playerY) {
            baseX = baseScreenX;
            baseY = baseScreenY;
            direct = true;
        } else {
            // Example: mode 1 gives baseX 65 and baseY 84, and mode 5 gives 81 and 92.
            baseX = (byte) (baseScreenX + (mode != 1 && mode != 7 ? 0 : -tileGap * 2) + (mode != 3 && mode != 5 ? 0 : tileGap * 2));
            baseY = (byte) (baseScreenY + (mode != 1 && mode != 3 ? 0 : -tileGap) + (mode != 7 && mode != 5 ? 0 : tileGap));
            direct = false;
        }

        long tStart = System.currentTimeMillis();
        Graphics mg = RpgCanvas.mapBuffer.getGraphics();
        mg.setColor(0);
        mg.fillRect(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);

        // A full redraw happens with no cache, a different layer, or an anchor move of more than
        // one tile in Manhattan distance, such as a diagonal step.
        if (RpgCanvas.mapCache == null || RpgCanvas.cachedLayer != mapLayer || Math.abs(RpgCanvas.lastAnchorX - anchorX) + Math.abs(RpgCanvas.lastAnchorY - anchorY) > 1) {
            // 全量重绘：逐格绘制地块
            for (byte x = 0; x < mapWidth; ++x) {
                for (byte y = 0; y < mapHeight; ++y) {
                    if ((tileGrid[x][y] & 7) != 7) {
                        // Example: tile (anchorX+1, anchorY) lands at (baseX+16, baseY+8).
                        tileRenderer.drawSprite(mg, tileGrid[x][y] & 7, baseX + (x - anchorX << 4) - (y - anchorY << 4), baseY + (x - anchorX << 3) + (y - anchorY << 3));
                    }
                }
            }

            for (byte ot = 0; ot < objectCount; ++ot) {
                if (objectState[ot] > 0) {
                    tileRenderer.drawSprite(mg, objectSprite[ot], baseX + (objectTileX[ot] - anchorX) * 16 - (objectTileY[ot] - anchorY) * 16, baseY + (objectTileX[ot] - anchorX) * 8 + (objectTileY[ot] - anchorY) * 8);
                }
            }
        } else {
            // Example: the anchor x grows by 1, so deltaX is -16 and deltaY -8, and the cached
            // frame shifts up-left, exposing the right and bottom edges.
            byte deltaX = (byte) ((RpgCanvas.lastAnchorX - anchorX << 4) - (RpgCanvas.lastAnchorY - anchorY << 4));
            byte deltaY = (byte) ((RpgCanvas.lastAnchorX - anchorX << 3) + (RpgCanvas.lastAnchorY - anchorY << 3));
            if (!direct) {
                deltaX = (byte) (deltaX - (mode == 1 ? tileGap * 2 : 0) - (mode == 7 ? tileGap * 2 : 0) + (mode == 3 ? tileGap * 2 : 0) + (mode == 5 ? tileGap * 2 : 0));
                deltaY = (byte) (deltaY - (mode == 1 ? tileGap : 0) + (mode == 7 ? tileGap : 0) - (mode == 3 ? tileGap : 0) + (mode == 5 ? tileGap : 0));
            }

            mg.setColor(0);
            mg.fillRect(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
            mg.drawImage(RpgCanvas.mapCache, deltaX, deltaY, 20);
            lastBufTiming = "drawBufG: " + (System.currentTimeMillis() - tStart);
            tStart = System.currentTimeMillis();
            if (deltaX != 0 || deltaY != 0) {
                for (int bx = 0; bx < mapWidth; ++bx) {
                    for (int by = 0; by < mapHeight; ++by) {
                        if ((tileGrid[bx][by] & 7) != 7) {
                            short gx = (short) (baseX + (bx - anchorX << 4) - (by - anchorY << 4));
                            short gy = (short) (baseY + (bx - anchorX << 3) + (by - anchorY << 3));
                            // Each clause applies to one anchor direction and limits redrawing to
                            // the exposed edge. An x increase keeps only tiles with gx>=137 or
                            // gy>=182, and an x decrease keeps only tiles with gx<16 or gy<8.
                            if ((RpgCanvas.lastAnchorX <= anchorX || gx < 16 || gy < 8) && (RpgCanvas.lastAnchorY >= anchorY || gx < 16 || gy >= 182) && (RpgCanvas.lastAnchorX >= anchorX || gx >= 137 || gy >= 182) && (RpgCanvas.lastAnchorY <= anchorY || gx >= 137 || gy < 8)) {
                                tileRenderer.drawSprite(mg, tileGrid[bx][by] & 7, gx, gy);
                            }
                        }
                    }
                }
            }

            lastTiledTiming = "drawTiled: " + (System.currentTimeMillis() - tStart);
            tStart = System.currentTimeMillis();
            // 一旦有物件重绘，其后的物件也全部重绘
            boolean rendered = false;
            if (deltaX != 0 || deltaY != 0) {
                for (byte ob = 0; ob < objectCount; ++ob) {
                    if (objectState[ob] > 0) {
                        short os = (short) (baseX + (objectTileX[ob] - anchorX) * 16 - (objectTileY[ob] - anchorY) * 16);
                        short oy = (short) (baseY + (objectTileX[ob] - anchorX) * 8 + (objectTileY[ob] - anchorY) * 8);
                        // The four clauses mirror the tile edge test for one anchor direction
                        // each, checked through tileRenderer.isInside against that edge's region.
                        if (rendered || (RpgCanvas.lastAnchorX <= anchorX || !tileRenderer.isInside(objectSprite[ob], os, oy, 16, 8, 175, 207)) && (RpgCanvas.lastAnchorY >= anchorY || !tileRenderer.isInside(objectSprite[ob], os, oy, 16, 0, 175, 191)) && (RpgCanvas.lastAnchorX >= anchorX || !tileRenderer.isInside(objectSprite[ob], os, oy, 0, 0, 145, 191)) && (RpgCanvas.lastAnchorY <= anchorY || !tileRenderer.isInside(objectSprite[ob], os, oy, 0, 8, 145, 207))) {
                            tileRenderer.drawSprite(mg, objectSprite[ob], os, oy);
                            rendered = true;
                        }
                    }
                }
            }
        }

        // The cache is saved before the player is drawn, so mapCache holds a frame without the
        // player, and the anchor is recorded only on direct frames.
        if (direct && (RpgCanvas.lastAnchorX != anchorX || RpgCanvas.lastAnchorY != anchorY || RpgCanvas.cachedLayer != mapLayer)) {
            RpgCanvas.cachedLayer = mapLayer;
            RpgCanvas.lastAnchorX = anchorX;
            RpgCanvas.lastAnchorY = anchorY;
            g.drawImage(RpgCanvas.mapBuffer, 0, 0, 20);
            lastObjectTiming = "drawObject: " + (System.currentTimeMillis() - tStart);
            tStart = System.currentTimeMillis();
            RpgCanvas.mapCache.getGraphics().drawImage(RpgCanvas.mapBuffer, 0, 0, 20);
            lastSaveTiming = "Save SB: " + (System.currentTimeMillis() - tStart);
            tStart = System.currentTimeMillis();
        }

        if (playerX >= 0 && playerY >= 0 && playerX < mapWidth && playerY < mapHeight && mode < 8) {
            // 绘制人物
            RpgCanvas.manBank.drawSprite(mg, mode, baseScreenX + (playerX - anchorX << 4) - (playerY - anchorY << 4), baseScreenY + (playerX - anchorX << 3) + (playerY - anchorY << 3));
            // 重绘遮挡人物的物件
            mg.setClip(77 + (playerX - anchorX << 4) - (playerY - anchorY << 4), 71 + (playerX - anchorX << 3) + (playerY - anchorY << 3), playerBoxWidth, playerBoxHeight);

            for (byte n = 0; n < objectCount; ++n) {
                // Redraws objects on tiles at or beyond the player or checkpoint in both x and y,
                // but not on either of those tiles, whose sprites overlap the player's box.
                if (objectState[n] > 0 && (playerX <= objectTileX[n] && playerY <= objectTileY[n] || RpgCanvas.checkpointX <= objectTileX[n] && RpgCanvas.checkpointY <= objectTileY[n]) && (playerX != objectTileX[n] || playerY != objectTileY[n]) && (RpgCanvas.checkpointX != objectTileX[n] || RpgCanvas.checkpointY != objectTileY[n]) && tileRenderer.isClipped(objectSprite[n], baseX + (objectTileX[n] - anchorX << 4) - (objectTileY[n] - anchorY << 4), baseY + (objectTileX[n] - anchorX << 3) + (objectTileY[n] - anchorY << 3), 77 + (playerX - anchorX << 4) - (playerY - anchorY << 4), 71 + (playerX - anchorX << 3) + (playerY - anchorY << 3), 98 + (playerX - anchorX << 4) - (playerY - anchorY << 4), 101 + (playerX - anchorX << 3) + (playerY - anchorY << 3))) {
                    tileRenderer.drawSprite(mg, objectSprite[n], baseX + (objectTileX[n] - anchorX << 4) - (objectTileY[n] - anchorY << 4), baseY + (objectTileX[n] - anchorX << 3) + (objectTileY[n] - anchorY << 3));
                }
            }

            mg.setClip(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
        }

        lastPeopleTiming = "draw People: " + (System.currentTimeMillis() - tStart);
        tStart = System.currentTimeMillis();
        // mapBuffer now holds map, objects and player and is always copied to g at the end.
        g.drawImage(RpgCanvas.mapBuffer, 0, 0, 20);
        lastScreenTiming = "draw Screen: " + (System.currentTimeMillis() - tStart);
        tStart = System.currentTimeMillis();
    }

    public void drawScene(Graphics g, int mode, int playerX, int playerY) {
        // An active scene whose current action is kind 8 paints the whole screen itself, so the map
        // is skipped. activeEvent == -1 means no script is running.
        if (RpgCanvas.instance.activeEvent == -1 || actionKind[eventActions[RpgCanvas.instance.activeEvent][RpgCanvas.eventStep]] != 8) {
            drawMapLayer(g, mode, playerX, playerY);
        }

        if (RpgCanvas.instance.activeEvent == -1) {
            return;
        }

        // The current action's index selects which of kinds 6, 7 or 8 draws its text; other kinds
        // draw nothing extra.
        byte idx = eventActions[RpgCanvas.instance.activeEvent][RpgCanvas.eventStep];
        switch (actionKind[idx]) {
            case 6: {
                int boxTop = 150;
                byte textIdx = actionArgA[idx];
                String msg = textBlob.substring(textStart[textIdx], textEnd[textIdx] + 1);

                if (actionParam[idx] == 1) {
                    msg = new StringBuffer(msg).insert(0, "龙：").toString();
                }

                if (actionParam[idx] == 2) {
                    msg = new StringBuffer(msg).insert(0, "微金：").toString();
                }

                RpgCanvas.manBank.drawSprite(g, 29, 0, 153);
                // Each page holds two lines of lineChars chars: with lineChars 10 and a 25-char
                // message, page 1 covers chars 20..25 and fits on one line.
                int pageStart = RpgCanvas.scriptSubIndex * RpgCanvas.lineChars * 2;
                int pageEnd = pageStart + (RpgCanvas.lineChars << 1) < msg.length() ? pageStart + (RpgCanvas.lineChars << 1) : msg.length();
                String textStr = msg.substring(pageStart, pageEnd);
                g.setColor(UiConstants.colorBrown);
                if (textStr.length() <= RpgCanvas.lineChars) {
                    // The y value centres two lines plus a quarter-line gap below boxTop. With a
                    // font height of 16 it gives (208-150-32-4)>>1 = 11, so y is 161 and the
                    // second line is at 181.
                    drawOutlinedText(g, textStr, UiConstants.screenWidth - RpgCanvas.lineChars * RpgCanvas.font.charWidth('中') >> 1, (UiConstants.screenHeight - boxTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
                    g.setColor(16312501);
                    g.drawString(textStr, UiConstants.screenWidth - RpgCanvas.lineChars * RpgCanvas.font.charWidth('中') >> 1, (UiConstants.screenHeight - boxTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
                } else {
                    drawOutlinedText(g, textStr.substring(0, RpgCanvas.lineChars), UiConstants.screenWidth - RpgCanvas.lineChars * RpgCanvas.font.charWidth('中') >> 1, (UiConstants.screenHeight - boxTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
                    drawOutlinedText(g, textStr.substring(RpgCanvas.lineChars, textStr.length()), UiConstants.screenWidth - RpgCanvas.lineChars * RpgCanvas.font.charWidth('中') >> 1, (UiConstants.screenHeight - boxTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + boxTop + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2), 20);
                    g.setColor(16312501);
                    g.drawString(textStr.substring(0, RpgCanvas.lineChars), UiConstants.screenWidth - RpgCanvas.lineChars * RpgCanvas.font.charWidth('中') >> 1, (UiConstants.screenHeight - boxTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
                    g.drawString(textStr.substring(RpgCanvas.lineChars, textStr.length()), UiConstants.screenWidth - RpgCanvas.lineChars * RpgCanvas.font.charWidth('中') >> 1, (UiConstants.screenHeight - boxTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + boxTop + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2), 20);
                }

                if (RpgCanvas.scriptSubIndex == 0) {
                    g.setColor(UiConstants.colorBrown);
                    // Without a '：' on the page, indexOf returns -1 and the substring is empty, so
                    // nothing extra is drawn.
                    drawOutlinedText(g, textStr.substring(0, textStr.indexOf("：") + 1), UiConstants.screenWidth - RpgCanvas.lineChars * RpgCanvas.font.charWidth('中') >> 1, (UiConstants.screenHeight - boxTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
                    g.setColor(16312501);
                    g.drawString(textStr.substring(0, textStr.indexOf("：") + 1), UiConstants.screenWidth - RpgCanvas.lineChars * RpgCanvas.font.charWidth('中') >> 1, (UiConstants.screenHeight - boxTop - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2) >> 1) + boxTop, 20);
                }

                return;
            }
            case 7: {
                // This kind takes its text index from actionParam, unlike kind 6, which uses
                // actionArgA.
                byte textIdx = actionParam[idx];
                RpgCanvas.drawMessage(g, textBlob.substring(textStart[textIdx], textEnd[textIdx] + 1));
                break;
            }
            case 8: {
                byte textIdx = actionParam[idx];
                String msg = textBlob.substring(textStart[textIdx], textEnd[textIdx] + 1);
                g.setColor(0);
                g.fillRect(0, 0, UiConstants.screenWidth, UiConstants.screenHeight);
                g.setColor(16777215);
                // (88, 104) is the middle of 176x208, and 65 is Graphics.HCENTER|BASELINE.
                g.drawString(msg, 88, 104, 65);
                return;
            }
            default:
                return;
        }
    }

    public static void drawOutlinedText(Graphics gc, String s, int x, int y, int anchor) {
        // The outline is four copies shifted by one pixel; callers then draw the text face in
        // another color on top.
        gc.drawString(s, x - 1, y, anchor);
        gc.drawString(s, x + 1, y, anchor);
        gc.drawString(s, x, y - 1, anchor);
        gc.drawString(s, x, y + 1, anchor);
    }
}
