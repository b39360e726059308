package unnamed;

/**
 * A script method: its name, frame size and instruction blocks.
 */
public final class StoredItem {

    String name;
    int frameSize;
    byte[][] blocks;
}
