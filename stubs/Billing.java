package stubs;

/**
 * Stand-in for the phone's SMS billing service, which the game can't reach here: every payment
 * is refused, so nothing is bought with real money. A test may set the answer for its own call.
 */
public final class Billing {
    public static boolean answer;

    public static boolean pay(int noteId) {
        return answer;
    }
}
