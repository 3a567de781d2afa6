package unnamed;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;
import quickgame.client.Trace;
import quickgame.client.gui.ChoiceDialog;

/**
 * Screen for party, inventory and item use. Several methods check a static guard value against
 * GuardTable before doing anything, and return false or do nothing when it does not match.
 */
public final class GameScreen implements quickgame.client.Screen, quickgame.client.gui.DialogListener, Runnable
{
  final byte[] kindCodes = { 0, 49, 1, 2, 10, 3 };
  final byte[] dialogIds = { 5 };
  final byte[] kindCodesExtra = { 23, 24, 25 };
  GameClient canvas;
  public TileMap map;
  byte state = 0;
  int screenWidth;
  int height;
  int cameraX;
  ChoiceDialog commandMenu;
  ChoiceDialog itemMenu;
  ChoiceDialog commandMenu2;
  TargetSelector cursor;
  IndexPicker indexPicker;
  Graphics graphics;
  Hero[] members;
  byte[] memberIds;
  byte memberCount = 1;
  /**
   * Indexed directly by hasFlag, so valid flag indexes are 0 to 255.
   */
  byte[] flags = new byte[256];
  int[] boxes;
  /**
   * Slots 0 to 17 are equipment, three per member for up to six members: weapon at memberIndex*3,
   * armor at +1 and skill at +2. Bag slots start at 18, which is why picker entries use slot - 18.
   */
  Item[] slots = new Item[118];
  int gold = 0;
  java.util.Vector itemList;
  static byte savedMapX;
  static byte savedMapY;
  ChoiceDialog choiceMenu;
  ChoiceDialog inviteMenu;
  String[] choiceLabels;
  private Actor activeMember;
  byte activeRoleIndex;
  boolean hasTarget;
  int enemyCount;
  boolean inBattle;
  byte bonusMode;
  public static int guard0 = 37339; public static int guard2 = 36928; public static int guard3 = 36630; public static int guard6 = 6085; public static int guard7 = 54132;

