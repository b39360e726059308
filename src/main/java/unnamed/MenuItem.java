/*
 * Holds a menu entry's name and global index; the constructor sets neither.
 */
package unnamed;

public final class MenuItem {
    public String name;
    
    public int globalIndex;

public MenuItem(ScriptLoader2 script) {
    }
}
