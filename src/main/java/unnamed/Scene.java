package unnamed;

/**
 * Plain data record; text fields start as empty strings, so they are non-null until assigned.
 * As a mission (GameWorld.missions): descriptionText holds the goal markers #, @, *, and a
 * mission whose noteText is empty is dropped when done.
 */
public final class Scene {
    public byte[] kills;
    public byte[][] enemyTypes;
    public boolean done;
    public byte[] killsNeeded;
    public byte[] itemIds;
    public byte[] itemsHeld;
    public byte[] itemsNeeded;
    public byte id;
    public byte enemyGoalCount;
    public byte itemGoalCount;
    public String title = "";
    public String subtitle = "";
    public String finishScript = "";
    public String descriptionText = "";
    public String noteText = "";
    public byte npcId;
    public byte requiredLevel;
}
