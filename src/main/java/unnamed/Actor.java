/*
 * Holds one on-screen object's position, movement and hit values together with its Sprite. update
 * advances the animation and paint draws it. update lets a requested sequence wait until the
 * current one finishes a loop, so callers set queuedAction instead of calling setAction when a
 * change must not cut an animation short.
 */
package unnamed;

public class Actor {

    public boolean hidden;
    public short actionOffset;
    public short posX;
    public short posY;
    public short boxWidth;
    public short boxHeight;
    public short frameIndex;
    public byte direction;
    public byte actionId;
    public byte nextAction;
    public short offsetX;
    public short offsetY;
    public GameWorld owner;
    public Sprite animation;
    public byte speed;
    public short attack;
    public short attackSpread;
    public short hitWidth;
    public short hitHeight;
    public short moveStep;
    public boolean dead;
    public boolean movable;
    public byte hitBoxWidth;
    public byte hitBoxHeight;
    public boolean mirrored;
    public short pendingAction;
    public byte queuedAction;
    public byte lastAction;
    public byte drawOffset;
    public boolean active;
    public boolean stopsWhenBlocked;
    /** Set by GameWorld on interactive map objects */
    public byte interactMode;
   
    /**
     * -1 in nextAction, pendingAction and queuedAction means no action is set, and hit boxes start
     * at 8 by 8.
     */
    public Actor(GameWorld owner) {
        this.nextAction = -1;
        this.movable = true;
        this.hitBoxWidth = 8;
        this.hitBoxHeight = 8;
        this.pendingAction = -1;
        this.queuedAction = -1;
        this.active = true;
        this.stopsWhenBlocked = true;
        this.owner = owner;
    }

    public final void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    public void setAction(int action) {
        // A sequence number at or past the Sprite's count is rejected with a console message, and
        // the current sequence is kept.
        if (action >= this.animation.getSequenceCount()) {
            System.out.println("\u52a8\u4f5c\u8bbe\u7f6e\u9519\u8bef  " + this + " " + action);
        } else {
            this.animation.setSequence(action);
        }
    }

    public void update() {
        if (this.animation != null) {
            this.animation.tick();
            // switch to the queued sequence once the current one has finished
            if (this.queuedAction != -1 && this.animation.isLoopFinished()) {
                this.animation.setSequence(this.queuedAction);
                // Reset to -1 so the switch happens once and not on every later finished loop.
                this.queuedAction = -1;
            }

        }
    }

    public void paint(int x, int y) {
        if (this.animation != null) {
            // Mirrored actors go through draw with pendingAction passed in, and the others use
            // drawAt; both add drawOffset to y.
            if (this.mirrored) {
                this.animation.draw(x, y + this.drawOffset, this.pendingAction, null);
            } else {
                this.animation.drawAt(x, y + this.drawOffset);
            }

        }
    }
}
