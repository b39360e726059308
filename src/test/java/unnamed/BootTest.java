package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 11: the game starts through the logo and the music question to the main menu. */
@RunWith(Host.class)
public class BootTest {

    @Test
    public void logoAndMusicQuestionLeadToTheMainMenu() throws Exception {
        Host.start();
        assertTrue("music question on top", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof DialogScreen && DialogScreen.mode == 3;
            }
        }));
        // The logo's image stays set until the question is answered, and its timer has run out.
        assertTrue("logo shown before the question", DialogScreen.image != null && DialogScreen.timer < 0);

        Host.press(RSK); // no music
        assertTrue("main menu on top", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.topView() instanceof MainMenuScreen;
            }
        }));
        assertEquals(0, MainCanvas.musicVolume);
        final Object menu = Host.topView();
        assertEquals((byte) 0, Host.get(menu, "selectedMenu"));

        Host.press(DOWN);
        assertTrue("selection moved down", Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Host.get(menu, "selectedMenu").equals((byte) 1);
            }
        }));

        // Issue 28 (18): a logo sprite that fails to load leaves the logo screen in mode 0 (the
        // logo screen is made aside here, as toLogo makes it, and dropped again).
        byte mode = DialogScreen.mode;
        Host.set(MainCanvas.class, "logoView", new DialogScreen(MainCanvas.canvasWidth, MainCanvas.canvasHeight));
        MainCanvas.getInstance().onAction(Host.push(new DataStream(MainCanvas.mapView), "/nologo.sprite", "logo", 1001), "addSpriteLogo");
        assertEquals(0, DialogScreen.mode);
        Host.set(MainCanvas.class, "logoView", null);
        Host.set(MainCanvas.class, "logoDialog", null);
        DialogScreen.animation = null;
        DialogScreen.mode = mode;
    }
}
