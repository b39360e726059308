/*
 * Implements ActionListener with an empty onAction, so every script command is ignored.
 */
package unnamed;

public final class EmptyMenuListener implements ActionListener {
    public DataStream firstScreen;
    public DataStream secondScreen;

    public final void onAction(DataStream script, String command) {
    }
}
