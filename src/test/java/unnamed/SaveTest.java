package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 17: the in-game menu saves a slot, the main menu shows its label and continues it, and
 * the loader's restore mode brings back the map, place, level, HP, items and mission progress; a
 * second slot keeps its own state.
 */
@RunWith(Host.class)
public class SaveTest {
    @Test
    public void savedSlotsContinueFromTheMainMenu() throws Exception {
        Host.newGame();
        final Enemy p = GameWorld.player;
        // Items, gold, HP, a mission with one of two kills and a position are all changed, so a
        // restore that misses any part of the state differs from the saved string.
        GameEvent.addToBag(GameEvent.create(2, 1, 0));
        GameEvent.addGold(100);
        p.changeHp(-30);
        Host.command("addMission", 1, "Slimes", "Defeat two slimes");
        Host.command("addMissionEnemy", 1, 1, 2);
        ((Scene) GameWorld.missions.lastElement()).kills[0] = 1;
        p.setPosition(104, 88);

        // The in-game menu: the save page (sixth entry), slot 1.
        Host.press(LSK);
        // Five DOWNs from the first entry reach the sixth.
        for (int i = 0; i < 5; i++) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
        Host.press(FIRE);
        assertTrue("slot 1 labelled", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The slot label joins the level and the map label with "/n", the line break that
                // Util.splitLines cuts at.
                return GameWorld.levelMessages[0].equals("等级 " + p.level + "/n" + Host.get(GameWorld.class, "mapLabel"));
            }
        }));
        // The state is taken right after saving slot 1, before anything else changes.
        final String first = state();
        Host.press(RSK);
        Host.press(RSK);

        // A second slot with another state.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() == MainCanvas.mapView;
            }
        }));
        // Changed after slot 1 was saved, so slot 2 holds a different state. The assertFalse below
        // checks this.
        p.setPosition(72, 120);
        GameEvent.addGold(50);
        p.changeHp(-10);
        // Slots count from 0, so index 1 is the second slot.
        GameWorld.saveGame(1);
        String second = state();
        assertFalse(first.equals(second));

        // The labels are kept in the global store.
        GameWorld.levelMessages[0] = "";
        GameWorld.levelMessages[1] = "";
        // The labels are cleared in memory only, so non-empty labels after loading must come from
        // the store.
        GameWorld.loadGame();
        assertFalse(GameWorld.levelMessages[0].equals(""));
        assertFalse(GameWorld.levelMessages[1].equals(""));

        // Main menu, "new game" entry, slot 1, continue.
        Host.press(LSK);
        for (int i = 0; i < 6; i++) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
        assertTrue(Host.waitPopup());
        Host.press(FIRE);
        MainMenuScreen menu = Host.toMenu();
        Host.choose(menu, 0);
        Host.waitState(menu, 3); // the slot list
        // selectedSlot is a Byte, so it is compared with a boxed byte. An Integer 0 would never
        // equal it, and the loop would not end.
        while (!Host.get(menu, "selectedSlot").equals((byte) 0)) {
            Host.press(UP);
        }
        Host.press(FIRE);
        assertTrue("continue offered", Host.waitPopup());
        Host.press(FIRE);
        assertTrue("slot 1 restored", Host.waitMap());
        assertEquals(first, state());

        // The other slot, as map_loadRMS loads it.
        MainCanvas.mapView.loadGame(1);
        assertTrue("slot 2 restored", Host.waitMap());
        assertEquals(second, state());
    }

    /** map_saveEvent keeps the map with the player on a given tile; loadEvent brings it back. */
    @Test
    public void eventSnapshotComesBack() throws Exception {
        Host.start();
        Host.toMap();
        String before = state();
        Enemy p = GameWorld.player;
        Host.command("saveEvent", 5, 4); // column 5, row 4
        p.setPosition(200, 200);
        // loadEvent keeps the calling script (any loaded one) to resume once the map is back.
        MainCanvas.mapView.onAction(SpriteRenderer.loadScript("/map/m1/ev1.s", MainCanvas.mapView), "loadEvent");
        assertTrue("event restored", Host.waitMap());
        // The restore reads the snapshot to its end, then drops the dirty flag.
        assertEquals(Boolean.FALSE, Host.get(GameWorld.class, "eventSnapshot"));
        // Column 5 at 16 pixels plus 8 is x 88, the tile's centre. y 80 is the lower edge of row 4
        // (64 to 80).
        assertEquals(5 * 16 + 8, p.posX);
        assertEquals(5 * 16, p.posY);
        // Only the position is cut out. The player comes back on the snapshot's tile, not where it
        // stood before.
        assertEquals(before.replaceFirst(" at [0-9]+,[0-9]+", ""), state().replaceFirst(" at [0-9]+,[0-9]+", ""));
    }

    /** What a slot must bring back. */
    static String state() throws Exception {
        Enemy p = GameWorld.player;
        StringBuffer b = new StringBuffer();
        // Everything a slot must restore goes into one string, so one assertEquals compares it all
        // and shows the first difference.
        b.append(Host.get(GameWorld.class, "saveName")).append(' ').append(Host.get(GameWorld.class, "mapLabel")).append(" at ").append(p.posX).append(',')
                .append(p.posY).append(" lv ").append(p.level).append(" exp ").append(p.expPoints).append(" hp ").append(p.hp)
                .append('/').append(p.maxHp).append(" mp ").append(p.mp).append(" gold ").append(GameEvent.totalGold).append(" bag");
        // The bag and the equipped items each end with " |", so an item moved from one to the
        // other changes the string.
        GameEvent[][] bags = {GameEvent.bag, GameEvent.equipped};
        for (int k = 0; k < bags.length; k++) {
            for (int i = 0; i < bags[k].length; i++) {
                GameEvent e = bags[k][i];
                b.append(' ').append(e == null ? "-" : e.kind + ":" + e.frameIndex + "x" + e.count);
            }
            b.append(" |");
        }
        for (int i = 0; i < GameWorld.missions.size(); i++) {
            Scene s = (Scene) GameWorld.missions.elementAt(i);
            b.append(" mission ").append(s.title).append(Arrays.toString(s.kills)).append('/').append(Arrays.toString(s.killsNeeded));
        }
        // The labels go in as a hash. Equal arrays always match, and a collision between different
        // arrays is unlikely.
        b.append(" labels ").append(Arrays.hashCode(LabelStore.labels)).append(" music ").append(MainCanvas.musicPath)
                .append(" can save ").append(PopupPanel.enabled);
        Vector enemies = (Vector) Host.get(GameWorld.class, "enemies");
        b.append(" enemies");
        for (int i = 0; i < enemies.size(); i++) {
            // Enemies are listed in order by frame, so a changed count or order shows.
            b.append(' ').append(((Enemy) enemies.elementAt(i)).frameIndex);
        }
        return b.toString();
    }
}
