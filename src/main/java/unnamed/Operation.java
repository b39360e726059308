package unnamed;

/**
 * One decoded operand of a script instruction: its type byte and the value that type carries.
 * DataStream's decode methods fill it and its load and store methods read it.
 */
public final class Operation {
    /**
     * Which of the fields below holds the operand's value depends on this type byte.
     */
    public byte type;

    public int intValue;

    public int localIndex;

    public int relativeIndex;

    public int globalIndex;

    public int relativeGlobalIndex;

    public int stackOffset;

    public int relativeStackOffset;

    public int extra;

    /**
     * Type 19: jump target, local method index or count.
     */
    public int count;

    public String stringValue;

    public String scriptName;

    /**
     * Type 10: global symbol or, for a cross-script call, method name.
     */
    public String symbolName;

    /**
     * Type 18: native call name.
     */
    public String callName;

/**
 * The argument is not stored.
 */
public Operation(DataStream owner) {
    }
}
