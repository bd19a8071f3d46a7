/*
 * Runs a script-driven menu system on a 128x160 screen. For each stage it loads a binary script, a
 * language text file and image frames, then interprets the script's state blocks, key handlers and
 * a tree of drawable nodes. The constructor must run first, then loadStage phase 0 and phase 1.
 * After that, runScript consumes keys, renderScene redraws while refreshCountdown is positive, and
 * unload frees the stage. changeState moves to a state block, reads its item count, scroll axes
 * and labels, runs stage setup and loads flags. drawNode walks the node tree, marks the selected
 * item's handler for runScript, and passes leaves to drawElement and drawString.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {
    private static Random random;
    /**
     * Byte 1 of the saved record; loadVariables reads it and saveVariables writes it back
     * unchanged.
     */
    private static int dataVersion = 0;
    /**
     * renderScene draws only while this is positive and decrements it on each call, so a value of
     * n yields n redraws. loadStage sets 10, and changeState and any key press in runScript set 1.
     */
    public static int refreshCountdown;
    /**
     * Supplies the digits of the script and text file names and selects every stage-specific
     * branch. Only loadStage phase 0 sets it, and unload leaves it as it is.
     */
    public static int stageId;
    /**
     * Reused for every resource name. loadStage and loadTextFile build paths in it and readString
     * overwrites it, so its contents hold only until the next of these calls.
     */
    private static StringBuffer pathBuffer;
    /**
     * Second name buffer, so that an image path and the layout path read right after it can both
     * be kept at once.
     */
    private static StringBuffer layoutPath;
    /**
     * Whole stage script. Header fields, table offsets, node coordinates, handler headers and flag
     * table values in it are little-endian.
     */
    private static byte[] scriptData;
    /**
     * Language text file for the current stage. copyText finds entries through its offset table,
     * and loadTextFile sizes textBuffer from it.
     */
    private static byte[] textData;
    /**
     * Read cursor for nextDataByte. It is used while loading frames and while walking block
     * headers, patch tables and node trees.
     */
    private static int bytePos;
    private static int codePos;
    /**
     * Start of the table of 16-bit offsets to item templates, taken from header bytes 4-5.
     */
    private static int templateTableOffset;
    /**
     * Start of the element area that resetElementData copies into elementData.
     */
    private static int elementDataOffset;
    /**
     * Font table of 6-byte records. It lies directly after the element area and so also marks the
     * end of that area.
     */
    private static int fontTableOffset;
    /**
     * Start of the current state's block. It is -1 when the state id is past the state table, and
     * then renderScene and syncFlags do nothing.
     */
    private static int blockOffset;
    private static int textTableOffset;
    /**
     * Writable copy of the script's element area. It begins with a 16-bit offset for each element
     * id. applyPatches changes it per menu item until resetElementData restores it.
     */
    private static byte[] elementData;
    /**
     * Two text ids stored as bytes and read back masked, so each id is 0 to 255.
     */
    private static byte[] labelTextIds = new byte[2];
    /**
     * Cursor indexes from rangeStart up to but not including rangeEnd have a y entry in the second
     * scroll axis table, which runScript uses to keep the selected item in view.
     */
    private static int rangeStart;
    private static int rangeEnd;
    /**
     * Output buffer for copyText, sized from text header bytes 6-7. copyText writes a terminating
     * 0 after the text, so a text needs one spare char.
     */
    private static char[] textBuffer;
    public static Graphics graphics;
    /**
     * The images of each frame: one for a plain image, or one per layout record when cut from a
     * sheet. For fonts the image index is the style.
     */
    private static Image[][] frames;
    /**
     * Raw info file of each frame, null when the frame has none. It holds 4- or 6-byte records
     * that start with width, height, source x and source y, or a glyph map for fonts.
     */
    private static byte[][] frameInfo;
    private static byte[] recordSizes;
    /**
     * 128 chars of scratch space. formatInt writes digits here and the wrap code in drawElement
     * gathers the current line here, so digits must be copied out before the next wrap.
     */
    public static char[] scratchChars;
    /**
     * Message texts in copyText's format: an entry count, then for each entry a 16-bit
     * little-endian length and the chars. Only index 0 is allocated, and copyText reaches it
     * through text id 255.
     */
    private static byte[][] messageBuffers;
    /**
     * Length of each wrapped line of the current multi-line text. Bit 16 marks a line ended by a
     * backslash; drawing drops that line's last char.
     */
    private static int[] lineLengths;
    /**
     * Identifies the text whose line breaks are cached: the element offset shifted by 16, the text
     * id shifted by 8, and the entry index. -1, set by changeState, forces a new wrap.
     */
    private static int cacheKey;
    private static int lineCount;
    /**
     * First text line shown. The scroll code keeps it at 0 or above and stops stepping forward
     * once the last line is visible.
     */
    private static int scrollPos;
    /**
     * Lines moved per scroll key press; 0 is treated as 1 wherever it is used.
     */
    private static int scrollStep;
    /**
     * Number of lines that fit the text element's height, set when the text is wrapped.
     */
    private static int visibleLines;
    /**
     * Characters of the current text drawn so far. 65535 means all of them. 0 starts a gradual
     * reveal that handler 33 grows by 2 per call.
     */
    private static int revealLimit;
    /**
     * Character count of the multi-line text drawn last, set by drawElement.
     */
    private static int totalChars;
    /**
     * Persistent values, 256 ints saved by saveVariables. Index 0 holds the language choice (-1
     * until chosen), 70 the unlocked level count, 71 the unlock bit mask, and 80 onward stored
     * times per level in milliseconds.
     */
    public static int[] variables;
    /**
     * Per-state values read by handlers, patches and text placeholders, cleared on every state
     * change. From the scroll position, 251 is set when scrolling back is possible, 252 when
     * scrolling forward is, and 250 when either is.
     */
    public static int[] flags;
    /**
     * For each flag: the low 6 bits give the value range used by the step commands, bit 7 makes
     * steps wrap instead of clamp, and bit 6 makes the flag mirror a persistent variable.
     */
    private static byte[] flagTypes;
    /**
     * Index of the selected menu item among the state's selectable items, counted in drawing
     * order.
     */
    private static int cursorIndex;
    /**
     * Selectable items in the state, read from the state block. With 0, every selectable node
     * claims the handlers in turn, so the last one drawn keeps them, and keys 4 and 8 move the
     * second scroll axis.
     */
    private static int itemCount;
    /**
     * True while drawNode draws the selected item's template. Highlight elements then replace
     * normal ones and the template's patches are applied.
     */
    private static boolean selectionActive;
    /**
     * Script offset of the selected item's 4-byte handler header. It stays -1 after a state change
     * until a render has run.
     */
    private static int handlerOffset;
    /**
     * State that handler commands 2 and 3 return to, saved by commands 0 and 1.
     */
    private static int previousState;
    /**
     * Current state of the stage script; -1 between loadStage phase 0 and phase 1.
     */
    public static int stateId;
    /**
     * Two scroll axes of five ints each: position, offset read from the table, maximum, view
     * height and table offset. Axis 0 shifts node x and axis 1 node y. A maximum of -1 means the
     * axis has no table.
     */
    private static int[] scrollState = new int[10];
    /**
     * Rectangle of the node being drawn in drawNode: 0 to 3 hold x, y, width and height after
     * offsets, and 4 to 7 a copy made by the most recent container node. Every recursion level
     * shares this array.
     */
    private static int[] nodeRect = new int[8];
    /**
     * Translucent rectangles use drawRGB only while this is set. Stage 1 sets it at the same time
     * as it allocates pixelBuffer.
     */
    private static boolean alphaEnabled;
    /**
     * 128x20 image holding the title drawn by drawTitleBar, which drawProgressBar shows.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Height of the drawn title, 0 until drawTitleBar first draws it. While it is 0,
     * drawProgressBar skips the title image.
     */
    private static int titleHeight;
    /**
     * 20480 ints, one per pixel of the 128x160 screen, filled with a rectangle's colour for alpha
     * blending.
     */
    private static int[] pixelBuffer;
    // Accented characters 192..223: base glyph and accent mark offset pairs
    private static byte[] accentTable = {65, 24, 65, 30, 65, 18, 65, 12, 65, 6, 0, 0, 0, 0, -57, 0, 69, 24, 69, 30, 69, 18, 69, 6, 73, 24, 73, 30, 73, 18, 73, 6, 0, 0, -47, 0, 79, 24, 79, 30, 79, 18, 79, 12, 79, 6, 0, 0, 0, 0, 85, 24, 85, 30, 85, 18, 85, 6, 0, 0, 0, 0, -33, 0};
    /**
     * Slide animation step. Handlers move it one unit per call toward 0, or past -4 when leaving.
     * Drawing scales it by 25 pixels or by a quarter of the carousel spacing.
     */
    private static int slideOffset;
    /**
     * Set when variables changed without being saved yet. They are written by unload on stage 3
     * and by changeState on leaving stage 3 state 2.
     */
    private static boolean savePending;
    /**
     * For each row of stage 1 state 14, the bit number that isBitSet tests to decide whether the
     * row is open.
     */
    private static int[] rowUnlockBits;
    /**
     * Screen x and y of the bottom-left of the node that hook 7 marked; hook 8 starts the scroll
     * bar track there.
     */
    private static int[] scrollBarPos;
    /**
     * Value of listStart at the last fillList, which is the list index shown in the first row.
     */
    private static int windowStart;
    /**
     * Total entries of the list filled last.
     */
    private static int listTotal;
    /**
     * Either entryIds or secondaryIds, chosen by variables[107] in startList.
     */
    private static int[] activeList;
    private static int listSize;
    private static int listStart;
    /**
     * Ids added by addEntry, at most 20. fillList and action 9 look them up in
     * ResourceStore.entryData.
     */
    public static int[] entryIds;
    public static int[] secondaryIds;
    public static int entryCount;
    public static int secondaryCount;

    /**
     * Must run before any stage is loaded, since it creates the name buffers and the persistent
     * variables that the other methods use.
     */
    public GameScreen() {
        random = new Random();
        pathBuffer = new StringBuffer(32);
        layoutPath = new StringBuffer(32);
        // The title back buffer is created once here and kept across stages.
        backGraphics = (backBuffer = Image.createImage(128, 20)).getGraphics();
        variables = new int[256];

        for(int index = 0; index < 256; ++index) {
            variables[index] = 0;
        }

        // Defaults are written before loadVariables so they remain in effect if reading the saved
        // record fails first. -1 in variables[0] means no language chosen yet; getLanguage and
        // loadTextFile treat it as 0.
        variables[0] = -1;
        variables[1] = 1;
        variables[2] = 1;
        variables[8] = 1;
        loadVariables();
    }

    /**
     * Phase 0 allocates the per-stage arrays and loads the script, text and frame images. Phase 1
     * needs them: it sizes elementData from the script and enters the first state. Any failure,
     * including running out of memory, is reported only through ResourceStore.errorFlag.
     */
    public static void loadStage(int stage, int phase, int requestedState) {
        try {
            switch(phase) {
            case 0:
                // stateId is -1 until phase 1, so changeState's exit actions, which test the
                // previous state, match nothing on first entry.
                stageId = stage;
                stateId = -1;
                // Per-stage buffers are allocated before any loading, so copyText and the setup
                // code in phase 1 can use them; unload drops them again.
                scratchChars = new char[128];
                lineLengths = new int[150];
                flags = new int[256];
                flagTypes = new byte[256];
                messageBuffers = new byte[1][1024];
                alphaEnabled = false;
                pathBuffer.setLength(0);
                // The two zeros become the stage digits: stage 3 gives /menu03.bin.
                pathBuffer.insert(0, "/menu00.bin");
                pathBuffer.setCharAt(5, (char)(48 + stageId / 10));
                pathBuffer.setCharAt(6, (char)(48 + stageId % 10));
                scriptData = ResourceStore.loadResource(pathBuffer.toString());
                // Text loading needs stageId and variables[0], and both are set by now.
                loadTextFile();
                // Header bytes 12-13 give the frame list: a count byte, then for each frame three
                // zero-terminated paths for the image, the layout and the info file.
                bytePos = scriptData[12] & 255 | (scriptData[13] & 255) << 8;
                int frameCount;
                frames = new Image[frameCount = nextDataByte()][];
                frameInfo = new byte[frameCount][];
                recordSizes = new byte[frameCount];

                for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
                    int width = -1;
                    int height = -1;
                    readString(pathBuffer);
                    readString(layoutPath);
                    // An empty image path leaves the frame without images, with width and height
                    // still -1.
                    if(pathBuffer.length() > 0) {
                        if(layoutPath.length() > 0) {
                            byte[] imageData = ResourceStore.loadResource(pathBuffer.toString());
                            byte[] layoutData;
                            // Layout bytes 4-5 give the record size and an 8-byte header comes
                            // before the records. A 408-byte layout with 100-byte records yields
                            // (408 - 8) / 100 = 4 sub-images.
                            int layoutRecordSize = (layoutData = ResourceStore.loadResource(layoutPath.toString()))[4] & 255 | (layoutData[5] & 255) << 8;
                            int subCount = (layoutData.length - 8) / layoutRecordSize;
                            frames[frameIndex] = new Image[subCount];

                            for(int subIndex = 0; subIndex < subCount; ++subIndex) {
                                frames[frameIndex][subIndex] = ResourceStore.extractImage(imageData, layoutData, imageData.length, subIndex);
                            }

                            // A collection after each sheet frees the loaded buffers before the
                            // next frame is read.
                            System.gc();
                        } else {
                            frames[frameIndex] = new Image[1];
                            frames[frameIndex][0] = ResourceStore.loadImage(pathBuffer.toString());
                        }

                        // The first image's size is what the 4-byte record test below checks
                        // against.
                        width = frames[frameIndex][0].getWidth();
                        height = frames[frameIndex][0].getHeight();
                    }

                    readString(pathBuffer);
                    if(pathBuffer.length() > 0) {
                        frameInfo[frameIndex] = ResourceStore.loadResource(pathBuffer.toString());
                        byte[] info = frameInfo[frameIndex];
                        int length = info.length;
                        int quads = length / 4;
                        int sixes = length / 6;
                        int recordSize;
                        // Records are either 4 or 6 bytes; when both fit, check whether 4-byte records stay inside the image
                        if(quads << 2 == length && sixes * 6 == length) {
                            boolean fitsFrame = true;

                            for(int record = 0; record < length / 4; ++record) {
                                int recordWidth = info[record << 2] & 255;
                                int recordHeight = info[(record << 2) + 1] & 255;
                                int recordX = info[(record << 2) + 2] & 255;
                                int recordY = info[(record << 2) + 3] & 255;
                                if(recordWidth <= 0 || recordHeight <= 0 || recordX + recordWidth > width || recordY + recordHeight > height) {
                                    fitsFrame = false;
                                    break;
                                }
                            }

                            if(!fitsFrame) {
                                recordSize = 6;
                            } else {
                                recordSize = 4;
                            }
                        } else if(quads << 2 != length && sixes * 6 == length) {
                            recordSize = 6;
                        } else {
                            recordSize = 4;
                        }

                        // Record stride per frame, used by frameRecordHeight, drawClippedFrame and
                        // elementWidth to index records.
                        recordSizes[frameIndex] = (byte)recordSize;
                    }
                }

                System.gc();
                return;
            case 1:
                // Sized to the script's element area (header bytes 8-9 minus 6-7), the same span
                // resetElementData copies.
                elementData = new byte[(scriptData[8] & 255 | (scriptData[9] & 255) << 8) - (scriptData[6] & 255 | (scriptData[7] & 255) << 8)];
                int initialState;
                // setupStage returns requestedState unchanged except on stage 3, where it returns 0. A
                // negative result selects the default state in header byte 16.
                if((initialState = setupStage(stageId, requestedState)) < 0) {
                    initialState = scriptData[16] & 255;
                }

                // changeState reads the state table and fills flags, so it can run only after
                // elementData and the per-stage arrays exist.
                changeState(initialState);
                refreshCountdown = 10;
                System.gc();
                break;
            default:
                break;
            }
        } catch (Exception exception) {
            ResourceStore.errorFlag = 1;
        } catch (OutOfMemoryError error) {
            ResourceStore.errorFlag = 1;
        } catch (Error error) {
            ResourceStore.errorFlag = 1;
        }

    }

    private static void loadTextFile() {
        pathBuffer.setLength(0);
        switch(variables[0]) {
        case -1:
        case 0:
            pathBuffer.insert(0, "/menu00_en.txb");
            break;
        case 1:
            pathBuffer.insert(0, "/menu00_fr.txb");
            break;
        case 2:
            pathBuffer.insert(0, "/menu00_it.txb");
            break;
        case 3:
            pathBuffer.insert(0, "/menu00_de.txb");
            break;
        case 4:
            pathBuffer.insert(0, "/menu00_es.txb");
            break;
        default:
            break;
        }

        // Characters 5 and 6 take the stage digits, as in the script name.
        pathBuffer.setCharAt(5, (char)(48 + stageId / 10));
        pathBuffer.setCharAt(6, (char)(48 + stageId % 10));
        // The text table starts 2 bytes past the value of header byte 2; its entries are 16-bit
        // offsets per text id.
        textTableOffset = ((textData = ResourceStore.loadResource(pathBuffer.toString()))[2] & 255) + 2;
        textBuffer = new char[textData[6] & 255 | (textData[7] & 255) << 8];
    }

    /**
     * Frees what loadStage allocated. The stage switch runs first because drawTitleBar still reads
     * the script, text and fonts. The back buffer, titleHeight and variables outlive the stage.
     */
    public static void unload() {
        if(scriptData != null) {
            switch(stageId) {
                case 1:
                    // With force false this draws only while titleHeight is 0, so an existing bar is
                    // kept.
                    drawTitleBar(0, 1, false);
                    rowUnlockBits = null;
                    break;
                case 2:
                    drawTitleBar(0, 0, false);
                    break;
                case 3:
                    drawTitleBar(0, 0, false);
                    // A save deferred by tryUnlock or by a new best time is written on leaving
                    // stage 3.
                    if(savePending) {
                        saveVariables();
                        savePending = false;
                    }
                    break;
                case 4:
                    drawTitleBar(0, 0, false);
                    break;
                default:
                    break;
            }

            scrollBarPos = null;
        }

        if(frames != null) {
            // Sub-images and frame entries are set to null one by one before the arrays
            // themselves.
            for(int frameIndex = 0; frameIndex < frames.length; ++frameIndex) {
                if(frames[frameIndex] != null) {
                    for(int subIndex = 0; subIndex < frames[frameIndex].length; ++subIndex) {
                        frames[frameIndex][subIndex] = null;
                    }
                }

                frames[frameIndex] = null;
                frameInfo[frameIndex] = null;
            }
        }

        frames = null;
        frameInfo = null;
        recordSizes = null;
        scriptData = null;
        textData = null;
        textBuffer = null;
        elementData = null;
        scratchChars = null;
        lineLengths = null;
        flags = null;
        flagTypes = null;
        messageBuffers = null;
        pixelBuffer = null;
        System.gc();
    }

    /**
     * Handles one call's keys. The key bits are cut to a single highest-priority bit, then offered
     * to the selected item's handler, to cursor movement and to scrolling, in that order, each
     * taking the keys it uses. Returns the keys left over, with bit 64 always cleared.
     */
    public static int runScript(int keys) {
        random.nextInt();
        // Key 16 is treated as key 64, the confirm key the built-in handlers test.
        if((keys & 16) != 0) {
            keys = (keys | 64) & ~16;
        }

        // Keep only the highest priority key
        if((keys & 64) != 0) {
            keys = 64;
        } else if((keys & 32) != 0) {
            keys = 32;
        } else if((keys & 4) != 0) {
            keys = 4;
        } else if((keys & 8) != 0) {
            keys = 8;
        } else if((keys & 1) != 0) {
            keys = 1;
        } else if((keys & 2) != 0) {
            keys = 2;
        }

        int pending = keys;
        int result;
        finish: {
            // drawNode sets handlerOffset when it draws the selected menu item, and changeState
            // resets it to -1. After a state change, keys only reach scrolling until the next
            // render.
            if(handlerOffset > 0) {
                codePos = handlerOffset;
                boolean runAction = false;
                int actionId = 0;
                int nextState = -1;
                int handledKeys = 0;
                // Handler header, 32-bit little-endian: four 6-bit signed cursor steps in the low
                // 24 bits and the built-in handler id in the top 8 bits.
                int header = scriptData[codePos] & 255 | (scriptData[codePos + 1] & 255) << 8 | (scriptData[codePos + 2] & 255) << 16 | (scriptData[codePos + 3] & 255) << 24;
                codePos += 4;
                int handlerId = header >>> 24;

                // The count byte gives the handler bytes that follow. Each entry is an opcode and
                // an operand, plus a condition flag and an alternative operand when opcode bit 7
                // is set, plus a variable index for commands 7 to 9. Example: count 7 holds one
                // conditional entry (4 bytes) and one command 7 entry (3 bytes).
                for(int remaining = nextCodeByte(); remaining > 0; remaining -= 2) {
                    int opcode = nextCodeByte();
                    int operand = nextCodeByte();
                    int extra = 0;
                    if((opcode & 128) != 0) {
                        int condition = nextCodeByte();
                        extra = nextCodeByte();
                        remaining -= 2;
                        // A zero condition flag switches to the alternative operand.
                        if(flags[condition] == 0) {
                            operand = extra;
                        }
                    }

                    int command = opcode & 15;
                    // Bits 4-6 of the opcode name the key bit that triggers the entry, so 0 means
                    // key 1 and 6 means key 64.
                    int keyBit = opcode >> 4 & 7;
                    if(command == 7 || command == 9 || command == 8) {
                        extra = nextCodeByte();
                        --remaining;
                    }

                    if((pending & 1 << keyBit) != 0) {
                        switch(command) {
                        // Commands 0 and 2 first store mirrored flags into variables. They then
                        // fall through to 1, which goes to the operand state and remembers the
                        // current one, and to 3, which returns to previousState.
                        case 0:
                            syncFlags(true);
                        case 1:
                            previousState = stateId;
                            nextState = operand;
                            break;
                        case 2:
                            syncFlags(true);
                        case 3:
                            nextState = previousState;
                            break;
                        case 4:
                            // Steps up within the flag's range. With range 5, value 4 becomes 0
                            // when bit 7 asks for wrapping, or stays 4 when it clamps.
                            ++flags[operand];
                            if(flags[operand] >= (flagTypes[operand] & 63)) {
                                if((flagTypes[operand] & 128) == 0) {
                                    flags[operand] = (flagTypes[operand] & 63) - 1;
                                } else {
                                    flags[operand] -= flagTypes[operand] & 63;
                                }
                            }
                            break;
                        case 5:
                            // Steps down. Below 0 the value clamps to 0 or wraps to range minus 1.
                            --flags[operand];
                            if(flags[operand] < 0) {
                                if((flagTypes[operand] & 128) == 0) {
                                    flags[operand] = 0;
                                } else {
                                    flags[operand] = (flagTypes[operand] & 63) - 1;
                                }
                            }
                            break;
                        case 6:
                            // The action runs only after any state change below, with flags
                            // already stored.
                            runAction = true;
                            actionId = operand;
                            syncFlags(true);
                            break;
                        case 7:
                        case 8:
                        case 9:
                            // Commands 7, 8 and 9 all write the operand into the persistent
                            // variable named by the extra byte.
                            variables[extra] = operand;
                            break;
                        default:
                            break;
                        }

                        // Every matched entry consumes its key, even when its command does
                        // nothing.
                        handledKeys |= 1 << keyBit;
                    }
                }

                // 255 means the handler has no built-in code. Other ids run fixed code for the
                // stage and may withhold keys from cursor movement through keysLeft.
                if(handlerId != 255) {
                    int keysLeft = pending;
                    // Handlers 31 and 32 toggle sound and vibration in stages 1, 3 and 4 on keys 1
                    // or 2. They read the values that the step commands just wrote to flags 0 and
                    // 1.
                    if(stageId == 1 || stageId == 3 || stageId == 4) {
                        switch(handlerId) {
                            case 31:
                                if((keysLeft & 3) != 0) {
                                    variables[1] = flags[0];
                                    ResourceStore.setSoundEnabled(flags[0] != 0);
                                    if(flags[0] != 0) {
                                        // In stage 1 with music available, the music restarts;
                                        // otherwise a sound plays as feedback.
                                        if(stageId == 1 && ResourceStore.hasMusic()) {
                                            ResourceStore.stopMusic();
                                            ResourceStore.playMusic();
                                        } else {
                                            ResourceStore.playSound(1);
                                        }
                                    } else {
                                        ResourceStore.stopMusic();
                                    }
                                }
                                break;
                            case 32:
                                if((keysLeft & 3) != 0) {
                                    variables[2] = flags[1];
                                    // Vibration takes the new setting and gives a 500 ms pulse
                                    // when it turns on.
                                    if((ResourceStore.vibration = variables[2]) != 0) {
                                        ResourceStore.vibrate(500);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    switch(stageId) {
                    case 1:
                        switch(handlerId) {
                        case 10:
                            // Handler 10: confirming an unlocked level shows state 13; locked
                            // levels ignore the key.
                            if((keysLeft & 64) != 0 && isLevelUnlocked(cursorIndex)) {
                                changeState(13);
                            }
                            break;
                        case 11:
                            // Handler 11: confirming an open row starts play in mode 6, with the
                            // puzzle from variables[6] and the mode from variables[7].
                            if((keysLeft & 64) != 0 && isBitSet(rowUnlockBits[cursorIndex])) {
                                ResourceStore.returnMode = -1;
                                ResourceStore.mode = variables[7];
                                ResourceStore.optionEnabled = variables[8] == 1;
                                ResourceStore.selectPuzzle(variables[6], false);
                                ResourceStore.startMode = 0;
                                ResourceStore.setMode(6);
                            }
                            break;
                        case 36:
                            if((keysLeft & 64) != 0) {
                                // ResourceStore.infoTexts holds 256 bytes per language. Status 1 copies the
                                // message into messageBuffers[0] and shows state 16; status 2 goes
                                // to state 17.
                                int textBase = 256 * getLanguage();
                                switch(ResourceStore.infoTexts[textBase]) {
                                case 1:
                                    ResourceStore.fillMessage(messageBuffers[0], textBase);
                                    changeState(16);
                                    break;
                                case 2:
                                    changeState(17);
                                    break;
                                default:
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                        }

                        // Under these handlers a positive slide offset is reset to 0 at once.
                        switch(handlerId) {
                        case 10:
                        case 11:
                        case 12:
                        case 31:
                        case 32:
                        case 34:
                        case 36:
                            if(slideOffset > 0) {
                                slideOffset = 0;
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    case 3:
                        switch(handlerId) {
                            // Handler 2, the item carousel. slideOffset eases by one per call and
                            // input is taken only at rest. Key 1 selects the previous item and
                            // starts at -4, key 2 the next at +4, wrapping over the flags[120]
                            // items listed from flags[121]. With 3 items and item 0, key 1 selects
                            // item 2.
                            case 2:
                                if(slideOffset > 0) {
                                    --slideOffset;
                                } else if(slideOffset < 0) {
                                    ++slideOffset;
                                }

                                if((keysLeft & 3) != 0 && slideOffset == 0) {
                                    int item = flags[118];
                                    if((keysLeft & 1) != 0) {
                                        if(--item < 0) {
                                            item = flags[120] - 1;
                                        }

                                        slideOffset = -4;
                                    } else {
                                        ++item;
                                        if(item > flags[120] - 1) {
                                            item = 0;
                                        }

                                        slideOffset = 4;
                                    }

                                    flags[118] = item;
                                    // flags[119] holds the selected item's 1-based id, used by
                                    // text and by action 3.
                                    flags[119] = flags[item + 121];
                                }
                                break;
                            case 33:
                                // While sliding, up and down are withheld. With variables[115]
                                // set, the panel slides out from -1 and the screen is left once
                                // the offset passes -4, four calls later; otherwise it slides in
                                // toward 0. At rest, two more characters are revealed per call
                                // until revealLimit reaches totalChars.
                                if(slideOffset != 0) {
                                    keysLeft &= ~12;
                                    if(variables[115] > 0) {
                                        if(--slideOffset < -4) {
                                            variables[115] = 0;
                                            ResourceStore.setMode(8);
                                            ResourceStore.displayMode = 2;
                                        }
                                    } else {
                                        ++slideOffset;
                                    }
                                } else if(revealLimit < totalChars) {
                                    revealLimit += 2;
                                }
                                break;
                            case 36:
                                // Handler 36: at the top row key 4, and at the bottom row key 8,
                                // scroll the list window by one entry.
                                if((keysLeft & 4) != 0 && cursorIndex == 0 && windowStart > 0) {
                                    scrollList(-1);
                                }

                                if((keysLeft & 8) != 0 && windowStart + cursorIndex < listTotal && cursorIndex == itemCount - 1) {
                                    scrollList(1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch(handlerId) {
                            case 33:
                                // Same slide and reveal as stage 3 handler 33, but without setting
                                // displayMode on exit.
                                if(slideOffset != 0) {
                                    keysLeft &= ~12;
                                    if(variables[115] > 0) {
                                        if(--slideOffset < -4) {
                                            variables[115] = 0;
                                            ResourceStore.setMode(8);
                                        }
                                    } else {
                                        ++slideOffset;
                                    }
                                } else if(revealLimit < totalChars) {
                                    revealLimit += 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                    }

                    // Keys that a built-in handler withheld no longer reach cursor movement.
                    pending = keysLeft;
                }

                pending &= ~handledKeys;
                // The state change comes after the built-in handlers, so those still see the old
                // state's flags.
                if(nextState >= 0) {
                    changeState(nextState);
                }

                // Actions end at the done label. Paths that break confirm instead reach the two
                // lines after the stage switch, which start the slide-out (variables[115] set to
                // 1, slideOffset -1) that handler 33 completes.
                if(runAction) {
                    done: {
                        confirm: switch(stageId) {
                        case 1:
                            switch(actionId) {
                            case 0:
                                break;
                            case 1:
                                ResourceStore.setState(6);
                                break done;
                            case 2:
                                ResourceStore.startMode = 1;
                                ResourceStore.level = ResourceStore.saveBuffer[0];
                                break;
                            case 3:
                                ResourceStore.openInfoLink(256 * getLanguage());
                                break done;
                            default:
                                break done;
                            }

                            // Shared start path for actions 0 and 2. Action 2 starts from
                            // the saved level in saveBuffer[0] with startMode 1; the others start from the level in
                            // variables[6].
                            ResourceStore.resumeState = -1;
                            ResourceStore.returnMode = -1;
                            ResourceStore.mode = variables[7];
                            ResourceStore.optionEnabled = variables[8] == 1;
                            if(actionId != 2) {
                                if(ResourceStore.mode == 1) {
                                    ResourceStore.selectPuzzle(variables[6], false);
                                } else {
                                    ResourceStore.level = variables[6];
                                }

                                ResourceStore.startMode = 0;
                            }

                            ResourceStore.setMode(6);
                            break done;
                        // Stage 2 action 0 leaves for mode 1 and applies the saved sound and
                        // vibration settings.
                        case 2:
                            switch(actionId) {
                            case 0:
                                ResourceStore.setMode(1);
                                ResourceStore.setSoundEnabled(variables[1] != 0);
                                ResourceStore.vibration = variables[2];
                                break;
                            default:
                                break;
                            }
                            break done;
                        case 3:
                            switch(actionId) {
                            case 0:
                                ResourceStore.setMode(8);
                                break done;
                            case 1:
                                ResourceStore.setMode(4);
                                break done;
                            case 2:
                                break;
                            case 3:
                                // The carousel's 1-based id becomes a 0-based item choice, with
                                // actionPending set for the game to act on.
                                ResourceStore.chosenItem = flags[119] - 1;
                                ResourceStore.actionPending = true;
                                break;
                            case 5:
                                // Action 5 shows the list from its first entry; action 7 keeps the
                                // current window.
                                listStart = 0;
                                startList();
                                break done;
                            case 7:
                                startList();
                                break done;
                            case 9: {
                                // Action 9 opens the pages of the selected list entry, and only
                                // while the first list is shown.
                                int entryId = activeList[cursorIndex + listStart];
                                if(variables[107] == 0) {
                                    int entry;
                                    if((entry = ResourceStore.findEntry(entryId)) >= 0) {
                                        variables[112] = entry;
                                        // Entry bytes 2 and 3 give the text id and index of the
                                        // first page. The page count is the number of 2-byte pairs
                                        // before a zero byte, starting at offset 4: bytes
                                        // 5,1,7,2,0 there give 2 pages.
                                        variables[100] = ResourceStore.entryData[entry + 2];
                                        variables[101] = ResourceStore.entryData[entry + 3];
                                        variables[111] = 0;
                                        int pages = 0;
                                        int pos = entry + 4;
                                        while(ResourceStore.entryData[pos] != 0) {
                                            pos += 2;
                                            ++pages;
                                        }

                                        variables[113] = pages;
                                        // The left label becomes text 42 while more pages follow
                                        // and text 2 on the last page; the right label stays text
                                        // 3.
                                        changeState(12);
                                        if(variables[111] + 1 < pages) {
                                            setLabels(42, 3);
                                        } else {
                                            setLabels(2, 3);
                                        }
                                    }
                                }
                                break done;
                            }
                            case 11:
                                // Next page: the text index advances with the page number, and
                                // past the last page the list comes back.
                                ++variables[111];
                                if(variables[111] < variables[113]) {
                                    ++variables[101];
                                    changeState(12);
                                    if(variables[111] + 1 < variables[113]) {
                                        setLabels(42, 3);
                                        break done;
                                    }

                                    setLabels(2, 3);
                                    break done;
                                }

                                startList();
                                break done;
                            case 12:
                                // Previous page, or back to the list from the first page.
                                if(variables[111] > 0) {
                                    --variables[111];
                                    --variables[101];
                                    changeState(12);
                                    setLabels(42, 3);
                                    break done;
                                }

                                startList();
                                break done;
                            case 13:
                                // Action 13, only at rest: the first press reveals the whole text.
                                // The next clears variables[114] and either slides out when
                                // variables[105] is 0 or leaves at once.
                                if(slideOffset == 0) {
                                    if(revealLimit < totalChars) {
                                        revealLimit = 65535;
                                    } else {
                                        variables[114] = 0;
                                        if(variables[105] == 0) {
                                            break confirm;
                                        }

                                        ResourceStore.setMode(8);
                                        ResourceStore.displayMode = 2;
                                    }
                                }
                                break done;
                            default:
                                break done;
                            }

                            // Reveal the whole text first, leave on the next press
                            if(revealLimit < totalChars) {
                                revealLimit = 65535;
                                break done;
                            }

                            // Once the text is revealed, stage 3 leaves for mode 8. With
                            // variables[103] at 1 (set by states 8 and 9) the recorded state is
                            // entered again, and only a pending item action sets exitRequested and
                            // displayMode 2; otherwise displayMode becomes 2.
                            ResourceStore.setMode(8);
                            if(variables[103] == 1) {
                                changeState(variables[104]);
                                if(ResourceStore.actionPending) {
                                    ResourceStore.exitRequested = true;
                                    ResourceStore.displayMode = 2;
                                }
                                break done;
                            }

                            ResourceStore.displayMode = 2;
                            break done;
                        case 4:
                            switch(actionId) {
                            case 0:
                                // Actions 0 and 1 leave for mode 8 or mode 4 with no state to
                                // resume.
                                ResourceStore.resumeState = -1;
                                ResourceStore.setMode(8);
                                break;
                            case 1:
                                ResourceStore.resumeState = -1;
                                ResourceStore.setMode(4);
                                break;
                            case 2:
                                // Action 2 restarts the level; action 3 starts one in mode 1.
                                ResourceStore.restartLevel();
                                ResourceStore.setMode(8);
                                break;
                            case 3:
                                ResourceStore.startLevel();
                                ResourceStore.mode = 1;
                                ResourceStore.setMode(8);
                                break;
                            case 4:
                                ResourceStore.resumeState = -1;
                                // A solved puzzle at level 24 of its variant goes back to level 0
                                // and shows state 3 instead of saving. Otherwise a solved puzzle
                                // raises the level by one before the save.
                                if(ResourceStore.getPuzzleLevel(ResourceStore.puzzleVariant) >= 24 && ResourceStore.isComplete()) {
                                    ResourceStore.setPuzzleLevel(ResourceStore.puzzleVariant, 0);
                                    changeState(3);
                                    break;
                                }

                                if(ResourceStore.isComplete()) {
                                    ResourceStore.setPuzzleLevel(ResourceStore.puzzleVariant, ResourceStore.getPuzzleLevel(ResourceStore.puzzleVariant) + 1);
                                }

                                ResourceStore.saveProgress();
                                ResourceStore.setMode(8);
                                break;
                            // Action 5 saves progress unchanged; action 6 resets the variant's
                            // level and progress to 0 before saving.
                            case 5:
                                ResourceStore.resumeState = -1;
                                ResourceStore.saveProgress();
                                ResourceStore.setMode(8);
                                break;
                            case 6:
                                ResourceStore.setPuzzleLevel(ResourceStore.puzzleVariant, 0);
                                ResourceStore.setProgress(0);
                                ResourceStore.saveProgress();
                                ResourceStore.mode = 1;
                                ResourceStore.setMode(8);
                                break;
                            case 13:
                                if(slideOffset == 0) {
                                    if(revealLimit >= totalChars) {
                                        break confirm;
                                    }

                                    revealLimit = 65535;
                                }
                                break;
                            default:
                                break;
                            }
                            break done;
                        default:
                            break done;
                        }

                        variables[115] = 1;
                        slideOffset = -1;
                    }

                    // After an action, cursor movement and scrolling are skipped for this call.
                    result = pending;
                    break finish;
                }

                int previousCursor = cursorIndex;
                if(itemCount != 0) {
                    // Cursor steps per direction are packed as 6-bit signed fields in the header
                    if((pending & 1) != 0) {
                        // Key 1 uses header bits 12-17, key 2 bits 18-23, key 4 bits 0-5 and key 8
                        // bits 6-11. A field of 63 steps by -1 and a field of 1 by +1. The cursor
                        // is not clamped here, so the steps must keep it between 0 and itemCount -
                        // 1.
                        cursorIndex += header << 14 >> 26;
                        pending ^= 1;
                    }

                    if((pending & 2) != 0) {
                        cursorIndex += header << 8 >> 26;
                        pending ^= 2;
                    }

                    if((pending & 4) != 0) {
                        cursorIndex += header << 26 >> 26;
                        pending ^= 4;
                    }

                    if((pending & 8) != 0) {
                        cursorIndex += header << 20 >> 26;
                        pending ^= 8;
                    }

                    // flags[247] set to 1 marks that the list code below has already set the
                    // scroll arrow flags, so the generic axis code leaves them alone.
                    flags[247] = 0;
                    int newCursor = cursorIndex;
                    switch(stageId) {
                    case 1:
                        switch(stateId) {
                        // In the stage 1 level grid and row list, the left label is text 2 for an
                        // open entry and text 3 for a locked one.
                        case 12:
                            if(isLevelUnlocked(newCursor)) {
                                setLabels(2, 11);
                            } else {
                                setLabels(3, 11);
                            }
                            break;
                        case 14:
                            if(isBitSet(rowUnlockBits[newCursor])) {
                                setLabels(2, 11);
                            } else {
                                setLabels(3, 11);
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    case 3:
                        switch(stateId) {
                        case 11: {
                            // At the end of the list, a move past listTotal is undone.
                            if(windowStart + itemCount >= listTotal && windowStart + newCursor >= listTotal) {
                                newCursor = previousCursor;
                            }

                            // Rows per page are itemCount minus the axis maximum. Scrolling back
                            // is possible unless both the list window and the axis are at their
                            // start; scrolling forward unless both are at their end.
                            int rowsPerPage = itemCount - scrollState[7];
                            int scrollRow = scrollState[5];
                            int filledRows = itemCount;
                            if(listTotal < itemCount) {
                                filledRows = listTotal;
                            }

                            flags[250] = 0;
                            if(windowStart == 0 && scrollRow == 0) {
                                flags[251] = 0;
                                flags[248] = 2;
                            } else {
                                flags[251] = 1;
                                flags[248] = 0;
                                flags[250] = 1;
                            }

                            if(windowStart + itemCount >= listTotal && scrollRow + rowsPerPage >= filledRows) {
                                flags[252] = 0;
                                flags[249] = 3;
                            } else {
                                flags[252] = 1;
                                flags[249] = 1;
                                flags[250] = 1;
                            }

                            flags[247] = 1;
                            break;
                        }
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }

                    cursorIndex = newCursor;
                    // With axis 1 active and the cursor inside the table range, the axis steps
                    // until the selected item's y from the table lies within the view. Example:
                    // item y 90, view top 40, view height 40: the axis advances while 90 > top +
                    // 40, so until the top reaches 50 or the maximum.
                    if(scrollState[7] > 0 && cursorIndex >= rangeStart && cursorIndex < rangeEnd) {
                        int itemY = scriptData[scrollState[9] + (cursorIndex - rangeStart << 1)] & 255 | (scriptData[scrollState[9] + (cursorIndex - rangeStart << 1) + 1] & 255) << 8;

                        while(itemY < scrollState[6] && scrollState[5] > 0) {
                            --scrollState[5];
                            scrollState[6] = scriptData[scrollState[9] + (scrollState[5] << 1)] & 255 | (scriptData[scrollState[9] + (scrollState[5] << 1) + 1] & 255) << 8;
                        }

                        while(itemY > scrollState[6] + scrollState[8] && scrollState[5] < scrollState[7]) {
                            ++scrollState[5];
                            scrollState[6] = scriptData[scrollState[9] + (scrollState[5] << 1)] & 255 | (scriptData[scrollState[9] + (scrollState[5] << 1) + 1] & 255) << 8;
                        }

                        // The arrow flags follow the axis position unless the list code set them.
                        if(flags[247] == 0) {
                            flags[250] = 0;
                            if(scrollState[5] <= 0) {
                                flags[251] = 0;
                                flags[248] = 2;
                            } else {
                                flags[251] = 1;
                                flags[248] = 0;
                                flags[250] = 1;
                            }

                            if(scrollState[5] >= scrollState[7]) {
                                flags[252] = 0;
                                flags[249] = 3;
                            } else {
                                flags[252] = 1;
                                flags[249] = 1;
                                flags[250] = 1;
                            }
                        }
                    }
                }
            }

            // With no axis-1 table (maximum below 0), keys 4 and 8 scroll text lines by
            // scrollStep. Key 8 moves only while lines remain below the view, and key 4 clamps at
            // 0.
            if(scrollState[7] < 0 && (pending & 12) != 0) {
                if(scrollStep == 0) {
                    scrollStep = 1;
                }

                if((pending & 4) != 0) {
                    scrollPos -= scrollStep;
                    pending ^= 4;
                }

                if((pending & 8) != 0) {
                    if(scrollPos + visibleLines < lineCount) {
                        scrollPos += scrollStep;
                    }

                    pending ^= 8;
                }

                flags[250] = 0;
                if(scrollPos <= 0) {
                    scrollPos = 0;
                    flags[251] = 0;
                    flags[248] = 2;
                } else {
                    flags[251] = 1;
                    flags[248] = 0;
                    flags[250] = 1;
                }

                if(scrollPos + visibleLines < lineCount) {
                    flags[252] = 1;
                    flags[249] = 1;
                    flags[250] = 1;
                } else {
                    flags[252] = 0;
                    flags[249] = 3;
                }
            }

            // Axis 0 takes keys 1 and 2. Axis 1 takes keys 4 and 8 only when the state has no
            // selectable items, since otherwise those keys move the cursor.
            result = updateScroll(pending, 1, 0);
            if(itemCount == 0) {
                result = updateScroll(result, 4, 5);
            }
        }

        // Any key press, handled or not, schedules one redraw.
        if(keys != 0) {
            refreshCountdown = 1;
        }

        return result & ~64;
    }

    /**
     * Redraws the current state when refreshCountdown is positive. It reads the bottom bar
     * settings from the state block header and skips the flag table, range bytes and both scroll
     * sections that changeState parsed. It then draws the node tree that follows, and the bottom
     * bar over it.
     */
    public static void renderScene(Graphics target) {
        graphics = target;
        if(refreshCountdown > 0) {
            --refreshCountdown;
            if(blockOffset >= 0) {
                bytePos = blockOffset;
                // Block bytes: 0 label font, 1 label style, 2-3 label texts (read by changeState),
                // 4 bar background element, 5 label margins, 6 item count, 7 flag table size.
                int labelFont = nextDataByte();
                int labelStyle = nextDataByte();
                nextDataByte();
                nextDataByte();
                int backgroundId = nextDataByte();
                int labelMargin = nextDataByte();
                nextDataByte();
                int skip = nextDataByte();
                // The +2 passes rangeStart and rangeEnd, which follow the flag table.
                bytePos = bytePos + skip + 2;
                // Each scroll section is a size byte followed by that many bytes, matching
                // changeState's parse.
                skip = nextDataByte();
                bytePos += skip;
                skip = nextDataByte();
                bytePos += skip;
                // Element data starts unpatched on every redraw.
                resetElementData();
                // Node indexes start at 0 so that drawNode's item count lines up with cursorIndex.
                drawNode(0, 0, 0, 0, false);
                drawBottomBar(labelFont, labelStyle, backgroundId, labelMargin);
            }
        }
    }

    /**
     * Draws an optional background element across the screen bottom, then the two label texts over
     * it. margin holds the horizontal inset in its low 4 bits and the extra bottom gap in its high
     * 4 bits: 0x23 puts the left label at x 3 with its bottom at 160 - 2 - 2 = 156. A backgroundId
     * of 255 draws no background.
     */
    public static void drawBottomBar(int font, int style, int backgroundId, int margin) {
        if(backgroundId != 255) {
            // Element data is refreshed again because drawNode may have left patches in it.
            resetElementData();
            int element;
            // Element ids index a table of 16-bit offsets at the start of elementData.
            int height = elementHeight(element = elementData[backgroundId << 1] & 255 | (elementData[(backgroundId << 1) + 1] & 255) << 8);
            System.out.println(height);
            // The element gets the full 128-pixel width and its own height, placed against the
            // screen bottom.
            drawElement(element, true, 0, 160 - height, 128, height, 0);
        }

        // Element drawing leaves a narrower clip, so the full screen is restored first.
        graphics.setClip(0, 0, 128, 160);
        int leftLength = copyText(textBuffer, 0, labelTextIds[0] & 255, 0);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT in the Graphics anchor bits.
        drawString(margin & 15, 160 - (margin >> 4) - 2, font, textBuffer, 0, leftLength, style, 36);
        int rightLength = copyText(textBuffer, 0, labelTextIds[1] & 255, 0);
        drawString(128 - (margin & 15), 160 - (margin >> 4) - 2, font, textBuffer, 0, rightLength, style, 40);
    }

    /**
     * Draws one entry of a text centred on x 64 with font 0 and style 0. Anchor 1 is HCENTER, and
     * with no TOP or BOTTOM bit y is the top of the line.
     */
    public static void drawText(Graphics target, int y, int textId, int index) {
        graphics = target;
        int length = copyText(textBuffer, 0, textId, index);
        drawString(64, y, 0, textBuffer, 0, length, 0, 1);
    }

    /**
     * Reads a zero-terminated string at bytePos into buffer and leaves bytePos after the
     * terminator. An immediate 0 gives an empty string, which loadStage treats as no file.
     */
    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);
        int length = 0;

        char ch;
        while((ch = (char)nextDataByte()) != 0) {
            buffer.insert(length, ch);
            ++length;
        }

        return buffer.toString();
    }

    /**
     * codePos walks handler and state headers, while bytePos walks the frame list and node tree;
     * they are independent cursors into scriptData.
     */
    private static int nextCodeByte() {
        int value = scriptData[codePos] & 255;
        ++codePos;
        return value;
    }

    /**
     * Same as nextCodeByte, but advancing bytePos.
     */
    private static int nextDataByte() {
        int value = scriptData[bytePos] & 255;
        ++bytePos;
        return value;
    }

    /**
     * Size of a frame's first image; only valid for frames that loaded images.
     */
    private static int frameWidth(int frame) {
        return frames[frame][0].getWidth();
    }

    private static int frameHeight(int frame) {
        return frames[frame][0].getHeight();
    }

    /**
     * Draws one sub-image, adding TOP to the caller's horizontal anchor bit.
     */
    private static void drawFrameImage(int x, int y, int frame, int index, int anchor) {
        graphics.drawImage(frames[frame][index], x, y, Graphics.TOP | anchor);
    }

    /**
     * The second byte of a record is its height; the record index is scaled by the frame's stride.
     */
    private static int frameRecordHeight(int frame, int index) {
        return frameInfo[frame][recordSizes[frame] * index + 1] & 255;
    }

    /**
     * Frame records start with width, height, source x and source y. The sheet is drawn shifted so
     * only that region shows, and clipRect narrows the caller's clip rather than replacing it.
     * An anchor of 1 (centered) shifts x left by half the width.
     */
    private static void drawClippedFrame(int x, int y, int frame, int index, int image, int anchor) {
        byte[] info = frameInfo[frame];
        int record = recordSizes[frame] * index;
        if(anchor == 1) {
            x -= (info[record] & 255) / 2;
        }

        graphics.clipRect(x, y, info[record] & 255, info[record + 1] & 255);
        graphics.drawImage(frames[frame][image], x - (info[record + 2] & 255), y - (info[record + 3] & 255), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies entry index of a text into target at offset and returns its length. Text ids below
     * 254 go through the text table; 254 and up select messageBuffers, 255 being
     * messageBuffers[0]. A text holds a count byte, then per entry a 16-bit little-endian size and
     * its chars. An index at or past the count copies nothing and returns 0.
     */
    public static int copyText(char[] target, int offset, int textId, int index) {
        byte[] source;
        int pos;
        if(textId >= 254) {
            source = messageBuffers[1 - (textId - 254)];
            pos = 0;
        } else {
            source = textData;
            pos = textData[textTableOffset + (textId << 1)] & 255 | (textData[textTableOffset + (textId << 1) + 1] & 255) << 8;
        }

        int length = 0;
        int count = source[pos] & 255;
        ++pos;
        int entry = 0;

        while(entry < count) {
            int size = source[pos] & 255 | (source[pos + 1] & 255) << 8;
            pos += 2;
            if(entry != index) {
                pos += size;
                ++entry;
                continue;
            }

            // Placeholders take 3 bytes: '{', a type byte, and a reference stored plus 1. Example:
            // '{', 1, 6 inserts flags[5] in decimal; any other type inserts entry 5 of
            // messageBuffers[0].
            int consumed = 0;
            while(consumed < size) {
                // '{' starts a placeholder: type 1 inserts a flag value, otherwise a nested text
                if(source[pos] == 123) {
                    int reference = source[pos + 2] - 1 & 255;
                    int inserted;
                    if(source[pos + 1] == 1) {
                        // formatInt with 10 positions and no leading zeros puts the decimal digits
                        // into scratchChars.
                        inserted = formatInt(flags[reference], 10, 0);

                        for(int digit = 0; digit < inserted; ++digit) {
                            target[offset++] = scratchChars[digit];
                        }
                    } else {
                        inserted = copyText(target, offset, 255, reference);
                        offset += inserted;
                    }

                    length += inserted;
                    // The entry size counts placeholder bytes, so 3 are consumed per placeholder.
                    pos += 2;
                    consumed += 2;
                } else {
                    // Each byte maps directly to a char from 0 to 255.
                    target[offset++] = (char)(source[pos] & 255);
                    ++length;
                }

                ++consumed;
                ++pos;
            }

            // The terminating 0 goes past the text, so target needs one char of room beyond the
            // result.
            target[offset] = 0;
            break;
        }

        return length;
    }

    /**
     * Font records are 6 bytes at fontTableOffset: frame index, two line heights, signed spacing,
     * signed line gap and one more byte. The font frame's info holds a 256-entry char-to-glyph map
     * (255 = missing), followed by 6-byte glyphs from offset 256, width first. Missing chars take
     * the width of the glyph mapped for code 101.
     */
    private static int measureWidth(int font, char[] chars, int offset, int count) {
        byte spacing = scriptData[fontTableOffset + font * 6 + 3];
        byte[] info = frameInfo[scriptData[fontTableOffset + font * 6] & 255];
        int width = 0;

        for(; count > 0; --count) {
            int code;
            // Codes 192 to 252 are measured as their base letter from accentTable. The & 31 makes
            // codes from 224 reuse the entries that start at 192.
            if((code = chars[offset] & 255) >= 192 && code <= 252) {
                code = accentTable[(code - 192 & 31) << 1] & 255;
            }

            if((info[code] & 255) != 255) {
                width += info[(info[code] & 255) * 6 + 256] + spacing;
            } else {
                width += info[(info[101] & 255) * 6 + 256] + spacing;
            }

            ++offset;
        }

        return width;
    }

    /**
     * Draws count chars from chars[offset] using a font record from the script. Anchor bit 8
     * right-aligns and bit 1 centres by the measured width. Bit 32 treats y as the line's bottom
     * by subtracting the ascent; otherwise x and y are the left and top. Each glyph replaces the
     * clip, so the caller's clip is lost afterwards.
     */
    public static void drawString(int x, int y, int font, char[] chars, int offset, int count, int style, int anchor) {
        int ascent = scriptData[fontTableOffset + font * 6 + 2] & 255;
        byte spacing = scriptData[fontTableOffset + font * 6 + 3];
        // Font byte 5 set to 255 marks a single style, so every style maps to image 0.
        if((scriptData[fontTableOffset + font * 6 + 5] & 255) == 255) {
            style = 0;
        }

        Image image = frames[scriptData[fontTableOffset + font * 6] & 255][style];
        byte[] info;
        // A font frame without an info file draws nothing.
        if((info = frameInfo[scriptData[fontTableOffset + font * 6] & 255]) != null) {
            if((anchor & 9) != 0) {
                int width = measureWidth(font, chars, offset, count);
                if((anchor & 8) != 0) {
                    x -= width;
                } else {
                    x -= width >> 1;
                }
            }

            if((anchor & 32) != 0) {
                y -= ascent;
            }

            int infoLength = info.length;
            int baseline = y + ascent;
            int index = offset;

            for(; count > 0; --count) {
                byte accent = 0;
                int code;
                if((code = chars[index] & 255) >= 192 && code <= 252) {
                    int entry = (code - 192 & 31) << 1;
                    accent = accentTable[entry + 1];
                    code = accentTable[entry] & 255;
                }

                if((info[code] & 255) != 255) {
                    int glyph = (info[code] & 255) * 6 + 256;
                    // Glyph bytes: 0 width, 1 height, 2-3 source x and y in the image, 4 signed
                    // left bearing, 5 signed rise above the baseline.
                    graphics.setClip(x - info[glyph + 4], baseline - info[glyph + 5], info[glyph], info[glyph + 1]);
                    graphics.drawImage(image, x - info[glyph + 4] - (info[glyph + 2] & 255), baseline - info[glyph + 5] - (info[glyph + 3] & 255), Graphics.TOP | Graphics.LEFT);
                    if(accent > 0) {
                        // Accent marks are stored at the end of the glyph table
                        int mark = infoLength - accent;
                        // The mark is centred over the glyph: for a 7-pixel glyph and a 3-pixel
                        // mark it starts 2 pixels right of the glyph's left edge.
                        graphics.setClip(x - info[glyph + 4] + (info[glyph] - info[mark]) / 2, baseline - info[mark + 5], info[mark], info[mark + 1]);
                        graphics.drawImage(image, x - info[glyph + 4] + (info[glyph] - info[mark]) / 2 - (info[mark + 2] & 255), baseline - info[mark + 5] - (info[mark + 3] & 255), Graphics.TOP | Graphics.LEFT);
                    }

                    x += info[glyph] + spacing;
                } else {
                    // Missing glyphs draw nothing but advance by the width of code 101's glyph,
                    // the same width measureWidth counts.
                    x += info[(info[101] & 255) * 6 + 256] + spacing;
                }

                ++index;
            }
        }
    }

    /**
     * Writes value in decimal into scratchChars and returns the char count. digits sets how many
     * positions are examined, dropping higher digits. Zeros before the first nonzero digit are
     * skipped unless leading is nonzero, and the last position always prints. Examples: 42 with 4
     * digits gives 42, or 0042 with leading 1; 0 gives 0; -7 gives -7.
     */
    public static int formatInt(int value, int digits, int leading) {
        int length = 0;
        if(value < 0) {
            scratchChars[0] = '-';
            value = -value;
            length = 1;
        }

        int divisor = 1;

        // divisor becomes 10 to the power digits - 1, e.g. 1000 for 4 digits.
        for(int position = digits - 1; position > 0; --position) {
            divisor *= 10;
        }

        for(int position = digits; position > 0; --position) {
            int digit = value / divisor % 10;
            if(position == 1 || leading != 0 || digit != 0) {
                scratchChars[length] = (char)(digit + 48);
                leading = 1;
                ++length;
            }

            divisor /= 10;
        }

        return length;
    }

    /**
     * Fills the given box with a grid of stretched cells: 3x3, or a 3x1 or 1x3 strip. Cell
     * elements follow the grid's 2-byte header in row-major order. Column widths come from the
     * first row and row heights from the first column.
     */
    private static void layoutGrid(int element, int x, int y, int width, int height, int columns, int rows) {
        int[] columnWidths = new int[]{0, 0, 0};
        int[] rowHeights = new int[]{0, 0, 0};
        int[] cells = new int[9];
        element += 2;

        for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
                cells[row * 3 + column] = element;
                if(row == 0) {
                    columnWidths[column] = elementWidth(element);
                }

                if(column == 0) {
                    rowHeights[row] = elementHeight(element);
                }

                element += elementLength(element);
            }
        }

        // The first and last row/column keep their size, the middle one stretches
        int row = 0;
        int cellHeight;
        // Example with height 40 and rows 8 high: row 0 sits at 0, middle rows at 8, 16 and 24,
        // and the last row at 32, flush with the bottom. When the space left cannot hold a full
        // middle row, the middle cell shrinks to leave exactly the last row's height.
        for(int cellY = y; row < rows && cellY < y + height; cellY += cellHeight) {
            int spaceLeft = height - (cellY - y);
            if(cellY == y + rowHeights[0]) {
                row = 1;
            }

            if(row == 1 && spaceLeft <= rowHeights[2]) {
                row = 2;
                cellY = y + height - rowHeights[2];
                cellHeight = rowHeights[2];
            } else if(row == 1 && spaceLeft <= rowHeights[1] + rowHeights[2]) {
                cellHeight = spaceLeft - rowHeights[2];
            } else {
                cellHeight = rowHeights[row];
            }

            int column = 0;
            int cellWidth;
            // Columns follow the same rule across the width.
            for(int cellX = x; column < columns && cellX < x + width; cellX += cellWidth) {
                int widthLeft = width - (cellX - x);
                if(cellX == x + columnWidths[0]) {
                    column = 1;
                }

                if(column == 1 && widthLeft <= columnWidths[2]) {
                    column = 2;
                    cellX = x + width - columnWidths[2];
                    cellWidth = columnWidths[2];
                } else if(column == 1 && widthLeft <= columnWidths[1] + columnWidths[2]) {
                    cellWidth = widthLeft - columnWidths[2];
                } else {
                    cellWidth = columnWidths[column];
                }

                // Each cell is drawn stretched to its computed size.
                drawElement(cells[row * 3 + column], false, cellX, cellY, cellWidth, cellHeight, 0);
            }
        }
    }

    /**
     * Natural width of an element by type: record or image size for types 1 and 3, the first row's
     * three cells for type 4 and 10 grids, the stored width for 5, 7, 8 and 12, image width times
     * repeat count for 6, and the first cell for 11.
     */
    private static int elementWidth(int element) {
        int width = 0;
        switch(elementData[element] & 255) {
        case 1: {
            int frame = elementData[element + 2] & 255;
            int index = elementData[element + 3] & 255;
            width = frameInfo[frame][recordSizes[frame] * index] & 255;
            break;
        }
        case 3:
            width = frameWidth(elementData[element + 2] & 255);
            break;
        case 4:
        case 10:
            element += 2;

            for(int cell = 0; cell < 3; ++cell) {
                width += elementWidth(element);
                element += elementLength(element);
            }
            break;
        case 5:
            width = elementData[element + 2] & 255;
            break;
        case 6:
            width = frameWidth(elementData[element + 2] & 255) * (elementData[element + 3] & 255);
            break;
        case 7:
        case 8:
        case 12:
            width = elementData[element + 2] & 255;
            break;
        case 11:
            element += 2;
            width = elementWidth(element);
            break;
        default:
            break;
        }

        return width;
    }

    /**
     * Natural height of an element. For 3x3 grids the first cell of each row is summed, skipping
     * three cells per row; type 11 sums its three cells and type 10 takes its first cell.
     */
    private static int elementHeight(int element) {
        int height = 0;
        switch(elementData[element] & 255) {
        case 1:
            height = frameRecordHeight(elementData[element + 2] & 255, elementData[element + 3] & 255);
            break;
        case 3:
            height = frameHeight(elementData[element + 2] & 255);
            break;
        case 4:
            element += 2;

            for(int row = 0; row < 3; ++row) {
                height += elementHeight(element);

                for(int column = 0; column < 3; ++column) {
                    element += elementLength(element);
                }
            }
            break;
        case 5:
            height = elementData[element + 3] & 255;
            break;
        case 6:
            height = frameHeight(elementData[element + 2] & 255);
            break;
        case 7:
        case 8:
        case 12:
            height = elementData[element + 3] & 255;
            break;
        case 10:
            element += 2;
            height = elementHeight(element);
            break;
        case 11:
            element += 2;

            for(int row = 0; row < 3; ++row) {
                height += elementHeight(element);
                element += elementLength(element);
            }
            break;
        default:
            break;
        }

        return height;
    }

    /**
     * Draws one element into the box x, y, width, height. Byte 0 is the type and byte 1 the
     * visibility (bit 0 for rectangles, nonzero for others). align 1 anchors at the right edge, 2
     * at the centre, anything else at the left; sized false lets rectangles keep their own size.
     * The clip is set to the box first, and several types replace it.
     */
    private static void drawElement(int element, boolean sized, int x, int y, int width, int height, int align) {
        graphics.setClip(x, y, width, height);
        int anchor;
        if(align == 1) {
            x += width;
            anchor = 8;
        } else if(align == 2) {
            x += width / 2;
            anchor = 1;
        } else {
            anchor = 4;
        }

        switch(elementData[element] & 255) {
            case 1:
                if(elementData[element + 1] != 0) {
                    drawClippedFrame(x, y, elementData[element + 2] & 255, elementData[element + 3] & 255, elementData[element + 4] & 255, anchor);
                    return;
                }
                break;
            case 3:
                if(elementData[element + 1] != 0) {
                    drawFrameImage(x, y, elementData[element + 2] & 255, elementData[element + 3] & 255, anchor);
                    return;
                }
                break;
            case 4:
                if(elementData[element + 1] != 0) {
                    layoutGrid(element, x, y, width, height, 3, 3);
                    return;
                }
                break;
            case 5:
                if((elementData[element + 1] & 1) != 0) {
                    // Rectangle: byte 1 bit 0 visible, bit 2 rounded; bytes 2 and 3 own size, 4 to
                    // 6 fill RGB, 7 to 9 border RGB, 10 to 12 shadow RGB, 13 radius, 14 alpha (255
                    // opaque). 15 bytes in all, as in elementLength.
                    int radius = elementData[element + 13] & 127;
                    if(!sized) {
                        width = elementData[element + 2] & 255;
                        height = elementData[element + 3] & 255;
                    }

                    graphics.setClip(0, 0, 128, 160);
                    // High bit of the radius byte enables the shadow
                    if(elementData[element + 13] < 0) {
                        graphics.setColor(elementData[element + 10] & 255, elementData[element + 11] & 255, elementData[element + 12] & 255);
                        if((elementData[element + 1] & 4) == 0) {
                            // The shadow is offset one pixel right and down.
                            graphics.fillRect(x + 1, y + 1, width, height);
                        } else {
                            graphics.fillRoundRect(x + 1, y + 1, width, height, radius, radius);
                        }
                    }

                    // The translucent fill builds ARGB pixels from alpha byte 14 and the fill
                    // colour and blends them with drawRGB, with no border. width * height must be
                    // at most the 20480 entries of pixelBuffer.
                    if(alphaEnabled && (elementData[element + 14] & 255) != 255) {
                        for(int pixel = 0; pixel < width * height; ++pixel) {
                            pixelBuffer[pixel] = (elementData[element + 14] & 255) << 24 | (elementData[element + 4] & 255) << 16 | (elementData[element + 5] & 255) << 8 | elementData[element + 6] & 255;
                        }
                        graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
                        break;
                    }

                    graphics.setColor(elementData[element + 4] & 255, elementData[element + 5] & 255, elementData[element + 6] & 255);
                    if((elementData[element + 1] & 4) == 0) {
                        graphics.fillRect(x, y, width, height);
                        graphics.setColor(elementData[element + 7] & 255, elementData[element + 8] & 255, elementData[element + 9] & 255);
                        // The border is drawn one pixel inside the fill's right and bottom edges.
                        graphics.drawRect(x, y, width - 1, height - 1);
                        return;
                    }

                    graphics.fillRoundRect(x, y, width, height, radius, radius);
                    graphics.setColor(elementData[element + 7] & 255, elementData[element + 8] & 255, elementData[element + 9] & 255);
                    graphics.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
                    return;
                }
                break;
            case 6:
                if(elementData[element + 1] != 0) {
                    int value;
                    // Type 6 is a bar of repeated images. A big-endian value in bytes 5-8 that is
                    // below the maximum in byte 4 shortens the clip in proportion: value 3,
                    // maximum 6, width 60 shows 30 pixels. Byte 3 copies of sub-image byte 9 are
                    // drawn side by side.
                    if((value = (elementData[element + 5] & 255) << 24 | (elementData[element + 6] & 255) << 16 | (elementData[element + 7] & 255) << 8 | elementData[element + 8] & 255) < elementData[element + 4]) {
                        width = value * width / elementData[element + 4];
                    }

                    graphics.setClip(x, y, width, height);

                    for(int repeat = elementData[element + 3] & 255; repeat > 0; --repeat) {
                        drawFrameImage(x, y, elementData[element + 2] & 255, elementData[element + 9] & 255, anchor);
                        x += frameWidth(elementData[element + 2] & 255);
                    }
                }
                break;
            case 7:
                if(elementData[element + 1] != 0) {
                    // Type 7 is a single line of text: bytes 4-5 text id and entry, 6 font, 7
                    // style. The 16 adds the TOP anchor bit.
                    int length = copyText(textBuffer, 0, elementData[element + 4] & 255, elementData[element + 5] & 255);
                    drawString(x, y, elementData[element + 6] & 255, textBuffer, 0, length, elementData[element + 7] & 255, 16 | anchor);
                    return;
                }
                break;
            case 8:
                if(elementData[element + 1] != 0) {
                    // Type 8 wraps text to the box width and draws the lines in view, up to
                    // revealLimit characters.
                    int length = copyText(textBuffer, 0, elementData[element + 4] & 255, elementData[element + 5] & 255);
                    // Line breaks are recomputed only when the text changes
                    if(cacheKey != (element << 16 | ((elementData[element + 4] & 255) << 8 | elementData[element + 5] & 255))) {
                        cacheKey = element << 16 | ((elementData[element + 4] & 255) << 8 | elementData[element + 5] & 255);
                        int font = elementData[element + 6] & 255;
                        // Lines that fit are the height divided by line height plus gap, e.g. 60 /
                        // (10 + 2) = 5.
                        visibleLines = height / ((scriptData[fontTableOffset + font * 6 + 1] & 255) + scriptData[fontTableOffset + font * 6 + 4]);
                        int lineStart = 0;
                        int breakAt = -1;
                        int lines = 0;
                        boolean wrap = false;

                        for(int pos = 0; pos < length; ++pos) {
                            char ch = (char)(textBuffer[pos] & 255);
                            // At a space, a backslash or the last char, the chars gathered since
                            // lineStart, without the current one, are measured. If they fit, this
                            // position is remembered as a break; otherwise the line wraps.
                            if(pos == length - 1 || ch == ' ' || ch == '\\') {
                                int lineWidth = measureWidth(font, scratchChars, 0, pos - lineStart);
                                if(pos == length - 1) {
                                    if(lineWidth >= width) {
                                        wrap = true;
                                    }
                                } else if(lineWidth < width) {
                                    breakAt = pos;
                                } else {
                                    wrap = true;
                                }
                            }

                            // A backslash always ends the line.
                            if(ch == '\\') {
                                wrap = true;
                            }

                            scratchChars[pos - lineStart] = ch;
                            if(wrap) {
                                // With no break remembered, pos steps back until the first pos -
                                // lineStart + 1 chars fit, so the break falls inside a word.
                                if(breakAt == -1) {
                                    for(; measureWidth(font, scratchChars, 0, pos - lineStart + 1) >= width; --pos) {
                                    }

                                    breakAt = pos;
                                    ch = (char)(textBuffer[pos] & 255);
                                }

                                // The line keeps its break char, and a backslash line is marked
                                // with bit 16 so that drawing drops that char. Scanning resumes
                                // after the break.
                                lineLengths[lines] = breakAt - lineStart + 1;
                                if(ch == '\\') {
                                    lineLengths[lines] |= 65536;
                                }

                                lineStart = breakAt + 1;
                                pos = breakAt;
                                ++lines;
                                breakAt = -1;
                                wrap = false;
                            }
                        }

                        // The remaining chars form the last line; lineLengths has room for 150
                        // lines.
                        if(length - lineStart > 0) {
                            lineLengths[lines] = length - lineStart;
                            ++lines;
                        }

                        lineCount = lines;
                        // The scroll arrow flags are refreshed from the new line count.
                        flags[250] = 0;
                        if(scrollPos <= 0) {
                            flags[251] = 0;
                            flags[248] = 2;
                        } else {
                            flags[251] = 1;
                            flags[248] = 0;
                            flags[250] = 1;
                        }

                        if(scrollPos + visibleLines >= lineCount) {
                            flags[252] = 0;
                            flags[249] = 3;
                        } else {
                            flags[252] = 1;
                            flags[249] = 1;
                            flags[250] = 1;
                        }
                    }

                    int firstLine = scrollPos;
                    int font = elementData[element + 6] & 255;
                    int style = elementData[element + 7] & 255;
                    int textAnchor = 16 | anchor;
                    int charPos = 0;
                    int lineY = y;
                    int lineHeight = (scriptData[fontTableOffset + font * 6 + 1] & 255) + scriptData[fontTableOffset + font * 6 + 4];
                    int shown = 0;

                    // Lines before firstLine are walked but not drawn, so charPos and shown keep
                    // counting from the start of the text.
                    for(int line = 0; line < lineCount && line < firstLine + visibleLines; ++line) {
                        int lineLength;
                        if(((lineLength = lineLengths[line]) & 65536) != 0) {
                            lineLength = (lineLength & 65535) - 1;
                        }

                        // Lines scrolled past count as revealed, so revealLimit never hides text
                        // above the first visible line.
                        if(line <= firstLine && revealLimit < charPos) {
                            revealLimit = charPos;
                        }

                        if(line >= firstLine && line < firstLine + visibleLines) {
                            // revealLimit limits how many characters are revealed so far
                            if(lineLength + shown > revealLimit) {
                                lineLength = revealLimit - shown;
                            }

                            if(lineLength >= 0) {
                                drawString(x, lineY, font, textBuffer, charPos, lineLength, style, textAnchor);
                            }

                            lineY += lineHeight;
                        }

                        // shown and charPos advance for hidden lines too, keeping revealLimit a
                        // count from the start of the text.
                        shown += lineLength;
                        charPos += lineLengths[line] & 65535;
                    }

                    // Total chars of the text; handlers compare revealLimit with it to know whether
                    // everything is revealed.
                    totalChars = charPos;
                    return;
                }
                break;
            case 10:
                if(elementData[element + 1] != 0) {
                    layoutGrid(element, x, y, width, height, 3, 1);
                    return;
                }
                break;
            case 11:
                if(elementData[element + 1] != 0) {
                    layoutGrid(element, x, y, width, height, 1, 3);
                    return;
                }
                break;
            case 12:
                if(elementData[element + 1] != 0) {
                    // Type 12 shows a number: byte 2 digits, 3 leading zeros, 4 font, 5 style, 6-9
                    // big-endian value.
                    int value = (elementData[element + 6] & 255) << 24 | (elementData[element + 7] & 255) << 16 | (elementData[element + 8] & 255) << 8 | elementData[element + 9] & 255;
                    int digits = formatInt(value, elementData[element + 2], elementData[element + 3]);
                    drawString(x, y, elementData[element + 4] & 255, scratchChars, 0, digits, elementData[element + 5] & 255, 16 | anchor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Byte size of an element including nested cells, used to step from one element to the next.
     * 3x3 grids take 2 header bytes plus nine cells, strips 2 plus three. Unknown types return 0.
     */
    private static int elementLength(int element) {
        int size = 0;
        switch(elementData[element] & 255) {
        case 1:
            size = 5;
            break;
        case 3:
            size = 4;
            break;
        case 4:
            element += 2;
            size += 2;

            for(int cell = 0; cell < 9; ++cell) {
                int cellSize = elementLength(element);
                size += cellSize;
                element += cellSize;
            }
            break;
        case 5:
            size = 15;
            break;
        case 6:
            size = 10;
            break;
        case 7:
        case 8:
            size = 9;
            break;
        case 10:
        case 11:
            element += 2;
            size += 2;

            for(int cell = 0; cell < 3; ++cell) {
                int cellSize = elementLength(element);
                size += cellSize;
                element += cellSize;
            }
            break;
        case 12:
            size = 10;
            break;
        default:
            break;
        }

        return size;
    }

    /**
     * Resets elementData from the script, undoing the patches applyPatches wrote. The lengths match
     * because elementData was sized from the same two header fields.
     */
    private static void resetElementData() {
        System.arraycopy(scriptData, elementDataOffset, elementData, 0, fontTableOffset - elementDataOffset);
    }

    /**
     * Reads a patch table at bytePos and, when apply is true, writes its bytes into elementData.
     * With apply false the table is only consumed, so bytePos ends after it either way. Each entry
     * holds an element id, an offset in the element stored minus 1, a mode, and a flag index when
     * mode bit 7 is set.
     */
    private static void applyPatches(boolean apply) {
        int count = nextDataByte();

        for(int entry = 0; entry < count; ++entry) {
            int element = nextDataByte();
            int offset = nextDataByte() + 1;
            int target = offset + (elementData[element << 1] & 255 | (elementData[(element << 1) + 1] & 255) << 8);
            int mode = nextDataByte();
            int source = 0;
            if((mode & 128) != 0) {
                source = nextDataByte();
            }

            // Mode bits 0-2 give the byte count. Bit 7 takes the bytes from the flag, highest
            // first, otherwise from the table; bit 5 ORs into the existing byte. Example: mode
            // 0x82 with flag value 0x0130 writes 0x01, then 0x30.
            for(int index = 0; index < (mode & 7); ++target) {
                int value;
                if((mode & 128) != 0) {
                    value = flags[source] >> ((mode & 7) - 1 - index << 3) & 255;
                } else {
                    value = nextDataByte();
                }

                if(apply) {
                    if((mode & 32) != 0) {
                        elementData[target] |= value;
                    } else {
                        elementData[target] = (byte)value;
                    }
                }

                ++index;
            }
        }
    }

    private static int drawNode(int index, int clipFlags, int offsetX, int offsetY, boolean active) {
        // Node bytes: a flags byte whose bits 0-1 give the kind, then x, y, width and height as
        // 16-bit little-endian values relative to the parent's child origin.
        int nodeFlags = nextDataByte();

        for(int part = 0; part < 4; ++part) {
            int value = scriptData[bytePos] & 255 | (scriptData[bytePos + 1] & 255) << 8;
            bytePos += 2;
            nodeRect[part] = value;
        }

        // Children of a scrolling container shift by both axis offsets. With an axis-1 table, a
        // node whose y falls outside 0 to view height - 1 is hidden with clipFlags 2, which its
        // children inherit.
        if((clipFlags & 1) != 0) {
            clipFlags = 0;
            nodeRect[0] -= scrollState[1];
            nodeRect[1] -= scrollState[6];
            if(scrollState[7] > 0 && (nodeRect[1] < 0 || nodeRect[1] >= scrollState[8])) {
                clipFlags = 2;
            }
        }

        nodeRect[0] += offsetX;
        nodeRect[1] += offsetY;
        int childX = nodeRect[0];
        int childY = nodeRect[1];
        int elementId;
        int childCount;
        int drawMode;
        // Kinds 0 and 1 are containers: a child count, an optional element (bit 7), an optional
        // highlight element (bit 6), a skipped byte that makes children scroll (bit 5), and bit 4
        // shifting children by axis 0 only.
        if((nodeFlags & 3) < 2) {
            int highlightId = 255;
            elementId = 255;
            childCount = nextDataByte();
            if((nodeFlags & 128) != 0) {
                elementId = nextDataByte();
            }

            if((nodeFlags & 64) != 0) {
                highlightId = nextDataByte();
            }

            // Inside the selected item's template, the highlight element replaces the normal one.
            if(selectionActive && highlightId != 255) {
                elementId = highlightId;
            }

            if((nodeFlags & 32) != 0) {
                nextDataByte();
                clipFlags = 1;
            }

            if((nodeFlags & 16) != 0) {
                childX -= scrollState[1];
            }

            // Saved into nodeRect[4..7] for hooks drawn by children, since each child overwrites
            // nodeRect[0..3].
            System.arraycopy(nodeRect, 0, nodeRect, 4, 4);
            drawMode = 0;
        } else {
            if((nodeFlags & 3) == 3) {
                // Menu item: remember where its key handlers start when it is the selected one
                int templateId = nextDataByte();
                resetElementData();
                applyPatches(true);
                if((nodeFlags & 128) != 0) {
                    // With no items, every selectable node claims the handlers and the last one
                    // drawn keeps them. handlerOffset points at the 4-byte header runScript reads;
                    // the header and the handler bytes are skipped here.
                    if(itemCount == 0 || cursorIndex == index) {
                        selectionActive = true;
                        handlerOffset = bytePos;
                    }

                    bytePos += 4;
                    int skip = nextDataByte();
                    bytePos += skip;
                    ++index;
                }

                int savedPos = bytePos;
                // Item templates are found through a 16-bit offset table at templateTableOffset. The
                // template's first byte is skipped, and its patch table is applied only to the
                // selected item.
                bytePos = scriptData[templateTableOffset + (templateId << 1)] & 255 | (scriptData[templateTableOffset + (templateId << 1) + 1] & 255) << 8;
                nextDataByte();
                applyPatches(selectionActive);
                // The template tree is drawn at the item's position, with index already past this
                // item.
                drawNode(index, clipFlags, childX, childY, selectionActive);
                selectionActive = false;
                // Patches are undone and bytePos restored, so the next sibling is read after the
                // item's own bytes.
                resetElementData();
                bytePos = savedPos;
                return index;
            }

            // Kind 2 is a leaf with an element id and a draw mode: the low 2 bits give the
            // alignment and the rest a hook number for stage-specific drawing. A mode of exactly 2
            // also draws the element unsized.
            elementId = nextDataByte();
            drawMode = nextDataByte();
            childCount = 0;
        }

        if(elementId != 255 && (clipFlags & 2) == 0) {
            int element = elementData[elementId << 1] & 255 | (elementData[(elementId << 1) + 1] & 255) << 8;
            int hook = drawMode >> 2;
            // Hook 50 clears the screen before the element, in any stage.
            if(hook == 50) {
                clearScreen(graphics);
            }

            switch(stageId) {
                case 3:
                    switch(hook) {
                        // Hook 1 draws the item carousel outward from x 64 in both directions,
                        // shifted by the slide. Spacing is 128 / count below 5 items, so 2 items
                        // sit 64 apart, and 32 otherwise; slideOffset 4 shifts by one full
                        // spacing.
                        case 1: {
                            graphics.setClip(0, 0, 128, 160);
                            int iconY = nodeRect[1] + nodeRect[3] - 5;
                            int spacing;
                            if(flags[120] < 5) {
                                spacing = 128 / flags[120];
                            } else {
                                spacing = 32;
                            }

                            int slide = slideOffset * spacing / 4;
                            int iconX = 64;
                            int item = flags[118];
                            while(iconX + slide < 158) {
                                ResourceStore.drawItemIcon(graphics, flags[item + 121] - 1, iconX + slide, iconY - 1, 33);
                                iconX += spacing;
                                ++item;
                                if(item >= flags[120]) {
                                    item = 0;
                                }
                            }

                            int leftItem = flags[118];
                            for(int leftX = 64 - spacing; leftX + slide > -30; leftX -= spacing) {
                                if(--leftItem < 0) {
                                    leftItem = flags[120] - 1;
                                }

                                ResourceStore.drawItemIcon(graphics, flags[leftItem + 121] - 1, leftX + slide, iconY - 1, 33);
                            }

                            graphics.setClip(0, 0, 128, 160);
                            // A marker from frame 2 record 4 is centred over the node, sitting on
                            // the icons' bottom line.
                            drawClippedFrame(nodeRect[0] + (nodeRect[2] >> 1), iconY - frameRecordHeight(2, 4), 2, 4, 0, 1);
                            break;
                        }
                        case 4: {
                            graphics.setClip(0, 0, 128, 160);
                            // Hook 4 draws the equipped item centred at the bottom of the last
                            // container.
                            int iconY = nodeRect[5] + nodeRect[7] - 1;
                            ResourceStore.drawItemIcon(graphics, flags[117] - 1, 64, iconY, 33);
                            break;
                        }
                        // Hooks 5 and 6 shift drawing by 25 pixels per slide step. Translation
                        // accumulates on the Graphics, so a hook 5 must be paired with a hook 6 to
                        // undo it.
                        case 5:
                            if(slideOffset != 0) {
                                graphics.translate(slideOffset * 25, 0);
                            }
                            break;
                        case 6:
                            if(slideOffset != 0) {
                                graphics.translate(-slideOffset * 25, 0);
                            }
                            break;
                        case 7:
                            // Hook 7 marks this node's bottom-left as the top of the scroll bar.
                            scrollBarPos[0] = nodeRect[0];
                            scrollBarPos[1] = nodeRect[1] + nodeRect[3];
                            break;
                        case 8: {
                            // Hook 8 draws nothing when neither direction can scroll, or when
                            // there are no text lines outside list state 11.
                            if(flags[251] == 0 && flags[252] == 0 || lineCount <= 0 && stateId != 11) {
                                break;
                            }

                            // Scroll bar between the marker from hook 7 and this element
                            graphics.setClip(0, 0, 128, 160);
                            graphics.setColor(1464161);
                            int trackHeight = nodeRect[1] - scrollBarPos[1] - 2;
                            // Track width comes from nodeRect[6], the width of the last container
                            // node.
                            graphics.fillRect(scrollBarPos[0] + 1, scrollBarPos[1] + 1, nodeRect[6] - 2, trackHeight);
                            graphics.setColor(5938327);
                            int thumbY;
                            int thumbHeight;
                            if(lineCount > 0) {
                                if(scrollStep == 0) {
                                    scrollStep = 1;
                                }

                                // Text mode: lines are rounded up to whole steps. Example: 10
                                // lines, step 3, track 60, scrollPos 3, 4 visible lines give 12
                                // rounded lines, a thumb at 15 and 20 pixels high. Once forward
                                // scrolling stops, the thumb reaches the track end.
                                int stepCount = (lineCount + scrollStep - 1) / scrollStep;
                                int roundedLines = stepCount * scrollStep;
                                thumbY = scrollPos * trackHeight / roundedLines;
                                if(flags[252] == 0) {
                                    thumbHeight = trackHeight - thumbY;
                                } else {
                                    thumbHeight = visibleLines * trackHeight / roundedLines;
                                }
                            } else {
                                // List mode: the thumb sits at window plus axis row over
                                // listTotal, with a height of 19 minus the axis maximum rows.
                                thumbY = (windowStart + scrollState[5]) * trackHeight / listTotal;
                                if(flags[252] == 0) {
                                    thumbHeight = trackHeight - thumbY;
                                } else {
                                    thumbHeight = (19 - scrollState[7]) * trackHeight / listTotal;
                                }
                            }

                            // Thumbs are at least 4 pixels high.
                            if(thumbHeight < 4) {
                                thumbHeight = 4;
                            }

                            graphics.fillRect(scrollBarPos[0] + 1, scrollBarPos[1] + 1 + thumbY, nodeRect[6] - 2, thumbHeight);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch(hook) {
                        case 5:
                            if(slideOffset != 0) {
                                graphics.translate(slideOffset * 25, 0);
                            }
                            break;
                        case 6:
                            if(slideOffset != 0) {
                                graphics.translate(-slideOffset * 25, 0);
                            }
                            break;
                        case 7:
                            scrollBarPos[0] = nodeRect[0];
                            scrollBarPos[1] = nodeRect[1] + nodeRect[3];
                            break;
                        case 8: {
                            // Stage 4 draws only the text scroll bar.
                            if(flags[251] == 0 && flags[252] == 0 || lineCount <= 0) {
                                break;
                            }

                            graphics.setClip(0, 0, 128, 160);
                            graphics.setColor(1464161);
                            int trackHeight = nodeRect[1] - scrollBarPos[1] - 2;
                            graphics.fillRect(scrollBarPos[0] + 1, scrollBarPos[1] + 1, nodeRect[6] - 2, trackHeight);
                            graphics.setColor(5938327);
                            if(scrollStep == 0) {
                                scrollStep = 1;
                            }

                            int stepCount = (lineCount + scrollStep - 1) / scrollStep;
                            int roundedLines = stepCount * scrollStep;
                            int thumbY = scrollPos * trackHeight / roundedLines;
                            int thumbHeight;
                            if(flags[252] == 0) {
                                thumbHeight = trackHeight - thumbY;
                            } else {
                                thumbHeight = visibleLines * trackHeight / roundedLines;
                            }

                            if(thumbHeight < 4) {
                                thumbHeight = 4;
                            }

                            graphics.fillRect(scrollBarPos[0] + 1, scrollBarPos[1] + 1 + thumbY, nodeRect[6] - 2, thumbHeight);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            drawElement(element, drawMode != 2, nodeRect[0], nodeRect[1], nodeRect[2], nodeRect[3], drawMode & 3);
        }

        // Children get the container's origin and this node's clip state.
        for(int child = 0; child < childCount; ++child) {
            index = drawNode(index, clipFlags, childX, childY, active);
        }

        return index;
    }

    /**
     * Walks the state's flag table at block byte 7: a length byte, then 6-byte entries of flag
     * index, type and 32-bit little-endian value. With store true, mirrored flags are copied out
     * to their variables. With store false they are loaded back and the other flags take their
     * values. flagTypes is refreshed either way, and the caller's bytePos is restored.
     */
    private static void syncFlags(boolean store) {
        if(blockOffset >= 0) {
            int savedPos = bytePos;
            bytePos = blockOffset + 7;
            // The length byte divided by 6 gives the entry count; 18 means 3 entries.
            int count = nextDataByte() / 6;

            for(int entry = 0; entry < count; ++entry) {
                int flag = nextDataByte();
                int type = nextDataByte();
                flagTypes[flag] = (byte)type;
                int value = scriptData[bytePos] & 255 | (scriptData[bytePos + 1] & 255) << 8 | (scriptData[bytePos + 2] & 255) << 16 | (scriptData[bytePos + 3] & 255) << 24;
                bytePos += 4;
                // Bit 6: the flag mirrors a persistent variable, otherwise it gets a fixed initial value
                if((type & 64) != 0) {
                    if(store) {
                        variables[value] = flags[flag];
                    } else {
                        flags[flag] = variables[value];
                    }
                } else if(!store) {
                    flags[flag] = value;
                }
            }

            bytePos = savedPos;
        }
    }

    /**
     * Text ids for the bottom left and right labels that drawBottomBar draws.
     */
    public static void setLabels(int leftTextId, int rightTextId) {
        labelTextIds[0] = (byte)leftTextId;
        labelTextIds[1] = (byte)rightTextId;
    }

    /**
     * Enters a state on the current stage. It runs exit actions keyed on the old state, resets
     * cursor, text and scroll values, reads the new block's header and scroll axes, clears flags,
     * runs stage setup and finally loads flags from the block. Setup may call changeState again;
     * the outer call then only repeats syncFlags on the new block.
     */
    public static void changeState(int state) {
        int previous = stateId;
        switch(stageId) {
        case 1:
            // Stage 1 plays a sound on every state change unless music is available.
            if(!ResourceStore.hasMusic()) {
                ResourceStore.playSound(1);
            }

            // Leaving stage 1 state 3 reloads the text file so it follows variables[0], redraws
            // the title in it, and saves.
            if(previous == 3) {
                loadTextFile();
                drawTitleBar(0, 1, true);
                saveVariables();
            }
            break;
        case 2:
            switch(previous) {
            case 0:
                loadTextFile();
                saveVariables();
                break;
            default:
                break;
            }
            break;
        case 3:
            // Leaving stage 3 state 2 applies variables[8] and saves, which clears any deferred
            // save.
            if(previous == 2) {
                ResourceStore.optionEnabled = variables[8] == 1;
                saveVariables();
                savePending = false;
            }
            break;
        default:
            break;
        }

        // revealLimit 65535 shows whole texts at once; states that reveal text gradually set it to 0
        // in their setup.
        scrollPos = 0;
        scrollStep = 0;
        visibleLines = 0;
        lineCount = 0;
        revealLimit = 65535;
        cursorIndex = 0;
        selectionActive = false;
        handlerOffset = -1;
        cacheKey = -1;
        stateId = state;
        refreshCountdown = 1;
        // Header offsets are re-read on every change: 2-3 state table, 4-5 item templates, 6-7 and
        // 8-9 start and end of the element data copied by resetElementData, the end also being the font
        // table.
        templateTableOffset = scriptData[4] & 255 | (scriptData[5] & 255) << 8;
        elementDataOffset = scriptData[6] & 255 | (scriptData[7] & 255) << 8;
        fontTableOffset = scriptData[8] & 255 | (scriptData[9] & 255) << 8;
        codePos = scriptData[2] & 255 | (scriptData[3] & 255) << 8;
        // The state table is a count byte followed by 16-bit offsets. A state at or past the count
        // gets no block.
        if(stateId < (scriptData[codePos] & 255)) {
            ++codePos;
            int start = scriptData[codePos + (stateId << 1)] & 255 | (scriptData[codePos + (stateId << 1) + 1] & 255) << 8;
            blockOffset = start;
            // Block byte 6 is itemCount and byte 7 the flag table size, skipped here; rangeStart
            // and rangeEnd follow the table.
            codePos = start + 6;
            itemCount = nextCodeByte();
            int skip = nextCodeByte();
            codePos += skip;
            rangeStart = nextCodeByte();
            rangeEnd = nextCodeByte();
            // Block bytes 2-3 give the state's default labels.
            setLabels(scriptData[blockOffset + 2], scriptData[blockOffset + 3]);
            int axis = 0;
            int base = 0;

            // Two scroll axes, five ints each: position, offset, maximum, view height, table start
            while(axis < 2) {
                scrollState[base] = 0;
                scrollState[base + 1] = 0;
                scrollState[base + 2] = -1;
                int size;
                // A size of 0 leaves the axis disabled with maximum -1. Otherwise the size covers
                // the maximum byte, the 2-byte view height and the table of 16-bit offsets.
                if((size = nextCodeByte()) > 0) {
                    scrollState[base + 2] = nextCodeByte();
                    int viewHeight = scriptData[codePos] & 255 | (scriptData[codePos + 1] & 255) << 8;
                    codePos += 2;
                    scrollState[base + 3] = viewHeight;
                    scrollState[base + 4] = codePos;
                    codePos += size - 3;
                }

                ++axis;
                base += 5;
            }
        } else {
            blockOffset = -1;
        }

        // Flags are cleared before setup so that setup values survive, but syncFlags(false) runs
        // last and overrides any flag the block lists.
        for(int index = 0; index < 256; ++index) {
            flags[index] = 0;
            flagTypes[index] = 0;
        }

        slideOffset = 0;
        setup: switch(stageId) {
        case 1:
            switch(stateId) {
            case 0:
                // A nonzero Info status in infoTexts for this language moves straight on to state 1.
                if(ResourceStore.infoTexts[256 * getLanguage()] != 0) {
                    changeState(1);
                }
                break;
            case 9: {
                byte[] checkpointRecord;
                // State 9 loads a checkpoint record into the game when one exists; otherwise play
                // starts at once from level 0.
                if((checkpointRecord = ResourceStore.readRecord("ddltomb8cp")) != null) {
                    ResourceStore.storeSaveData(checkpointRecord);
                    break;
                }

                ResourceStore.returnMode = -1;
                ResourceStore.mode = variables[7];
                ResourceStore.level = 0;
                ResourceStore.startMode = 0;
                ResourceStore.setMode(6);
                break;
            }
            case 12: {
                int savedUnlocked = 0;
                // Cheat flag 11 shows all 8 levels as open by raising variables[70] for the loop
                // only.
                if(ResourceStore.cheatFlags[11] != 0) {
                    savedUnlocked = variables[70];
                    variables[70] = 8;
                }

                // Level cells: an open level's flag holds its own index and a locked one holds 8.
                // With variables[70] at 3 the flags are 0, 1, 2, then 8 five times.
                for(int level = 0; level < 8; ++level) {
                    flags[level] = 8;
                    if(level < variables[70]) {
                        flags[level] = level;
                    }
                }

                if(ResourceStore.cheatFlags[11] != 0) {
                    variables[70] = savedUnlocked;
                }
                break;
            }
            case 13: {
                // The stored time of the level in variables[6] becomes minutes and the tens and
                // units of seconds: 125000 ms gives 2, 0 and 5.
                int seconds = variables[80 + variables[6]] / 1000;
                flags[53] = seconds % 60 / 10;
                flags[54] = seconds % 60 % 10;
                flags[51] = seconds / 60;
                break;
            }
            case 14:
                // Row flags take their bit number when the bit is set and stay 0 otherwise.
                if(isBitSet(4)) {
                    flags[0] = 4;
                }

                if(isBitSet(1)) {
                    flags[1] = 1;
                }

                if(isBitSet(2)) {
                    flags[2] = 2;
                }

                if(isBitSet(3)) {
                    flags[3] = 3;
                }
                break;
            default:
                break;
            }
            break;
        case 3: {
            switch(stateId) {
                case 3: {
                    // State 3 sorts out a finished level. Outside modes 4 and 5, a locked level
                    // goes to state 5. In those modes, a time not better than a stored best goes
                    // to state 17; a first or better time is stored, a save is deferred and state
                    // 4 follows. A best of 0 counts as none.
                    int time = ResourceStore.playerState[19];
                    if(ResourceStore.mode != 4 && ResourceStore.mode != 5) {
                        if(!isLevelUnlocked(ResourceStore.level)) {
                            changeState(5);
                            break setup;
                        }
                        break;
                    }

                    int best;
                    if((best = variables[80 + ResourceStore.level]) > 0 && time >= best) {
                        changeState(17);
                        break setup;
                    }

                    variables[80 + ResourceStore.level] = time;
                    savePending = true;
                    changeState(4);
                    break setup;
                }
                case 4:
                case 5:
                case 17:
                    break;
                case 6: {
                    flags[0] = ResourceStore.puzzleVariant;
                    // Text 38 at the variant's index becomes a single-entry message whose length
                    // is kept in one byte.
                    int length = copyText(textBuffer, 0, 38, flags[0]);
                    messageBuffers[0][0] = 1;
                    messageBuffers[0][1] = (byte)length;
                    messageBuffers[0][2] = 0;

                    for(int pos = 0; pos < length; ++pos) {
                        messageBuffers[0][pos + 3] = (byte)textBuffer[pos];
                    }
                    break setup;
                }
                case 7: {
                    int count = 0;

                    // The counts of all 32 items go to flags 150 to 181. Items below 26 with a
                    // nonzero count join the carousel as 1-based ids from flags[121]: items 2 and
                    // 5 give 3 and 6, with flags[120] at 2.
                    for(int item = 0; item < 32; ++item) {
                        flags[item + 150] = ResourceStore.itemCounts[item];
                        if(ResourceStore.itemCounts[item] > 0 && item < 26) {
                            flags[count + 121] = item + 1;
                            ++count;
                        }
                    }

                    flags[120] = count;
                    flags[118] = 0;
                    flags[119] = flags[121 + flags[118]];
                    // The equipped item is stored 1-based, as the carousel ids are.
                    flags[117] = ResourceStore.equippedItem + 1;
                    break setup;
                }
                case 8:
                case 9:
                    // States 8 and 9 record themselves as the state to return to. They slide in
                    // from -4 with a sound unless variables[114] is set, which is cleared instead,
                    // then share state 16's gradual reveal.
                    variables[103] = 1;
                    variables[104] = stateId;
                    if(ResourceStore.mode == 4) {
                        flags[156] = ResourceStore.itemCounts[6];
                    }

                    if(variables[114] != 0) {
                        variables[114] = 0;
                    } else {
                        slideOffset = -4;
                        ResourceStore.playSound(3);
                    }

                    variables[115] = 0;
                case 16:
                    revealLimit = 0;
                    scrollStep = 1;
                    break setup;
                case 13: {
                    // State 13 lists the secondary entries as '1) name', '2) name' and so on,
                    // separated by two backslashes, each a forced line break.
                    clearMessage();
                    variables[109] = 1;

                    for(int entry = 0; entry < secondaryCount; ++entry) {
                        appendChar((char)(entry + 49));
                        appendChar(')');
                        appendChar(' ');
                        int textIndex = secondaryIds[entry];
                        // Each name is appended after the current length, counted from byte 3, and
                        // the 16-bit length is updated.
                        int used = messageBuffers[0][1] & 255 | (messageBuffers[0][2] & 255) << 8;
                        int length = copyText(textBuffer, 0, 43, textIndex);
                        int target = used + 3;
                        int total = length + used;
                        messageBuffers[0][0] = 1;
                        messageBuffers[0][1] = (byte)total;
                        messageBuffers[0][2] = (byte)(total >> 8);

                        for(int pos = 0; pos < length; ++pos) {
                            messageBuffers[0][target++] = (byte)textBuffer[pos];
                        }

                        if(entry < secondaryCount - 1) {
                            appendChar('\\');
                            appendChar('\\');
                        }
                    }
                    break setup;
                }
                default:
                    break setup;
            }

            // States 4, 5 and 17, and state 3 when it stays, get the play time as minutes and
            // seconds digits and the level in flags[0].
            int seconds = ResourceStore.playerState[19] / 1000;
            flags[53] = seconds % 60 / 10;
            flags[54] = seconds % 60 % 10;
            flags[51] = seconds / 60;
            flags[0] = ResourceStore.level;
            break;
        }
        case 4:
            switch(stateId) {
            case 2:
                // Stage 4 state 2 stores the variant and 3 or 1, depending on whether the puzzle
                // is complete.
                variables[50] = ResourceStore.puzzleVariant;
                if(ResourceStore.isComplete()) {
                    variables[51] = 3;
                } else {
                    variables[51] = 1;
                }
                break;
            case 6:
                // Stage 4 state 6 starts a slide-in with a sound and a gradual reveal.
                flags[0] = ResourceStore.puzzleVariant;
                revealLimit = 0;
                scrollStep = 1;
                slideOffset = -4;
                variables[115] = 0;
                ResourceStore.playSound(3);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // Flags are loaded last; with blockOffset -1 nothing is loaded.
        syncFlags(false);
    }

    /**
     * backKey moves the axis back and twice backKey moves it forward, clamped to 0..maximum; the
     * offset is then looked up in the axis's 16-bit table. Base 0 uses keys 1 and 2, base 5 keys 4
     * and 8. A maximum of 0 or -1 disables the axis and leaves the keys untouched.
     */
    private static int updateScroll(int keys, int backKey, int base) {
        if(scrollState[base + 2] > 0) {
            if((keys & backKey) != 0) {
                --scrollState[base];
                if(scrollState[base] < 0) {
                    scrollState[base] = 0;
                }

                keys &= ~backKey;
            }

            if((keys & backKey + backKey) != 0) {
                ++scrollState[base];
                if(scrollState[base] > scrollState[base + 2]) {
                    scrollState[base] = scrollState[base + 2];
                }

                keys &= ~(backKey + backKey);
            }

            scrollState[base + 1] = scriptData[scrollState[base + 4] + (scrollState[base] << 1)] & 255 | (scriptData[scrollState[base + 4] + (scrollState[base] << 1) + 1] & 255) << 8;
        }

        return keys;
    }

    /**
     * Record layout: byte 0 unused, byte 1 dataVersion, then 256 big-endian ints, 1026 bytes in
     * all, the same layout saveVariables writes. Returns 1 on any failure.
     */
    private static int loadVariables() {
        int failed = 0;

        try {
            byte[] data;
            // A missing record fails here and leaves the constructor's defaults. A short one can
            // fail part way through the loop, leaving the earlier entries loaded.
            dataVersion = (data = ResourceStore.readRecord("ddltomb8"))[1];
            int pos = 2;

            for(int index = 0; index < 256; ++index) {
                variables[index] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
                pos += 4;
            }
        } catch (Exception exception) {
            failed = 1;
        }

        System.gc();
        return failed;
    }

    /**
     * Writes all 256 variables big-endian after the version byte, with byte 0 left 0. Returns 1
     * when the write fails and 0 otherwise.
     */
    static int saveVariables() {
        int failed = 0;
        System.gc();
        byte[] data = new byte[1026];
        data[1] = (byte)dataVersion;
        int pos = 2;

        for(int index = 0; index < 256; ++index) {
            data[pos] = (byte)(variables[index] >> 24);
            data[pos + 1] = (byte)(variables[index] >> 16);
            data[pos + 2] = (byte)(variables[index] >> 8);
            data[pos + 3] = (byte)variables[index];
            pos += 4;
        }

        if(!ResourceStore.writeRecord("ddltomb8", data, 1026)) {
            failed = 1;
        }

        return failed;
    }

    /**
     * Draws the stage title into the 20-pixel back buffer. titleHeight becomes font 0's line height
     * plus gap, which drawProgressBar uses to place the bar below the title.
     */
    private static void drawTitleBar(int unused, int textId, boolean force) {
        // Without force, an existing title is kept. The clear runs while shifted up and still
        // covers the whole 20-row buffer, and the two translations cancel before the text is drawn
        // at the buffer's top.
        if(titleHeight == 0 || force) {
            (graphics = backGraphics).translate(0, -(160 - (titleHeight + 8)) / 2);
            clearScreen(graphics);
            graphics.translate(0, (160 - (titleHeight + 8)) / 2);
            int length = copyText(textBuffer, 0, textId, 0);
            // Anchor 17 is TOP|HCENTER, which centres the title on x 64.
            drawString(64, 0, 0, textBuffer, 0, length, 0, 17);
            titleHeight = (scriptData[fontTableOffset + 1] & 255) + scriptData[fontTableOffset + 4];
        }

    }

    /**
     * Draws the title image and a progress bar centred vertically as one block of titleHeight + 8
     * pixels. The fill is progress * 64 / total pixels, with progress capped at total, so 5 of 10
     * gives 32. Nothing is filled while progress is 0 or less.
     */
    public static void drawProgressBar(Graphics target, int progress, int total) {
        int top = (160 - (3 + titleHeight + 5)) / 2;
        target.setClip(0, 0, 128, 160);
        target.setGrayScale(255);
        if(titleHeight > 0) {
            target.drawImage(backBuffer, 0, top, Graphics.TOP | Graphics.LEFT);
        }

        target.drawRect(30, top + 2 + titleHeight, 67, 5);
        if(progress > 0) {
            if(progress > total) {
                progress = total;
            }

            int barWidth = (progress << 6) / total;
            target.fillRect(32, top + 4 + titleHeight, barWidth, 2);
        }

    }

    /**
     * Fills the whole screen with one fixed background colour, which stays set on target
     * afterwards.
     */
    public static void clearScreen(Graphics target) {
        target.setClip(0, 0, 128, 160);
        target.setColor(7103564);
        target.fillRect(0, 0, 128, 160);
    }

    /**
     * Stage-specific setup run once per load. Stage 1 splits the MIDlet-Version property "a.b.c"
     * into variables[3] to [5]; a version with fewer than two dots throws and only sets errorFlag.
     * Returns requestedState.
     */
    private static int setupStage(int stage, int requestedState) {
        try {
            // Each load gets a fresh scroll bar marker and no pending save.
            scrollBarPos = new int[4];
            savePending = false;
            switch(stage) {
                case 1:
                    String version;
                    // A missing property falls back to a built-in default string.
                    if((version = ResourceStore.midlet.getAppProperty("MIDlet-Version")) == null) {
                        version = "1.4.6";
                    }

                    int firstDot;
                    variables[3] = Integer.parseInt(version.substring(0, firstDot = version.indexOf('.', 0)));
                    ++firstDot;
                    int secondDot;
                    variables[4] = Integer.parseInt(version.substring(firstDot, secondDot = version.indexOf('.', firstDot)));
                    ++secondDot;
                    variables[5] = Integer.parseInt(version.substring(secondDot, version.length()));
                    // A full-screen pixel buffer lets stage 1 draw translucent rectangles.
                    pixelBuffer = new int[20480];
                    alphaEnabled = true;
                    rowUnlockBits = new int[4];
                    // Only row 0 gets a nonzero bit number; rows 1 to 3 keep 0 and so test bit 0.
                    rowUnlockBits[0] = 1;
                    break;
                case 3:
                    // Stage 3 starts with fixed page variables and empty lists, and always enters
                    // state 0.
                    variables[100] = 9;
                    variables[101] = 0;
                    variables[102] = 10;
                    initLists();
                    requestedState = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            ResourceStore.errorFlag = 1;
        } catch (OutOfMemoryError error) {
            ResourceStore.errorFlag = 1;
        } catch (Error error) {
            ResourceStore.errorFlag = 1;
        }
        return requestedState;
    }

    /**
     * variables[70] counts unlocked levels, so unlocking level 5 sets it to 6 and opens every
     * level below as well. The save is deferred through savePending.
     */
    public static boolean tryUnlock(int level) {
        if(!isLevelUnlocked(level)) {
            variables[70] = level + 1;
            savePending = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Level n is open when n is below variables[70]. Cheat flag 11 opens levels 0 to 7 and no
     * others.
     */
    private static boolean isLevelUnlocked(int level) {
        if(ResourceStore.cheatFlags[11] != 0) {
            if(level < 8) {
                return true;
            }
        } else if(level < variables[70]) {
            return true;
        }

        return false;
    }

    /**
     * Sets one bit of the mask in variables[71] and saves at once, unlike tryUnlock. Returns false
     * when the bit was already set, which is always the case while cheat flag 11 makes every bit
     * read as set.
     */
    public static boolean unlockBit(int bit) {
        if(!isBitSet(bit)) {
            variables[71] = variables[71] | 1 << bit;
            saveVariables();
            return true;
        } else {
            return false;
        }
    }

    private static boolean isBitSet(int bit) {
        if(ResourceStore.cheatFlags[11] != 0) {
            return true;
        } else return (variables[71] & 1 << bit) != 0;
    }

    /**
     * Locks every level and row, then saves.
     */
    public static void resetProgress() {
        variables[71] = 0;
        variables[70] = 0;
        saveVariables();
    }

    /**
     * Opens 8 levels and bits 0 to 7, then saves.
     */
    public static void unlockAll() {
        variables[70] = 8;
        variables[71] = 255;
        saveVariables();
    }

    /**
     * Switches to list state 11 and fills its rows. With variables[107] at 0 it shows entryIds and
     * sets variables[110] to 2; otherwise secondaryIds with 1. changeState runs before filling
     * because it resets the cursor and sets itemCount, which fillList needs for the window size.
     */
    private static void startList() {
        if(variables[107] == 0) {
            variables[110] = 2;
        } else {
            variables[110] = 1;
        }

        changeState(11);
        listSize = 0;
        if(variables[107] == 0) {
            activeList = entryIds;
            listSize = entryCount;
        } else {
            activeList = secondaryIds;
            listSize = secondaryCount;
        }

        fillList();
    }

    /**
     * Rebuilds messageBuffers[0] with one entry per visible row, from listStart to listStart +
     * itemCount - 1, in copyText's format, so each row is an entry of text 255.
     */
    private static void fillList() {
        int pos = 1;
        clearMessage();

        for(int entry = listStart; entry < listSize && entry < listStart + itemCount; ++entry) {
            byte textId = 0;
            // Ids from the first list are looked up for a text id and index; an id that is not
            // found yields entry 0 of text 0. Secondary ids index text 43 directly.
            if(variables[107] == 0) {
                int found;
                if((found = ResourceStore.findEntry(entryIds[entry])) >= 0) {
                    textId = ResourceStore.entryData[found + 2];
                }
            } else {
                textId = 43;
            }

            int textIndex = 0;
            if(variables[107] == 0) {
                int found;
                if((found = ResourceStore.findEntry(entryIds[entry])) >= 0) {
                    textIndex = ResourceStore.entryData[found + 3];
                }
            } else {
                textIndex = secondaryIds[entry];
            }

            int length = copyText(textBuffer, 0, textId, textIndex);
            boolean truncated = false;
            // The count byte grows by one for each row.
            messageBuffers[0][0]++;
            // Long names are cut to 18 characters ending in dots
            if(length > 18) {
                length = 18;
                truncated = true;
            }

            messageBuffers[0][pos++] = (byte)length;
            messageBuffers[0][pos++] = (byte)(length >> 8);

            for(int index = 0; index < length; ++index) {
                // A 25-char name keeps its first 15 chars followed by three dots.
                if(truncated && index > 14) {
                    messageBuffers[0][pos++] = 46;
                } else {
                    messageBuffers[0][pos++] = (byte)textBuffer[index];
                }
            }
        }

        windowStart = listStart;
        listTotal = listSize;
    }

    /**
     * Moves the list window by one entry within 0 to listSize - itemCount and refills the rows; at
     * either end nothing changes.
     */
    private static void scrollList(int direction) {
        if(direction < 0) {
            if(listStart > 0) {
                --listStart;
                fillList();
            }
        } else if(direction > 0 && listStart + itemCount < listSize) {
            ++listStart;
            fillList();
        }

    }

    /**
     * Appends ch to the single entry of messageBuffers[0] at byte 3 plus its length: with length 5
     * it goes to byte 8 and the length becomes 6.
     */
    private static void appendChar(char ch) {
        int length = messageBuffers[0][1] & 255 | (messageBuffers[0][2] & 255) << 8;
        int target = length + 3;
        messageBuffers[0][0] = 1;
        messageBuffers[0][target] = (byte)ch;
        ++length;
        messageBuffers[0][1] = (byte)length;
        messageBuffers[0][2] = (byte)(length >> 8);
    }

    /**
     * Sets the entry count and the length to 0, so copyText finds no entry until appendChar marks
     * one.
     */
    private static void clearMessage() {
        messageBuffers[0][0] = 0;
        messageBuffers[0][1] = 0;
        messageBuffers[0][2] = 0;
    }

    /**
     * Starts fresh lists with capacities of 20 and 8; addEntry and addSecondaryEntry drop ids
     * beyond these.
     */
    public static void initLists() {
        entryIds = new int[20];
        secondaryIds = new int[8];
        entryCount = 0;
        secondaryCount = 0;
    }

    public static void addEntry(int id) {
        if(entryCount < 20) {
            entryIds[entryCount] = id;
            ++entryCount;
        }
    }

    public static void addSecondaryEntry(int id) {
        if(secondaryCount < 8) {
            secondaryIds[secondaryCount] = id;
            ++secondaryCount;
        }
    }

    /**
     * Reads variables[0] with -1 (not chosen) as 0, for indexing the 256-byte per-language info
     * texts.
     */
    private static int getLanguage() {
        return variables[0] == -1 ? 0 : variables[0];
    }
}
