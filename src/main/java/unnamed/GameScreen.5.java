package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameClient;
import quickgame.client.GameView;
import quickgame.client.Trace;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;
import quickgame.client.gui.DialogListener;

/**
 * Main game screen: loading tips, screen transitions, background effects and the item,
 * party and shop menus.
 */
public final class GameScreen implements GameView, DialogListener, Runnable {

    final byte[] kindCodes = {0, 49, 1, 2, 10, 3};

    final byte[] dialogIds = {5};

    final byte[] kindCodesExtra = {23, 24, 25};

    GameClient canvas;

    public TileMap map;

    /** Screen state. */
    byte state = 0;

    /** Width of the screen. */
    int screenWidth;
    /** Height of the screen. */
    int height;

    /** Scroll offset of the camera. */
    int cameraX;
    int cameraY;

    /** Menus and panels. */
    ChoiceDialog commandMenu;
    ChoiceDialog itemMenu;
    ChoiceDialog commandMenu2;
    ChoiceDialog roleMenu;
    ChoiceDialog choiceMenu;
    ChoiceDialog confirmMenu;
    ChoiceDialog battleMenu;
    SkillBook battlePanel;
    IndexPicker indexPicker;
    Graphics graphics;

    /** Party members and their ids, indexed by member slot. */
    Soldier[] team;
    byte[] teamIds;
    /**
     * Starts at 1 because slot 0 is always the leader; removeMember never removes slot 0.
     */
    byte teamSize = 1;								// 队长自己
    /** Equipment of the party members (three slots each), followed by the inventory. */
    Item[] invItems = new Item[118];

    int money = 0;

    Vector dialogHistory;
    Image tabletImage;

    int digitWidth = 5;
    int digitHeight = 8;
    Image[] effects;
    int effectStage = -1;
    int eX, eY;

    boolean allSet;
    private Unit activeMember;

    String[] tips;
    byte lastTip = -1;
    long lastTipTime;
    Random random;

    public static int frameCount;
    public int introStage;
    boolean needMoreRms;
    Hashtable unitPool;
    byte menuState = 0;
    boolean inBattle;

    public static int _DD0 = 37339;
    public static int _DD1 = 60256;
    public static int _DD2 = 36928;
    public static int _DD3 = 36630;
    public static int _DD4 = 40575;
    public static int _DD5 = 60256;
    public static int _DD6 = 6085;
    public static int _DD7 = 54132;


    /**
     * Returns the loading tip with the given code.
     *
     * @return the loading tip with the given code.
     */
    final String getTip(int code) {
        if (_DD5 != _B_B._BB[5])
            return null;
        String[] tips = {
            "已经装备上的物品显示在人物属性页,不显示在物品栏",
            "武功及武器类型分为刀剑,棍棒,斧锤三大类",
            "当使用的武功和装备武器类型相同时,攻击效果会大大提高",
            "刚开始修炼的武功并不能立即使用,需要修炼到1层才能使用",
            "不管使用什么武功进行攻击,只有当前所修炼的武功经验可以增加",
            "物品不能卖,只能扔",
            "注意观察每个队员是否都有修炼技能和装备武器防具",
            "战斗中选择待机,每回合可恢复少量HP和SP",
            "注意观察每个队员是否都有修炼技能和装备武器防具",
            "用毒可以减少敌人血量，但不能杀死他们"
        };
        // code must be from 0 to 9.
        return tips[code];
    }

    /**
     * Returns a random loading tip.
     *
     * @return a random loading tip.
     */
    final String randomTip() {
        if (_DD3 != _B_B._BB[3])
            return null;
        String[] tips = {
            "练功太慢？非战斗时按0可获得“神功速成”。",
            "武器太少？非战斗时按0可开始“武器复制”。",
            "经验慢涨？非战斗时按0可使战场经验加倍。",
            "没血没药？非战斗时按0可获得满红满蓝大药。",
            "没钱买物？非战斗时按0可获得“银行卡”。",
            "敌人太强？非战斗时按0可获得“核弹”尽情炸。"
        };
        Random random = new Random();
        // Math.abs of the remainder keeps the index between 0 and 5.
        return tips[Math.abs(random.nextInt() % tips.length)];
    }

