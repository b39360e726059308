/*
 * Keeps one static bit mask shared program-wide; callers test bits by mask, or test and clear them
 * in one call.
 */
package unnamed;

public final class FlagSet {
    public static int[] slots;
    public static int flags;

    public static boolean isSet(int mask) {
        return (flags & mask) != 0;
    }

    public static boolean testAndClear(int mask) {
        boolean wasSet = (flags & mask) != 0;
        flags &= ~mask;
        return wasSet;
    }

    public static boolean hasAnyFlag() {
        return flags != 1 && flags != 0;
    }
}
