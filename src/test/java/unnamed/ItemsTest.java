package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 16: on a new game of the map m1 the player buys in the shop (not without the money), opens
 * the chest once, wears the sword, drinks a potion, does the elder's two-part mission and looks
 * at the pages of the in-game menu. Touching a thing runs the game's own activateTarget, as a
 * walk into it does, and the slimes take the game's own player hits: walking and fighting next to
 * things are other jobs'.
 */
@RunWith(Host.class)
public class ItemsTest {
    @Test
    public void shopChestEquipmentPotionMissionAndMenu() throws Exception {
        Host.newGame();
        // Shop and chest are the map's two buildings before the chest is opened.
        assertEquals("a new game on the map", 2, buildings().size());
        final Enemy player = GameWorld.player;

        // The shop: the sword costs 80 and the player has nothing.
        touch(thing("/map/m1/shop.s"));
        closeSay();
        waitPage(7);
        Host.press(FIRE);
        Thread.sleep(300);
        // No bronze sword was added, since 0 gold is short of 80.
        assertEquals(0, GameEvent.countItems(0, 1));
        Host.press(RSK);
        waitTop(GameWorld.class);

        // The chest gives two red potions and 100 gold, and only once.
        BlinkingSprite chest = thing("/map/m1/box1.s");
        touch(chest);
        closeSay();
        assertEquals(2, GameEvent.countItems(2, 1));
        assertEquals(100, GameEvent.totalGold);
        // The box label records the opening, which keeps the chest from being given again.
        assertEquals(1, LabelStore.getBoxLabel(1));
        assertFalse("the opened chest is gone", buildings().contains(chest));

        // Bought: the bronze sword; the iron sword (300) is out of reach.
        touch(thing("/map/m1/shop.s"));
        closeSay();
        waitPage(7);
        Host.press(FIRE);
        Host.press(DOWN);
        Host.press(FIRE);
        Thread.sleep(300);
        assertEquals(1, GameEvent.countItems(0, 1));
        assertEquals(0, GameEvent.countItems(0, 2));
        // 100 − 80 = 20.
        assertEquals(20, GameEvent.totalGold);
        Host.press(RSK);
        waitTop(GameWorld.class);

        // Key 0 opens the bag: the sword (third cell) is worn, and the attack grows by its 5.
        int attack = player.attack;
        Host.press(KEY0);
        waitPage(1);
        // Two steps right from the first cell reach the third cell, where the sword is.
        Host.press(RIGHT);
        Host.press(RIGHT);
        choose();
        assertEquals("Bronze sword", GameEvent.equipped[3].name);
        assertEquals(attack + 5, player.attack);
        assertNull(GameEvent.bag[2]);

        // A red potion from the first cell gives back 50 HP.
        player.changeHp(-60);
        Host.press(LEFT);
        Host.press(LEFT);
        choose();
        // This assumes full HP before: max − 60 + 50 = max − 10.
        assertEquals(player.maxHp - 10, player.hp);
        assertEquals(1, GameEvent.countItems(2, 1));
        Host.press(RSK);
        waitTop(GameWorld.class);

        // The elder gives the mission: two slimes, then a herb.
        touch((Actor) GameWorld.findById(1, GameWorld.npcList));
        closeSay(); // two lines, the question (fire takes "Yes"), the thanks
        assertEquals(1, GameWorld.missions.size());
        Scene slimes = (Scene) GameWorld.missions.elementAt(0);
        assertEquals("Slimes", slimes.title);

        // The menu's pages show what is held: the list, the bag, the equipment (where the sword
        // comes off again), the skills, the missions and the small map.
        Host.press(LSK);
        waitPage(0);
        // Each page is opened from page 0 and closed back to it, and the list moves down one row
        // for the next page.
        for (int page = 1; page <= 5; page++) {
            Host.press(FIRE);
            waitPage(page);
            // The sword from the bag is worn again before this.
            if (page == 2) { // fire on the weapon's row takes it off, back into the bag
                Host.press(UP);
                Host.press(FIRE);
                Thread.sleep(300);
                assertNull(GameEvent.equipped[3]);
                assertEquals(attack, player.attack);
                assertEquals(1, GameEvent.countItems(0, 1));
            }
            Host.press(RSK);
            waitPage(0);
            Host.press(DOWN);
        }
        Host.press(RSK);
        waitTop(GameWorld.class);

        // Two slimes fall to the sword's blows (the game's own hit of the player on an enemy, dealt
        // from afar); the finish script then asks for the herb.
        final int money = GameEvent.totalGold;
        // A private game method, called by reflection so the player's own hit code deals the
        // damage.
        Method hit = GameWorld.class.getDeclaredMethod("updateEnemyAttack", Actor.class, Enemy.class);
        hit.setAccessible(true);
        for (int n = 0; n < 2; n++) {
            final Enemy slime = liveSlime();
            // Up to 100 hits; the 100 ms pause lets the game loop handle each hit before the next.
            for (int i = 0; i < 100 && slime.hp > 0; i++) {
                hit.invoke(MainCanvas.mapView, player, slime);
                Thread.sleep(100);
            }
            assertEquals(0, slime.hp);
        }
        closeSay();
        // Label 12 goes from 1 after the slimes to 2 once the herb is handed in.
        assertEquals(1, LabelStore.labels[12]);
        assertEquals("Herb", ((Scene) GameWorld.missions.elementAt(0)).title);
        // A herb lies at the feet, as map_addGoods puts one, and fire picks it up: the mission
        // ends with its reward.
        GameEvent herb = GameEvent.create(3, 1, 0);
        herb.setPosition(player.posX, player.posY);
        GameWorld.addGroundItem(herb);
        Host.press(FIRE);
        closeSay();
        assertEquals(2, LabelStore.labels[12]);
        assertEquals(0, GameWorld.missions.size());
        assertEquals(0, GameEvent.countItems(3, 1));
        // Compared with the gold read before the slimes, so any slime drops left on the ground are
        // not counted.
        assertEquals(money + 200, GameEvent.totalGold);
    }

