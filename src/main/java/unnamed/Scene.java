package unnamed;

/**
 * Plain data record; text fields start as empty strings, so they are non-null until assigned.
 * As a mission (GameWorld.missions): level id, returnCount NPC id, argCount required player level,
 * title/author/descriptionText (goal markers #, @, *)/noteText (empty: dropped when done),
 * versionText finish script, enabled done; kind enemy goals: blocks enemy types, dataBytes kills,
 * codeBytes kills needed; priority item goals: constantBytes item ids, labelBytes held, typeBytes
 * needed.
 */
public final class Scene {
    public byte[] dataBytes;
    public byte[][] blocks;
    public boolean enabled;
    public byte[] codeBytes;
    public byte[] constantBytes;
    public byte[] labelBytes;
    public byte[] typeBytes;
    public byte level;
    public byte kind;
    public byte priority;
    public String title = "";
    public String author = "";
    public String versionText = "";
    public String descriptionText = "";
    public String noteText = "";
    public byte returnCount;
    public byte argCount;
}
