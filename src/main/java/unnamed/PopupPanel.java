package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu (MainCanvas.buyView, view 1701, script handler "note"). Page 0 is the main
 * list; the other pages are the bag, the equipment, the skills, the missions, the small map, the
 * save slots, the shop (buy list and sell grid) and the notes page. The static part is the small
 * option popup that MainMenuScreen also uses, and the frame helpers the other screens draw with.
 * Closing reports to the canvas as handleEvent(1701, result, selection): result 1 goes back to the
 * main menu, 16 resumes the script that opened the shop.
 */
public final class PopupPanel extends Component implements ActionListener {
    /**
     * Pages 1 to 6 are main list rows 0 to 5 plus one. onUpdate opens page selectedIndex + 1, back
     * sets selectedIndex to page - 1, and render titles them LABELS[page + 1]. Reordering pages or
     * labels breaks all three.
     */
    private static final byte PAGE_MENU = 0;
    private static final byte PAGE_BAG = 1;
    private static final byte PAGE_EQUIP = 2;
    private static final byte PAGE_SKILL = 3;
    private static final byte PAGE_MISSION = 4;
    private static final byte PAGE_MAP = 5;
    private static final byte PAGE_SAVE = 6;
    private static final byte PAGE_SHOP = 7;
    private static final byte PAGE_NOTES = 8;
    /**
     * Reached only from the shop's last row. Back from it returns to the shop, not to the main
     * list.
     */
    private static final byte PAGE_SELL = 9;
    /**
     * Option labels by id; show(int[],int) takes ids. The main list is ids 2 to 8, and
     * MainMenuScreen's save-slot popup is {12, 13, 1}.
     */
    private static final String[] LABELS = {"确定", "返回", "物品", "装备", "技能", "任务", "地图", "保存", "主菜单", "购买", "出售", "使用", "读取进度", "重新开始", "丢弃", "快捷键1", "快捷键2", "快捷键3", "快捷键4"};
    /** Equip slots as map_wearEquip fills them: 0 helmet (kind 7), 1 kind 1, 2 shoes (kind 8), 3 weapon (kind 0). */
    private static final String[] SLOT_NAMES = {"头盔", "饰品", "鞋子", "武器"};
    /**
     * Height of one list row: font height plus 6 px. Every list, caption and popup is spaced by
     * it, so it holds only while fontHeight + 6 fits a byte (up to 127).
     */
    private static final byte ROW = (byte)(MainCanvas.fontHeight + 6);

    /** 1 in-game menu, 2 shop, 3 notes. */
    public static byte mode;
    /** While set, MainCanvas.pauseGame does nothing (set around a billing request). */
    public static boolean pauseBlocked;
    /** Saving is allowed (map_setIsSave). */
    public static boolean enabled = true;
    public static boolean panelFlag;
    /** While false, the back key does not leave the menu (map_menuIsBack). */
    public static boolean menuIsBack = true;
    /** Set by map_toPropMenu: the menu opens on the bag, and back from the bag closes it. */
    public static boolean propMenuOpen;
    /** A revive was granted while the player lies dead (Enemy reads it). */
    public static boolean popupOpen;
    public static boolean popupLocked;
    /** Set by an item of effect type 13 (GameEvent.useItem). */
    public static boolean popupFlag;
    /** Paid notes can be offered (Enemy offers the revive note only then). */
    public static boolean hasNotes = true;
    /** The player's skills; GameWorld saves them and draws them in the quick slots. */
    public static TextTemplate[] templates;
    /** The option popup is shown. */
    public static boolean visible;
    /** Frames left before the popup takes input; 0 once it has settled. */
    public static byte state;
    /** The highlighted row of the popup, and of the main list. */
    public static int selectedIndex;
    /**
     * Label ids of the popup. They are kept after the popup hides, and choose is given
     * options[selectedIndex].
     */
    private static int[] options;
    private static SpriteFrame panelFrame;
    private static byte page;
    /** The page the panel was opened on; back from it closes the panel. */
    private static byte rootPage;
    /**
     * The highlighted entry on the current page, reset to 0 whenever a page opens. On the bag and
     * sell pages it is a bag index, read as six cells to a grid row.
     */
    private static int row;
    /**
     * Built by setupShop. Buying creates a new item rather than handing out an entry, so the list
     * never empties.
     */
    private static GameEvent[] goods;
    private static int noteId;
    private static String mapTitle = "";
    private static short left;
    private static short top;
    private static short panelWidth;
    private static short panelHeight;