    /** Issue 28: gold that no slot can hold is refused, and the money total stays what the bag holds. */
    @Test
    public void aFullBagRefusesGold() throws Exception {
        Host.newGame();
        // Fills until addToBag refuses, leaving no free cell for gold.
        while (GameEvent.addToBag(GameEvent.create(0, 2, 0))) {
            // iron swords into every free cell
        }
        int money = GameEvent.totalGold;
        assertFalse(GameEvent.addGold(50));
        assertEquals(money, GameEvent.totalGold);
        // The swords are removed again because the game and its bag are shared with later tests.
        while (GameEvent.countItems(0, 2) > 0) {
            GameEvent.removeItem(0, 2);
        }
    }

    /** Issue 28: on a phone with no global record yet, every new game starts with a bag of 12. */
    @Test
    public void eachNewGameHasTheSameBag() throws Exception {
        Host.start();
        // Deleting the record store leaves no global record, so both new games start from the
        // defaults.
        RecordStoreStream.deleteStore((String) Host.get(GameWorld.class, "rmsName"));
        Host.newGame();
        assertEquals(12, GameEvent.bag.length);
        Host.newGame();
        assertEquals(12, GameEvent.bag.length);
    }

    static Vector buildings() throws Exception {
        return (Vector) Host.get(GameWorld.class, "buildingList");
    }

    /** The chest or building running the given script. */
    static BlinkingSprite thing(String script) throws Exception {
        Vector list = buildings();
        for (int i = 0; i < list.size(); i++) {
            if (((BlinkingSprite) list.elementAt(i)).text.equals(script)) {
                return (BlinkingSprite) list.elementAt(i);
            }
        }
        throw new AssertionError(script);
    }

    static Enemy liveSlime() throws Exception {
        Vector list = (Vector) Host.get(GameWorld.class, "enemies");
        for (int i = 0; i < list.size(); i++) {
            Enemy e = (Enemy) list.elementAt(i);
            if (e.hp > 0) {
                return e;
            }
        }
        throw new AssertionError("no slime left");
    }

    /** What walking into a thing does: it becomes the focus and the next step activates it. */
    static void touch(Actor target) throws Exception {
        Host.set(GameWorld.class, "touchTarget", target);
        Method activate = GameWorld.class.getDeclaredMethod("activateTarget");
        activate.setAccessible(true);
        activate.invoke(MainCanvas.mapView);
    }

    /** Waits for a say box, then presses fire until it is gone (and any that follow it). */
    static void closeSay() throws Exception {
        assertTrue("a say box", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DialogBox.showing;
            }
        }));
        for (int i = 0; i < 20 && DialogBox.showing; i++) {
            Host.press(FIRE);
            Thread.sleep(200);
        }
        assertFalse(DialogBox.showing);
    }

    /** Fire on the highlighted cell opens its option popup; fire again takes the first option. */
    static void choose() throws Exception {
        Host.press(FIRE);
        Thread.sleep(300);
        assertTrue(PopupPanel.visible);
        Host.press(FIRE);
        Thread.sleep(200);
    }

    static void waitPage(final int page) throws Exception {
        assertTrue("menu page " + page, Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof PopupPanel && Host.get(PopupPanel.class, "page").equals((byte) page);
            }
        }));
    }

    static void waitTop(final Class<?> view) throws Exception {
        assertTrue(view.getName(), Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return view.isInstance(Host.topView());
            }
        }));
    }

    /**
     * Issue 28 (29): with the bag grown past 18 cells, a script's saveProp (fresh empty bags for a
     * while) then setMoneyLimit and revertProp runs through. (14): a skill text with only "b", or
     * "b" before "a", gets its numbers.
     */
    @Test
    public void savePropAfterAGrownBagAndSkillTextsWithOnePlaceholder() throws Exception {
        Host.toMap();
        // The original bag, slot count and gold are kept to be put back and saved at the end.
        GameEvent[] bag = GameEvent.bag;
        short slots = GameEvent.totalSlots;
        int money = GameEvent.totalGold;
        // Stops at 19 slots, the first count past 18.
        while (GameEvent.totalSlots <= 18) {
            GameEvent.expandBag(1); // as enlargeProp does
        }
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.onAction(new DataStream(canvas), "saveProp");
        // saveProp's fresh bag is sized to the grown slot count.
        assertEquals(GameEvent.totalSlots, GameEvent.bag.length);
        canvas.onAction(Host.push(new DataStream(canvas), GameEvent.stackLimit), "setMoneyLimit");
        canvas.onAction(new DataStream(canvas), "revertProp");
        assertEquals(money, GameEvent.totalGold);
        GameEvent.bag = bag;
        GameEvent.totalSlots = slots;
        // Saves the restored bag so the grown one does not outlive this test.
        GameWorld.saveGame();

        TextTemplate text = new TextTemplate();
        text.computedValue = 10;
        // With computedValue 10, "b" becomes 10. In the next text, "a" becomes 150, the sixth
        // field.
        text.buildText(new String[] {"1", "Whirl", "1", "10", "2", "150", "10", "mp b"});
        assertEquals("mp 10", text.resultText);
        text.buildText(new String[] {"1", "Whirl", "1", "10", "2", "150", "10", "mp b, dmg a"});
        assertEquals("mp 10, dmg 150", text.resultText);
    }
}
