package unnamed;

import static org.junit.Assert.*;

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
    static final int FIRE = -5, MENU = -6, BACK = -7, UP = -1, DOWN = -2;
    static final Callable<Boolean> POPUP_SETTLED = new Callable<Boolean>() {
        public Boolean call() {
            return PopupPanel.visible && PopupPanel.state == 0;
        }
    };

    @Test
    public void savedSlotsContinueFromTheMainMenu() throws Exception {
        Host.start();
        newGame();
        final Enemy p = GameWorld.player;
        GameEvent.addToBag(GameEvent.create(2, 1, 0));
        GameEvent.addGold(100);
        p.changeHp(-30);
        command("addMission", new Object[]{1, "Slimes", "Defeat two slimes"});
        command("addMissionEnemy", new Object[]{1, 1, 2});
        ((Scene) GameWorld.keyItems.lastElement()).dataBytes[0] = 1;
        p.setPosition(104, 88);

        // The in-game menu: the save page (sixth entry), slot 1.
        Host.press(MENU);
        for (int i = 0; i < 5; i++) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
        Host.press(FIRE);
        assertTrue("slot 1 labelled", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GameWorld.levelMessages[0].equals("等级 " + p.level + "/n" + Host.get(GameWorld.class, "mapLabel"));
            }
        }));
        final String first = state();
        Host.press(BACK);
        Host.press(BACK);

        // A second slot with another state.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() == MainCanvas.mapView;
            }
        }));
        p.setPosition(72, 120);
        GameEvent.addGold(50);
        p.changeHp(-10);
        GameWorld.saveGame(1);
        String second = state();
        assertFalse(first.equals(second));

        // The labels are kept in the global store.
        GameWorld.levelMessages[0] = "";
        GameWorld.levelMessages[1] = "";
        GameWorld.loadGame();
        assertFalse(GameWorld.levelMessages[0].equals(""));
        assertFalse(GameWorld.levelMessages[1].equals(""));

        // Main menu, "new game" entry, slot 1, continue.
        Host.press(MENU);
        for (int i = 0; i < 6; i++) {
            Host.press(DOWN);
        }
        Host.press(FIRE);
        assertTrue(Host.waitFor(POPUP_SETTLED));
        Host.press(FIRE);
        final Object menu = toMenu();
        Host.press(FIRE);
        assertTrue("slot list", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(menu, "state").equals((byte) 3) && !(Boolean) Host.get(menu, "sliding");
            }
        }));
        while (!Host.get(menu, "selectedSlot").equals((byte) 0)) {
            Host.press(UP);
        }
        Host.press(FIRE);
        assertTrue("continue offered", Host.waitFor(POPUP_SETTLED));
        Host.press(FIRE);
        assertTrue("slot 1 restored", loaded());
        assertEquals(first, state());

        // The other slot, as map_loadRMS loads it.
        MainCanvas.mapView.loadGame(1);
        assertTrue("slot 2 restored", loaded());
        assertEquals(second, state());
    }

    /** map_saveEvent keeps the map with the player on a given tile; loadEvent brings it back. */
    @Test
    public void eventSnapshotComesBack() throws Exception {
        Host.start();
        if (!loaded()) {
            newGame();
        }
        String before = state();
        Enemy p = GameWorld.player;
        command("saveEvent", new Object[]{5, 4}); // column 5, row 4
        p.setPosition(200, 200);
        // loadEvent keeps the calling script (any loaded one) to resume once the map is back.
        MainCanvas.mapView.onAction(SpriteRenderer.loadScript("/map/m1/ev1.s", MainCanvas.mapView), "loadEvent");
        assertTrue("event restored", loaded());
        // The restore reads the snapshot to its end, then drops the dirty flag.
        assertEquals(Boolean.FALSE, Host.get(GameWorld.class, "dialogOpen"));
        assertEquals(5 * 16 + 8, p.posX);
        assertEquals(5 * 16, p.posY);
        assertEquals(before.replaceFirst(" at [0-9]+,[0-9]+", ""), state().replaceFirst(" at [0-9]+,[0-9]+", ""));
    }

    /** Gets from wherever the shared game is to a new game on the map, with control. */
    static void newGame() throws Exception {
        if (!Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof MainMenuScreen || Host.topView() == MainCanvas.mapView;
            }
        })) {
            Host.press(BACK); // the music question
        }
        final Object menu = toMenu();
        Host.press(FIRE);
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(menu, "state").equals((byte) 3) && !(Boolean) Host.get(menu, "sliding");
            }
        }));
        byte slot = (Byte) Host.get(menu, "selectedSlot");
        Host.press(FIRE);
        if (!GameWorld.levelMessages[slot].equals("")) {
            Host.waitFor(POPUP_SETTLED);
            Host.press(DOWN);
            Host.press(FIRE);
        }
        assertTrue("new game", loaded());
    }

    static Object toMenu() throws Exception {
        if (!(Host.topView() instanceof MainMenuScreen)) {
            MainCanvas.getInstance().showMainMenu();
        }
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object v = Host.topView();
                return v instanceof MainMenuScreen && Host.get(v, "state").equals((byte) 2) && !(Boolean) Host.get(v, "sliding");
            }
        }));
        Object menu = Host.topView();
        while (!Host.get(menu, "selectedMenu").equals((byte) 0)) {
            Host.press(UP);
        }
        return menu;
    }

    /** The map is loaded and the player has control. */
    static boolean loaded() throws Exception {
        return Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() == MainCanvas.mapView && MainCanvas.mapView.state == 1 && GameWorld.locked
                        && Host.get(GameWorld.class, "loadState").equals((byte) 1);
            }
        });
    }

    /** Runs a map script command with its arguments pushed as the script would. */
    static void command(String name, Object[] args) {
        DataStream script = new DataStream(MainCanvas.mapView);
        for (int i = 0; i < args.length; i++) {
            Value v = new Value();
            if (args[i] instanceof String) {
                v.type = 2;
                v.stringValue = (String) args[i];
            } else {
                v.intValue = (Integer) args[i];
            }
            script.valueStack.addElement(v);
        }
        MainCanvas.mapView.onAction(script, name);
    }

    /** What a slot must bring back. */
    static String state() throws Exception {
        Enemy p = GameWorld.player;
        StringBuffer b = new StringBuffer();
        b.append(Host.get(GameWorld.class, "saveName")).append(' ').append(Host.get(GameWorld.class, "mapLabel")).append(" at ").append(p.posX).append(',')
                .append(p.posY).append(" lv ").append(p.level).append(" exp ").append(p.expPoints).append(" hp ").append(p.hp)
                .append('/').append(p.maxHp).append(" mp ").append(p.mp).append(" gold ").append(GameEvent.totalCount).append(" bag");
        GameEvent[][] bags = {GameEvent.bag, GameEvent.equipped};
        for (int k = 0; k < bags.length; k++) {
            for (int i = 0; i < bags[k].length; i++) {
                GameEvent e = bags[k][i];
                b.append(' ').append(e == null ? "-" : e.kind + ":" + e.frameIndex + "x" + e.count);
            }
            b.append(" |");
        }
        for (int i = 0; i < GameWorld.keyItems.size(); i++) {
            Scene s = (Scene) GameWorld.keyItems.elementAt(i);
            b.append(" mission ").append(s.title).append(Arrays.toString(s.dataBytes)).append('/').append(Arrays.toString(s.codeBytes));
        }
        b.append(" labels ").append(Arrays.hashCode(LabelStore.labels)).append(" music ").append(MainCanvas.musicPath)
                .append(" can save ").append(PopupPanel.enabled);
        Vector enemies = (Vector) Host.get(GameWorld.class, "enemies");
        b.append(" enemies");
        for (int i = 0; i < enemies.size(); i++) {
            b.append(' ').append(((Enemy) enemies.elementAt(i)).frameIndex);
        }
        return b.toString();
    }
}
