/*
 * Holds the game canvas's shared static state and, in the code shown, four jobs: saving a fixed
 * 1151-byte buffer to the "DF" record store, loading level offsets and text tables from packed
 * resources, driving table-based menu pages with word-wrapped text, and drawing a four-letter name
 * entry and striped panels. Every byte-level read or write goes through the shared cursor readPos
 * over either saveData or a resource array, so each serializer sets readPos before it starts. Menu
 * pages are rows of cellMap with matching action rows in menuActions. enterPage sets up the
 * selection state that isSelectPressed and drawPageMenu then read each frame.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game
extends GameCanvas
implements Runnable {

    public static int cameraX = 0;
    public static int cameraY = 0;

    public static boolean paused = false;

    public static boolean[] flags = new boolean[28];

    public static ByteArrayInputStream[] soundStreams = null;
    public static Player musicPlayer = null;

    public static String[] mediaTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

    public static final short[] frameDelays = new short[]{0, 0, 434, 0, 434, 0, 434};

    public static final short[] gridSizes;

    public static final byte[] layerIndex;

    public static int keyState;

    public static short speed;

    public static Actor cameraSprite;

    public static Actor buttonSprite;

    public static boolean[] unlocked;

    public static short[] pageX;

    public static short[] pageY;

    private static byte phase;

    /**
     * Save buffer. Bytes 0 to 12 are a header that is stored and restored as raw bytes. The name
     * and score table starts at 13 and the level snapshot at 151. syncRecords always writes the
     * first 1151 bytes.
     */
    public static final byte[] saveData;
    public static InputStream resourceStream;

    public static byte[] levelBytes;

    public static int levelCount;

    public static int[] tileIndices;

    public static boolean exitRequested;

    public static boolean dirty;

    public static int phase2;

    public static long elapsedTime;

    public static long elapsedMillis2;

    public static short idleCounter;

    public static byte delay;

    public static int coins;

    public static short keyPending;

    private static int dirX;

    public static int[] cmdArgs;

    public static final byte[][] animTable;

    public static int activeActors;

    public static boolean[] actionDone;

    public static boolean[] actionFlags;

    public static Image[] images;

    public static short[] fontOffsetsB;

    public static short enemyCount;

    public static short selectedSlot;

    public static int focusPos;

    public static int lastEventStep;

    public static int barSize;

    public static byte activeIndex;

    public static Sprite cursor;

    public static Actor[] actors2;

    public static byte ammo2;

    public static Actor player;

    public static Actor buttonMiddle;

    public static Actor bonusActor;

    public static int textCursorY;

    public static long elapsedMillis;

    public static long playStartMillis;

    public static short[] hitCounts;

    public static short[] backupXs;

    public static short ammoCount;

    public static short checksum;

    public static byte comboTimer;

    public static final short[] frameTable;

    /**
     * Shared cursor for readInt, readString and the write helpers, over whichever array is being
     * parsed.
     */
    public static int readPos;

    /**
     * Menu page table. In a page row, index 0 is the title text index, entries 1 to length-3 are
     * item text indices and the last two are footer label indices. Bit 128 on an item hides it and
     * makes it unselectable.
     */
    public static int[][] cellMap;

    /**
     * Action codes parallel to cellMap, passed to handleAction for the highlighted item or for
     * either footer slot.
     */
    public static byte[][] menuActions;

    public static int[] currentPage;

    /**
     * Count of visible items on the current page. Zero turns the up and down keys into text
     * scrolling.
     */
    public static int hpLimit;

    /**
     * 1-based position of the highlighted item within currentPage.
     */
    public static int bonusCount;

    /**
     * Index of the current page in cellMap.
     */
    public static int accumulator;

    /**
     * Page index that was current before the last enterPage call.
     */
    public static int delayTicks;

    /**
     * Number of wrapped lines held in lines, which is also the next free slot for wrapText.
     */
    public static int flashCounter;

    /**
     * Index of the first wrapped line drawn, used for scrolling.
     */
    public static int charIndex;

    private static String[] lines;

    private static byte[][][] textGrid;

    private static byte[][] texts;

    private static char[] nameChars;

    private static int nameCursor;

    private static String message;

    public static String[] messages;

    public static long[] playerScores;

    public static byte[] rankOrder;

    public static byte subState;

    private static int fieldHeight;

    public static boolean exitRequested2;

    // Reads a little-endian 32-bit value at readPos and advances past it.
    public static final int readInt(byte[] data) {
        // Each byte is masked with 255 so that a negative Java byte does not sign-extend over the
        // higher bytes.
        int value = data[readPos] & 255 | (data[readPos + 1] & 255) << 8 | (data[readPos + 2] & 255) << 16 | (data[readPos + 3] & 255) << 24;
        readPos += 4;
        return value;
    }

    // Only the low 32 bits are stored, as two little-endian shorts.
    private static final void writeLong(long value) {
        Game.writeShort((int)(value & 65535));
        Game.writeShort((int)(value >> 16 & 65535));
    }

    private static final void writeShort(int value) {
        // The low byte goes first, the same little-endian order that readInt and the load path
        // expect.
        Game.saveData[readPos++] = (byte)(value & 255);
        Game.saveData[readPos++] = (byte)(value >> 8 & 255);
    }

    // Length-prefixed byte block.
    private static final void writeBytes(byte[] data) {
        // readString reads this length back as a signed byte, so a block round-trips only if it is
        // at most 127 bytes long.
        Game.saveData[readPos++] = (byte)data.length;
        System.arraycopy(data, 0, Game.saveData, readPos, data.length);
        readPos += data.length;
    }

    private static final String readString() {
        // A length byte, then that many bytes decoded with the platform default charset.
        String text = new String(Game.saveData, readPos + 1, Game.saveData[readPos]);
        readPos += (Game.saveData)[readPos] + 1;
        return text;
    }

    // Writes or reads the single record of the "DF" record store.
    private static final void syncRecords(boolean save, boolean verify) {
        // Offset 13 skips header bytes 0 to 12, which travel with the raw buffer without being
        // parsed.
        readPos = 13;
        RecordStore store = null;
        try {
            // Opening with create set to true makes an empty store on first run, and the
            // enumeration then has no element.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("DF", true)).enumerateRecords(null, null, false);
            if (save) {
                Game.writeBytes(message.getBytes());
                Game.writeShort(checksum);
                // saveData[11] gives the number of name, score and rank entries in the table.
                for (int index = 0; index < Game.saveData[11]; ++index) {
                    Game.writeBytes(messages[index].getBytes());
                    Game.writeLong(playerScores[index]);
                    Game.saveData[readPos++] = rankOrder[index];
                }
                // The level snapshot is written only when verify is true and header byte 12 is not
                // 100. transferState also returns early when header byte 8 is non-zero.
                if (verify && Game.saveData[12] != 100) {
                    Game.transferState(save);
                }
                if (enumeration.hasNextElement()) {
                    RecordStore recordStore = store;
                    // Only the first record is used. An existing record is overwritten in place,
                    // so the store keeps a single record.
                    recordStore.setRecord(enumeration.nextRecordId(), Game.saveData, 0, 1151);
                } else {
                    store.addRecord(Game.saveData, 0, 1151);
                }
            } else if (enumeration.hasNextElement()) {
                // getRecord fills saveData from offset 0, so the header bytes come back together
                // with the table.
                store.getRecord(enumeration.nextRecordId(), Game.saveData, 0);
                int unusedStart = 0;
                message = Game.readString();
                checksum = Game.readShort(Game.saveData);
                for (int index = 0; index < Game.saveData[11]; ++index) {
                    messages[index] = Game.readString();
                    // Each score was written as two shorts, four bytes in all, so it is read back
                    // as one 32-bit int.
                    playerScores[index] = Game.readInt(Game.saveData);
                    rankOrder[index] = Game.saveData[readPos++];
                }
                if (verify && Game.saveData[12] != 100) {
                    Game.transferState(save);
                }
            } else {
                // No record exists yet, and flags[0] records that.
                flags[0] = true;
            }
            enumeration.destroy();
        }
        catch (Exception error) {
            // A failure is only printed, which can leave the buffer partly written or partly read.
            error.printStackTrace();
        }
        try {
            if (store != null) {
                // Closing sits in its own try so that it is still attempted after a failure above.
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    // Stores or restores the level state starting at offset 151 of the save buffer.
    private static final void transferState(boolean save) {
        int index;
        // A non-zero header byte 8 turns off the level snapshot in both directions.
        if (Game.saveData[8] != 0) {
            return;
        }
        readPos = 151;
        if (save) {
            Game.saveData[readPos++] = Game.saveData[10];
            Game.saveData[readPos++] = comboTimer;
            Game.writeShort(checksum);
            // One byte per visited flag, then padding to a fixed 20 bytes. The object list
            // therefore always starts at offset 175 (151 + 1 + 1 + 2 + 20), which requires
            // enemyCount to be at most 20.
            for (index = 0; index < enemyCount; ++index) {
                Game.saveData[readPos++] = (byte)(TileMap.nodeVisited[index] ? 1 : 0);
            }
            readPos += 20 - enemyCount;
            for (index = 0; index < TileMap.objects.length; ++index) {
                int slot;
                Actor actor = TileMap.objects[index];
                // An effect in effectPool tagged with this object's index takes the object's
                // place, so the effect's state is saved instead.
                for (slot = 0; slot < TileMap.effectCount; ++slot) {
                    if (TileMap.effectPool[slot] == null || TileMap.effectPool[slot].objectIndex != index) continue;
                    actor = TileMap.effectPool[slot];
                    break;
                }
                // A missing object, or one with both count and ammo at or below zero, gets a
                // single 0 byte. The restore path treats that byte as removal.
                if (actor == null || actor != null && actor.count <= 0 && actor.ammo <= 0) {
                    Game.saveData[readPos++] = 0;
                    continue;
                }
                // A present object gets a 1 byte and its count. Then comes its position for field
                // 0, one ammo byte for field 2 with id 4, or nothing more. The load path must
                // branch the same way to stay aligned.
                Game.saveData[readPos++] = 1;
                Game.writeShort(actor.count);
                if (actor.field == 0) {
                    Game.writeShort(actor.sprite.x);
                    Game.writeShort(actor.sprite.y);
                    continue;
                }
                if (actor.field != 2 || actor.id != 4) continue;
                Game.saveData[readPos++] = actor.ammo;
            }
            for (index = 0; index < hitCounts.length; ++index) {
                Game.writeShort(hitCounts[index]);
            }
            Game.writeShort(cameraX);
            Game.writeShort(cameraY);
            Game.writeShort(player.sprite.x);
            Game.writeShort(player.sprite.y);
            Game.writeShort(ammoCount);
            Game.saveData[readPos++] = activeIndex;
            // Only the low 32 bits of elapsedMillis fit here.
            Game.writeLong(elapsedMillis);
            Game.saveData[readPos++] = (byte)(actionFlags[0] ? 1 : 0);
            Game.saveData[readPos++] = (byte)(actionFlags[2] ? 1 : 0);
            Game.saveData[readPos++] = (byte)(flags[20] ? 1 : 0);
            Game.saveData[readPos++] = (byte)(flags[19] ? 1 : 0);
            Game.saveData[readPos++] = (byte)(flags[5] ? 1 : 0);
            Game.saveData[readPos++] = (byte)player.sprite.frame;
            Game.saveData[readPos++] = (byte)player.ownerId;
            Game.saveData[readPos++] = (byte)(actionFlags[1] ? 1 : 0);
            Game.saveData[readPos++] = Actor.shake;
            Game.saveData[readPos++] = Actor.selectedSlot;
            Game.saveData[readPos++] = Actor.focusSlot;
            // The active object's state is restored later as actionType, together with its
            // ownerId.
            Game.saveData[readPos++] = TileMap.objects[activeIndex].state;
            Game.saveData[readPos++] = (byte)TileMap.objects[activeIndex].ownerId;
            for (index = 0; index <= 2; ++index) {
                Game.writeShort(Actor.ammoCount[index]);
                Game.writeShort(Actor.scoreArr[index]);
            }
            Game.writeShort(Actor.killCount);
            Game.writeShort(Actor.score);
            return;
        }
        // The restore reads fields in exactly the order the save branch wrote them. Any change on
        // one side shifts every later field.
        Game.saveData[10] = Game.saveData[readPos++];
        comboTimer = Game.saveData[readPos++];
        checksum = Game.readShort(Game.saveData);
        for (index = 0; index < enemyCount; ++index) {
            TileMap.nodeVisited[index] = Game.saveData[readPos++] == 1;
        }
        readPos += 20 - enemyCount;
        if (flags[26]) {
            flags[25] = true;
        }
        // Wave state is rebuilt rather than stored. For each visited node, selectedSlot and
        // focusPos are set from that node and updateWave is called.
        for (index = 0; index < TileMap.nodeVisited.length; ++index) {
            if (!TileMap.nodeVisited[index]) continue;
            selectedSlot = (short)index;
            focusPos = TileMap.nodeWeight[selectedSlot];
            lastEventStep = -2;
            barSize = 16;
            Game.updateWave();
        }
        index = 0;
        while (index < TileMap.objects.length) {
            int slot;
            Actor actor2 = TileMap.objects[index];
            // A 0 byte means the object was gone when the snapshot was saved. trackLevelState
            // receives the object before its slot is cleared.
            if (Game.saveData[readPos++] == 0) {
                if (TileMap.objects[index] != null) {
                    Game.trackLevelState(TileMap.objects[index]);
                    TileMap.objects[index] = null;
                }
            } else {
                // An empty slot is resolved to the matching effect in effectPool, as on save.
                if (actor2 == null) {
                    for (slot = 0; slot < TileMap.effectPool.length; ++slot) {
                        if (TileMap.effectPool[slot] == null || TileMap.effectPool[slot].objectIndex != index) continue;
                        actor2 = TileMap.effectPool[slot];
                        break;
                    }
                }
                actor2.count = Game.readShort(Game.saveData);
                if (actor2.field == 0) {
                    actor2.sprite.x = Game.readShort(Game.saveData);
                    actor2.sprite.y = Game.readShort(Game.saveData);
                    actor2.update();
                } else if (actor2.field == 2 && actor2.id == 4) {
                    actor2.ammo = Game.saveData[readPos++];
                    // A depleted field-2, id-4 actor is set wandering again with lastTime reset to
                    // now.
                    if (actor2.count <= 0) {
                        actor2.finished = false;
                        actor2.wandering = true;
                        actor2.lastTime = System.currentTimeMillis();
                    }
                }
            }
            ++index;
        }
        for (index = 0; index < hitCounts.length; ++index) {
            hitCounts[index] = Game.readShort(Game.saveData);
            // backupXs is kept equal to the restored hitCounts.
            backupXs[index] = hitCounts[index];
        }
        cameraX = Game.readShort(Game.saveData);
        cameraY = Game.readShort(Game.saveData);
        // The player's coordinates are held in locals and assigned only after the updateVisible
        // loop and focusSelected have run.
        short savedX = Game.readShort(Game.saveData);
        short savedY = Game.readShort(Game.saveData);
        ammoCount = Game.readShort(Game.saveData);
        activeIndex = Game.saveData[readPos++];
        // The 32 bits stored for elapsedMillis come back sign-extended from an int.
        elapsedMillis = Game.readInt(Game.saveData);
        for (index = 0; index < TileMap.objects.length; ++index) {
            if (TileMap.objects[index] == null) continue;
            TileMap.objects[index].updateVisible();
        }
        Game.focusSelected();
        player.sprite.x = savedX;
        player.sprite.y = savedY;
        actionFlags[0] = Game.saveData[readPos++] == 1;
        actionFlags[2] = Game.saveData[readPos++] == 1;
        flags[20] = Game.saveData[readPos++] == 1;
        flags[19] = Game.saveData[readPos++] == 1;
        flags[5] = Game.saveData[readPos++] == 1;
        player.sprite.frame = Game.saveData[readPos++];
        player.ownerId = Game.saveData[readPos++];
        // An owner index whose object no longer exists is reset to -1. The later lookup
        // TileMap.objects[player.ownerId] relies on this to avoid a null object.
        if (player.ownerId != -1 && TileMap.objects[player.ownerId] == null) {
            player.ownerId = -1;
        }
        // exitRequested2 is true only for the duration of this updateActors call during a restore.
        exitRequested2 = true;
        Game.updateActors();
        exitRequested2 = false;
        actionFlags[1] = Game.saveData[readPos++] == 1;
        Actor.shake = Game.saveData[readPos++];
        Actor.selectedSlot = Game.saveData[readPos++];
        Actor.focusSlot = Game.saveData[readPos++];
        // A focusSlot of -10 means there is no aim target to restore.
        if (Actor.focusSlot != -10) {
            Game.aimAt(TileMap.objects[activeIndex]);
        }
        if (Actor.shake < 0 && actionFlags[0] && player.ownerId != -1 && TileMap.objects[player.ownerId].isReleased()) {
            Game.setAttackDir(TileMap.objects[activeIndex]);
        }
        byte actionType = Game.saveData[readPos++];
        TileMap.objects[activeIndex].ownerId = Game.saveData[readPos++];
        // Action type 12 restores the active object's done flag. A non-zero type with
        // actionFlags[1] set and actionDone[5] clear resumes checkFollow.
        if (actionType == 12) {
            TileMap.objects[activeIndex].doneFlag = true;
        }
        if (actionFlags[1] && !actionDone[5] && actionType != 0) {
            Game.checkFollow(TileMap.objects[activeIndex]);
        }
        for (index = 0; index <= 2; ++index) {
            Actor.ammoCount[index] = Game.readShort(Game.saveData);
            Actor.scoreArr[index] = Game.readShort(Game.saveData);
        }
        Actor.killCount = Game.readShort(Game.saveData);
        Actor.score = Game.readShort(Game.saveData);
    }

    private static final void saveProgress() {
        // Adds the time since playStartMillis to the running play time.
        elapsedMillis += System.currentTimeMillis() - playStartMillis;
        Game.hidePanels();
        Game.loadHud();
        // Item 2 of page 14 is made visible (bit 128 cleared) only when header byte 5 is 1 and
        // subState is 1. Otherwise it is hidden.
        if (Game.saveData[5] == 1 && subState == 1) {
            cellMap[14][2] &= -129;
        } else {
            cellMap[14][2] = cellMap[14][2] |= 128;
        }
        if (phase2 == 2) {
            flags[1] = true;
        }
        flags[22] = flags[21];
        Game.setCursor(false);
        flags[6] = true;
    }

    private static final void loadLevelData() {
        levelBytes = Game.readResource("/a.bin");
        readPos = 0;
        // /a.bin starts with a count, followed by that many 32-bit entries that go into
        // tileIndices. levelBytes stays in memory until clearLevelData.
        levelCount = Game.readShort(levelBytes);
        tileIndices = new int[levelCount];
        for (int index = 0; index < levelCount; ++index) {
            Game.tileIndices[index] = Game.readInt(levelBytes);
        }
    }

    private static final void clearLevelData() {
        levelBytes = null;
        tileIndices = null;
    }

    private static final void loadTexts(boolean withTextGrid) {
        int unusedA = 0;
        readPos = 0;
        int unusedB = 0;
        int unusedC = 0;
        try {
            short textCount;
            int index;
            byte[] bytes;
            // texts.bin holds a text count, five 32-bit block sizes, then five blocks of
            // length-prefixed strings. Header byte 2 picks the block.
            texts = new byte[textCount = Game.readShort(bytes = Game.readResource("/texts.bin"))][];
            int offsetSum = 0;
            for (index = 0; index < Game.saveData[2]; ++index) {
                offsetSum += Game.readInt(bytes);
            }
            // The cursor skips the remaining size fields and the earlier blocks. For example, with
            // header byte 2 equal to 2, two sizes are read (readPos 2 to 10), then 12 bytes of
            // unread sizes are skipped, landing at 22 plus the sizes of blocks 0 and 1.
            readPos += (5 - Game.saveData[2]) * 4 + offsetSum;
            // The text count read from the file head is applied to the chosen block.
            for (index = 0; index < textCount; ++index) {
                short length = Game.readShort(bytes);
                texts[index] = new byte[length];
                System.arraycopy(bytes, readPos, texts[index], 0, length);
                readPos += length;
            }
            if (withTextGrid) {
                int row;
                textGrid = new byte[5][3][];
                for (row = 0; row < 5; ++row) {
                    // Each grid row re-parses the header from offset 2 to find the start of its
                    // own block.
                    readPos = 2;
                    int rowOffset = 0;
                    int prev = 0;
                    while (prev < row) {
                        rowOffset += Game.readInt(bytes);
                        ++prev;
                    }
                    readPos += (5 - row) * 4 + rowOffset;
                    // String 0 of each block is read only so that it can be skipped. Strings 1 to
                    // 3 fill textGrid[row][0..2].
                    for (int col = 0; col <= 3; ++col) {
                        short length = Game.readShort(bytes);
                        if (col != 0) {
                            textGrid[row][col - 1] = new byte[length];
                            System.arraycopy(bytes, readPos, textGrid[row][col - 1], 0, length);
                        }
                        readPos += length;
                    }
                }
            }
        }
        catch (Exception error) {
            // empty catch block
        }
    }

    public static final String getText(int index) {
        return Game.bytesToString(texts[index]);
    }

    private static final String bytesToString(byte[] data) {
        char[] chars = new char[data.length];
        for (int index = 0; index < data.length; ++index) {
            chars[index] = (char)(data[index] & 255);
        }
        return String.valueOf(chars);
    }

    private static final String getLabel(int index) {
        Game.getText(index);
        // On page 0, label indices 1 to 3 come from the grid row of the highlighted entry instead
        // of texts. For example, bonusCount 2 and index 3 give textGrid[1][2].
        if (index <= 0 || index > 3 || accumulator != 0) {
            return Game.getText(index);
        }
        return Game.bytesToString(textGrid[bonusCount - 1][index - 1]);
    }

    private static final void enterPage(int page, int row) {
        // The outgoing page index is kept in delayTicks before accumulator is replaced.
        delayTicks = accumulator;
        accumulator = page;
        currentPage = cellMap[page];
        hpLimit = 0;
        bonusCount = row;
        charIndex = 0;
        flashCounter = 0;
        phase2 = 3;
        // Here &= -129 clears bit 128 and |= 128 sets it. Item 4 of page 14 shows only when header
        // byte 8 is 0, byte 5 is 1 and selectedSlot is negative.
        if (saveData[8] == 0 && saveData[5] == 1 && selectedSlot < 0) {
            cellMap[14][4] = cellMap[14][4] &= -129;
        } else {
            cellMap[14][4] = cellMap[14][4] |= 128;
        }
        if (page == 2) {
            Game.postEvent(0, true);
        } else if (page == 17) {
            Game.postEvent(3, true);
        } else if (page == 18) {
            Game.postEvent(2, true);
        }
        // Page 2's item 4 is unhidden when header byte 12 is not 100. Otherwise it keeps whatever
        // bit it already had.
        if (saveData[12] != 100) {
            cellMap[2][4] = cellMap[2][4] &= -129;
        }
        if (saveData[4] == 1 || saveData[6] == 0 || saveData[3] == -1) {
            cellMap[2][2] = cellMap[2][2] |= 128;
        } else {
            cellMap[2][2] = cellMap[2][2] &= -129;
        }
        // When the page has a title and at least one item, the starting row is moved down by one.
        if (currentPage[0] != 0 && currentPage.length - 3 > 0) {
            ++bonusCount;
        }
        // hpLimit counts the items whose bit 128 is clear.
        for (int item = 1; item <= currentPage.length - 3; ++item) {
            if ((currentPage[item] & 128) != 0) continue;
            ++hpLimit;
        }
        // flags[3] is raised when more than ten items are visible, matching the ten-row limit in
        // drawPageMenu.
        flags[3] = hpLimit > 10;
    }

    private static final boolean isSelectPressed() {
        // Up and down moves run only when some item is visible. hpLimit > 0 guarantees that the
        // do-while loops reach an item without bit 128. For example, with length 6 the items are 1
        // to 3, and moving up from 1 wraps to 3, then steps on to 2 if 3 is hidden.
        if (hpLimit > 0) {
            if ((Game.keyState & 514) != 0) {
                do {
                    if (--bonusCount <= 0) {
                        bonusCount = currentPage.length - 3;
                    }
                } while ((currentPage[bonusCount] & 128) != 0);
            } else if ((Game.keyState & 32772) != 0) {
                do {
                    if (++bonusCount > currentPage.length - 3) {
                        bonusCount = 1;
                    }
                } while ((currentPage[bonusCount] & 128) != 0);
            }
        } else if (flashCounter > (flags[1] ? 10 : 12)) {
            if (charIndex < flashCounter - (flags[1] ? 10 : 12) && (Game.keyState & 32772) != 0) {
                ++charIndex;
                flags[2] = true;
            } else if (charIndex > 0 && (Game.keyState & 514) != 0) {
                --charIndex;
                flags[2] = true;
            }
        }
        // The two footer slots at length-2 and length-1 carry their own actions, checked before
        // the highlighted item.
        if ((Game.keyState & 32) != 0) {
            return Game.handleAction(menuActions[accumulator][currentPage.length - 2]);
        }
        if ((Game.keyState & 64) != 0) {
            return Game.handleAction(menuActions[accumulator][currentPage.length - 1]);
        }
        if ((Game.keyState & 4097) != 0) {
            return Game.handleAction(menuActions[accumulator][bonusCount]);
        }
        return false;
    }

    private static final int drawWrappedLines(Graphics graphics, int y, int count) {
        int spacing = 1;
        // Lines are 9 pixels apart, or 8 when flags[1] is set.
        if (flags[1]) {
            --spacing;
        }
        for (int lineIndex = 0; lineIndex < count && charIndex + lineIndex < flashCounter; ++lineIndex) {
            Game.drawText(graphics, lines[charIndex + lineIndex], 7, y, (byte)4, 4, 162);
            y += 8 + spacing;
        }
        return y;
    }

    private static final void drawPageMenu(Graphics graphics, int y) {
        // Nothing is drawn on a frame where the input was handled or phase2 is 6.
        if (Game.isSelectPressed() || phase2 == 6) {
            return;
        }
        Game.drawScene(graphics);
        if (phase2 >= 5) {
            return;
        }
        int unusedOffset = 0;
        if (currentPage[0] != 0) {
            // The mask 127 drops the hide bit from the title index. Page 0 replaces the title with
            // the third grid string of the highlighted row.
            String title = Game.getText(currentPage[0] & 127);
            if (accumulator == 0) {
                title = Game.bytesToString(textGrid[bonusCount - 1][2]);
            }
            Game.drawText(graphics, title, 0, y, (byte)5, 1, 176);
            y += 23;
        } else if (accumulator == 2 || accumulator == 1) {
            y += 23;
        }
        int bottomPad = 0;
        int centringMargin = 0;
        int entry = 1;
        for (int item = 1; item < currentPage.length - 2 && entry <= 10; ++item) {
            int unusedItem = 0;
            // A hidden item moves y up by 12 while entry still advances, so it takes no space. For
            // example, with item 1 hidden, item 2 gets itemY = (y - 12) + (2 - 1) * 12 = y.
            if ((currentPage[item] & 128) != 0) {
                y -= 12;
                ++entry;
                continue;
            }
            int itemY = y + (entry - 1) * 12;
            if (bonusCount == entry) {
                // On pages 19 and 3, the highlighted first item is drawn as a heading at y without
                // the cursor.
                if ((accumulator == 19 || accumulator == 3) && item == 1) {
                    Game.drawText(graphics, Game.getText(currentPage[item]), 3, y, (byte)5, 1, 176);
                } else {
                    // The cursor's position includes cameraX and cameraY, placing it beside the
                    // highlighted row.
                    cursor.x = 3 + cameraX;
                    cursor.y = itemY - 3 + cameraY;
                    cursor.setAnim(accumulator == 17 ? 2 : 1, 0);
                    cursor.draw(graphics, 0);
                    Game.drawText(graphics, Game.getText(currentPage[item]), 6, itemY, (byte)5, 4, 176);
                }
            } else {
                Game.drawText(graphics, Game.getText(currentPage[item]), 6, itemY, (byte)4, 4, 176);
            }
            ++entry;
        }
        // Ten text lines fit when flags[1] is set and twelve otherwise. The arrows show when lines
        // remain above or below.
        Game.drawWrappedLines(graphics, y, flags[1] ? 10 : 12);
        Game.drawArrows(graphics, charIndex > 0, charIndex + (flags[1] ? 10 : 12) < flashCounter);
        int last = currentPage.length - 2;
        if (currentPage[last] != 0) {
            Game.drawText(graphics, Game.getLabel(currentPage[last]), 0, 199, (byte)4, 4, 176);
        }
        if (currentPage[last + 1] != 0) {
            Game.drawText(graphics, Game.getLabel(currentPage[last + 1]), 0, 199, (byte)4, 8, 176);
        }
    }

    // Splits text at spaces into lines no wider than width and appends them to lines.
    private static final void wrapText(String text, int width) {
        int unusedA = 0;
        int pos = 0;
        int unusedB = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int wordEnd;
        while (pos <= text.length() - 1) {
            // wordEnd is the next space, or the string end when no space follows.
            wordEnd = (wordEnd = text.indexOf(32, pos)) == -1 ? text.length() : wordEnd;
            // When the next word would push the current line past width, the line so far is
            // emitted and a new one starts at this word.
            if (lineWidth + Game.measureText(text.substring(pos, wordEnd), (byte)4) > width) {
                lines[flashCounter++] = text.substring(lineStart, pos);
                lineWidth = 0;
                lineStart = pos;
            }
            // The measured width includes the trailing space. For "ab cd": "ab " is added, pos
            // becomes 3, "cd" runs to the end, pos becomes 6, and the last line is substring(0,
            // 5).
            lineWidth += Game.measureText(text.substring(pos, wordEnd == text.length() ? wordEnd : wordEnd + 1), (byte)4);
            pos = wordEnd + 1;
        }
        // After the loop pos is one past the text length, so pos - 1 is the end of the text.
        lines[flashCounter++] = text.substring(lineStart, pos - 1);
    }

    // Each letter of the selected word in text 119 picks a paragraph starting at text 105.
    private static final void setMessage(int index, boolean reset) {
        String text = Game.getText(119);
        // A non-zero index counts spaces: index 2 moves to the character after the second space.
        if (index != 0) {
            int spaces = 0;
            for (int pos = 0; pos < text.length(); ++pos) {
                if (text.charAt(pos) != ' ' || ++spaces != index) continue;
                index = pos + 1;
                break;
            }
        }
        // The word runs to the next space. If none follows, end is -1 and no text is wrapped.
        int end = text.indexOf(32, index);
        charIndex = 0;
        flashCounter = 0;
        for (int ch = index; ch < end; ++ch) {
            // Each letter c selects text 105 + (c - 'a'). For example, "ac" wraps texts 105 and
            // 107 into one continuous list of lines.
            Game.wrapText(Game.getText(105 + (text.charAt(ch) - 97)), 162);
        }
        // A reset rewires page 10: item 1 shows text 0 with action 0, and item 2 shows text 2 with
        // action 19.
        if (reset) {
            cellMap[10][1] = 0;
            menuActions[10][1] = 0;
            menuActions[10][0] = 0;
            cellMap[10][2] = 2;
            menuActions[10][2] = 19;
        }
    }

    private static final void resetName() {
        message = "";
        for (int index = 0; index < 4; ++index) {
            // Builds message from exactly the four nameChars, which is the name written first by
            // syncRecords.
            message = new StringBuffer().append(message).append(String.valueOf(nameChars[index])).toString();
        }
    }

    private static final void drawNameEntry(Graphics graphics) {
        if ((Game.keyState & 32772) != 0) {
            // Letters cycle through A to Z and wrap at either end. flags[2] is raised whenever
            // input changed something.
            if (nameChars[nameCursor] > 'A') {
                char[] cArray = nameChars;
                cArray[nameCursor] = (char)(cArray[nameCursor] - 1);
            } else {
                nameChars[nameCursor] = 90;
            }
            flags[2] = true;
        } else if ((Game.keyState & 514) != 0) {
            if (nameChars[nameCursor] < 'Z') {
                char[] cArray = nameChars;
                cArray[nameCursor] = (char)(cArray[nameCursor] + 1);
            } else {
                nameChars[nameCursor] = 65;
            }
            flags[2] = true;
        }
        if ((Game.keyState & 8208) != 0) {
            // The cursor is clamped to the four letter positions 0 to 3.
            if (nameCursor < 3) {
                ++nameCursor;
            }
            flags[2] = true;
        } else if ((Game.keyState & 2056) != 0) {
            if (nameCursor > 0) {
                --nameCursor;
            }
            flags[2] = true;
        }
        int x = 68;
        // Letters are 10 pixels apart starting at x 68, and the current one is boxed in red.
        for (int letter = 0; letter < 4; ++letter) {
            Game.drawText(graphics, String.valueOf(nameChars[letter]), x, 95, (byte)4, 0, 176);
            if (nameCursor == letter) {
                graphics.setColor(0xFF0000);
                graphics.drawRect(x - 1, 94, 10, 10);
            }
            x += 10;
        }
        Game.drawArrows(graphics, true, true);
    }

    private static final void drawRoundedPanel(Graphics graphics, int x, int y, int width, int height, int borderColor, int lineColor, int fillColor, boolean filled) {
        // The clip is reset to the whole 176 by 207 screen before drawing.
        graphics.setClip(0, 0, 176, 207);
        // An odd height is raised by one so the 2-pixel stripe spacing ends evenly against the
        // bottom line.
        height = height % 2 != 0 ? ++height : height;
        if (filled) {
            graphics.setColor(fillColor);
            graphics.fillRoundRect(x, y, width, height, 8, 8);
        }
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x, y, width, height, 8, 8);
        graphics.setColor(lineColor);
        graphics.drawLine(x + 1 + 2, y + 2, x + width - 1 - 2, y + 2);
        // Horizontal lines every other row between the inset top and bottom lines give the striped
        // look.
        for (int stripe = y + 4; stripe < y + height - 2; stripe += 2) {
            graphics.drawLine(x + 1, stripe, x + width - 1, stripe);
        }
        graphics.drawLine(x + 1 + 2, y + height - 2, x + width - 1 - 2, y + height - 2);
    }

    private static final void drawArrows(Graphics graphics, boolean up, boolean down) {
        // The clip covers a bottom strip twice the arrow image height plus one pixel, enough for
        // both arrows.
        graphics.setClip(0, 207 - (Game.images[21].getHeight() << 1) - 1, 176, 207);
        if (down) {
            Game.loadImage(21);
            // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, and x 88 is the centre of the
            // 176-pixel-wide screen.
            graphics.drawImage(images[21], 88, 207, 33);
        }
        if (up) {
            Game.loadImage(22);
            // The up arrow sits one arrow height above the down arrow's slot.
            graphics.drawImage(images[22], 88, 206 - Game.images[21].getHeight(), 33);
        }
    }
}
