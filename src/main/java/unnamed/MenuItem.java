package unnamed;

public final class MenuItem {
    public String label;
    
    public int value;

/**
 * The argument is not stored.
 */
public MenuItem(ScriptLoader2 menuSystem) {
    }
}
