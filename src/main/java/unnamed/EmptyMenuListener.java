package unnamed;

/**
 * A listener that ignores every command it is given.
 */
public final class EmptyMenuListener implements ActionListener {
    public Screen firstScreen;
    public Screen secondScreen;

    public final void onAction(Screen script, String command) {
    }
}