    /**
     * Closing and paid notes report through screen.handleEvent.
     */
    public PopupPanel(int w, int h, MainCanvas canvas) {
        super(w, h);
        this.screen = canvas;
    }

    /**
     * Must run before any frame is drawn, since drawFrame, endFrame and render all use panelFrame.
     */
    public static void initialize() {
        panelFrame = new SpriteFrame();
        panelFrame.load("/ui/k3.ini");
    }

    /**
     * New game: the flags of the last game are dropped, and a missing skill table is built from
     * every row of skill.db, each skill at level 1.
     */
    public static void clearData() {
        popupOpen = false;
        popupLocked = false;
        popupFlag = false;
        propMenuOpen = false;
        menuIsBack = true;
        if (templates == null) {
            String[] ids = Util.getColumn(Util.loadDataFile("/gamedb/skill.db"), 0);
            // When skill.db gives no rows the table is empty, and the skill page then stays on row
            // 0 and draws nothing.
            templates = new TextTemplate[ids == null ? 0 : ids.length];
            for (int i = 0; i < templates.length; i++) {
                templates[i] = new TextTemplate();
                // The id is kept as a byte, so ids above 127 wrap to negative.
                templates[i].rowIndex = (byte)Integer.parseInt(ids[i]);
                templates[i].advance(0);
                // The save writes the template text and the row it was built from.
                templates[i].lastTableRow = Skill.loadSkillRecord(templates[i].rowIndex);
                templates[i].templateText = templates[i].lastTableRow[TextTemplate.COL_TEMPLATE];
                // The quick bar draws the cooldown against this full length (skill.db column 11).
                templates[i].offsetY = (short)(Integer.parseInt(Skill.loadSkillRecord(templates[i].rowIndex)[11]) * 17);
            }
        }
    }

    /** Puts the first four skills on the four quick slots. */
    public static void initSkillButtons() {
        // With fewer than four skills, the remaining slots are left as they were. This is the same
        // call choose makes for quick-key options 15 to 18.
        for (int i = 0; i < 4 && i < templates.length; i++) {
            if (templates[i] != null) {
                GameWorld.setSkillSlot(i, 2, i, false);
            }
        }
    }

    /** Rebuilds the skill texts, which a loaded save does not hold. */
    public static void refresh() {
        if (templates != null) {
            for (int i = 0; i < templates.length; i++) {
                if (templates[i] != null) {
                    templates[i].buildText(Skill.loadSkillRecord(templates[i].rowIndex));
                }
            }
        }
    }

    /** An item that does not fit in the bag is dropped at the player's feet. */
    public static void onBagFull(GameEvent item) {
        MainCanvas.showSubtitle("背包已满", 1000, 500);
        item.setPosition(GameWorld.player.posX, GameWorld.player.posY);
        GameWorld.addGroundItem(item);
    }

    /**
     * Centres the panel on the screen. The fields are static, so every panel shares the last size
     * set. Example: a screen 240 wide and w 200 give left 20.
     */
    public final void setSize(int w, int h) {
        panelWidth = (short)w;
        panelHeight = (short)h;
        left = (short)((screenWidth - w) / 2);
        top = (short)((screenHeight - h) / 2);
    }

    /** Opens on the main list; callers then set mode or pick another page. */
    public final void open() {
        rootPage = PAGE_MENU;
        selectedIndex = 0;
        resetOptions();
    }

    /**
     * rootPage is left as it was; open() and the page openers set it again.
     */
    public final void close() {
        visible = false;
        propMenuOpen = false;
        pauseBlocked = false;
        page = PAGE_MENU;
    }

    public final void resetOptions() {
        page = rootPage;
        row = 0;
        visible = false;
    }

    /** Opens the bag page. */
    public final void show() {
        // As the root page, the bag is where back closes the panel.
        page = rootPage = PAGE_BAG;
        row = 0;
    }

    /** Opens the small map page with the map's label as its title. */
    public final void setMap(String name) {
        mapTitle = name;
        page = rootPage = PAGE_MAP;
    }

