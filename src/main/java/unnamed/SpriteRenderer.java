/*
 * Batches 2D draw requests for a MIDP canvas and loads the images they reference. Most queue
 * methods drop items that fall outside the screen, write each accepted item into the next slot of
 * a set of parallel fixed-size arrays and append that slot to drawOrder; renderQueue then sorts
 * the slots by depth, subtracts the camera view offset, draws every item and empties the queue.
 * Images are fetched lazily through getImage, which picks a loader by the image's type code: a
 * plain PNG, a palette swap over another PNG, or chunk data read from a pack stream whose header
 * offsets are cached per pack. splitFrames and getFrame cut an image into frames and cache
 * transformed copies, while two other caches hold Config objects and Sprite templates and are
 * cleared when free memory runs low.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer implements ResourceTable
{
    /**
     * Config objects keyed by resource name; getConfig clears the whole table when free memory is
     * low, so entries can vanish between calls.
     */
    private static Hashtable configCache = new Hashtable();
    /**
     * Sprite templates keyed by sprite name; callers get new Sprite objects built from these,
     * never the stored template itself.
     */
    private static Hashtable kSpriteCache = new Hashtable();
    private static final byte RECT = 1;
    private static final byte ROUND_RECT = 0;
    private static final byte TEXT = 4;
    private static final byte ARC = 2;
    private static final byte SPRITE_FRAME = 5;
    private static final byte SPRITE_REGION = 6;
    /**
     * Read once when the class initializes, so a later reassignment of GameWorld.camera is not
     * seen here; when it is null, renderQueue applies no view offset.
     */
    private static TileMap camera = GameWorld.camera;
    /**
     * One row per image id. Slot 0 holds the loaded image until splitFrames replaces the row with
     * count*8 slots: the base frames first, then one block per transform filled by getFrame.
     */
    private static Image[][] imageFrames;
    private static int writeIndex;
    /**
     * Slot indexes in the order they were queued; renderQueue sorts this by priority before
     * drawing.
     */
    private static int[] drawOrder;
    private static short drawCount;
    /**
     * The arrays up to kind are parallel, 600 entries each, indexed by queue slot; each queued
     * item fills only the fields its kind reads back in renderQueue, so other fields may hold
     * values left by an earlier item.
     */
    private static short[] clipX;
    private static short[] clipY;
    private static short[] clipWidth;
    private static short[] clipHeight;
    private static short[] posX;
    private static short[] posY;
    private static short[] sizeW;
    private static short[] sizeH;
    private static short[] arcWidth;
    private static short[] arcHeight;
    private static short[] priority;
    private static short[] imageIds;
    private static int[] anchor;
    private static int[] transforms;
    private static boolean[] filled;
    private static int[] color;
    private static String[] text;
    private static byte[] kind;
    /**
     * Pack stream shared by the streamed and packed loaders; openResource reuses it while the same
     * pack name is requested.
     */
    private static DataInputStream resourceStream;
    private static String currentResource;
    /**
     * Bytes consumed past the pack header, compared with the cached offsets to decide how far to
     * skip forward.
     */
    private static int streamPosition;
    /**
     * Per-pack int arrays of cumulative end offsets, measured from the end of the header: entry i
     * spans offsets[i-1] to offsets[i], and entry 0 spans 0 to offsets[0].
     */
    private static Hashtable resourceOffsets;
    /**
     * One flag per image id, marked by preloadSprite/markPreloaded only while preloadEnabled is
     * set and read back by getPreloadedIds.
     */
    private static boolean[] preloaded;
    private static boolean preloadEnabled;
    public static int[] cosTable;

    /**
     * Returns the cached Config for the name, or builds one with loadResource and caches it. When
     * free memory is below 50 * 1024 = 51200 bytes the cache is cleared first, so this call and
     * later ones reload from the resource.
     */
    public static Config getConfig(String name) {
        if (Runtime.getRuntime().freeMemory() < 50 * 1024) {
            configCache.clear();
        }

        if (configCache.containsKey(name)) {
            return (Config) configCache.get(name);
        } else {
            Config config = new Config();
            config.loadResource(name);
            configCache.put(name, config);
            return config;
        }
    }

    /**
     * Any exception from the loader is caught, a message naming the script is shown and null is
     * returned, so callers must check for null.
     */
    public static DataStream loadScript(String name, ActionListener listener) {
        DataStream script = null;

        try {
            script = ScriptLoader.getInstance().acquireState(name, listener);
        } catch (Exception e) {
            MainCanvas.showMessage("载入脚本错误:" + name);
            e.printStackTrace();
        }

        return script;
    }

    /**
     * Null in gives null out; otherwise the result is a new Sprite built from the source by the
     * copy constructor.
     */
    public static Sprite cloneKSprite(Sprite source) {
        Sprite copy = null;
        if (source != null) {
            copy = new Sprite(source);
        }

        return copy;
    }

    /**
     * Returns a new Sprite copied from the cached template, or loads one and caches a copy of it as
     * the template. An image with more than one frame slot has already been split, so it is marked
     * packed. Otherwise it is noted for preloading. On failure null is returned after a message is
     * shown.
     */
    private static Sprite loadKSprite(String spriteName, String imageName, boolean option) {
        if (Runtime.getRuntime().freeMemory() < 50 * 1024) {
            kSpriteCache.clear();
        }

        Sprite sprite = null;
        if (kSpriteCache.containsKey(spriteName)) {
            // Each caller gets its own Sprite built from the template, so changing its image name
            // below does not touch the cached one.
            sprite = new Sprite((Sprite) kSpriteCache.get(spriteName));

            if (!sprite.imageName.equals(imageName)) {
                sprite.setImageName(imageName);
            }
            // A row length other than 1 means splitFrames has already run for this image.
            if (imageFrames[sprite.imageId].length != 1) {
                sprite.packed = true;
            } else {
                preloadSprite(imageName);
            }

        } else {
            try {
                sprite = new Sprite();
                sprite.packed = false;
                sprite.loadSprite(spriteName, imageName);

                if (imageFrames[sprite.imageId].length != 1) {
                    sprite.packed = true;
                } else {
                    preloadSprite(imageName);
                }
                // The cache keeps a separate Sprite built from the loaded one, so the caller's
                // object can be changed without altering the template.
                kSpriteCache.put(spriteName, new Sprite(sprite));
            } catch (Exception e) {
                MainCanvas.showMessage("Resource getKSprite wrong sprite : " + spriteName + " png:" + imageName);
                e.printStackTrace();
                sprite = null;
            }
        }
        return sprite;
    }

    /**
     * Entry point for sprites; the third argument is always false here.
     */
    public static Sprite getKSprite(String spriteName, String imageName) {
        return loadKSprite(spriteName, imageName, false);
    }

    /**
     * Queues a source rectangle of the whole image with no transform at the default depth 2000.
     */
    public static void queueDraw(int imageId, int x, int y, int srcX, int srcY, int width, int height, int align) {
        queueSpriteFrame(imageId, x, y, srcX, srcY, width, height, align, 0, 2000);
    }

    /**
     * Uses the full image as the source rectangle; asking for its width and height loads the image
     * if it isn't loaded yet.
     */
    public static void queueImage(int imageId, int x, int y, int align) {
        queueSpriteFrame(imageId, x, y, 0, 0, getImageWidth(imageId), getImageHeight(imageId), align, 0, 2000);
    }

    public static void queueImage(int imageId, int x, int y, int align, int transform, int depth) {
        queueSpriteFrame(imageId, x, y, 0, 0, getImageWidth(imageId), getImageHeight(imageId), align, transform, depth);
    }

    /**
     * The style argument is not read; the line is tested for visibility with anchor 20 (TOP|LEFT)
     * and no clip rectangle, so the current clip stays in effect when drawn.
     */
    public static void queueShape(int x, int y, int endX, int endY, int style, int rgb, int depth) {
        queueLine(x, y, endX, endY, 0, 0, 0, 0, 20, rgb, depth);
    }

    /**
     * Lines are stored as kind 3 with the end point in sizeW/sizeH rather than a size; renderQueue
     * subtracts the camera offset from both ends. The visibility test uses the bounding box, e.g.
     * from (50,80) to (10,20) gives box x 10, y 20, w 40, h 60.
     */
    public static void queueLine(int x, int y, int endX, int endY, int clipLeft, int clipTop, int clipW, int clipH, int align, int rgb, int depth) {
        if (isOnScreen(Math.min(x, endX), Math.min(y, endY), Math.abs(endX - x), Math.abs(endY - y), align)) {
            kind[writeIndex] = 3;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            sizeW[writeIndex] = (short) endX;
            sizeH[writeIndex] = (short) endY;
            clipX[writeIndex] = (short) clipLeft;
            clipY[writeIndex] = (short) clipTop;
            clipWidth[writeIndex] = (short) clipW;
            clipHeight[writeIndex] = (short) clipH;
            anchor[writeIndex] = align;
            color[writeIndex] = rgb;
            priority[writeIndex] = (short) depth;
            advanceQueue();
        }
    }

    /**
     * Tests the box against the screen in the same coordinates the caller passed, with no camera
     * offset. Anchors follow MIDP Graphics: 3 is HCENTER|VCENTER, 24 TOP|RIGHT, 36 BOTTOM|LEFT;
     * any other value is treated as top-left. For example anchor 3, x 100, width 40 moves x to 80
     * before the test.
     */
    private static boolean isOnScreen(int x, int y, int width, int height, int align) {
        short screenWidth = MainCanvas.canvasWidth;
        short screenHeight = MainCanvas.canvasHeight;
        // move the point to the top-left corner for the given anchor
        switch (align) {
            case 3:
                y -= height / 2;
                x -= width / 2;
                break;
            case 24:
                x -= width;
                break;
            case 36:
                y -= height;
        }

        // Edges that merely touch the screen count as visible, since both comparisons include
        // equality.
        if (x <= 0 + screenWidth && 0 <= x + width && y <= 0 + screenHeight && 0 <= y + height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records the current slot in drawOrder and moves to the next; the write slot wraps to 0 after
     * 600 entries, and clearQueue resets both counters.
     */
    private static void advanceQueue() {
        drawOrder[drawCount++] = writeIndex;
        ++writeIndex;
        if (writeIndex == 600) {
            writeIndex = 0;
        }
    }

    public static void queueSpriteFrame(int imageId, int x, int y, int srcX, int srcY, int width, int height, int align, int transform, int depth) {
        boolean visible;
        // Transform 5 is the MIDP 90-degree rotation, so width and height are swapped for the
        // visibility test to match the drawn box.
        if (transform == 5) {
            visible = isOnScreen(x, y, height, width, align);
        } else {
            visible = isOnScreen(x, y, width, height, align);
        }

        if (visible) {
            imageIds[writeIndex] = (short) imageId;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            clipX[writeIndex] = (short) srcX;
            clipY[writeIndex] = (short) srcY;
            clipWidth[writeIndex] = (short) width;
            clipHeight[writeIndex] = (short) height;
            anchor[writeIndex] = align;
            transforms[writeIndex] = transform;
            priority[writeIndex] = (short) depth;
            kind[writeIndex] = SPRITE_FRAME;
            advanceQueue();
        }

    }

    /**
     * The frame index is stored in clipX and the anchor is forced to 20. Storing filled as false
     * makes renderQueue fetch a pre-transformed frame from getFrame and then draw it with
     * transform 0, so the transform is applied once.
     */
    public static void queueSpriteRegion(int imageId, int x, int y, int frameIndex, int width, int height, int align, int transform, int depth, boolean fill) {
        if (isOnScreen(x, y, width, height, 20)) {
            imageIds[writeIndex] = (short) imageId;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            clipX[writeIndex] = (short) frameIndex;
            clipWidth[writeIndex] = (short) width;
            clipHeight[writeIndex] = (short) height;
            anchor[writeIndex] = 20;
            transforms[writeIndex] = transform;
            priority[writeIndex] = (short) depth;
            kind[writeIndex] = SPRITE_REGION;
            filled[writeIndex] = false;
            advanceQueue();
        }

    }

    /**
     * The region array is read as source x, y, width and height in that order, so it needs at
     * least four entries.
     */
    public static void queueSpritePoints(int imageId, int x, int y, short[] region, int align, int transform, int depth) {
        queueSpriteFrame(imageId, x, y, region[0], region[1], region[2], region[3], align, transform, depth);
    }

    /**
     * The type argument is not stored; every item queued here is drawn as a plain rectangle,
     * filled or outlined by fill.
     */
    public static void queueRect(byte type, int x, int y, int width, int height, boolean fill, int align, int rgb, int depth) {
        if (isOnScreen(x, y, width, height, align)) {
            kind[writeIndex] = RECT;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            sizeW[writeIndex] = (short) width;
            sizeH[writeIndex] = (short) height;
            anchor[writeIndex] = align;
            color[writeIndex] = rgb;
            filled[writeIndex] = fill;
            priority[writeIndex] = (short) depth;
            advanceQueue();
        }
    }

    /**
     * Text is queued without a visibility test; zero clip width and height tell renderQueue to
     * leave the current clip unchanged.
     */
    public static void queueText(String string, int x, int y, int align, int rgb, int depth) {
        kind[writeIndex] = TEXT;
        text[writeIndex] = string;
        posX[writeIndex] = (short) x;
        posY[writeIndex] = (short) y;
        clipX[writeIndex] = 0;
        clipY[writeIndex] = 0;
        clipWidth[writeIndex] = 0;
        clipHeight[writeIndex] = 0;
        anchor[writeIndex] = align;
        color[writeIndex] = rgb;
        priority[writeIndex] = (short) depth;
        advanceQueue();
    }

    /**
     * The clip rectangle is stored as given and applied in renderQueue without the camera offset,
     * so it is in screen coordinates while the text position is in world coordinates.
     */
    public static void queueClippedText(String string, int x, int y, int clipLeft, int clipTop, int clipW, int clipH, int align, int rgb, int depth) {
        kind[writeIndex] = TEXT;
        text[writeIndex] = string;
        posX[writeIndex] = (short) x;
        posY[writeIndex] = (short) y;
        clipX[writeIndex] = (short) clipLeft;
        clipY[writeIndex] = (short) clipTop;
        clipWidth[writeIndex] = (short) clipW;
        clipHeight[writeIndex] = (short) clipH;
        anchor[writeIndex] = align;
        color[writeIndex] = rgb;
        priority[writeIndex] = (short) depth;
        advanceQueue();
    }

    /**
     * The shape, corner and anchor arguments are not stored: the visibility test and the stored
     * anchor both use 20, and the corner arcs are stored as 6 by 6.
     */
    public static void queueRoundRect(int shape, int x, int y, int width, int height, int cornerWidth, int cornerHeight, boolean fill, int align, int rgb, int depth) {
        if (isOnScreen(x, y, width, height, 20)) {
            kind[writeIndex] = ROUND_RECT;
            posX[writeIndex] = (short) x;
            posY[writeIndex] = (short) y;
            sizeW[writeIndex] = (short) width;
            sizeH[writeIndex] = (short) height;
            arcWidth[writeIndex] = 6;
            arcHeight[writeIndex] = 6;
            filled[writeIndex] = fill;
            anchor[writeIndex] = 20;
            color[writeIndex] = rgb;
            priority[writeIndex] = (short) depth;
            advanceQueue();
        }

    }

    /**
     * Loads "/name.png" from the classpath; on any exception the trace is printed and null is
     * returned.
     */
    private static Image loadPng(String name) {
        Image image = null;

        try {
            image = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Does nothing when the same pack is already open; otherwise it opens a new stream, resets
     * streamPosition and reads the header, so the stream is positioned at the first entry and
     * offsets are known.
     */
    private static void openResource(String name) {
        if (resourceStream != null && currentResource.equals(name)) {
            return;
        }

        resourceStream = new DataInputStream("a".getClass().getResourceAsStream("/" + name));
        currentResource = name;
        streamPosition = 0;
        readResourceHeader(resourceStream);
    }

    /**
     * Header layout is a count byte, a total header length short and then count pairs of UTF name
     * and int offset. The first time a pack is read, the offsets are cached; later opens skip
     * headerLength - 3 bytes, the 3 being the byte and short already read. An IOException gives 0.
     */
    private static int readResourceHeader(DataInputStream stream) {
        try {
            byte count = stream.readByte();
            short headerLength = stream.readShort();
            if (!resourceOffsets.containsKey(currentResource)) {
                int[] offsets = new int[count];

                for (int index = 0; index < count; ++index) {
                    stream.readUTF();
                    offsets[index] = stream.readInt();
                }

                resourceOffsets.put(currentResource, offsets);
            } else {
                stream.skip(headerLength - 3);
            }

            return headerLength;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The entry string is split on '|': part 1 indexes PACK_NAMES, part 2 is this palette entry's
     * index in the pack and part 3 is the image id whose chunk data supplies the pixels.
     */
    private static Image loadPackedImage(String entry) {
        Image image = null;
        String[] parts = Util.split(entry, '|');
        String packName = PACK_NAMES[Integer.parseInt(parts[1])];
        int entryIndex = Integer.parseInt(parts[2]);
        int dataImageId = Integer.parseInt(parts[3]);
        // Dropping the stream forces openResource to reopen the pack, so streamPosition starts at
        // 0 and the skip below can use the absolute offset.
        resourceStream = null;
        openResource(packName);

        try {
            int[] offsets = (int[]) resourceOffsets.get(currentResource);
            // Entry 0 starts right after the header; entry i starts at offsets[i-1].
            if (entryIndex > 0 && streamPosition < offsets[entryIndex - 1]) {
                resourceStream.skip(offsets[entryIndex - 1]);
            }

            resourceStream.readUTF();
            resourceStream.readInt();
            int paletteLength = resourceStream.readInt();
            byte[] palette = new byte[paletteLength];
            resourceStream.readFully(palette, 0, palette.length);

            // The palette entry has been read through, so the position is taken as its end offset.
            streamPosition = offsets[entryIndex];
            // the pixel data comes from the image entry referenced by this palette entry
            String[] dataParts = Util.split(IMAGE_NAMES[dataImageId], '|');
            int dataIndex = Integer.parseInt(dataParts[2]);
            int dataLength;
            // Length of entry i is offsets[i] - offsets[i-1], e.g. offsets {100, 250, 400} give
            // entry 2 a length of 150, while entry 0 is 100 bytes long.
            if (dataIndex != 0) {
                dataLength = offsets[dataIndex] - offsets[dataIndex - 1];
            } else {
                dataLength = offsets[dataIndex];
            }

            byte[] data = new byte[PNG_HEADER.length + PNG_TRAILER.length + dataLength];
            // Skips only forward; the bytes actually skipped are added to streamPosition.
            if (dataIndex > 0 && streamPosition < offsets[dataIndex - 1]) {
                streamPosition = (int) (streamPosition + resourceStream.skip(offsets[dataIndex - 1] - streamPosition));
            }

            // The chunk data lands between the header and trailer, and the stream is then dropped,
            // so the next pack read reopens from the start.
            resourceStream.readFully(data, PNG_HEADER.length, dataLength);
            resourceStream = null;
            System.arraycopy(PNG_HEADER, 0, data, 0, PNG_HEADER.length);
            System.arraycopy(PNG_TRAILER, 0, data, PNG_HEADER.length + dataLength, PNG_TRAILER.length);
            // The palette is copied over the assembled bytes starting at index 41, after the
            // header was placed, so the header copy does not overwrite it.
            System.arraycopy(palette, 0, data, 41, palette.length);
            image = Image.createImage(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Reads one entry from a pack stream that can stay open across calls; with closeStream false
     * the next entry from the same pack continues from streamPosition instead of reopening.
     */
    private static Image loadStreamedImage(String entry, boolean closeStream) {
        Image image = null;
        String[] parts = Util.split(entry, '|');
        String packName = PACK_NAMES[Integer.parseInt(parts[1])];
        int entryIndex = Integer.parseInt(parts[2]);

        try {
            openResource(packName);
            int[] offsets = (int[]) resourceOffsets.get(currentResource);
            int dataLength;
            if (entryIndex != 0) {
                dataLength = offsets[entryIndex] - offsets[entryIndex - 1];
            } else {
                dataLength = offsets[entryIndex];
            }

            // header and trailer wrap the stored chunk data into a complete PNG
            byte[] data = new byte[PNG_HEADER.length + PNG_TRAILER.length + dataLength];
            // Skips only forward, from the current position to the entry's start offset.
            if (entryIndex > 0 && streamPosition < offsets[entryIndex - 1]) {
                resourceStream.skip(offsets[entryIndex - 1] - streamPosition);
            }

            resourceStream.readFully(data, PNG_HEADER.length, dataLength);

            // After the read the stream sits at the end of this entry, so the position is set to
            // its end offset.
            streamPosition = offsets[entryIndex];
            System.arraycopy(PNG_HEADER, 0, data, 0, PNG_HEADER.length);
            System.arraycopy(PNG_TRAILER, 0, data, PNG_HEADER.length + dataLength, PNG_TRAILER.length);
            image = Image.createImage(data, 0, data.length);
            if (closeStream) {
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Takes ids as decimal strings, as built by getPreloadedIds, sorts them ascending with an
     * insertion sort and loads each image. Only the last load closes the pack stream, so
     * consecutive streamed entries from one pack share it. The vector is emptied and preloading is
     * switched off afterwards.
     */
    public static void flushQueue(Vector ids) {
        int count = ids.size();
        short[] sorted = new short[count];

        int index;
        for (index = 0; index < count; ++index) {
            sorted[index] = (short) Integer.parseInt(ids.elementAt(index).toString());
        }

        for (index = 1; index < count; ++index) {
            if (sorted[index] < sorted[index - 1]) {
                short value = sorted[index];
                int pos = index - 1;

                do {
                    sorted[pos + 1] = sorted[pos];
                    --pos;
                } while (pos >= 0 && value < sorted[pos]);

                sorted[pos + 1] = value;
            }
        }

        for (index = 0; index < sorted.length; ++index) {
            getImage(sorted[index], index == sorted.length - 1);
        }

        ids.removeAllElements();
        preloadEnabled = false;
    }

    /**
     * Insertion-sorts drawOrder by priority using a strict less-than, so items with equal depth
     * keep their queue order. For example slots with priorities 5, 2, 5 draw as slot 1, slot 0,
     * slot 2.
     */
    public static void renderQueue(Graphics graphics) {
        int index;
        for (index = 1; index < drawCount; ++index) {
            if (priority[drawOrder[index]] < priority[drawOrder[index - 1]]) {
                int slot = drawOrder[index];
                int pos = index - 1;

                do {
                    drawOrder[pos + 1] = drawOrder[pos];
                    --pos;
                } while (pos >= 0 && priority[slot] < priority[drawOrder[pos]]);

                drawOrder[pos + 1] = slot;
            }
        }

        int offsetX = 0;
        int offsetY = 0;
        if (camera != null) {
            offsetX = camera.viewX;
            offsetY = camera.viewY;
        }

        for (index = 0; index < drawCount; ++index) {
            int slot = drawOrder[index];
            int drawX = posX[slot] - offsetX;
            int drawY = posY[slot] - offsetY;
            switch (kind[slot]) {
                case RECT:
                    // Anchor 36 is BOTTOM|LEFT, 33 BOTTOM|HCENTER and 17 TOP|HCENTER; rectangles
                    // are drawn from the top-left corner, so the position is shifted by height
                    // and/or half width. Any other anchor is drawn as top-left.
                    if (anchor[slot] == 36) {
                        drawY -= sizeH[slot];
                    } else if (anchor[slot] == 33) {
                        drawY -= sizeH[slot];
                        drawX -= sizeW[slot] / 2;
                    } else if (anchor[slot] == 17) {
                        drawX -= sizeW[slot] / 2;
                    }
                    graphics.setColor(color[slot]);
                    if (filled[slot]) {
                        graphics.fillRect(drawX, drawY, sizeW[slot], sizeH[slot]);
                    } else {
                        graphics.drawRect(drawX, drawY, sizeW[slot], sizeH[slot]);
                    }
                    break;
                case ROUND_RECT:
                    // Any anchor other than 20 (TOP|LEFT) moves the shape up by its height.
                    if (anchor[slot] != 20) {
                        drawY -= sizeH[slot];
                    }
                    graphics.setColor(color[slot]);
                    if (filled[slot]) {
                        graphics.fillRoundRect(drawX, drawY, sizeW[slot], sizeH[slot], arcWidth[slot], arcHeight[slot]);
                    } else {
                        graphics.drawRoundRect(drawX, drawY, sizeW[slot], sizeH[slot], arcWidth[slot], arcHeight[slot]);
                    }
                    break;
                case ARC:
                    if (anchor[slot] != 20) {
                        drawY -= sizeH[slot];
                    }
                    graphics.setColor(color[slot]);
                    if (filled[slot]) {
                        graphics.fillArc(drawX, drawY, sizeW[slot], sizeH[slot], arcWidth[slot], arcHeight[slot]);
                    } else {
                        graphics.drawArc(drawX, drawY, sizeW[slot], sizeH[slot], arcWidth[slot], arcHeight[slot]);
                    }
                    break;
                // Lines: the stored end point is shifted by the same camera offset as the start,
                // and the previous clip is restored after drawing.
                case 3: {
                    int oldClipX = graphics.getClipX();
                    int oldClipY = graphics.getClipY();
                    int oldClipWidth = graphics.getClipWidth();
                    int oldClipHeight = graphics.getClipHeight();
                    if ((clipWidth[slot] != 0) && (clipHeight[slot] != 0)) {
                        graphics.setClip(clipX[slot], clipY[slot], clipWidth[slot], clipHeight[slot]);
                    }
                    graphics.setColor(color[slot]);
                    graphics.drawLine(drawX, drawY, sizeW[slot] - offsetX, sizeH[slot] - offsetY);
                    graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                    break;
                }
                case TEXT: {
                    int oldClipX = graphics.getClipX();
                    int oldClipY = graphics.getClipY();
                    int oldClipWidth = graphics.getClipWidth();
                    int oldClipHeight = graphics.getClipHeight();
                    // Clip is set only when both stored clip sizes are nonzero; either zero keeps
                    // the current clip.
                    if ((clipWidth[slot] != 0) && (clipHeight[slot] != 0)) {
                        graphics.setClip(clipX[slot], clipY[slot], clipWidth[slot], clipHeight[slot]);
                    }
                    graphics.setColor(color[slot]);
                    graphics.drawString(text[slot], drawX, drawY, anchor[slot]);
                    graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                    break;
                }
                case SPRITE_FRAME:
                    // Draws a source rectangle of the whole image, with the stored transform
                    // applied by drawRegion.
                    drawSpriteFrame(graphics, imageIds[slot], drawX, drawY, clipX[slot], clipY[slot], clipWidth[slot], clipHeight[slot], anchor[slot], transforms[slot]);
                    break;
                case SPRITE_REGION:
                    // For regions queued by queueSpriteRegion, filled is false, so getFrame
                    // returns a cached transformed copy and drawRegion draws it with transform 0.
                    Image frameImage = getFrame(imageIds[slot], clipX[slot], transforms[slot], filled[slot]);
                    drawRegion(graphics, frameImage, drawX, drawY, 0, 0, clipWidth[slot], clipHeight[slot], anchor[slot], transforms[slot], filled[slot]);
            }
        }

        // The queue is emptied after every render, so items must be queued again for each frame.
        clearQueue();
    }

    /**
     * Stored slot contents are not erased; new items overwrite them from slot 0.
     */
    public static void clearQueue() {
        writeIndex = 0;
        drawCount = 0;
    }

    /**
     * Does nothing for a nonpositive size or a negative source origin. A size that runs past the
     * image is cut back, e.g. image width 50, srcX 40, width 20 draws 10 columns.
     */
    public static void drawRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int align, int transform, boolean useTransform) {
        if (width > 0 && height > 0 && srcX >= 0 && srcY >= 0) {
            if (srcX + width > image.getWidth()) {
                width = image.getWidth() - srcX;
            }

            if (srcY + height > image.getHeight()) {
                height = image.getHeight() - srcY;
            }

            // When useTransform is false the image is drawn untransformed regardless of the
            // transform argument.
            if (!useTransform) {
                transform = 0;
            }

            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, align);
        }
    }

    /**
     * The whole image for the id is loaded if needed and closes the pack stream if one was used.
     */
    public static void drawSpriteFrame(Graphics graphics, int imageId, int x, int y, int srcX, int srcY, int width, int height, int align, int transform) {
        drawRegion(graphics, getImage(imageId, true), x, y, srcX, srcY, width, height, align, transform, true);
    }

    /**
     * Strips ".plte", then ".png", then a leading "/", then trims, and scans IMAGE_NAMES in order.
     * A match is an equal entry, an entry where the name is followed immediately by '|', or an
     * entry equal to "/" plus the name. For example "hero.png" becomes "hero" and matches
     * "hero|1|3" because '|' sits at index 4, while "heroine|2|0" does not. Returns -1 when
     * nothing matches.
     */
    public static short indexOfResource(String name) {
        if (name.endsWith(".plte")) {
            name = name.substring(0, name.length() - 5);
        }

        if (name.endsWith(".png")) {
            name = name.substring(0, name.length() - 4);
        }

        if (name.startsWith("/")) {
            name = name.substring(1, name.length());
        }

        name = name.trim();

        for (int index = 0; index < IMAGE_NAMES.length; ++index) {
            if (IMAGE_NAMES[index].equals(name)) {
                return (short) index;
            }

            if (IMAGE_NAMES[index].startsWith(name)) {
                if (IMAGE_NAMES[index].indexOf("|") == name.length()) {
                    return (short) index;
                }
            } else if (IMAGE_NAMES[index].equals("/" + name)) {
                return (short) index;
            }
        }

        return -1;
    }

    public static Image getImage(String name) {
        short imageId = indexOfResource(name);
        return getImage(imageId, true);
    }

    /**
     * Loads into frame slot 0 on first use and returns that slot afterwards. Type 1 is a plain
     * PNG, 2 a palette swap, 4 a streamed pack entry and 5 a packed palette entry; any other type
     * leaves the slot null and null is returned.
     */
    private static Image getImage(int imageId, boolean closeStream) {
        Image image;
        if ((image = imageFrames[imageId][0]) == null) {
            if (IMAGE_TYPES[imageId] == 1) {
                imageFrames[imageId][0] = loadPng(IMAGE_NAMES[imageId]);
            } else if (IMAGE_TYPES[imageId] == 2) {
                imageFrames[imageId][0] = loadPlteImage(IMAGE_NAMES[imageId]);
            } else if (IMAGE_TYPES[imageId] == 4) {
                imageFrames[imageId][0] = loadStreamedImage(IMAGE_NAMES[imageId], closeStream);
            } else if (IMAGE_TYPES[imageId] == 5) {
                imageFrames[imageId][0] = loadPackedImage(IMAGE_NAMES[imageId]);
            }

            image = imageFrames[imageId][0];
        }

        return image;
    }

    /**
     * Starts a new set of preload flags with none marked.
     */
    public static void enablePreload() {
        preloadEnabled = true;
        preloaded = new boolean[IMAGE_NAMES.length];
    }

    /**
     * The name is resolved through indexOfResource before marking.
     */
    public static void preloadSprite(String name) {
        if (preloadEnabled) {
            markPreloaded(indexOfResource(name));
        }
    }

    public static void markPreloaded(int imageId) {
        if (preloadEnabled) {
            preloaded[imageId] = true;
        }
    }

    /**
     * Clears the flag even when preloading is disabled.
     */
    public static void unmarkPreloaded(int imageId) {
        preloaded[imageId] = false;
    }

    /**
     * Ids are returned as decimal strings, the form flushQueue parses.
     */
    public static Vector getPreloadedIds() {
        Vector ids = new Vector();

        for (int index = 0; index < preloaded.length; ++index) {
            if (preloaded[index]) {
                String id = "" + index;
                ids.addElement(id);
            }
        }

        return ids;
    }

    public static Image getImageAt(int imageId) {
        return getImage(imageId, true);
    }

    /**
     * The .plte resource holds a base image name, that PNG's byte length, a palette length and the
     * palette bytes; the base PNG is then read in full with that length and its bytes from index
     * 41 on are overwritten with the palette before decoding.
     */
    private static Image loadPlteImage(String name) {
        Image image = null;
        try {
            InputStream input = "a".getClass().getResourceAsStream("/" + name + ".plte");
            DataInputStream data = new DataInputStream(input);
            String baseName = data.readUTF();
            int pngLength = data.readInt();
            int paletteLength = data.readInt();
            byte[] palette = new byte[paletteLength];
            data.readFully(palette, 0, palette.length);
            input.close();
            input = "a".getClass().getResourceAsStream("/" + IMAGE_NAMES[indexOfResource(baseName)] + ".png");
            byte[] png = new byte[pngLength];
            new DataInputStream(input).readFully(png);
            // replace the base image's palette bytes with this one
            System.arraycopy(palette, 0, png, 41, palette.length);
            image = Image.createImage(png, 0, png.length);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    public static int getImageHeight(int imageId) {
        return getImage(imageId, true).getHeight();
    }

    public static int getImageWidth(int imageId) {
        return getImage(imageId, true).getWidth();
    }

    /**
     * Puts the row back to a single empty slot, dropping the loaded image and any split frames, so
     * the next getImage reloads it and splitFrames can split it again.
     */
    public static void resetFrames(int imageId) {
        imageFrames[imageId] = null;
        imageFrames[imageId] = new Image[1];
    }

    /**
     * Draws the image one pixel row at a time, each row shifted sideways along a cosine wave. The
     * angle advances 10 degrees per row and 360 degrees per 1000 phase units, and the amplitude is
     * cosTable's 100 scaled by (2000 - phase) / 2000. For example phase 0, row 0 gives angle 0 and
     * offset 100; phase 1000, row 0 gives angle 0 and offset 50; phase 2000 gives offset 0.
     */
    public static void drawRotatingRing(Graphics graphics, Image image, int x, int y, int width, int rows, int phase) {
        // The table is built on first use: cosine times 100 at 17 anchor angles, with the values
        // in between filled by linear interpolation.
        if (cosTable == null) {
            cosTable = new int[361];
            cosTable[0] = 100;
            cosTable[22] = 92;
            cosTable[45] = 70;
            cosTable[68] = 37;
            cosTable[90] = 0;
            cosTable[112] = -37;
            cosTable[135] = -70;
            cosTable[158] = -92;
            cosTable[180] = -100;
            cosTable[202] = -92;
            cosTable[225] = -70;
            cosTable[248] = -37;
            cosTable[270] = 0;
            cosTable[292] = 37;
            cosTable[315] = 70;
            cosTable[338] = 92;
            cosTable[360] = 100;
            interpolateCos(0, 22);
            interpolateCos(22, 45);
            interpolateCos(45, 68);
            interpolateCos(68, 90);
            interpolateCos(90, 112);
            interpolateCos(112, 135);
            interpolateCos(135, 158);
            interpolateCos(158, 180);
            interpolateCos(180, 202);
            interpolateCos(202, 225);
            interpolateCos(225, 248);
            interpolateCos(248, 270);
            interpolateCos(270, 292);
            interpolateCos(292, 315);
            interpolateCos(315, 338);
            interpolateCos(338, 360);
        }

        int offset = 0;
        int row = 0;

        // each one-pixel row is shifted horizontally along a cosine wave
        for (row = 0; row < rows; ++row) {
            int angle = (phase * 360 / 1000 + row * 10) % 360;
            int cos = 0;
            // A negative phase can make the modulus negative; such angles use a cosine of 0, so
            // the row is not shifted.
            if (angle < 360 && angle >= 0) {
                cos = cosTable[angle];
            }

            offset = (2000 - phase) * cos / 2000;
            drawRegion(graphics, image, x + offset, y + row, 0, row, width, 1, 20, 0, true);
        }

    }

    /**
     * Fills the angles strictly between the two anchors by integer linear interpolation; for
     * example from 0 (100) to 22 (92), angle 11 gets 100 + (-8) * 11 / 22 = 96.
     */
    private static void interpolateCos(int from, int to) {
        int step = 0;
        int start = cosTable[from];
        int end = cosTable[to];
        int span = to - from;

        for (int angle = from + 1; angle < to; ++angle) {
            step = angle - from;
            cosTable[angle] = start + (end - start) * step / span;
        }

    }

    public static void clearConfigCache() {
        configCache.clear();
    }

    public static void clearKSpriteCache() {
        kSpriteCache.clear();
    }

    /**
     * Returns the base frame when untransformed is true or the transform is 0. Otherwise the copy
     * sits at frameIndex + count * transform, where count is the number of base frames; e.g. 4
     * regions give 32 slots and frame 2 with transform 5 uses slot 22.
     */
    public static Image getFrame(int imageId, int frameIndex, int transform, boolean untransformed) {
        if ((untransformed) || (transform == 0)) {
            return imageFrames[imageId][frameIndex];
        }

        // transformed copies are cached after the base frames, one block per transform
        int blockSize = imageFrames[imageId].length / 8;

        Image image;
        if ((image = imageFrames[imageId][frameIndex + blockSize * transform]) != null) {
            return image;
        } else {
            // Only transforms up to 6 are created here; for other values image stays null and the
            // base frame is returned without caching.
            if (transform <= 6) {
                image = Image.createImage(imageFrames[imageId][frameIndex], 0, 0, imageFrames[imageId][frameIndex].getWidth(), imageFrames[imageId][frameIndex].getHeight(), transform);
            }

            if (image == null) {
                return imageFrames[imageId][frameIndex];
            }
            imageFrames[imageId][frameIndex + blockSize * transform] = image;

            return image;
        }
    }

    /**
     * Runs only while the row still has its single slot, so calling it again after a split does
     * nothing. The source image is loaded before the row is replaced; afterwards slot 0 holds the
     * first region, so getImage returns that frame rather than the whole image.
     */
    public static void splitFrames(int imageId, short[][] regions) {
        if (imageFrames[imageId].length == 1) {
            Image source = getImage(imageId, true);
            int count = regions.length;
            // count << 3 is count * 8, one block of count slots for each of the eight transform
            // values, matching the length / 8 in getFrame.
            imageFrames[imageId] = new Image[count << 3];

            for (int index = 0; index < count; ++index) {
                imageFrames[imageId][index] = Image.createImage(source, regions[index][0], regions[index][1], regions[index][2], regions[index][3], 0);
            }
        }

    }

    static {
        new Random();
        // One frame slot per image id, all empty until getImage loads them.
        imageFrames = new Image[IMAGE_NAMES.length][1];
        writeIndex = 0;
        // The queue holds 600 items, the size used by every parallel array and the wrap point in
        // advanceQueue.
        drawOrder = new int[600];
        drawCount = 0;
        clipX = new short[600];
        clipY = new short[600];
        clipWidth = new short[600];
        clipHeight = new short[600];
        posX = new short[600];
        posY = new short[600];
        sizeW = new short[600];
        sizeH = new short[600];
        arcWidth = new short[600];
        arcHeight = new short[600];
        priority = new short[600];
        imageIds = new short[600];
        anchor = new int[600];
        transforms = new int[600];
        filled = new boolean[600];
        color = new int[600];
        text = new String[600];
        kind = new byte[600];
        currentResource = "";
        streamPosition = 0;
        resourceOffsets = new Hashtable();
        preloaded = new boolean[IMAGE_NAMES.length];
        cosTable = null;
    }
}
