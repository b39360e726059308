/*
 * Runs the title screen and main menu as a state machine: onUpdate reads input bits from FlagSet
 * once per frame for the current state, and render draws that state. State 1 is the blinking title
 * prompt, 2 the main menu, 3 three save slots, 4 a text page, 5 exit confirmation, 6 URL
 * confirmation, 7 a prompt whose back key exits, and 8 music volume. A script loaded by runScript
 * decides most moves, calling back through onAction with commands such as setState, setText and
 * setMenuNum. switchState starts a horizontal slide; while it runs, onUpdate ignores input and
 * render moves the old and new panels together.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Component implements ActionListener {
    /**
     * Current screen: 2 after enter, 0 after resetMenu, and any other value only through
     * switchState.
     */
    private byte state;
    /**
     * Title frame counter. render counts it up to 50 and then drops it by 40, so after the first
     * pass it cycles from 10 to 50; onUpdate accepts confirm only once it is above 6.
     */
    private byte blinkTimer = 0;
    /**
     * Set by the script through setMenuNum; selectedMenu is clamped to menuCount - 1.
     */
    private short menuCount;
    private byte selectedMenu;
    /**
     * Save slot index, kept in 0..2 by wrapping in onUpdate.
     */
    private byte selectedSlot;
    public DataStream script;
    /**
     * Must be set before construction, because the constructor already runs the script's init
     * function.
     */
    public static String scriptPath;
    private String text;
    /**
     * Horizontal offset of the menu sprite: 0 means centred and -canvasWidth means fully off the
     * left edge. Panels are drawn at offset + canvasWidth, so they stay one screen to the right of
     * the menu.
     */
    private short slideOffset;
    private boolean sliding;
    private boolean slidingIn;
    /**
     * Reset to 10 by switchState and raised by 10 every rendered frame, so the slide speeds up.
     */
    private byte slideSpeed;
    /**
     * State being left during a slide, so render still draws its panel; set back to 0 when the
     * slide ends.
     */
    private byte previousState;
    private String moreUrl;
    private Sprite menuSprite;
    private Sprite menuOverlaySprite;
    private SpriteFrame panelFrame;

    public MainMenuScreen(int width, int height) {
        super(width, height);
        this.runScript("init");
    }

    public final void enter() {
        this.selectedMenu = 0;
        this.state = 2;
        this.script = null;
        this.slideOffset = 0;
        SpriteRenderer.getImageAt(21);
        // Both sprites load the same data. The overlay is pinned to its last sequence, while
        // menuSprite's sequence follows selectedMenu.
        this.menuSprite = SpriteRenderer.getKSprite("/mainmenu.sprite", "/mainmenu.png");
        this.menuOverlaySprite = SpriteRenderer.getKSprite("/mainmenu.sprite", "/mainmenu.png");
        this.menuOverlaySprite.setSequence(this.menuOverlaySprite.getSequenceCount() - 1);
        // Frame used as the background of every panel and as the highlight box of the selected
        // slot.
        this.panelFrame = new SpriteFrame();
        this.panelFrame.load("/ui/k3.ini");
        this.blinkTimer = 0;
    }

    public final void onUpdate() {
        // All input stays unread until the slide animation ends.
        if (this.sliding) {
            return;
        } else {
            switch(this.state) {
                case 1:
                    // Clearing every flag after confirm keeps the same key press from also acting
                    // in state 2.
                    if (this.blinkTimer > 6 && FlagSet.testAndClear(131136)) {
                        this.state = 2;
                        FlagSet.flags = 0;
                        MainCanvas.clearBackgroundCache();
                    }
                    break;
                case 2:
                    if (FlagSet.testAndClear(16896)) {
                        // Moving down stops at the last entry and does not wrap; the sprite
                        // sequence index equals the menu index.
                        if (this.selectedMenu < this.menuCount - 1) {
                            ++this.selectedMenu;
                        }

                        this.menuSprite.setSequence(this.selectedMenu);
                    } else if (FlagSet.testAndClear(8200)) {
                        if (this.selectedMenu > 0) {
                            --this.selectedMenu;
                        }

                        this.menuSprite.setSequence(this.selectedMenu);
                    } else if (FlagSet.testAndClear(393280)) {
                        // The script's main function reads the choice through getSelect and
                        // switches state itself.
                        this.runScript("main");
                        if (this.selectedMenu == 0) {
                            return;
                        }
                    }
                    break;
                case 3:
                    // While the popup is open, it receives the input. Choice 0 loads the selected
                    // slot and tears down the menu, choice 1 starts a new game through the script,
                    // and either way the popup is then hidden.
                    if (PopupPanel.visible) {
                        PopupPanel.update();
                        if (FlagSet.testAndClear(393280)) {
                            // Confirm is consumed but ignored while PopupPanel.state is not 0.
                            if (PopupPanel.state != 0) {
                                break;
                            }

                            if (PopupPanel.selectedIndex == 0) {
                                MainCanvas.mapView.loadGame(this.selectedSlot);
                                this.resetMenu();
                            }

                            if (PopupPanel.selectedIndex == 1) {
                                this.runScript("newGame");
                            }

                            PopupPanel.show(null, 0);
                        } else if (FlagSet.testAndClear(524288)) {
                            PopupPanel.show(null, 0);
                        }
                    } else if (FlagSet.testAndClear(16896)) {
                        // Slot selection wraps: down from 2 goes to 0, and up from 0 goes to 2.
                        if (this.selectedSlot < 2) {
                            ++this.selectedSlot;
                        } else {
                            this.selectedSlot = 0;
                        }
                    } else if (FlagSet.testAndClear(8200)) {
                        if (this.selectedSlot > 0) {
                            --this.selectedSlot;
                        } else {
                            this.selectedSlot = 2;
                        }
                    } else if (FlagSet.testAndClear(393280)) {
                        // A slot whose level message is empty starts a new game at once; a used
                        // slot first asks through the popup.
                        if (GameWorld.levelMessages[this.selectedSlot].equals("")) {
                            this.runScript("newGame");
                        } else {
                            PopupPanel.show(new int[]{12, 13, 1}, 0);
                        }
                    } else if (FlagSet.testAndClear(524288)) {
                        // Back slides the main menu in from the left.
                        this.switchState(2, true);
                    }
                    break;
                case 4:
                    if (FlagSet.testAndClear(524288)) {
                        this.switchState(2, true);
                    }
                    break;
                case 5:
                    // The confirm flag exits the application, and back returns to the menu.
                    if (FlagSet.testAndClear(262144)) {
                        BeginMidlet.requestExit();
                    } else if (FlagSet.testAndClear(524288)) {
                        this.switchState(2, true);
                    }
                    break;
                case 6:
                    if (FlagSet.testAndClear(262144)) {
                        BeginMidlet.openUrl(this.moreUrl);
                    } else if (FlagSet.testAndClear(524288)) {
                        this.switchState(2, true);
                    }
                    break;
                case 7:
                    // Here the confirm key does nothing, and only the back flag calls requestExit.
                    if (!FlagSet.testAndClear(262144)) {
                        if (FlagSet.testAndClear(524288)) {
                            BeginMidlet.requestExit();
                        }
                    }
                    break;
                case 8:
                    // isSet leaves the flag set, so holding the key changes the volume by 5 every
                    // frame, kept within 0..100; for example 97 + 5 = 102 is clamped to 100.
                    if (FlagSet.isSet(8200)) {
                        if ((MainCanvas.musicVolume += 5) > 100) {
                            MainCanvas.musicVolume = 100;
                        }

                        MainCanvas.setMusicVolume(MainCanvas.musicVolume);
                    } else if (FlagSet.isSet(16896)) {
                        if ((MainCanvas.musicVolume -= 5) < 0) {
                            MainCanvas.musicVolume = 0;
                        }

                        MainCanvas.setMusicVolume(MainCanvas.musicVolume);
                    } else if (FlagSet.testAndClear(524288)) {
                        this.switchState(2, true);
                    }

                default:
            }
        }
    }

    /**
     * Loads the script lazily, with this screen as the listener, so that the script's commands
     * arrive in onAction.
     */
    private void runScript(String function) {
        if (this.script == null) {
            this.script = SpriteRenderer.loadScript(scriptPath, this);
        }

        this.script.callMethodByName(function);
    }

    /**
     * Drops the script and menu sprite, sends eventId to screen, and sets state 0 so that render
     * draws only the backdrop. It also resets the frames of images 19, 21 and 140, the last being
     * the backdrop.
     */
    private void resetMenu() {
        this.script = null;
        this.menuSprite = null;
        screen.handleEvent(eventId, 0, 0);
        this.state = 0;
        MainCanvas.clearBackgroundCache();
        SpriteRenderer.resetFrames(19);
        SpriteRenderer.resetFrames(21);
        SpriteRenderer.resetFrames(140);
    }

    public final void onStop() {
    }

    public final void onStart() {
    }

    public final void render(Graphics graphics) {
        // Title branch. It returns early, so no menu or panel is drawn.
        if (this.state == 1) {
            // On the first title frame the timer starts at 1 and any slide flag is cleared.
            if (this.blinkTimer == 0) {
                this.blinkTimer = 1;
                this.sliding = false;
            }

            int logoWidth = SpriteRenderer.getImageWidth(140);
            // The timer advances only on frames where drawFadeBackground returns false.
            if (!MainCanvas.drawFadeBackground(graphics, 140, MainCanvas.canvasWidth / 2 - logoWidth / 2, 0, 15, 0)) {
                if (this.blinkTimer < 50) {
                    ++this.blinkTimer;
                } else {
                    this.blinkTimer -= 40;
                }
            }

            // The prompt is hidden when the timer ends in 0 or 1, so it blinks off for 2 of every
            // 10 frames.
            if (this.blinkTimer > 2 && this.blinkTimer % 10 > 1) {
                // black outline drawn around the white prompt
                String prompt = "按确定键进入游戏";
                SpriteRenderer.queueText(prompt, MainCanvas.canvasWidth / 2 - 1, MainCanvas.canvasHeight - 10, 33, 0, 2000);
                SpriteRenderer.queueText(prompt, MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight - 10 - 1, 33, 0, 2000);
                SpriteRenderer.queueText(prompt, MainCanvas.canvasWidth / 2 + 1, MainCanvas.canvasHeight - 10, 33, 0, 2000);
                SpriteRenderer.queueText(prompt, MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight - 10 + 1, 33, 0, 2000);
                SpriteRenderer.queueText(prompt, MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight - 10, 33, 16777215, 2000);
            }
            return;
        } else {
            int logoWidth = SpriteRenderer.getImageWidth(140);
            MainCanvas.drawBackground(graphics, 140, MainCanvas.canvasWidth / 2 - logoWidth / 2, 0, 90);
            if (this.sliding) {
                // Slide step. Going out with canvasWidth 240, the offset runs 0, -10, -30, -60,
                // -100, -150, -210, -280 and is then clamped to -240.
                this.slideOffset = (short)(this.slideOffset + (this.slidingIn ? this.slideSpeed : -this.slideSpeed));
                this.slideSpeed += 10;
                if (this.slidingIn) {
                    // A slide in stops at 0 and a slide out at -canvasWidth; both clear
                    // previousState so that the left panel is no longer drawn.
                    if (this.slideOffset >= 0) {
                        this.slideOffset = 0;
                        this.sliding = false;
                        this.previousState = 0;
                    }
                } else if (this.slideOffset < -MainCanvas.canvasWidth) {
                    this.slideOffset = (short)(-MainCanvas.canvasWidth);
                    this.sliding = false;
                    this.previousState = 0;
                }
            }

            // The menu is drawn in state 2 and during any slide; its animations pause while it
            // moves.
            if ((this.state == 2 || this.sliding) && this.menuSprite != null && this.menuOverlaySprite != null) {
                if (!this.sliding) {
                    this.menuSprite.tick();
                    this.menuOverlaySprite.tick();
                }

                this.menuSprite.draw(MainCanvas.canvasWidth / 2 + this.slideOffset, MainCanvas.canvasHeight - 30, 2000, null);
                this.menuOverlaySprite.draw(MainCanvas.canvasWidth / 2 + this.slideOffset, MainCanvas.canvasHeight - 30, 2000, null);
            }

            if (this.state == 3 || this.previousState == 3) {
                // The 176-wide panel is centred. With canvasWidth 240, the base is 32; the panel
                // sits there at offset -240 and is off screen at 272 when the offset is 0.
                int panelBase = (MainCanvas.canvasWidth - 176) / 2;
                int panelX = panelBase;
                if (this.sliding) {
                    panelX = panelBase + this.slideOffset + MainCanvas.canvasWidth;
                }

                PopupPanel.drawFrame(panelX, 59, 176, 208);

                // The three slot boxes start at y = 70 and are 61 apart: 70, 131 and 192.
                for(int slot = 0; slot < 3; ++slot) {
                    int slotX = panelX + 11;
                    int slotY = 70 + slot * 61;
                    int color = 2833747;
                    // The selected slot gets the frame and white text, and the others get a filled
                    // box and darker text.
                    if (this.selectedSlot == slot) {
                        this.panelFrame.draw(slotX - 2, slotY, 159, 59);
                        color = 16777215;
                    } else {
                        PopupPanel.fillBox(51, 4091784, slotX, slotY, 154, 59);
                    }

                    if (GameWorld.levelMessages[slot].equals("")) {
                        SpriteRenderer.queueText("新游戏", slotX + 73, slotY + 20, 17, color, 2000);
                    } else {
                        Util.drawText(GameWorld.levelMessages[slot], slotX + 20, slotY + 8, 150, 20, color);
                    }
                }

                // Icons 61 and 62 sit in the bottom-left and bottom-right corners, matching the
                // confirm and back actions.
                PopupPanel.endFrame();
                SpriteRenderer.queueImage(61, 2, MainCanvas.canvasHeight - 2, 36);
                SpriteRenderer.queueImage(62, MainCanvas.canvasWidth - 2, MainCanvas.canvasHeight - 2, 40);
            }

            if (this.state == 4 || this.previousState == 4) {
                int panelBase = (MainCanvas.canvasWidth - 176) / 2;
                int panelX = panelBase;
                if (this.sliding) {
                    panelX = panelBase + this.slideOffset + MainCanvas.canvasWidth;
                }

                this.panelFrame.draw(panelX, 56, 176, 208);
                Util.drawScrollingText(this.text, panelX + 10, 66, 156, 188, 20, 16777215);
                SpriteRenderer.queueImage(62, MainCanvas.canvasWidth - 2, MainCanvas.canvasHeight - 2, 40);
            }

            if (this.state == 6 || this.previousState == 6) {
                int shift = 0;
                if (this.sliding) {
                    shift = this.slideOffset + MainCanvas.canvasWidth;
                }

                Util.drawScrollingText("是否连接网址/n退出游戏", MainCanvas.canvasWidth / 2 + shift, MainCanvas.canvasHeight / 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight, 33, 16777215);
                drawShadowText("确定", shift + 5, MainCanvas.canvasHeight - 5, 36, 16777215, 2000, 0);
                drawShadowText("返回", MainCanvas.canvasWidth - 5 + shift, MainCanvas.canvasHeight - 5, 40, 16777215, 2000, 0);
            }

            if (this.state == 8 || this.previousState == 8) {
                int panelBase = (MainCanvas.canvasWidth - 176) / 2;
                int panelX = panelBase;
                if (this.sliding) {
                    panelX = panelBase + this.slideOffset + MainCanvas.canvasWidth;
                }

                this.panelFrame.draw(panelX, 56, 176, 208);
                PopupPanel.drawVolume(panelX + 77, MainCanvas.canvasHeight / 2 - 55);
                // panelX - panelBase equals the slide shift, so the corner label moves with the
                // panel.
                drawShadowText("返回", MainCanvas.canvasWidth - 5 + panelX - panelBase, MainCanvas.canvasHeight - 5, 40, 16777215, 2000, 0);
            }

            if (this.state == 5 || this.previousState == 5) {
                int panelBase = (MainCanvas.canvasWidth - 176) / 2;
                int panelX = panelBase;
                if (this.sliding) {
                    panelX = panelBase + this.slideOffset + MainCanvas.canvasWidth;
                }

                this.panelFrame.draw(panelX, 56, 176, 208);
                SpriteRenderer.queueText("确定退出", MainCanvas.canvasWidth / 2 + panelX - panelBase, MainCanvas.canvasHeight / 2, 33, 16777215, 2000);
                SpriteRenderer.queueImage(61, 2, MainCanvas.canvasHeight - 2, 36);
                SpriteRenderer.queueImage(62, MainCanvas.canvasWidth - 2, MainCanvas.canvasHeight - 2, 40);
            }

            // Unlike the other panels, this one is checked only against state, so it is not drawn
            // while the screen slides away from state 7.
            if (this.state == 7) {
                int shift = 0;
                if (this.sliding) {
                    shift = this.slideOffset + MainCanvas.canvasWidth;
                }

                drawShadowText("更多劲爆免费游戏", MainCanvas.canvasWidth / 2 + shift, MainCanvas.canvasHeight / 2 - MainCanvas.fontHeight / 2, 33, 16777215, 2000, 0);
                drawShadowText("应用请确认进入", MainCanvas.canvasWidth / 2 + shift, MainCanvas.canvasHeight / 2 + MainCanvas.fontHeight / 2 + 2, 33, 16777215, 2000, 0);
                drawShadowText("确认", shift + 5, MainCanvas.canvasHeight - 5, 36, 16777215, 2000, 0);
                drawShadowText("退出", MainCanvas.canvasWidth - 5 + shift, MainCanvas.canvasHeight - 5, 40, 16777215, 2000, 0);
            }

        }
    }

    /**
     * Script commands. Arguments are popped in the order the script pushed them, and results are
     * returned through setResultInt or setResultBool.
     */
    public final void onAction(DataStream script, String command) {
        if (command.equals("setMore")) {
            // If the flag is true, the screen switches to the confirmation page of state 6; if it
            // is false, the URL opens at once.
            boolean confirm = script.popBoolean();
            this.moreUrl = script.popString();
            if (confirm) {
                this.switchState(6, false);
            } else {
                BeginMidlet.openUrl(this.moreUrl);
            }
        } else if (command.equals("getSelect")) {
            script.setResultInt(this.selectedMenu);
        } else if (command.equals("clearMenu")) {
            this.resetMenu();
            return;
        } else if (command.equals("setState")) {
            this.switchState(script.popInt(), false);
        } else if (command.equals("getState")) {
            script.setResultInt(this.state);
        } else if (command.equals("setMenuNum")) {
            this.menuCount = (short)script.popInt();
        } else if (command.equals("setText")) {
            // Starts the slide to the text page before taking the text; the new text is drawn from
            // the next frame on.
            this.switchState(4, false);
            this.text = script.popString();
        } else if (command.equals("setHelp")) {
            this.text = script.popString();
            // The help text is also given to PauseMenu, so the pause dialog shows the same string.
            PauseMenu.dialogText = this.text;
        } else if (command.equals("isChuMo")) {
            script.setResultBool(false);
        } else if (command.equals("setExitUrl")) {
            // The URL is popped and thrown away, so that the argument is still consumed.
            script.popString();
        }

    }

    /**
     * Records the old state for render and starts a slide. slideIn false moves the menu out to the
     * left to show the new panel, and true brings it back.
     */
    private void switchState(int newState, boolean slideIn) {
        this.previousState = this.state;
        this.state = (byte)newState;
        this.slidingIn = slideIn;
        this.sliding = true;
        this.slideSpeed = 10;
    }

    /**
     * Draws black text one pixel to the right, then the coloured text on top. The layer and last
     * parameters are not used, and the layer is always 2000.
     */
    private static void drawShadowText(String text, int x, int y, int anchor, int color, int layer, int unused) {
        SpriteRenderer.queueText(text, x + 1, y, anchor, 0, 2000);
        SpriteRenderer.queueText(text, x, y, anchor, color, 2000);
    }
}