    /**
     * Draws the loading screen with a progress bar.
     */
    final void drawTipProgress(int tipCode, int free, int total) {
        if (_DD7 != _B_B._BB[7])
            return;

        // The text is rewrapped only when the code changes and at least 5 seconds have passed, so
        // each tip stays readable for that long.
        if (tipCode != lastTip
                && System.currentTimeMillis() - lastTipTime >= 5000) {
            Vector mLines = new Vector();
            String t = getTip(tipCode);
            GameClient.wrapText(mLines, t, screenWidth - 4);
            tips = new String[mLines.size()];
            for (int i = 0; i < tips.length; i++)
                tips[i] = (String) mLines.elementAt(i);
            lastTip = (byte) tipCode;
            lastTipTime = System.currentTimeMillis();
        }
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, height);

        int startCy = 0;
        int bh = height - GameClient.fontHeight;
        int width = screenWidth - 8;
        graphics.setColor(0xFFFFFF);
        // Lines are drawn upward from just above the bar, last line first.
        for (int i = tips.length - 1, y = bh - 4; i >= 0; i--, y -= GameClient.fontHeight + 1)
            graphics.drawString(tips[i], 4, y, Graphics.LEFT | Graphics.BOTTOM);
        // 加载进度条
        graphics.setColor(0x48E3C);
        graphics.fillRect(4, bh, width, 6);
        // The bar fills in proportion to free/total. Example: width 232 with 50 of 100 gives 116
        // pixels, drawn 2 pixels narrower inside the border.
        int pw = (free * width) / total;
        graphics.setColor(0xD4F294);
        graphics.fillRect(5, bh + 1, pw - 2, 4);

