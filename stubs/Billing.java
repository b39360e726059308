package stubs;

/**
 * Stand-in for the phone's SMS billing service, which the game can't reach here: every payment
 * is refused, so nothing is bought with real money.
 */
public final class Billing {
    public static boolean pay(int noteId) {
        return false;
    }
}
