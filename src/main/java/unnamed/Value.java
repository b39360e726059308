/*
 * Tagged script value: type 0 keeps an integer in intValue, 1 in type1IntValue, and 2 text in
 * stringValue; toText converts it to text in place.
 */
package unnamed;

public final class Value {
    byte type;
    volatile int intValue;
    volatile int type1IntValue;
    volatile String stringValue;

    public final String toText() {
        String result = "";
        if (type == 0) {
            result = result + intValue;
        } else if (type == 1) {
            result = result + type1IntValue;
        } else if (type == 2) {
            result = result + stringValue;
        }
        // The value stays type 2 afterwards, so 7 of type 0 ends as "7".
        type = 2;
        stringValue = result;
        return result;
    }
}
