/*
 * Reads a list of menu resource entries from a classpath resource. The format is an int header
 * that must equal a fixed value, then a version byte that must be 1, a short count, and for each
 * entry three shorts and a string. Each entry keeps its tile position and the string prefixed with
 * TileMap.dirPath. loadEntries returns null for a null path, a missing resource, a wrong header or
 * version, or an IOException; the stream is closed in finally in every case once it is open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MenuResourceEntry {
    public short tileX;
    public short tileY;
    public String path;

    /**
     * The id is accepted but not stored, and tile values are cut to short.
     */
    private MenuResourceEntry(int id, int tileX, int tileY, String path) {
        this.tileX = (short)tileX;
        this.tileY = (short)tileY;
        this.path = path;
    }

    public static MenuResourceEntry[] loadEntries(String path) {
        if (path == null) {
            return null;
        } else {
            InputStream stream;
            // Calling getResourceAsStream on String's class resolves a path without a leading
            // slash against the java.lang package, so callers pass absolute paths.
            if ((stream = "".getClass().getResourceAsStream(path)) == null) {
                return null;
            } else {
                MenuResourceEntry[] entries = null;

                try {
                    if (Util.readInt(stream, 0) != 1111840325) {
                        return null;
                    }

                    if (Util.readByte(stream) != 1) {
                        return null;
                    }

                    int count = Util.readShort(stream, 1);
                    entries = new MenuResourceEntry[count];

                    for(int index = 0; index < count; ++index) {
                        int id = Util.readShort(stream, 1);
                        int tileX = Util.readShort(stream, 1);
                        int tileY = Util.readShort(stream, 1);
                        String resourceName = Util.readString(stream, 0);
                        String fullPath = (new StringBuffer()).append(TileMap.dirPath).append(resourceName).toString();
                        entries[index] = new MenuResourceEntry(id, tileX, tileY, fullPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                return entries;
            }
        }
    }
}
