package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 15: on the new-game map the player kills a slime with attacks and one with the skill on
 * quick slot 0 (key 7), sees the damage numbers, gets the experience and the money drop, levels
 * up once, sees the slime come back, and, killed with no game coins, is offered the paid revive
 * note, which is refused, and is back at the main menu.
 */
@RunWith(Host.class)
public class CombatTest {

    @Test
    public void fightLevelUpAndDieBackToTheMenu() throws Exception {
        Host.newGame();
        final Enemy player = GameWorld.player;
        // The enemy list is a private static field, so it is read by reflection. The test needs
        // all three slimes of the new-game map before it moves any of them.
        Vector enemies = (Vector) Host.get(GameWorld.class, "enemies");
        assertEquals("start.s adds three slimes", 3, enemies.size());
        final Enemy first = (Enemy) enemies.elementAt(0);
        final Enemy second = (Enemy) enemies.elementAt(1);
        assertEquals("Slime", first.enemyName);
        assertEquals(40, first.maxHp);
        assertEquals(0, player.expPoints);
        // The third slime goes to a far corner (setEnemySite moves the last slime of the id), out
        // of the fight, so that no stray hit kills it and its experience lands amid the checks.
        Host.command("setEnemySite", 1, 3, 20);

        // Attacks: fire next to the first slime until it dies; each hit shows its number.
        placeAbove(first);
        // The loop re-checks this same Vector after each press, so numbers added by later hits are
        // seen without fetching the field again.
        final Vector numbers = (Vector) Host.get(first, "floatTexts");
        boolean shown = false;
        // Capped at 40 presses, so a slime that never dies fails the assertion below instead of
        // hanging the run.
        for (int i = 0; i < 40 && first.battleState == 0; i++) {
            Host.press(FIRE);
            // 12 attack - 2 defence, doubled on a critical
            shown |= numbers.contains("10") || numbers.contains("20");
        }
        assertTrue("damage numbers shown", shown);
        assertTrue("first slime dead", first.battleState != 0);
        // The experience can be credited a frame or more after the kill, so it is polled for up to
        // five seconds.
        assertTrue("35 experience", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.expPoints == 35;
            }
        }));
        GameEvent money = null;
        Vector drops = (Vector) Host.get(GameWorld.class, "groundItems");
        for (int i = 0; i < drops.size(); i++) {
            // The scan keeps the last drop of kind 4, so only one such drop has to exist for the
            // pick-up below.
            if (((GameEvent) drops.elementAt(i)).kind == 4) {
                money = (GameEvent) drops.elementAt(i);
            }
        }
        assertNotNull("money dropped (chance 1000 per mille)", money);
        // Read just before standing on the drop, so the +20 is measured against the gold at that
        // moment.
        int gold = GameEvent.totalGold;
        Host.command("setPlayerSite", money.posX, money.posY);
        Host.press(FIRE); // fire picks up what the player stands on
        assertEquals("money picked up", gold + 20, GameEvent.totalGold);

        // The skill on slot 0 (key 7): skill.db's 150% of 12, minus 2, for 10 MP.
        placeAbove(second);
        // Read just before the key, because the 10 MP cost is checked right after the press
        // returns.
        final int mp = player.mp;
        final Vector secondNumbers = (Vector) Host.get(second, "floatTexts");
        Host.press(KEY0 + 7);
        assertEquals("skill costs 10 MP", mp - 10, player.mp);
        assertTrue("the skill hits for 16", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 12 × 150% = 18, minus 2 defence is 16; 32 is the same hit doubled by a critical.
                return secondNumbers.contains("16") || secondNumbers.contains("32");
            }
        }));
        for (int i = 0; i < 40 && second.battleState == 0; i++) {
            Host.press(FIRE);
        }
        assertTrue("second slime dead", second.battleState != 0);
        // 35 + 35 > 66: level 2, with its animation, and HP and MP refilled to the new maxima.
        boolean animation = false;
        // Experience is 70 against the 66 needed. The flag collects any frame in which the sprite
        // was seen, because the sprite may be gone again by the time locked returns; the loop
        // gives up after 100 × 20 ms, about two seconds.
        for (int i = 0; i < 100 && !(animation && GameWorld.locked); i++) {
            animation |= Host.get(player, "levelUpSprite") != null;
            Thread.sleep(20);
        }
        assertTrue("level-up animation, level " + player.level + " exp " + player.expPoints, animation);
        assertEquals(2, player.level);
        assertEquals(160, player.maxHp);

        // Not enough MP: the skill is refused with a message.
        player.changeMp(-player.mp);
        assertTrue("cooldown over", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The skill key is only tried once the earlier popup has settled and the player is
                // out of action 3. Otherwise a refusal could not be told apart from a busy player.
                return PopupPanel.templates[0].offsetX == 0 && player.actionId != 3;
            }
        }));
        Host.press(KEY0 + 7);
        // Only the presence of this exact message text in popupPairs is checked.
        assertTrue(MainCanvas.popupPairs.contains("\u9b54\u6cd5\u503c\u4e0d\u591f"));
        assertTrue(player.actionId != 3);

        // A dead slime comes back after its revival time, at its place, with full HP.
        Host.command("revivalTime", 30);
        try {
            assertTrue("first slime back", Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // and its appear animation over, as it stops while the player stands on it
                    return first.battleState == 0 && first.hp == 40 && first.actionId != 6;
                }
            }));
            // Tile 16 × 16 px = 256; the slime passes if it is within 80 px of (256, 256) on both
            // axes.
            assertTrue("back where it was", Math.abs(first.posX - 16 * 16) < 80 && Math.abs(first.posY - 16 * 16) < 80);
        } finally {
            Host.command("revivalTime", 600);
        }

        // Killed with no game coins: the notes page offers the paid revive (note 10); the billing
        // stand-in refuses it, the player stays dead, and back leads to the main menu.
        assertTrue("no coins for the revive", GameEvent.gameNum / 6 < 500);
        // Leaves exactly 1 HP, so the slime's next hit kills the player.
        player.changeHp(1 - player.hp);
        placeAbove(first);
        assertTrue("notes page on death", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() == MainCanvas.buyView;
            }
        }));
        assertFalse("no coin revive offered", MainCanvas.confirmVisible);
        assertEquals(10, Host.get(PopupPanel.class, "noteId"));
        Host.press(FIRE);
        assertTrue("refusal shown", MainCanvas.popupPairs.contains("\u672a\u80fd\u4ed8\u8d39"));
        assertTrue("still dead", player.battleState == 1 && !PopupPanel.popupOpen);
        assertEquals(MainCanvas.buyView, Host.topView());
        Host.press(RSK);
        // Up to 60 × 200 ms, about twelve seconds, for the menu to replace the notes page.
        for (int i = 0; i < 60 && !(Host.topView() instanceof MainMenuScreen); i++) {
            Thread.sleep(200);
        }
        assertTrue("main menu", Host.topView() instanceof MainMenuScreen);
    }

    /** Issue 28: a hit during the level-up animation cancels it, and input and sound come back. */
    @Test
    public void aHitDuringTheLevelUpGivesInputBack() throws Exception {
        Host.toMap();
        final Enemy player = GameWorld.player;
        Host.command("upgrade", 1);
        assertTrue("level-up animation running", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(player, "levelUpSprite") != null && !player.levelUpPending;
            }
        }));
        assertFalse(GameWorld.locked);
        // Written directly instead of arranging a real enemy hit.
        player.actionId = 4; // what an enemy's hit does (resolveAttack)
        assertTrue("input and sound back", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(player, "levelUpSprite") == null && GameWorld.locked && GameWorld.soundEnabled;
            }
        }));
    }

    /** Issue 28: a skill row with time=200 replays its frames 200 times, then ends. */
    @Test
    public void aLongSkillEnds() throws Exception {
        Host.toMap();
        Skill skill = new Skill(MainCanvas.mapView, GameWorld.player);
        skill.setup(1, null);
        skill.lifetime = 200; // as setup reads it from "time=200"
        // The cap of 10000 updates is far above 200 replays, so a skill that never ends fails
        // instead of looping forever.
        for (int i = 0; i < 10000 && skill.active; i++) {
            skill.update();
        }
        assertFalse(skill.active);
    }

    /** Issue 28: the fly shield's bars keep their last size when paint runs more often than update. */
    @Test
    public void theShieldOutlastsItsTable() throws Exception {
        Host.toMap();
        Enemy slime = new Enemy(MainCanvas.mapView);
        slime.loadEnemy(1);
        slime.setFlying(true);
        for (int i = 0; i < 8; i++) {
            // Painted far off screen, so only the shield's per-paint state changes and nothing is
            // drawn.
            slime.paint(-1000, -1000); // off the screen: nothing is queued
        }
        assertTrue(slime.isShielded);
    }

    /** Puts the player two tiles above the enemy, facing down, by the script command and a key. */
    private static void placeAbove(Enemy enemy) throws Exception {
        // Pixel positions become 16-px tiles. A slime at (256, 256) puts the player on tile (16,
        // 14).
        Host.command("setPlayerTo", enemy.posX / 16, enemy.posY / 16 - 2, 0);
        Host.press(DOWN);
    }
}