        canvas.flush();
    }

    /** Moves and draws the drifting background effect images. */
    final void updateEffect() {
        if (_DD6 != _B_B._BB[6])
            return;

        if (random == null)
            random = new Random();

        if (effectStage != -1 && effectStage != -2) {
            // The effect only moves left; it ends once it is 60 pixels past either edge of the
            // view.
            if (eX + 30 * 2 < cameraX) {
                effectStage = -1;
                return;
            } else if (eX >= cameraX + screenWidth + 30 * 2) {
                effectStage = -2;
                return;
            }
            eX--;
            graphics.drawImage(effects[effectStage], eX - cameraX, eY - cameraY, Graphics.TOP | Graphics.LEFT);
            // effects needs four images: image stage is drawn at eY, and image stage+2 is drawn
            // half a screen lower.
            graphics.drawImage(effects[effectStage + 2], eX - cameraX, eY
                    - cameraY + (height >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            int tem;
            // Java's % can be negative, so only the values 0 and 1 start an effect; that is 2 of
            // the 9 possible remainders. The value also picks the image pair.
            if ((tem = random.nextInt() % 5) == 0 || tem == 1) {
                // -1 (left the screen on the left) respawns past the right edge; -2 respawns just
                // left of the camera.
                if (effectStage == -1) {
                    eX = cameraX + screenWidth + 24;
                } else {
                    eX = cameraX - 30;
                }
                // Keeps eY between 12 and height-13 below the camera top.
                eY = cameraY + 12 + Math.abs(random.nextInt() % (height - 12
                        * 2));
                effectStage = (byte) tem;
            }
        }
    }

    /**
     * Draws digits and signs using the digit image.
     *
     * @return total width rendered.
     */
    final int drawSpriteText(String s, int x, int y, int yOffset) {
        if (_DD4 != _B_B._BB[4])
            return 0;

        if (tabletImage == null)
            loadDigitImage();
        int baseX = x;
        int length = s.length();
        int tx = 0, ty = yOffset * digitHeight;
        char c;
        for (int i = 0; i < length; i++) {
            c = s.charAt(i);
            // The digit image holds 0-9, then '+' at column 10 and '-' at column 11; yOffset picks
            // the row. Example: '7' shifts the image left by 35 pixels.
            if (c >= '0' && c <= '9')
                tx = (c - '0') * digitWidth;
            else if (c == '+')
                tx = 10 * digitWidth;
            else if (c == '-')
                tx = 11 * digitWidth;
            else if (c == '/') {
                // the slash is drawn with the font instead of the digit image
                graphics.setClip(x, y, 32, 32);

                int pre = graphics.getColor();
                graphics.setColor(0x000000);
                graphics.drawChar(c, x, y
                        + ((digitHeight - GameClient.fontHeight) >> 1),
                        Graphics.TOP | Graphics.LEFT);
                x += GameClient.font.charWidth(c);

                graphics.setColor(pre);
                continue;
            } else
                continue;

            // The clip exposes one glyph cell of the image; it is reset to the full screen before
            // returning.
            graphics.setClip(x, y, digitWidth, digitHeight);
            graphics.drawImage(tabletImage, x - tx, y - ty,
                    Graphics.TOP | Graphics.LEFT);

            x += digitWidth;
        }

        graphics.setClip(0, 0, screenWidth, height);
        return x - baseX;
    }

    public final void playIntro(Graphics g) {
        if (_DD0 != _B_B._BB[0])
            return;
        // Each pass draws one frame and waits 10 ms; stage 1 wipes until drawWipe reports
        // completion.
        while (introStage < 3) {
            paint(g);
            switch (introStage) {
                case 0:
                    frameCount = 0;
                    introStage = 1;
                    break;
                case 1:
                    if (drawWipe(g, screenWidth, height,
                            9, 6, 0x000000, 20, true)) {
                        introStage = 3;
                        frameCount = 0;
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenWidth, height);
                    }
                    break;
                case 2:
                    introStage = 3;
                    break;
                default:
                    break;
            }

            frameCount++;
            canvas.flush();
            pause(10);
        }
        // introStage goes back to 0, so the next intro or outro starts from the beginning.
        frameCount = 0;
        introStage = 0;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, height);
    }

    public final void playOutro(Graphics g) {
        if (_DD4 != _B_B._BB[4])
            return;
        while (introStage < 3) {
            switch (introStage) {
                case 0:
                    frameCount = 0;
                    introStage = 1;
                    break;
                case 1:
                    // Stage 1 paints once and clears to black; stage 2 then wipes in over the
                    // painted screen.
                    paint(g);
                    introStage = 2;
                    frameCount = 0;
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, height);
                    break;
                case 2:
                    paint(g);
                    if (drawWipe(g, screenWidth, height, 9, 6, 0x000000, 20, false)) {
                        introStage = 3;
                    }
                    break;
                default:
                    break;
            }
            // Outside battle, a box with the map name is drawn over every frame of the transition.
            if (!inBattle) {
                int cx = screenWidth >> 1;
                int cy = height >> 1;
                int w = 120;
                int h = 70;
                int bottomCy = 0;
                int textY = 0;
                DialogEvent.drawBox(cx - (w >> 1), cy - (h >> 1), w, h, g);
                g.setColor(0x000000);
                g.drawString(map.name, cx, cy - GameClient.textOffset, Graphics.TOP
                        | Graphics.HCENTER);
            }
            frameCount++;
            canvas.flush();
            pause(10);
        }

        frameCount = 0;
        introStage = 0;
    }

    public final boolean drawWipe(Graphics g, int pw, int ph,
            int totalDecomposeH, int totalDecomposeV,
            int color, int ticks, boolean out) {
        if (_DD2 != _B_B._BB[2])
            return false;
        g.setColor(color);

        // The screen is split into totalDecomposeV columns and totalDecomposeH rows. Example:
        // 240x320 with 6 columns and 9 rows gives blocks of 40x35.
        int blockH = pw / totalDecomposeV;
        int blockV = ph / totalDecomposeH;

        // Each frame moves each edge by a block size divided by 2*ticks, and never by less than 1,
        // so the wipe always ends. Example: 40/(2*20) = 1 pixel per frame.
        int incrementH = blockH / (2 * ticks);
        int incrementV = blockV / (2 * ticks);
        if (incrementH < 1)
            incrementH = 1;
        if (incrementV < 1)
            incrementV = 1;
        int ix, iy, width = 0, height = 0;
        int offsetX = 0, offsetY = 0;
        // Wipe in: each block's rectangle shrinks toward its centre until both sides reach zero.
        if (!out) {
            ix = frameCount * incrementH;
            iy = frameCount * incrementV;
            width = blockH - 2 * frameCount * incrementH;
            height = blockV - 2 * frameCount * incrementV;
            if (width <= 0 && height <= 0)
                return true;
        } else {
            // Wipe out: each rectangle grows from the block centre; it is done once the offset
            // from the block edge reaches zero on both axes.
            ix = blockH / 2 - frameCount * incrementH;
            iy = blockV / 2 - frameCount * incrementV;
            width = 2 * frameCount * incrementH;
            height = 2 * frameCount * incrementV;
            if (ix <= 0 && iy <= 0)
                return true;
        }

        for (int x = 0; x < totalDecomposeV; x++)
            for (int y = 0; y < totalDecomposeH; y++) {
                g.fillRect(ix + x * blockH + offsetX, iy + y * blockV + offsetY,
                        width, height);
            }

        return false;
    }

    /**
     * Shows the equipment action menu for a party member.
     *
     * @param soldier the party member.
     */
    private void showEquipMenu(Soldier soldier) {
        if (_DD2 != _B_B._BB[2])
            return;

        Vector choices = new Vector();
        if (soldier.equipState == 0) {
            choices.addElement(new Byte((byte) 38));
        }

        if (soldier.canRemoveEquip())
            choices.addElement(new Byte((byte) 39));
        if (soldier.canDiscardEquip())
            choices.addElement(new Byte((byte) 40));
        if (soldier.canTransferEquip())
            choices.addElement(new Byte((byte) 41));

        // Four fixed entries always follow the optional ones.
        byte[] choices0 = new byte[choices.size() + 4];

        int i = 0;
        for (; i < choices.size(); i++)
            choices0[i] = ((Byte) choices.elementAt(i)).byteValue();

        choices0[i++] = 42;
        choices0[i++] = 43;
        choices0[i++] = 48;
        choices0[i++] = 44;
        battleMenu = new ChoiceDialog(lookupNames(choices0), null, null, choices0, canvas);
        battleMenu.setListener(this);
        // Whether the first row starts selected depends on equipState.
        if (soldier.equipState == 0)
            battleMenu.setSelection((byte) 0, (byte) -1);
        else
            battleMenu.setSelection((byte) 0, (byte) 1);

        // More than six entries makes the menu scroll.
        if (choices0.length > 6)
            battleMenu.setVisibleRows(6);

        // The width is taken from label 1 plus 34 pixels, and the menu is placed in the
        // bottom-right corner.
        battleMenu.setWidth(GameClient.font.stringWidth(battleMenu.getLabel(1)) + 4 + 30);
        battleMenu.setPosition(screenWidth - battleMenu.getWidth(), height - battleMenu.getHeight());

        canvas.showPanel(battleMenu);
    }

    /**
     * Show "use item" dialog.
     */
    private void showItemMenu(boolean combo) {
        if (_DD5 != _B_B._BB[5])
            return;

        String[] roles = getUnitNames();

        byte[] choices = null;
        String[] names = null;
        if (!combo) {
            // One entry per member with ids 32, 33, ... in slot order, plus a final entry with id
            // 7; getItemDescription relies on this numbering.
            choices = new byte[teamSize + 1];
            names = new String[choices.length];
            for (int i = 0; i < choices.length - 1; i++) {
                choices[i] = (byte) (32 + i);
                names[i] = new StringBuffer().append(roles[i]).append(menuLabels[6])
                        .toString();
            }

            choices[choices.length - 1] = 7;
            names[names.length - 1] = menuLabels[7];
        } else {
            choices = new byte[] {45};
            names = new String[choices.length];
            names[0] = menuLabels[45];
        }

        menuState = 1;
        itemMenu = new ChoiceDialog(
                names,
                null, null, choices, canvas);

        itemMenu.setPosition(itemMenu.getX(), height >> 4);
        itemMenu.setListener(this);
        if (choices.length > 5)
            itemMenu.setVisibleRows(5);

        itemMenu.setSelection((byte) 0, (byte) 1);

        // the first 18 slots hold the party members' equipment
        int startI = 18;
        int length = invItems.length;

        // The picker covers the 100 inventory slots; empty slots are skipped below, so their
        // picker positions stay unset.
        indexPicker = new IndexPicker(canvas, 0, 0, screenWidth, (height >> 1) + (height >> 2), 20, 20, length - startI, itemMenu, this);
        Trace.begin("i");
        String desc;
        for (int i = startI, cur = 0; i < length; i++, cur++) {
            if (invItems[i] == null)
                continue;
            Item item = invItems[i];
            desc = item.name;
            if (invItems[i].type == 2 || invItems[i].type == 0)
                desc += " " + ItemTemplate.subtypeNames[invItems[i].subtype];
            desc = new StringBuffer().append(desc).append("\n").append(item.description).toString();
            indexPicker.setItem(cur, item.getIconId(), item.type, desc, item.amount, item.type);
        }
        Trace.end();
        indexPicker.setListener(this);

        canvas.showPanel(indexPicker);


    }

    private void showForgetDialog(int unUsed) {
        if (_DD5 != _B_B._BB[5])
            return;

        menuState = 1;
        Soldier unit = team[unUsed];
        // The unit's skill animation starts before the confirm menu and skill book are built.
        this.playSkillEffect(unit, Animator.create(), false);

        confirmMenu = new ChoiceDialog(new String[] {menuLabels[47]}, null, "忘记该技能吗?", new byte[]{47}, canvas);
        confirmMenu.setVisibleRows(2);
        confirmMenu.setListener(this);
        confirmMenu.setSelection((byte) 0, (byte) 1);

        battlePanel = new SkillBook(this, canvas, unit, confirmMenu);
        battlePanel.setSelection((byte) 0, (byte) 1);
        battlePanel.setListener(this);
        canvas.showPanel(battlePanel);
    }

    private void removeMember(int role) {
        if (_DD7 != _B_B._BB[7])
            return;

        // The leader in slot 0 cannot be removed; only a message is shown.
        if (role == 0) {
            showConfirm("不是吧,连我你也想T?", (byte) 0, (byte) -1, true, true, true);
            return;
        } else if (role == -127) // empty member slot
            return;

        for (int i = 1; i < teamSize; i++) {
            if (teamIds[i] == role) {
                if (showConfirm(new StringBuffer().append("你确定要请\"").append(team[i].name).append("\"离开队伍吗?").toString(),
                        (byte) 0, (byte) 1, true, false, true) == 0) {
                    showRoleDialog(0, new StringBuffer().append(team[i].name).append(",你先回去吧,过一段时间我再回去找你!").toString(), (byte) 0);
                    // Member i owns equipment slots i*3 to i*3+2; they are emptied before the
                    // member is stored in unitPool.
                    int iI = i * 3;
                    for (int I = 0; I < 3; I++)
                        if (getItemAt(iI + I) != null) {
                            removeItem(iI + I);
                    }
                    if (unitPool == null)
                        unitPool = new Hashtable();
                    // The removed member is kept in unitPool under its id rather than discarded.
                    unitPool.put(new Byte(teamIds[i]), team[i]);
                    System.out.println(new StringBuffer().append("fall out: ").append(teamIds[i]).append(" ").append(team[i].name).toString());

                    team[i] = null;
                    // -127 marks an empty member slot, the same value that is ignored at the top
                    // of this method.
                    teamIds[i] = -127;
                    // Compacts the party: every later member moves down to the first free slot, so
                    // teamIds and team stay in step and no gap is left before teamSize. Example:
                    // removing member 1 of 3 moves member 2 to slot 1, and its equipment from
                    // slots 6-8 to slots 3-5.
                    for (int j = i, k = i + 1; k < teamSize; k++) {
                        if (team[k] != null) {
                            team[j] = team[k];
                            teamIds[j] = teamIds[k];
                            team[k] = null;
                            teamIds[k] = -127;

                            for (int kI = 0; kI < 3; kI++) {
                                moveItem(k * 3 + kI, j * 3 + kI);

                            }
                            j++;
                        }
                    }
                    teamSize--;
                }
                return;
            }
        }
    }

    /**
     * Buys the shop item at the given index, either for game money or through a paid purchase.
     */
    private void buyItem(int index) {
        if (_DD2 != _B_B._BB[2])
            return;

        ItemTemplate template = (ItemTemplate) dialogHistory.elementAt(index);
        indexPicker.clearSelection();
        if (!isInventoryFull(template, 1)) {
            boolean affordable = false;
            String message = "";
            if (allSet) {
                message = new StringBuffer().append("亲爱的用户，只需要2元人民币，\"").append(template.name)
                        .append("\"就是您的了，帮助您轻松过关，是否现在付费？").toString();
                needMoreRms = true;
                if (showConfirm(message, (byte) 0, (byte) 1, true, false, true) == 0) {
                    // The picker and menu are dropped before the purchase, and goBack runs
                    // afterwards, so the shop is not reused with stale state.
                    indexPicker = null;
                    itemMenu = null;
                    // Game activity is suspended while the payment thread runs; resume is reached
                    // even when the payment throws, because the exception is caught first.
                    Suspender.suspend();
                    try {
                        PaymentTask task = new PaymentTask(3, 1, canvas);
                        new Thread(task).start();
                        if (task.waitForResult(1)) {
                            if (template.id >= 117) {
                                // One amount per template id from 117 upward: id 117 gives 8
                                // items, id 127 gives 3.
                                byte[] amounts = {8, 5, 5, 5, 5, 5, 8, 8, 8, 8, 3};
                                addItem((int) template.id, (int) amounts[template.id - 117]);
                            } else {
                                addItem(template.id, 1);
                            }
                        }
                    } catch (Exception e) {
                        reportError("step: ", e);
                    }
                    Suspender.resume();
                    goBack();
                    // allSet is cleared whether or not the payment succeeded, so the next purchase
                    // uses game money unless allSet is set again.
                    allSet = false;
                    return;
                }
            } else if (!(affordable = money >= template.price * 1)) {
                message = "你的游戏金钱不足!";
            }
            if (affordable) {
                addItem(template.id, 1);
                money -= template.price * 1;
                if (indexPicker != null)
                    indexPicker.updateCount(index, 1);
            } else if (!allSet) {
                showConfirm(message, (byte) 0, (byte) -1, false, false, true);
            }
            return;
        }
        showConfirm("你的背包空间不足!", (byte) 0, (byte) -1, false, false, true);
    }

    public final String getItemDescription(int slotIndex, int menuId) {
        if (_DD1 != _B_B._BB[1])
            return null;

        if (menuId == 7)
            return null;

        // Picker indexes start at 0 for the first inventory slot, which is slot 18 of invItems.
        slotIndex += 18;
        Unit unit = null;
        int unitIndex = 0;
        // Menu id 45 is the combo menu, which acts on activeMember instead of a slot taken from
        // the id.
        if (menuId == 45) {
            unit = activeMember;

            for (int i = 0; i < teamSize; i++)
                if (team[i] == unit) {
                    unitIndex = i;
                    break;
                }
        } else {
            // Item menu ids are 32 plus the member slot (see showItemMenu), so id 34 means
            // team[2].
            unit = team[(unitIndex = menuId - 32)];
        }

        ItemTemplate item = getItemAt(slotIndex);
        String temp = "";

        switch (item.type) {
            case 0:
            case 1:
                if (item.attack != 0) {
                    // The member's slot i*3 is compared for attack and slot i*3+1 for defense.
                    // Example: member 2 compares with slots 6 and 7.
                    ItemTemplate oldItem = getItemAt(unitIndex * 3);
                    if (oldItem != null)
                        temp = new StringBuffer().append(temp).append("装备前攻击:").append(unit.stats[1]).append(
                                "+").append(oldItem.attack).append("\n").toString();
                    else
                        temp = new StringBuffer().append(temp).append("装备前攻击:").append(unit.stats[1]).append(
                                "\n").toString();
                    temp = new StringBuffer().append(temp).append("装备后攻击:").append(unit.stats[1]).append(
                            "+").append(item.attack).toString();
                }
                if (item.defense != 0) {
                    ItemTemplate oldItem = getItemAt(unitIndex * 3 + 1);
                    if (oldItem != null)
                        temp = new StringBuffer().append(temp).append("装备前防御:").append(unit.stats[2]).append(
                                "+").append(oldItem.defense).append("\n").toString();
                    else
                        temp = new StringBuffer().append(temp).append("装备前防御:").append(unit.stats[2]).append(
                                "\n").toString();
                    temp = new StringBuffer().append(temp).append("装备后防御:").append(unit.stats[2]).append(
                            "+").append(item.defense).toString();
                }
                break;
            case 2:
                temp = new StringBuffer().append("装备修炼后将学会技能:").append(item.name).toString();
                break;
            case 3:
                if (item.hpBonus != 0)
                    temp = new StringBuffer().append(temp).append("HP回复+").append(
                            item.hpBonus).toString();
                if (item.spBonus != 0) {
                    if (!temp.equals(""))
                        temp = new StringBuffer().append(temp).append("\n").toString();
                    temp = new StringBuffer().append(temp).append("SP回复+").append(
                            item.spBonus).toString();
                }
                break;
            case 4:
                temp = item.name;
                break;
            case 5:
                temp = item.description;
                break;
            default:
                break;
        }

        return temp;
    }


}
