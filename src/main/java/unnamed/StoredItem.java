package unnamed;

/**
 * A named entry with a count and an array of byte arrays.
 */
public final class StoredItem {

    String name;
    int count;
    byte[][] data;
}