    /** The shop sells the items of the given kind with ids first to last. */
    public final void setupShop(int kind, int first, int last) {
        mode = 2;
        // Ids run from first to last inclusive, so first 3 and last 7 give five goods. last must
        // be at least first - 1; first - 1 leaves only the sell row.
        goods = new GameEvent[last - first + 1];
        for (int i = 0; i < goods.length; i++) {
            goods[i] = GameEvent.create(kind, first + i, 0);
        }
        page = rootPage = PAGE_SHOP;
        row = 0;
    }

    /**
     * noteId stays 0 until show(int, int) picks another note.
     */
    public static void openNotes() {
        mode = 3;
        noteId = 0;
        page = rootPage = PAGE_NOTES;
        row = 0;
    }

    /** Picks the note the notes page offers (Enemy: 10, the revive). */
    public static void show(int note, int selection) {
        noteId = note;
        selectedIndex = selection;
    }

    /** Shows the option popup; null hides it. */
    public static void show(int[] opts, int selection) {
        options = opts;
        visible = opts != null;
        selectedIndex = selection;
        // The popup ignores the next frame. The first update counts 2 down to 1; the second
        // reaches 0, and onUpdate then reads confirm and back. Up and down move the highlight from
        // the third frame on.
        state = 2;
    }

    /** Popup input: up and down move the highlight once the popup has settled. */
    public static void update() {
        if (state > 0) {
            --state;
        } else {
            // options must be set, so this runs only while the popup is shown.
            selectedIndex = move(selectedIndex, options.length, 1);
        }
    }

    /** Moves index through count entries laid out in rows of columns; it wraps at both ends. */
    private static int move(int index, int count, int columns) {
        if (count == 0) {
            return 0;
        }
        // At most one direction is taken per call, tested in this order.
        if (FlagSet.testAndClear(16896)) {
            index += columns;
        } else if (FlagSet.testAndClear(8200)) {
            index -= columns;
        } else if (columns > 1 && FlagSet.testAndClear(65664)) {
            ++index;
        } else if (columns > 1 && FlagSet.testAndClear(32800)) {
            --index;
        }
        // Wraps at both ends and pulls an index left past the end back into range. Example: -1
        // among 7 gives (-1 % 7 + 7) % 7 = 6. Moving up from cell 2 of a 20-cell bag gives -4,
        // which becomes 16.
        return (index % count + count) % count;
    }

    private static void message(String text) {
        MainCanvas.showSubtitle(text, 1000, 500);
    }

    /** Bag kind to equip slot, as map_wearEquip maps them; -1 when the kind is not worn. */
    private static int equipSlot(int kind) {
        switch (kind) {
            case 0:
                return 3;
            case 1:
                return 1;
            case 7:
                return 0;
            case 8:
                return 2;
        }
        return -1;
    }