  /**
   * Applies the item in the given slot to a party member. In battle, memberIndex is replaced by
   * the index of the active member. state holds memberIndex while the item is used and is restored
   * at the end.
   */
  private void useItem(int slot, int memberIndex)
  {
    if (guard2 != GuardTable.codes[2])
    {
      return;
    }
    // During battle the acting member is always the active one, whatever index the caller passed.
    if (this.inBattle)
    {
      for (int i = 0; i < this.memberCount; i++)
      {
        if (this.activeMember == this.members[i])
        {
          memberIndex = i;
          break;
        }
      }
    }
    byte previousState = this.state;
    // Methods that read members[state] see the target member while the item is applied.
    this.state = (byte)memberIndex;
    Item item = getItemAt(slot);

    this.activeRoleIndex = (byte)memberIndex;

    switch (item.type)
    {
    case 0:
    case 1:
      if (item.requirement.isMet())
      {
        // Equipment goes to the member's slot for this type. For example, armor (type 1) for
        // member 2 goes to slot 1 + 2*3 = 7.
        int targetSlot = item.type + memberIndex * 3;
        // Read before moveItem so the displaced piece can be shown again in the bag list.
        Item replaced = getItemAt(targetSlot);
        moveItem(slot, targetSlot);
        // The used item leaves the bag list. The picker is indexed from 0 at bag slot 18.
        this.indexPicker.removeEntry(slot - 18);
        Trace.begin("i");
        if (replaced != null)
        {
          // The replaced piece reappears in the picker with its name and description on separate
          // lines.
          this.indexPicker.addEntry(replaced.index - 18, replaced.getIcon(), replaced.type, replaced.name + "\n" + replaced.description, replaced.count, item.type);
        }
        Trace.end();
      }
      else
      {
        showConfirm("你不能装备该物品", (byte)0, (byte)-1, false, false, true);
      }
      break;
    case 2:
      if (item.requirement.isMet())
      {
        int targetSlot = item.type + memberIndex * 3;
        Item replaced = getItemAt(targetSlot);
        moveItem(slot, targetSlot);
        this.indexPicker.removeEntry(slot - 18);
        Trace.begin("i");
        if (replaced != null) {
          this.indexPicker.addEntry(replaced.index - 18, replaced.getIcon(), replaced.type, replaced.name + "\n" + replaced.description, replaced.count, item.type);
        }

        Trace.end();
        // Changing the skill book resets progress, and the level is taken from what the member
        // already knows of this skill id.
        this.members[memberIndex].skillProgress = 0;
        this.members[memberIndex].skillId = item.id;
        this.members[memberIndex].skillLevel = this.members[memberIndex].getSkillLevel(item.id);
      }
      else
      {
        showConfirm("此人能力不够,不适合修炼该技能!", (byte)0, (byte)-1, false, false, true);
      }

      break;
    // Consumable. Both menus are dropped before closing so they are rebuilt on the next open.
    case 3:
      this.indexPicker = null;
      this.itemMenu = null;

      if (this.itemList != null) {
        this.itemList = null;
      }
      if (item.hpGain != 0) {
        addRoleHp(item.hpGain);
      }
      if (item.spGain != 0) {
        addRoleSp(item.spGain);
      }
      // Stacks lose one unit. The last unit frees the slot instead of leaving a count of 0.
      if (item.count > 1)
      {
        item.count = (byte)(item.count - 1);
      }
      else
      {
        clearSlot(slot);
      }
      // Outside battle this returns to the previous screen. In battle, using a consumable ends the
      // item step through exitBattle.
      if (!this.inBattle)
      {
        goBack();
      }
      else
      {
        exitBattle();
      }
      break;
    case 5:
      switch (item.id)
      {
      case 119:
        this.indexPicker = null;
        this.itemMenu = null;
        if (!this.inBattle)
        {
          BaseItem armor;
          // Slot memberIndex*3 + 1 is the member's armor slot.
          if ((armor = getItemAt(memberIndex * 3 + 1)) == null)
          {
            showConfirm("你选择的角色没有装备任何防具，无法复制！", (byte)0, (byte)-1, true, true, true);
          }
          else if (!canAddItem(armor, 1))
          {
            if (item.count > 1)
            {
              item.count = (byte)(item.count - 1);
            }
            else
            {
              clearSlot(slot);
            }
            addItemToSlot(armor.id, 1);
            showConfirm("你获得" + armor.name + "一件!", (byte)0, (byte)-1, true, true, true);
          }
          else
          {
            showConfirm("背包空间不足，无法复制！", (byte)0, (byte)-1, true, true, true);
          }
        }
        else
        {
          showConfirm("战斗中不能使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 122:
        this.indexPicker = null;
        this.itemMenu = null;
        if (!this.inBattle)
        {
          BaseItem weapon;
          // Slot memberIndex*3 is the member's weapon slot.
          if ((weapon = getItemAt(memberIndex * 3)) == null)
          {
            showConfirm("你选择的角色没有装备任何武器，无法复制！", (byte)0, (byte)-1, true, true, true);
          }
          else if (!canAddItem(weapon, 1))
          {
            if (item.count > 1)
            {
              item.count = (byte)(item.count - 1);
            }
            else
            {
              clearSlot(slot);
            }
            addItemToSlot(weapon.id, 1);
            showConfirm("你获得" + weapon.name + "一把!", (byte)0, (byte)-1, true, true, true);
          }
          else
          {
            showConfirm("背包空间不足，无法复制！", (byte)0, (byte)-1, true, true, true);
          }
        }
        else
        {
          showConfirm("战斗中不能使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 125:
        if (this.inBattle)
        {
          exitBattle();
        }
        // Sets hp and stamina to 100 for every filled member slot, in or out of battle.
        for (int index = 0; index < this.memberCount; index++)
        {
          if (this.members[index] != null)
          {
            this.members[index].hp = 100;
            this.members[index].stamina = 100;
          }
        }
        if (item.count > 1)
        {
          item.count = (byte)(item.count - 1);
        }
        else
        {
          clearSlot(slot);
        }
        this.indexPicker = null;
        this.itemMenu = null;
        showConfirm("所有队员生命和体力已全满！", (byte)0, (byte)-1, true, true, true);
        break;
      case 120:
        this.indexPicker = null;
        this.itemMenu = null;
        Actor actor;
        if ((actor = this.members[memberIndex]).skillId != 0)
        {
          // Skill level is capped at 10. At 10 the item is kept and only a message is shown.
          if (actor.skillLevel < 10)
          {
            applyBattleEffects(actor, Skill.getTable(), false);
            if (item.count > 1)
            {
              item.count = (byte)(item.count - 1);
            }
            else
            {
              clearSlot(slot);
            }
            Skill skill = Skill.get(actor.skillId);

            actor.skillLevel += 1;
            // A level of 1 after the increment means the skill was not yet known, so it is learned
            // rather than upgraded.
            if (actor.skillLevel == 1)
            {
              actor.learnSkill(actor.skillId, (byte)1);
              showConfirm(actor.name + "学会了" + skill.name, (byte)0, (byte)-1, true, true, true);
            }
            else
            {
              actor.upgradeSkill(actor.skillId);
              showConfirm(actor.name + "所修炼的技能" + skill.name + "升到了" + actor.skillLevel + "层", (byte)0, (byte)-1, true, true, true);
            }

            actor.addEffect(skill.effect, 2);
          }
          else
          {
            showConfirm(actor.name + "正修炼技能的技能已经是最高级了，无法再提高！", (byte)0, (byte)-1, true, true, true);
          }
        }
        else
        {
          showConfirm(actor.name + "尚未修炼任何技能！", (byte)0, (byte)-1, true, true, true);
        }
        break;
      case 121:
        this.indexPicker = null;
        this.itemMenu = null;
        if (this.inBattle)
        {
          // Only affects the active member, so it is offered only in battle.
          this.activeMember.fullMovement = true;
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          showConfirm(this.activeMember.name + "的移动力变为100", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("战斗中才能使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 94:
        this.indexPicker = null;
        this.itemMenu = null;
        // The free-slot count required matches the number of distinct items added below, four
        // here. The bundle is consumed only if all of them fit.
        if (hasFreeSlots(4))
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          addItemToSlot(120, 1);
          addItemToSlot(121, 2);
          addItemToSlot(122, 2);
          addItemToSlot(123, 2);
          showConfirm("获得神功速成1个、战场瞬移2个、武器复制2个、战场经验翻倍2个！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("背包空间不足，无法使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 95:
        this.indexPicker = null;
        this.itemMenu = null;
        if (hasFreeSlots(2))
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          addItemToSlot(118, 3);
          addItemToSlot(119, 3);
          showConfirm("获得天手3个、防具复制3个！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("背包空间不足，无法使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 96:
        this.indexPicker = null;
        this.itemMenu = null;
        if (hasFreeSlots(3))
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          addItemToSlot(117, 5);
          addItemToSlot(120, 1);
          addItemToSlot(127, 1);
          showConfirm("获得脑黑金5个、神功速成1个、核弹1个！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("背包空间不足，无法使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 97:
        this.indexPicker = null;
        this.itemMenu = null;
        if (hasFreeSlots(4))
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          addItemToSlot(126, 1);
          addItemToSlot(4, 5);
          addItemToSlot(15, 5);
          addItemToSlot(16, 5);
          showConfirm("获得银行卡一张，擎天香丹、人参果、灵芝草各10颗！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("背包空间不足，无法使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 99:
        this.indexPicker = null;
        this.itemMenu = null;
        if (hasFreeSlots(3))
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          // Negative ids are passed to addItemToSlot the same way as positive ones.
          addItemToSlot(-2, 1);
          addItemToSlot(-9, 1);
          addItemToSlot(-10, 1);
          showConfirm("获得阴风飞花手、剑岚、七溪剑法各一本！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("背包空间不足，无法使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 98:
        this.indexPicker = null;
        this.itemMenu = null;
        // Seven distinct items are added below, so seven free slots are required.
        if (hasFreeSlots(7))
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          addItemToSlot(-3, 1);
          addItemToSlot(-4, 1);
          addItemToSlot(-5, 1);
          addItemToSlot(-6, 1);
          addItemToSlot(-7, 1);
          addItemToSlot(-8, 1);
          addItemToSlot(-13, 1);
          showConfirm("获得七步杀、兰花指、猩劈、七佛棍法、卧龙刀法、小英剑谱、银针指气各一本！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("背包空间不足，无法使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 93:
        this.indexPicker = null;
        this.itemMenu = null;
        if (hasFreeSlots(2))
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          addItemToSlot(124, 5);
          addItemToSlot(125, 5);
          showConfirm("获得飞机票5个、红蓝罐5个！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("背包空间不足，无法使用该物品！", (byte)0, (byte)-1, true, true, true);
        }
        break;
      case 117:
        this.indexPicker = null;
        this.itemMenu = null;
        if (this.inBattle)
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          this.members[memberIndex].attackMultiplier = 2;
          showConfirm(this.members[memberIndex].name + "的攻击输出加倍！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("战斗中才能使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 123:
        if (this.inBattle)
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
          }
          // Takes effect only in battle. Outside battle the item is neither consumed nor reported.
          this.bonusMode = 2;
          this.indexPicker = null;
          this.itemMenu = null;
          showConfirm("该场战斗所有人获得经验加倍！", (byte)0, (byte)-1, true, true, true);
        }
        break;
      case 118:
        this.indexPicker = null;
        this.itemMenu = null;
        if (!this.inBattle)
        {
          // Six members fill all 18 equipment slots, so no further member can join.
          if (this.memberCount >= 6)
          {
            showConfirm("你的队伍已满，不能加入其它队员了！", (byte)0, (byte)-1, true, true, true);
            return;
          }

          java.util.Vector names = new java.util.Vector();
          java.util.Vector ids = new java.util.Vector();

          // collect the saved roles that are not yet in the party
          for (byte roleId = 1; roleId <= 8; roleId = (byte)(roleId + 1))
          {
            if (!isMember(roleId))
            {
              DataInputStream stream;
              if ((stream = readSlotStream(roleId)) != null)
              {
                try
                {
                  String roleName;
                  // The role name follows two leading bytes in the saved stream.
                  stream.skipBytes(2);
                  roleName = stream.readUTF();
                  names.addElement(roleName);
                  ids.addElement(new Byte(roleId));
                }
                catch (Exception ex)
                {
                  ex.printStackTrace();
                }
              }
            }
          }

          if (names.size() > 0)
          {
            String[] nameArray = new String[names.size()];
            names.copyInto(nameArray);

            byte[] idArray = new byte[ids.size()];
            for (int index = 0; index < ids.size(); index++)
            {
              idArray[index] = ((Byte)ids.elementAt(index)).byteValue();
            }

            this.inviteMenu = new ChoiceDialog(nameArray, null, "选择入队角色", idArray, this.canvas);

            // The dialog shows at most 6 rows. Otherwise it shows one row more than the number of
            // names.
            if (names.size() >= 5)
            {
              this.inviteMenu.setRows(6);
            }
            else
            {
              this.inviteMenu.setRows(names.size() + 1);
            }

            this.inviteMenu.setListener(this);
            this.inviteMenu.setSoftKeys((byte)0, (byte)-1);
            this.canvas.showDialog(this.inviteMenu);
            // The item is consumed when the dialog opens, before a role is chosen.
            if (item.count > 1)
              item.count = (byte)(item.count - 1);
            else
              clearSlot(slot);
          }
          else
          {
            showConfirm("暂时没有任何角色可以加入队伍！", (byte)0, (byte)-1, true, true, true);
          }
        }
        else
        {
          showConfirm("战斗中不能使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      case 124:
        // Outside battle only. In battle nothing happens and the item is kept.
        if (!this.inBattle)
        {
          this.indexPicker = null;
          this.itemMenu = null;
          loadJumpers();
          this.choiceMenu = new ChoiceDialog(this.choiceLabels, null, "选择场景", null, this.canvas);
          this.choiceMenu.setRows(6);
          this.choiceMenu.setListener(this);
          this.choiceMenu.setSoftKeys((byte)0, (byte)-1);
          this.canvas.showDialog(this.choiceMenu);
          if (item.count > 1)
            item.count = (byte)(item.count - 1);
          else
            clearSlot(slot);
        }
        break;
      case 126:
        if (this.inBattle)
        {
          exitBattle();
        }
        if (item.count > 1)
        {
          item.count = (byte)(item.count - 1);
        }
        else
        {
          clearSlot(slot);
        }
        this.indexPicker = null;
        this.itemMenu = null;
        addPoints(100);
        showConfirm("获得金钱100", (byte)0, (byte)-1, true, true, true);
        break;
      case 127:
        if (this.inBattle)
        {
          // Outside battle this item is neither consumed nor reported.
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
            this.indexPicker.removeEntry(slot - 18);
          }
          // Clearing the enemy count before exitBattle ends the current battle.
          this.enemyCount = 0;
          this.indexPicker = null;
          this.itemMenu = null;
          exitBattle();
        }
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    this.state = previousState;
  }

  /**
   * Unequips a slot: the item goes back to the bag stack, and the selector is refreshed so its
   * view matches.
   */
  private void removeItem(int slot)
  {
    if (guard7 == GuardTable.codes[7])
    {
      Item item = getItemAt(slot);
      clearSlot(slot);
      addItemStack(item);

      // A type-2 equipment slot is a skill. For example, slot 8 belongs to member 8 / 3 = 2, whose
      // skill is reset.
      if (item.type == 2)
      {
        int memberIndex = slot / 3;
        this.members[memberIndex].skillId = 0;
        this.members[memberIndex].skillLevel = 0;
      }

      if (this.cursor != null)
      {
        this.cursor.select(this.cursor.getSelection());
      }
    }
  }

  /**
   * Asks before discarding a bag item. Type-4 items can never be dropped.
   */
  private void confirmDrop(int slot)
  {
    if (guard0 != GuardTable.codes[0])
    {
      return;
    }
    Item item;
    if ((item = getItemAt(slot)).type == 4)
    {
      showConfirm("该物品不能丢弃!", (byte)0, (byte)-1, false, false, true);
      return;
    }

    int choice = showConfirm("你确定要丢弃\"" + item.name + "\"吗?", (byte)0, (byte)1, false, false, true);
    // showConfirm returns 0 for the confirming choice. Any other answer keeps the item.
    if (choice != 0)
      return;
    clearSlot(slot);

    // The entry is removed from the list before the drop is recorded with the stack count read
    // before clearing.
    this.indexPicker.removeEntry(slot - 18);

    this.indexPicker.dropEntry(slot, item.count);
  }

  /**
   * True only when a target is set and the member at index state stands on tile (x, y).
   */
  public final boolean isTargetAt(int x, int y)
  {
    if (guard6 == GuardTable.codes[6])
    {
      return (this.hasTarget) && (this.members[this.state].tileX == x) && (this.members[this.state].tileY == y);
    }

    return false;
  }

  /**
   * Compares by identity with the looked-up title object. An unknown id gives false.
   */
  public final boolean hasTitle(byte titleId)
  {
    if (guard3 == GuardTable.codes[3])
    {
      Title title = (Title)Actor.lookup(titleId);
      if (title != null)
        return this.members[this.state].title == title;
    }
    return false;
  }

  /**
   * Returns true only when the player picks the first choice.
   */
  public final boolean confirm(String message)
  {
    if (guard3 == GuardTable.codes[3])
    {
      int choice = showConfirm(message, (byte)0, (byte)1, false, false, true);
      return choice == 0;
    }

    return false;
  }

  /**
   * index must be 0 to 255 because the flag array has 256 entries.
   */
  public final boolean hasFlag(int index, byte value)
  {
    if (guard6 == GuardTable.codes[6])
    {
      return this.flags[index] == value;
    }

    return false;
  }

  /**
   * Only the first memberCount entries of memberIds count. Later entries are ignored.
   */
  public final boolean isMember(byte roleId) {
    if (guard0 == GuardTable.codes[0])
    {
      for (int i = 0; i < this.memberCount; i++)
      {
        if (this.memberIds[i] == roleId) {
          return true;
        }
      }
    }
    return false;
  }
}
