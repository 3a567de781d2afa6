package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.ClientScreen;
import quickgame.client.GameClient;
import quickgame.client.ResourceLoader;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.MessageDialog;
import quickgame.client.util.CoordCodec;
import quickgame.client.util.DataTable;

public final class GameScreen
implements ClientScreen,
DialogListener,
Runnable
{
    final byte[] kindCodes = {0, 49, 1, 2, 10, 3};
    final byte[] dialogIds = {5};
    final byte[] kindCodesExtra = {23, 24, 25};
    GameClient canvas;
    /** 当前地图 */
    public TileMap map;
    byte state = 0;
    int screenWidth;
    int height;
    /** 镜头坐标（像素偏移） */
    int cameraX;
    int cameraY;
    ChoiceDialog commandMenu;
    ChoiceDialog itemMenu;
    ChoiceDialog dialogPanel;
    IndexPicker indexPicker;
    Graphics graphics;
    Hero[] members;
    byte memberIds[];
    byte memberCount = 1;
    byte flags[] = new byte[256];
    /** 已开启宝箱及已击败NPC的记录 */
    int boxes[];
    int gold = 0;
    Vector itemList;
    byte sideId;
    boolean newGame;
    boolean initialized2;
    private Actor activeMember;
    byte activeRoleIndex;
    int lastRewardCode = 0;
    boolean busy;
    byte mapId;
    Hashtable cache;
    byte menuState = 0;
    int maxSteps;
    int enemyCount;
    boolean inBattle;
    byte[] activeFlags;
    int aliveAllies;
    byte bonusMode;
    short mapOffset;
    /** 校验值，与 BattleConstants.GUARDS 的对应项比较 */
    public static int guard0 = 37339;
    public static int checkValue1 = 60256;
    public static int guard2 = 36928;
    public static int guard3 = 36630;
    public static int guard4 = 40575;
    public static int guard5 = 60256;
    public static int guard6 = 6085;
    public static int guard7 = 54132;

    public final boolean isRoleLevelAtMost(byte byte0, byte byte1)
    {
        if(guard5 != BattleConstants.GUARDS[5])
            return false;
        Actor actor;
        // A missing actor counts as at or below the limit, so the check returns true.
        if((actor = Actor.findById(byte0)) == null)
            return true;
        if(actor.hp <= byte1)
            return true;
        else
            return false;
    }

    /** 判定指定阵营是否全灭 */
    public final boolean isSideDefeated(byte byte0)
    {
        if(guard0 != BattleConstants.GUARDS[0])
            return false;
        // Side 0 is the player's side and is checked through aliveAllies. Any other value checks
        // enemyCount.
        if(byte0 == 0)
        {
            if(aliveAllies == 0)
                return true;
            else
                return false;
        }
        if(enemyCount == 0)
            return true;
        else
            return false;
    }
    /** 判定指定角色是否朝向指定方向 */
    public final boolean isRoleStateEquals(byte byte0, byte byte1)
    {
        if(guard3 != BattleConstants.GUARDS[3])
            return false;
        Actor actor;
        // No null check is done: an unknown id throws here.
        if((actor = Actor.findById(byte0)).direction == byte1)
            return true;
        else
            return false;
    }
    public final boolean isSlotBelow(int i, byte byte0)
    {
        if(guard7 != BattleConstants.GUARDS[7])
            return false;
        if(flags[i] < byte0)
            return true;
        else
            return false;
    }
    public final boolean isSlotAbove(int i, byte byte0)
    {
        if(guard5 != BattleConstants.GUARDS[5])
            return false;
        if(flags[i] > byte0)
            return true;
        else
            return false;
    }

    /** 拾取主角面前的地图宝箱 */
    public final boolean collectTreasure(int i, int j, byte byte0, short word0, int k)
    {
        if(guard2 != BattleConstants.GUARDS[2])
            return false;
        int l = 0;
        int i1 = 0;
        l = members[0].tileX;
        i1 = members[0].tileY;
        int dir = members[0].direction;
        if(dir == 3)
        {
            i1--;
            if(i1 < 0)
                return false;
        } else
        if(dir == 2)
        {
            i1++;
            if(i1 >= map.rows)
                return false;
        } else
        if(dir == 1)
        {
            l--;
            if(l < 0)
                return false;
        } else
        if(dir == 0)
        {
            l++;
            if(l >= map.columns)
                return false;
        }
        // The given tile must be the one directly in front of the first party member; otherwise
        // nothing is collected. An unknown direction leaves the member's own tile as the target.
        if(i != l || j != i1)
            return false;
        // Record key layout: sideId in bits 24-31, encoded column in bits 16-23, encoded row in
        // bits 8-15, and a low-byte tag. Boxes use tag 1 or 2; defeated NPCs use 0x11 (17).
        // addNpcOnce decodes the same layout, so the field order and widths must match there.
        int key = sideId << 24 | CoordCodec.encode(i) << 16 | CoordCodec.encode(j) << 8;
        String s;
        if(boxes != null)
        {
            // A chest counts as taken if either tag 1 or tag 2 is stored for this side and tile,
            // so the check does not depend on which tag it was opened with.
            int j1 = key | 1;
            int k1 = key | 2;
            for(l = 0; l < boxes.length; l++)
                if(boxes[l] == j1 || boxes[l] == k1)
                    return false;

            // Grows the record array by exactly one entry on each append. The array never shrinks,
            // and duplicates are blocked only by the scan above.
            int ai[] = new int[boxes.length + 1];
            System.arraycopy(boxes, 0, ai, 0, boxes.length);
            ai[ai.length - 1] = key | byte0;
            boxes = ai;
        } else
        {
            boxes = new int[1];
            boxes[0] = key | byte0;
        }
        s = "\u4f60\u83b7\u5f97";
        // An item id of 0 means gold. For example, word0 = 0 and k = 50 adds 50 to gold and shows
        // 50 in the message.
        if(word0 == 0)
        {
            gold += k;
            s = s + "\u91d1\u94b1" + k;
        } else
        {
            ItemTemplate item = ItemTemplate.get((byte)word0);
            addItemToSlot(word0, k);
            s = s + item.name + k + "\u4e2a";
        }
        // Only tag 1 changes the object-layer tile; which tile value is written depends on
        // map.tileMode. Other tags leave the map unchanged.
        if(byte0 == 1)
        {
            if(map.tileMode == 1)
                map.setTile(i, j, 0, map.objectLayer);
            else
                map.setTile(i, j, 1, map.objectLayer);
        }
        showConfirm(s, (byte)0, (byte)-1, false, false, true);
        // Always returns false, even when an item or gold was collected.
        return false;
    }
    public final boolean selectNearbyRole(byte byte0)
    {
        if(guard6 != BattleConstants.GUARDS[6])
            return false;
        Actor actor;
        // The NPC must be within one tile of the active member in both axes, diagonals included.
        // For example, member (4,4) accepts (3..5, 3..5).
        if((actor = Actor.findById(byte0)) != null && (actor.tileX >= members[state].tileX - 1 && actor.tileX <= members[state].tileX + 1 && actor.tileY >= members[state].tileY - 1 && actor.tileY <= members[state].tileY + 1))
        {
            // 0x11 标记该NPC，胜利后记入 boxes
            lastRewardCode = 0;
            // The key uses the NPC's home tile, not its current tile, so the record still matches
            // the spawn position that addNpcOnce checks.
            lastRewardCode = sideId << 24;
            lastRewardCode |= CoordCodec.encode(actor.homeX) << 16;
            lastRewardCode |= CoordCodec.encode(actor.homeY) << 8;
            lastRewardCode |= 0x11;
            return true;
        } else
        {
            return false;
        }
    }
    public final boolean isSkillLevelAtLeast(byte byte0, byte byte1)
    {
        if(checkValue1 != BattleConstants.GUARDS[1])
            return false;
        Item item;
        // findItemByType is dereferenced directly, so a missing item throws. isSkillAvailable
        // handles null instead.
        if((item = findItemByType(byte0)).count >= byte1)
            return true;
        else
            return false;
    }
    public final boolean isTargetCurrent(byte byte0)
    {
        if(guard0 != BattleConstants.GUARDS[0])
            return false;
        Actor actor;
        if((actor = (Npc)Actor.findById(byte0)) != null)
        {
            if(members[state].target == actor)
            {
                lastRewardCode = 0;
                lastRewardCode = sideId << 24;
                lastRewardCode |= CoordCodec.encode(actor.homeX) << 16;
                lastRewardCode |= CoordCodec.encode(actor.homeY) << 8;
                lastRewardCode |= 0x11;
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }
    public final boolean isSkillAvailable(byte byte0, byte byte1)
    {
        if(guard2 != BattleConstants.GUARDS[2])
            return false;
        Item item = findItemByType(byte0);
        // With a count of 0 this checks that the item is absent; with any other count it checks
        // that at least that many are held.
        if(byte1 == 0)
        {
            if(item == null)
                return true;
        } else
        if(item != null && item.count >= byte1)
            return true;
        return false;
    }
    public final boolean hasRoleWithItem(byte byte0, byte byte1)
    {
        if(checkValue1 != BattleConstants.GUARDS[1])
            return false;
        for(int i = 0; i < memberCount; i++)
        {
            if(members[i] == null || members[i].roleId != byte0)
                continue;
            // Each member owns three consecutive item slots. For example, member 2 uses slots 6, 7
            // and 8.
            int j = i * 3;
            do
            {
                if(j >= i * 3 + 3)
                    break;
                ItemTemplate item = getItemAt(j);
                if(item != null && item.id == byte1)
                    return true;
                j++;
            } while(true);
        }

        return false;
    }
    public final boolean isPartySizeAtLeast(byte byte0)
    {
        if(guard7 != BattleConstants.GUARDS[7])
            return false;
        if(memberCount >= byte0)
            return true;
        else
            return false;
    }
    public final boolean isPartySizeBelow(byte byte0)
    {
        if(guard5 != BattleConstants.GUARDS[5])
            return false;
        if(memberCount < byte0)
            return true;
        else
            return false;
    }
    public final boolean startBattle(String s, byte byte0)
    {
        if(guard0 != BattleConstants.GUARDS[0])
            return false;
        busy = true;
        // A choice of 0 is the accept option. The flow runs on its own thread while runFlow blocks
        // this caller for the result.
        if(showConfirm(s, (byte)0, (byte)1, true, true, true) == 0)
        {
            BusyIndicator.show();
            LoginPayFlow loginpayflow = new LoginPayFlow(byte0, 0, canvas);
            (new Thread(loginpayflow)).start();
            boolean flag = loginpayflow.runFlow(1);
            BusyIndicator.hide();
            return flag;
        } else
        {
            return false;
        }
    }
    public final void sayMessage(String s)
    {
        if(guard3 != BattleConstants.GUARDS[3])
            return;
        showMessage(s);
    }
    public final void enterMap(byte byte0, int i, int j, byte byte1)
    {
        if(guard4 != BattleConstants.GUARDS[4])
            return;
        if(inBattle)
            restartLevel();
        mapId = byte1;
        // If newGame is set, the position and map of the current member are left as loaded and the
        // flag is cleared once, so this branch is taken only on the first entry.
        if(!newGame)
        {
            canvas.resetKeys();
            playIntro(graphics);
            releaseResources2();
            System.gc();
            // The short pause after releasing resources and calling the collector gives the
            // collector time before the next stage loads.
            pause(250L);
            members[state].tileX = i;
            members[state].tileY = j;
            members[state].setMap(mapId);
        } else
        {
            newGame = false;
        }
        enterStage(byte0, false);
        goBack();
    }
    public final void addNpc(String s, int i, byte byte0, byte byte1, byte byte2, byte byte3, boolean flag)
    {
        if(guard2 != BattleConstants.GUARDS[2])
            return;
        Npc npc = new Npc(s, i, byte0, byte1, byte2, byte3, flag);
        // A byte0 of -1 adds the NPC hidden.
        if(byte0 == -1)
            npc.visible = false;
        Actor.add(npc);
        System.out.println("addNpc: " + npc.name);
    }
    public final void addNpcOnce(String s, int i, byte byte0, byte byte1, byte byte2, byte byte3, boolean flag)
    {
        if(guard2 != BattleConstants.GUARDS[2])
            return;
        if(boxes != null && boxes.length > 0)
        {
            for(int j = 0; j < boxes.length; j++)
            {
                // Only records for the current side that carry the defeated-NPC tag 17 (0x11) are
                // considered; chest tags 1 and 2 are skipped.
                if((boxes[j] >> 24 & 0xff) != sideId || (boxes[j] & 0xff) != 17)
                    continue;
                int k = CoordCodec.decode(boxes[j] >> 16 & 0xff);
                int l = CoordCodec.decode(boxes[j] >> 8 & 0xff);
                // A matching record means this NPC was already defeated at this spawn tile, so it
                // is not spawned again and enemyCount is not raised.
                if(k != byte1 || l != byte2)
                    continue;
                System.out.println("return");
                return;
            }
        }
        Npc npc = new Npc(s, i, byte0, byte1, byte2, byte3, flag);
        Actor.add(npc);
        // Each spawned NPC raises enemyCount. isSideDefeated treats the enemy side as wiped out
        // when this count reaches 0.
        enemyCount++;
    }
    public final void showRoleDialog(int i, String s, byte byte0)
    {
        if(checkValue1 != BattleConstants.GUARDS[1])
            return;
        Actor actor;
        if((actor = Actor.findById(i)) != null)
        {
            MessageDialog dialog = new MessageDialog(canvas, true);
            dialog.setListener(this);
            dialog.setText("#" + actor.name + ":\n" + s, 3, true);
            Image image;
            if(actor.portraitId != -1 && (image = actor.getPortrait()) != null)
                dialog.setImage(image, byte0);
            canvas.showDialog(dialog);
            // A modal loop: it keeps painting and updating until the dialog closes. It repaints
            // the map only when no other dialog is on top, and refreshes only when the dialog
            // reports itself dirty.
            do
            {
                if(dialog.isClosed())
                    break;
                if(canvas.currentDialog() == null)
                    paint(graphics);
                canvas.updateDialogs();
                if(dialog.dirty)
                {
                    dialog.dirty = false;
                    canvas.refresh();
                }
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            } while(true);
        }
        goBack();
    }

    public final void removeTarget()
    {
        if(guard4 != BattleConstants.GUARDS[4])
            return;
        if(members[state].target != null)
        {
            ((Npc)members[state].target).leave();
            members[state].target = null;
        }
        goBack();
    }

    /** 显示物品卡片，每份数量为1 */
    public final void showItemChoice(int i, int j)
    {
        if(guard4 != BattleConstants.GUARDS[4])
        {
            return;
        } else
        {
            showItemCard(i, j, 1);
            return;
        }
    }
    /**
     * 显示物品选择对话框。
     * @param i 物品类型ID
     * @param j 条目位置
     * @param k 每份数量
     */
    public final void showItemCard(int i, int j, int k)
    {
        if(guard3 != BattleConstants.GUARDS[3])
            return;
        try
        {
            // The picker, its menu and the item list are created lazily on the first call. Later
            // calls append entries to the same picker until it is shown.
            if(indexPicker == null)
            {
                itemMenu = new ChoiceDialog(lookupNames(dialogIds), null, null, dialogIds, canvas);
                itemMenu.setListener(this);
                itemMenu.setSoftKeys((byte)0, (byte)1);
                indexPicker = new IndexPicker(canvas, 0, 0, canvas.screenWidth, (canvas.screenHeight >> 1) + (canvas.screenHeight >> 2), 20, 20, 30, itemMenu, this);
                indexPicker.wrap = true;
                itemList = new Vector();
            }
            ItemTemplate item;
            if((item = ItemTemplate.get((byte)i)) != null)
            {
                Item item2 = null;
                byte byte0 = 0;
                if((item2 = findItemByType(i)) == null)
                    byte0 = 0;
                else
                    byte0 = item2.count;
                if(ResourceLoader.current == null)
                    ResourceLoader.open("i");
                // In initialized2 mode each entry shows a fixed price of 2 per k units instead of
                // the item's own price.
                if(initialized2)
                    indexPicker.addEntry(j, ResourceLoader.loadImage(item.icon + ".png"), 2, "#" + item.name + " 2\u5143/" + k + "\u4e2a" + "$\n" + item.description, byte0, item.type);
                else
                    indexPicker.addEntry(j, ResourceLoader.loadImage(item.icon + ".png"), item.price, "#" + item.name + " \u4ef7\u94b1:" + item.price + "$\n" + item.description, byte0, item.type);
                itemList.addElement(item);
            }
        }
        catch(Exception exception)
        {
            reportError("", exception);
        }
        return;
    }

    public final void closeItemDialog()
    {
        if(guard6 != BattleConstants.GUARDS[6])
            return;
        try
        {
            if(indexPicker != null)
            {
                indexPicker.setSoftKeys((byte)0, (byte)1);
                indexPicker.setListener(this);
                canvas.showDialog(indexPicker);
            }
            menuState = 1;
            ResourceLoader.close();
        } catch(Exception exception)
        {
            reportError("", exception);
        }
        return;
    }

    final void reportError(String s, Exception exception)
    {
        if(guard7 != BattleConstants.GUARDS[7])
        {
            return;
        } else
        {
            showConfirm(s + "" + exception.getMessage() + "\n" + exception.toString(), (byte)0, (byte)-1, true, true, true);
            return;
        }
    }
    /** 设置标志位 */
    public final void setSlotValue(int i, byte byte0)
    {
        if(guard5 != BattleConstants.GUARDS[5])
        {
            return;
        } else
        {
            flags[i] = byte0;
            return;
        }
    }

    public final void joinRole(String s, byte byte0)
    {
        if(guard0 != BattleConstants.GUARDS[0])
            return;
        if(showConfirm(s, (byte)0, (byte)1, false, false, true) == 0)
        {
            System.out.println("One role join,id:" + byte0);
            // The party holds at most 6 members, so memberCount indexes members and memberIds only
            // below 6.
            if(memberCount == 6)
            {
                showConfirm("\u4f60\u7684\u961f\u4f0d\u4eba\u6570\u592a\u591a,\u4e0d\u80fd\u518d\u52a0\u5165\u65b0\u6210\u5458\u4e86!", (byte)0, (byte)-1, false, false, true);
                return;
            }
            try
            {
                playIntro(graphics);
                Actor actor;
                if((actor = Actor.findById(byte0)) != null)
                {
                    Actor.remove(actor);
                    System.out.println("addnpc: " + actor.name);
                }
                // 优先使用缓存的角色，其次读取存档，否则从角色表创建
                DataTable table = null;
                String as[] = null;
                // Cache lookups use a boxed Byte key. The cached hero is removed once used, so it
                // is not reused.
                if(cache != null && cache.containsKey(new Byte(byte0)))
                {
                    members[memberCount] = (Hero)cache.get(new Byte(byte0));
                    cache.remove(new Byte(byte0));
                    actor = members[memberCount];
                    System.out.println("here1?");
                } else
                {
                    DataInputStream datainputstream;
                    if((datainputstream = readSlotStream(byte0)) != null)
                    {
                        members[memberCount] = new Hero(datainputstream);
                        actor = members[memberCount];
                        datainputstream.close();
                        System.out.println("here2");
                    } else
                    {
                        table = new DataTable("/role.s");
                        // actor comes from findById above. If no such actor was found, this throws
                        // and the exception is only printed.
                        members[memberCount] = new Hero((byte)actor.roleId, actor.name, actor.portraitId, table);
                        as = table.getRow(members[memberCount].name);
                        System.out.println("here3?");
                    }
                }
                memberIds[memberCount] = byte0;
                memberCount++;
                pause(300L);
                playOutro(graphics);
                showConfirm(actor.name + "\u5df2\u52a0\u5165\u4f60\u7684\u961f\u4f0d!", (byte)0, (byte)-1, false, false, true);
                if(as != null)
                {
                    // Row columns 30-33 hold starting item ids and columns 34-37 hold their
                    // counts. This branch runs only for heroes built from the role table.
                    for(int i = 30; i < 34; i++)
                    {
                        byte byte1;
                        if((byte1 = Byte.parseByte(as[i])) != 0)
                        {
                            byte byte2 = Byte.parseByte(as[i + 4]);
                            addItemToSlot((int)byte1, (int)byte2);
                            ItemTemplate itemtemplate = ItemTemplate.get(byte1);
                            String s1 = "\u83b7\u5f97" + itemtemplate.name + byte2;
                            // Type 2 items are counted with a different measure word in the
                            // message.
                            if(itemtemplate.type == 2)
                                s1 = s1 + "\u672c";
                            else
                                s1 = s1 + "\u4e2a";
                            showConfirm(s1, (byte)0, (byte)-1, false, false, true);
                        }
                    }

                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }
    /** 为当前角色恢复生命值并显示飘字 */
    public final void addRoleHp(int i)
    {
        if(guard5 != BattleConstants.GUARDS[5])
        {
            return;
        } else
        {
            System.out.println("addHp:" + i);
            Object obj = null;
            // The target is the active battle actor during combat and the selected member
            // otherwise.
            if(inBattle)
                obj = activeMember;
            else
                obj = members[activeRoleIndex];
            canvas.refresh();
            // Pending dialogs are drained first so the floating number is not drawn underneath
            // them.
            for(; canvas.pendingDialog() != null; pause(10L))
            {
                paint(graphics);
                canvas.updateDialogs();
            }

            // Hit points are capped at 100; k is the amount actually applied. For example, hp 90
            // with i = 30 gives k = 10.
            int value = ((Actor) (obj)).hp + i;
            if(value > 100)
                value = 100;
            int k = value - ((Actor) (obj)).hp;
            ((Actor) (obj)).hp += k;
            // Outside battle the number floats above the first member, who is the one drawn on the
            // map, even if another member was healed.
            if(!inBattle)
                obj = members[0];
            int j = 0;
            boolean flag = true;
            // The number rises one pixel per frame for 24 frames with about 10 ms between them.
            while(flag)
            {
                paint(graphics);
                if(j >= 24)
                {
                    flag = false;
                } else
                {
                    int i1 = ((Actor) (obj)).sprite.x + 12 - cameraX;
                    int j1 = ((Actor) (obj)).sprite.y + 12 - cameraY;
                    j++;
                    graphics.setClip(0, 0, screenWidth, height);
                    String s = "";
                    if(k > 0)
                        s = "+" + k;
                    else
                        s = "" + k;
                    GameClient.drawOutlinedString(s, i1, j1 - j, 0xffffff, 0xff0000, 0x21, graphics);
                }
                canvas.repaintScreen();
                pause(10L);
            }
            return;
        }
    }

    /** 为当前角色恢复内力值并显示飘字 */
    public final void addRoleSp(int i)
    {
        if(guard3 != BattleConstants.GUARDS[3])
        {
            return;
        } else
        {
            System.out.println("addSp:" + i);
            Object obj = null;
            if(inBattle)
                obj = activeMember;
            else
                obj = members[activeRoleIndex];
            canvas.refresh();
            for(; canvas.pendingDialog() != null; pause(10L))
            {
                paint(graphics);
                canvas.updateDialogs();
            }

            // Inner power is capped at 100 the same way. The label always gets a "+" prefix, even
            // when k is 0 or negative.
            int value = ((Actor) (obj)).sp + i;
            if(value > 100)
                value = 100;
            int k = value - ((Actor) (obj)).sp;
            ((Actor) (obj)).sp += k;
            if(!inBattle)
                obj = members[0];
            int j = 0;
            boolean flag = true;
            while(flag)
            {
                paint(graphics);
                if(j >= 24)
                {
                    flag = false;
                } else
                {
                    int i1 = ((Actor) (obj)).sprite.x + 12 - cameraX;
                    int j1 = ((Actor) (obj)).sprite.y + 12 - cameraY;
                    j++;
                    graphics.setClip(0, 0, screenWidth, height);
                    String s = "+" + k;
                    GameClient.drawOutlinedString(s, i1, j1 - j, 0xffffff, 52224, 0x21, graphics);
                }
                canvas.repaintScreen();
                pause(10L);
            }
            return;
        }
    }

    /** 播放战败场景 */
    public final void playDefeatScene()
    {
        if(guard4 != BattleConstants.GUARDS[4])
            return;
        showConfirm("\u6218\u6597\u5931\u8d25", (byte)0, (byte)-1, true, true, true);
        setMapPosition((byte)1, (byte)-1);
        canvas.setSoftKeys((byte)0, (byte)-1);
        String as[] = {"\u9b42  \u65ad  \u5e7d  \u51a5  \u754c\uff0c", "\u9b44  \u6563  \u4e5d  \u51cc  \u9704\u3002", "\u4fa0  \u7f18  \u8f6c  \u77ac  \u901d\uff0c", "\u82f1  \u540d  \u4e07  \u91cc  \u98d8\u3002"};
        int j3 = 0;
        int k3 = 0;
        int l3 = 0;
        // Centres the four-line verse vertically. Each line advances 30 pixels as it is drawn.
        int i4 = (height - (GameClient.lineHeight * 4 + 90) >> 1) + GameClient.textTop;
        canvas.resetKeys();
        int i1 = 0;
        do
        {
            l3 = i4;
            graphics.setColor(0);
            // Every second row is darkened, and the covered height grows by 10 each frame until it
            // passes the screen height.
            for(int i = 0; i < i1; i += 2)
                graphics.drawLine(0, i, screenWidth, i);

            if(i1 <= height + 10)
                i1 += 10;
            graphics.setColor(0xffffff);
            for(int j1 = 0; j1 <= j3; j1++)
            {
                if(j1 == j3)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, l3, screenWidth, GameClient.lineHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString(as[j1].substring(0, k3), screenWidth - GameClient.font.stringWidth(as[j1]) >> 1, l3, 20);
                } else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, l3, screenWidth, GameClient.lineHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString(as[j1], screenWidth - GameClient.font.stringWidth(as[j1]) >> 1, l3, 20);
                }
                l3 += 30;
            }

            int k1 = canvas.readKey();
            // Key 32 or 16 first reveals all four lines at once; a second press leaves the loop.
            if(k1 == 32 || k1 == 16)
            {
                if(j3 < 3)
                {
                    j3 = 3;
                    k3 = as[3].length();
                    canvas.resetKeys();
                } else
                {
                    break;
                }
            } else
            {
                // Types one character every 80 ms and moves to the next line when a line is
                // complete.
                if(j3 < 3)
                {
                    k3++;
                    if(k3 >= as[j3].length())
                    {
                        j3++;
                        k3 = 0;
                    }
                } else
                if(k3 < as[j3].length())
                {
                    k3++;
                }
                canvas.repaintScreen();
                pause(80L);
            }
        } while(true);
        setDrawMode(false);
        // Code 4 selects the paid-revive flow. Declining it returns to screen 0.
        if(startBattle("\u8fd8\u6709\u5e0c\u671b\uff01\u4ed8\u8d392\u5143\u5373\u53ef\u5f53\u573a\u590d\u6d3b\u6240\u6709\u89d2\u8272\uff0c\u52a0\u6ee1\u7ea2\u84dd\uff0c\u8fd8\u9644\u8d605\u4e2a\u7ea2\u84dd\u7f50\uff0c\u591a\u723d\u554a\uff01\u540c\u610f\u4ed8\u8d39\u5417\uff1f", (byte)4))
        {
            reloadWar();
            setDrawMode(true);
            showConfirm("\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff01", (byte)0, (byte)-1, true, true, true);
        } else
        {
            showConfirm("\u89d2\u8272\u5df2\u6b7b\uff0c\u5927\u4fa0\u8bf7\u63d0\u8fdb\u5ea6", (byte)0, (byte)-1, true, true, true);
            canvas.switchScreen((byte)0);
        }
    }
    /** 播放胜利场景 */
    public final void playVictoryScene()
    {
        if(guard4 != BattleConstants.GUARDS[4])
            return;
        activeMember = null;
        showConfirm("\u6218\u6597\u80dc\u5229", (byte)0, (byte)-1, true, true, true);
        if(mapOffset != 130)
            showConfirm(randomTip(), (byte)0, (byte)-1, true, true, true);
        // 经验 = maxSteps × (1 + aliveAllies) / (2 × aliveAllies) × bonusMode
        int m1 = (maxSteps * (1 + aliveAllies)) / (2 * aliveAllies);
        m1 *= bonusMode;
        // Only members flagged 1 in activeFlags gain experience. A level-up also restores hp and
        // sp to 100.
        for(int i = 0; i < activeFlags.length; i++)
            if(activeFlags[i] == 1)
            {
                members[i].exp += m1;
                centerViewOn(members[i], 6);
                String s = members[i].name + "\u83b7\u5f97\u4e86\u7ecf\u9a8c:" + m1 + "\u70b9";
                if(levelUp((Actor)members[i]))
                {
                    s += "\n\u7b49\u7ea7\u63d0\u5347\u5230\u4e86" + members[i].stats[0] + "\u7ea7";
                    members[i].hp = 100;
                    members[i].sp = 100;
                }
                showConfirm(s, (byte)0, (byte)-1, true, true, true);
            }

        System.out.println("win: " + lastRewardCode);
        // The defeated NPC's record is stored only after the victory, so a battle that is lost
        // leaves the NPC spawnable again.
        if(lastRewardCode != 0)
        {
            if(boxes == null)
            {
                boxes = new int[1];
                boxes[0] = lastRewardCode;
            } else
            {
                int ai[] = new int[boxes.length + 1];
                System.arraycopy(boxes, 0, ai, 0, boxes.length);
                ai[ai.length - 1] = lastRewardCode;
                boxes = ai;
            }
            lastRewardCode = 0;
        }
        restartLevel();
    }
}