    public final void onUpdate() {
        // Runs only once, because show() makes the bag the root page and the test then fails on
        // the next update.
        if (propMenuOpen && rootPage == PAGE_MENU) {
            show();
        }
        // While the popup is shown it takes all input, and the page underneath does not move.
        if (visible) {
            update();
            if (state == 0) {
                if (FlagSet.testAndClear(393280)) {
                    visible = false;
                    // The popup is hidden before choose runs, so the chosen action sees it closed.
                    choose(options[selectedIndex]);
                } else if (FlagSet.testAndClear(524288)) {
                    visible = false;
                }
            }
            return;
        }
        if (FlagSet.testAndClear(524288)) {
            // Back on the root page closes the panel only while menuIsBack is set. The shop (mode
            // 2) reports 16, and any other mode reports 0.
            if (page == rootPage) {
                if (menuIsBack) {
                    screen.handleEvent(eventId, mode == 2 ? 16 : 0, 0);
                }
            } else if (page == PAGE_SELL) {
                page = PAGE_SHOP;
                row = 0;
            } else {
                // Back to the main list with the page's own entry highlighted.
                selectedIndex = page - 1;
                page = PAGE_MENU;
            }
            return;
        }
        // Taken for every page, even the map and mission pages that ignore it.
        boolean confirm = FlagSet.testAndClear(393280);
        GameEvent[] bag = GameEvent.bag;
        switch (page) {
            case PAGE_MENU:
                // Seven rows: label ids 2 to 8.
                selectedIndex = move(selectedIndex, 7, 1);
                if (confirm) {
                    // The last row, 主菜单, asks again with 确定/返回. Taking 确定 reports result 1.
                    if (selectedIndex == 6) {
                        show(new int[]{0, 1}, 0);
                    } else if (selectedIndex == 5 && !enabled) {
                        message("此处不能存档");
                    } else {
                        page = (byte)(selectedIndex + 1);
                        row = 0;
                    }
                }
                break;
            case PAGE_BAG:
                row = move(row, bag.length, 6);
                // Quest items stay in the bag; potions and bag expansions are used, worn kinds
                // are equipped, and anything else can only be dropped.
                if (confirm && bag[row] != null && bag[row].kind != 3) {
                    int action = bag[row].kind == 2 || bag[row].kind == 5 ? 11 : equipSlot(bag[row].kind) >= 0 ? 3 : -1;
                    show(action == -1 ? new int[]{14, 1} : new int[]{action, 14, 1}, 0);
                }
                break;
            case PAGE_EQUIP:
                row = move(row, 4, 1);
                // Slots 0 to 3 follow SLOT_NAMES.
                GameEvent worn = GameEvent.equipped[row];
                if (confirm && worn != null) {
                    // Taking an item off needs a free bag cell. The slot is emptied before the
                    // item goes into the bag.
                    if (GameEvent.isBagFull()) {
                        message("背包已满");
                    } else {
                        GameEvent.equip(GameWorld.player, row, null);
                        GameEvent.addToBag(worn);
                    }
                }
                break;
            case PAGE_SKILL:
                row = move(row, templates == null ? 0 : templates.length, 1);
                if (confirm && templates != null && templates.length > 0 && templates[row] != null) {
                    // Quick keys 1 to 4, then back.
                    show(new int[]{15, 16, 17, 18, 1}, 0);
                }
                break;
            case PAGE_MISSION:
                row = move(row, GameWorld.missions.size(), 1);
                break;
            case PAGE_SAVE:
                // Three save slots. row is the slot number passed to saveGame and used to index
                // levelMessages.
                row = move(row, 3, 1);
                if (confirm) {
                    if (!enabled) {
                        message("此处不能存档");
                    } else {
                        GameWorld.saveGame(row);
                        message("存档成功");
                    }
                }
                break;
            case PAGE_SHOP:
                // The last row leads to the sell grid.
                row = move(row, goods.length + 1, 1);
                if (confirm) {
                    if (row == goods.length) {
                        page = PAGE_SELL;
                        row = 0;
                    } else if (GameEvent.totalGold < goods[row].price) {
                        message("金钱不足");
                    } else {
                        // A new item of the same kind and frameIndex, so the shop entry stays for
                        // the next purchase.
                        GameEvent item = GameEvent.create(goods[row].kind, goods[row].frameIndex, 0);
                        if (GameEvent.addToBag(item)) {
                            GameEvent.addGold(-goods[row].price);
                            message("购买成功");
                        } else {
                            message("背包已满");
                        }
                    }
                }
                break;
            case PAGE_SELL:
                row = move(row, bag.length, 6);
                // Items sell for half their price; quest items and money are not sold.
                if (confirm && bag[row] != null && bag[row].kind != 3 && bag[row].kind != 4 && bag[row].price > 0) {
                    // Integer halving: an item priced 15 sells for 7. Items priced 0 are not sold.
                    int price = bag[row].price / 2;
                    GameEvent.removeAt(row);
                    GameEvent.addGold(price);
                }
                break;
            case PAGE_NOTES:
                // A note is paid with real money: the billing stand-in is asked, and pausing is
                // blocked while it runs.
                if (confirm) {
                    pauseBlocked = true;
                    boolean paid = stubs.Billing.pay(noteId);
                    pauseBlocked = false;
                    if (paid) {
                        // Note 10 is the revive; popupOpen tells Enemy it was granted.
                        if (noteId == 10) {
                            popupOpen = true;
                        }
                        screen.handleEvent(eventId, 0, noteId);
                    } else {
                        message("未能付费");
                    }
                }
                break;
        }
    }

    /** Acts on the popup option taken. */
    private void choose(int option) {
        // Only the bag page offers options 3, 11 and 14, and only for a non-empty cell, so item is
        // set whenever one of them is taken.
        GameEvent item = page == PAGE_BAG ? GameEvent.bag[row] : null;
        switch (option) {
            case 0:
                screen.handleEvent(eventId, 1, 0);
                break;
            case 3:
                // The worn item goes back to the bag slot the new one came from.
                int slot = equipSlot(item.kind);
                GameEvent old = GameEvent.equipped[slot];
                // The old item, or null, takes the bag cell only when the equip succeeds.
                if (GameEvent.equip(GameWorld.player, slot, item)) {
                    GameEvent.bag[row] = old;
                } else {
                    message("等级不够");
                }
                break;
            case 11:
                // A kind 5 item expands the bag rather than being used. Either way it then leaves
                // its cell.
                if (item.kind == 5) {
                    GameEvent.expandBag(1);
                } else {
                    GameEvent.useItem(GameWorld.player, item);
                }
                GameEvent.removeAt(row);
                break;
            case 14:
                GameEvent.removeAt(row);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                // Options 15 to 18 put the highlighted skill on quick slots 0 to 3.
                GameWorld.setSkillSlot(option - 15, 2, row, false);
                break;
        }
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onAction(DataStream script, String command) {
        // No script or class sends a note_ command.
    }

    public final void render(Graphics g) {
        drawFrame(left, top, panelWidth, panelHeight);
        int y = top + 26;
        // The bag to save pages are titled with their main-list label, LABELS[page + 1]. The sell
        // grid uses 出售 (id 10).
        String title = page == PAGE_MENU ? "菜单" : page == PAGE_MAP ? mapTitle : page == PAGE_SHOP ? "商店" : page == PAGE_NOTES ? "短信" : LABELS[page == PAGE_SELL ? 10 : page + 1];
        // Anchor 17 is HCENTER | TOP; the footer uses 33 (HCENTER | BOTTOM), 36 (LEFT | BOTTOM)
        // and 40 (RIGHT | BOTTOM). 16777215 is 0xFFFFFF, white.
        SpriteRenderer.queueText(title, left + panelWidth / 2, top + 6, 17, 16777215, 2000);
        switch (page) {
            case PAGE_MENU:
                for (int i = 0; i < 7; i++) {
                    drawRow(LABELS[i + 2], left, y + i * ROW, panelWidth, i == selectedIndex);
                }
                break;
            case PAGE_BAG:
            case PAGE_SELL:
                drawBag(y, page == PAGE_SELL);
                break;
            case PAGE_EQUIP:
                for (int i = 0; i < 4; i++) {
                    GameEvent worn = GameEvent.equipped[i];
                    drawRow(SLOT_NAMES[i] + " " + (worn == null ? "无" : worn.name), left, y + i * ROW, panelWidth, i == row);
                }
                Enemy p = GameWorld.player;
                Util.drawText("等级 " + p.level + "/n生命 " + p.hp + "/" + p.maxHp + "/n魔法 " + p.mp + "/" + p.maxMp + "/n攻击 " + p.attack + "  防御 " + p.defense, left + 12, y + 4 * ROW + 4, panelWidth - 24, 20, 16777215);
                break;
            case PAGE_SKILL:
                if (templates != null && templates.length > 0) {
                    String[] names = new String[templates.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = templates[i] == null ? "" : Skill.loadSkillRecord(templates[i].rowIndex)[1] + " Lv" + templates[i].repeatCount;
                    }
                    drawList(names, y);
                    // row stays below templates.length, because move counted that many entries.
                    if (templates[row] != null) {
                        Util.drawText(templates[row].resultText, left + 12, y + 5 * ROW + 4, panelWidth - 24, 20, 16777215);
                    }
                }
                break;
            case PAGE_MISSION:
                int count = GameWorld.missions.size();
                if (count > 0) {
                    String[] names = new String[count];
                    for (int i = 0; i < count; i++) {
                        names[i] = ((Scene)GameWorld.missions.elementAt(i)).title;
                    }
                    drawList(names, y);
                    Util.drawText(((Scene)GameWorld.missions.elementAt(row)).descriptionText, left + 12, y + 5 * ROW + 4, panelWidth - 24, 20, 16777215);
                }
                break;
            case PAGE_MAP:
                drawMap(y);
                break;
            case PAGE_SAVE:
                for (int i = 0; i < 3; i++) {
                    drawRow(LABELS[7] + (i + 1), left, y + i * ROW, panelWidth, i == row);
                }
                Util.drawText(GameWorld.levelMessages[row].equals("") ? "空" : GameWorld.levelMessages[row], left + 12, y + 3 * ROW + 4, panelWidth - 24, 20, 16777215);
                break;
            case PAGE_SHOP:
                String[] names = new String[goods.length + 1];
                for (int i = 0; i < goods.length; i++) {
                    names[i] = goods[i].name + " " + goods[i].price;
                }
                names[goods.length] = LABELS[10];
                drawList(names, y);
                // The row past the goods is the sell entry, which has no description.
                if (row < goods.length) {
                    Util.drawText(goods[row].getDisplayName(), left + 12, y + 5 * ROW + 4, panelWidth - 24, 20, 16777215);
                }
                break;
            case PAGE_NOTES:
                Util.drawText(noteId == 10 ? "原地复活,恢复全部生命和魔法" : "购买游戏币", left + 12, y, panelWidth - 24, 20, 16777215);
                break;
        }
        if (page == PAGE_BAG || page == PAGE_SHOP || page == PAGE_SELL) {
            SpriteRenderer.queueText("金钱 " + GameEvent.totalGold, left + panelWidth / 2, top + panelHeight - 3, 33, 16777215, 2000);
        }
        SpriteRenderer.queueText("确定", left + 5, top + panelHeight - 3, 36, 16777215, 2000);
        SpriteRenderer.queueText("返回", left + panelWidth - 5, top + panelHeight - 3, 40, 16777215, 2000);
        endFrame();
    }

    private static void drawRow(String text, int x, int y, int w, boolean selected) {
        if (selected) {
            SpriteRenderer.queueRect((byte)1, x + 8, y - 2, w - 16, ROW - 2, true, 20, 13105663, 2000);
        }
        SpriteRenderer.queueText(text, x + w / 2, y, 17, selected ? 4194304 : 15856051, 2000);
    }

    /** Five rows at a time, scrolled so the highlighted row stays in view. */
    private static void drawList(String[] texts, int y) {
        // Once past row 4, the highlight stays on the bottom row: row 7 shows rows 3 to 7. The
        // description is drawn at y + 5 * ROW, below the five rows.
        int first = Math.max(0, row - 4);
        for (int i = first; i < texts.length && i < first + 5; i++) {
            drawRow(texts[i], left, y + (i - first) * ROW, panelWidth, i == row);
        }
    }

    /** The bag as a grid of 24 px cells, six to a row and four rows at a time. */
    private static void drawBag(int y, boolean selling) {
        GameEvent[] bag = GameEvent.bag;
        int x0 = left + (panelWidth - 144) / 2;
        // Scrolls by grid rows of six. Row 30 is grid row 5, so cells 12 to 35 are shown with the
        // highlight on the fourth line. 144 px is six 24 px cells.
        int first = Math.max(0, row / 6 - 3) * 6;
        for (int i = first; i < bag.length && i < first + 24; i++) {
            int x = x0 + i % 6 * 24;
            int cy = y + (i - first) / 6 * 24;
            SpriteRenderer.queueRect((byte)1, x, cy, 23, 23, i == row, 20, i == row ? 13105663 : 4091784, 2000);
            if (bag[i] != null) {
                bag[i].draw(x + 12, cy + 20, 2000);
                if (bag[i].count > 1) {
                    SpriteRenderer.queueText("" + bag[i].count, x + 22, cy + 23, 40, 16777215, 2000);
                }
            }
        }
        // Guards an empty bag, where row is 0 but there is no cell 0.
        GameEvent item = bag.length > 0 ? bag[row] : null;
        if (item != null) {
            // The sell price shown is the same halved price the sell page pays.
            Util.drawText(selling ? item.getDisplayName() + " " + LABELS[10] + item.price / 2 : item.getDisplayName(), left + 12, y + 100, panelWidth - 24, 20, 16777215);
        }
    }

    /** The whole map scaled into the panel, with the NPCs and the player as dots. */
    private static void drawMap(int y) {
        TileMap map = GameWorld.camera;
        if (map == null || map.widthPx <= 0 || map.heightPx <= 0) {
            return;
        }
        int w = panelWidth - 20;
        int h = panelHeight - 56;
        // Fits the map in the box while keeping its aspect. A 200 x 200 panel gives a 180 x 144
        // box, and a 640 x 480 map is then drawn 180 x 135.
        if (map.heightPx * w / map.widthPx <= h) {
            h = map.heightPx * w / map.widthPx;
        } else {
            w = map.widthPx * h / map.heightPx;
        }
        int x = left + (panelWidth - w) / 2;
        SpriteRenderer.queueRect((byte)1, x, y, w, h, true, 20, 4223369, 2000);
        SpriteRenderer.queueRect((byte)1, x, y, w, h, false, 20, 16777215, 2000);
        for (int i = 0; i < GameWorld.npcList.size(); i++) {
            Actor npc = (Actor)GameWorld.npcList.elementAt(i);
            // NPCs are 3 px dots and the player a 5 px dot, each centred on its scaled position.
            SpriteRenderer.queueRect((byte)1, x + npc.posX * w / map.widthPx - 1, y + npc.posY * h / map.heightPx - 1, 3, 3, true, 20, 16776960, 2000);
        }
        Enemy p = GameWorld.player;
        SpriteRenderer.queueRect((byte)1, x + p.posX * w / map.widthPx - 2, y + p.posY * h / map.heightPx - 2, 5, 5, true, 20, 16711680, 2000);
    }

    /** Draws the panel frame (k3.ini) over the given box. */
    public static void drawFrame(int x, int y, int w, int h) {
        panelFrame.draw(x, y, w, h);
    }

    /** Ends a framed panel: the option popup, when shown, is drawn over it. */
    public static void endFrame() {
        if (!visible) {
            return;
        }
        int w = 100;
        // Centred on the canvas rather than the panel, and 100 px wide whatever the labels.
        int h = options.length * ROW + 12;
        int x = (MainCanvas.canvasWidth - w) / 2;
        int y = (MainCanvas.canvasHeight - h) / 2;
        drawFrame(x, y, w, h);
        for (int i = 0; i < options.length; i++) {
            drawRow(LABELS[options[i]], x, y + 8 + i * ROW, w, i == selectedIndex);
        }
    }

    /** Fills the box with the colour, then tiles the image over it. */
    public static void fillBox(int img, int color, int x, int y, int w, int h) {
        SpriteRenderer.queueRect((byte)1, x, y, w, h, true, 20, color, 2000);
        int iw = SpriteRenderer.getImageWidth(img);
        int ih = SpriteRenderer.getImageHeight(img);
        // Each tile is cut to what is left of the box. An image of width or height 0 would never
        // advance the loop.
        for (int ty = 0; ty < h; ty += ih) {
            for (int tx = 0; tx < w; tx += iw) {
                SpriteRenderer.queueSpriteFrame(img, x + tx, y + ty, 0, 0, Math.min(iw, w - tx), Math.min(ih, h - ty), 20, 0, 2000);
            }
        }
    }

    /** The music volume (0 to 100) as a bar 22 px wide and 100 px high, with x its left edge. */
    public static void drawVolume(int x, int y) {
        int barY = y + MainCanvas.fontHeight + 4;
        SpriteRenderer.queueText("音量", x + 11, y, 17, 16777215, 2000);
        // Filled from the bottom: volume 40 starts 60 px down and is 40 px high. A volume above
        // 100 would rise past the frame.
        SpriteRenderer.queueRect((byte)1, x, barY + 100 - MainCanvas.musicVolume, 22, MainCanvas.musicVolume, true, 20, 13105663, 2000);
        SpriteRenderer.queueRect((byte)1, x, barY, 22, 100, false, 20, 16777215, 2000);
        SpriteRenderer.queueText("" + MainCanvas.musicVolume, x + 11, barY + 104, 17, 16777215, 2000);
    }

    /** Dims the game under a menu with image 135, as GameWorld does under this panel. */
    public static void drawBackdrop(Graphics g) {
        for (int i = 0; i < 4; i++) {
            // Four copies at (0,0), (120,0), (0,160) and (120,160), at depth 1999 so the panel at
            // 2000 draws over them.
            SpriteRenderer.queueImage(135, i % 2 * 120, i / 2 * 160, 20, 0, 1999);
        }
    }
}
