package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.Assets;
import quickgame.client.GameListener;
import quickgame.client.ScreenManager;
import quickgame.client.Storage;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.ListDialog;
import quickgame.client.util.PropertyFile;

// GameScreen is the main gameplay screen. This part holds the scenario scripting calls
// (unit movement, dialogs, unit actions, battle control).
// Every entry point returns at once unless its guard value matches the shared table.
public final class GameScreen implements GameListener, DialogListener, Runnable {
    final byte[] optionCodesA = {21, 22, 48, 4};

    final byte[] kindCodesExtra = {23, 24, 25};

    ScreenManager canvas;

    public TileMap map;

    byte currentMember = 0;

    int screenWidth;

    int height;

    int cameraX;

    int cameraY;

    ListDialog commandMenu;

    ListDialog itemMenu;

    ListDialog commandMenu2;

    ListDialog dialogPanel;

    ListDialog bagList;

    Cursor cursor;

    Graphics graphics;

    Soldier[] members;

    byte[] memberIds;

    byte memberCount = 1;

    byte[] flags = new byte[256];

    int[] boxes;

    int gold = 0;

    public static byte[] globalData;

    private Unit activeMember;

    int lastRewardCode = 0;

    byte menuState = 0;

    int maxSteps;

    Enemy[] enemies;

    int enemyCount;

    boolean inBattle;

    byte[] activeFlags;

    int aliveAllies;

    int fightCount;

    AiController aiController;

    byte bonusMode;

    byte rewardMult;

    byte savedTileX;

    byte savedTileY;

    byte savedFacing;

    short warId;

    boolean warPending;

    int loadTotal;

    int loadProgress;

    byte[] savedFlags;

    int savedAliveAllies;

    public static int guard0 = 37339;
    public static int guard1 = 60256;
    public static int guard2 = 36928;
    public static int guard3 = 36630;
    public static int guard4 = 40575;
    public static int guard5 = 60256;
    public static int guard6 = 6085;
    public static int guard7 = 54132;

    /**
     * Hides the play view (menuState 2) when disabled; when enabled it sets menuState back to 0
     * and redraws at once so the scene is shown without waiting for the next paint.
     */
    public final void setDrawMode(boolean enabled) {
        if (guard6 != BattleConstants.guardValues[6]) return;
        this.menuState = enabled ? (byte) 0 : 2;
        if (this.menuState == 0) {
            this.redraw(this.graphics);
        }
    }

    /**
     * Blocking: paints, forces the canvas to show the frame, then sleeps the calling thread.
     * Exceptions, including an interrupted sleep, are printed and swallowed.
     */
    public final void paintAndSleep(long millis) {
        if (guard4 != BattleConstants.guardValues[4]) return;
        try {
            this.paint(this.graphics);
            this.canvas.repaintNow();
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void setUnitFace(byte unitId, byte face) {
        if (guard2 != BattleConstants.guardValues[2]) return;
        Unit unit = Unit.byId(unitId);
        unit.setFace(Assets.load("f" + face, false));
    }

    /**
     * Blocks until the unit's action animation has played repeatCount times. A repeatCount of 0 or
     * less never equals the counter, which starts at 1, so the loop does not end. An unknown
     * unitId returns without doing anything.
     */
    public final void playUnitAnimation(byte unitId, byte repeatCount, byte effectId, byte effectArg) {
        if (guard6 != BattleConstants.guardValues[6]) return;
        Unit unit;
        if ((unit = Unit.byId(unitId)) == null) return;
        // The unit is kept not ready while the animation runs and set ready again only when it
        // ends.
        unit.ready = false;
        Animator animator = Animator.get(effectId);
        byte[][] frames = null;
        if (animator != null) {
            frames = animator.computeArea((byte) unit.tileX, (byte) unit.tileY, (byte) unit.direction, effectArg, (byte) this.map.width, (byte) this.map.height);
            System.out.println(animator.name + " curframe:" + animator.sprite.frame);
        }
        unit.startAction();
        // The active member is marked ready so it is not held by this animation.
        if (this.activeMember != null) {
            this.activeMember.ready = true;
        }
        byte repeats = 1;
        boolean effectStarted = false;
        while (true) {
            // The effect starts only once the unit sprite reaches its last frame, and from then on
            // it stays started.
            if (unit.sprite.frame >= unit.sprite.frameCount - 1 && !effectStarted) {
                effectStarted = true;
            }
            this.paint(this.graphics);
            // The effect draws until its sprite frame reaches frameCount. After that, each end of
            // a unit action counts as one repeat. An action value of 4 keeps the loop waiting.
            if (animator != null && effectStarted && animator.sprite.frame != animator.sprite.frameCount) {
                // The +12 and +24 offsets position the 24x24 effect cell against the unit sprite
                // in screen space.
                animator.draw(frames, unit.tileX, unit.tileY, unit.sprite.x - this.cameraX + 12, unit.sprite.y - this.cameraY + 24, 24, 24, this.graphics);
                animator.nextFrame();
            } else if (unit.action != 4) {
                if (repeats == repeatCount) {
                    unit.action = 0;
                    unit.stopAction();
                    unit.ready = true;
                    if (animator != null) {
                        // Rewinds the shared effect sprite so the next use starts at frame 0.
                        animator.sprite.frame = 0;
                    }
                    return;
                }
                ++repeats;
                unit.startAction();
                if (animator != null) {
                    animator.sprite.frame = 0;
                }
            }
            this.canvas.repaint();
            this.pause(20L);
        }
    }

    public final void setUnitDirection(byte unitId, byte direction) {
        if (guard1 != BattleConstants.guardValues[1]) return;
        Unit unit = Unit.byId(unitId);
        unit.setDirection(direction);
    }

    /**
     * Builds a straight path of `steps` tiles from the unit's tile. Direction 0 is +x, 1 is -x, 2
     * is +y and 3 is -y; any other value gives an empty path. Each entry is the tile after that
     * step. From (3,5) with direction 0 and 2 steps, the path is (4,5),(5,5) and the target is
     * (5,5). Coordinates are bytes, so values above 127 wrap.
     */
    public final void walkUnit(byte unitId, boolean flag, byte direction, byte steps, byte speedIn) {
        if (guard3 != BattleConstants.guardValues[3]) return;
        Unit unit = Unit.byId(unitId);
        // Speed never goes below the unit's own moveSpeed. The unit's moveSpeed is replaced only
        // for this walk and restored afterwards.
        if (speedIn < unit.moveSpeed) {
            speedIn = (byte) unit.moveSpeed;
        }
        Vector path = new Vector<Object>();
        byte x = (byte) unit.tileX;
        byte y = (byte) unit.tileY;
        switch (direction) {
            case 0: {
                for (int i = 0; i < steps; ++i, path.addElement(new byte[]{x, y})) {
                    x = (byte) (x + 1);
                }
                break;
            }
            case 1: {
                for (int i = 0; i < steps; ++i, path.addElement(new byte[]{x, y})) {
                    x = (byte) (x - 1);
                }
                break;
            }
            case 2: {
                for (int i = 0; i < steps; ++i, path.addElement(new byte[]{x, y})) {
                    y = (byte) (y + 1);
                }
                break;
            }
            case 3: {
                for (int i = 0; i < steps; ++i, path.addElement(new byte[]{x, y})) {
                    y = (byte) (y - 1);
                }
                break;
            }
        }
        int savedSpeed = unit.moveSpeed;
        unit.moveSpeed = speedIn;
        this.moveAlongPath(null, unit, x, y, null, path, flag);
        unit.moveSpeed = savedSpeed;
    }

    public final void moveUnitTo(byte unitId, boolean flag, byte targetX, byte targetY, byte speedIn) {
        if (guard2 != BattleConstants.guardValues[2]) return;
        Unit unit = Unit.byId(unitId);
        if (speedIn < unit.moveSpeed) {
            speedIn = (byte) unit.moveSpeed;
        }
        // Unlike walkUnit, this route comes from the map's path finder.
        Vector path = this.map.findPath(unit.tileX, unit.tileY, targetX, targetY);
        int savedSpeed = unit.moveSpeed;
        unit.moveSpeed = speedIn;
        this.moveAlongPath(null, unit, targetX, targetY, null, path, flag);
        unit.moveSpeed = savedSpeed;
    }

    public final void removeUnit(byte unitId) {
        if (guard1 != BattleConstants.guardValues[1]) return;
        Unit.remove(unitId);
    }

    public final void flush() {
        if (guard1 != BattleConstants.guardValues[1]) return;
        this.paint(this.graphics);
        this.canvas.repaintNow();
    }

    public final void showDialog(String title, String text) {
        if (guard0 != BattleConstants.guardValues[0]) return;
        this.showTitledMessage(title, text);
    }

    /**
     * A fresh call with no war pending only records warId and returns, so the war is built on a
     * later call. That call, or any non-fresh one, loads and starts the war.
     */
    public final void startWar(short warId, boolean fresh) {
        if (guard3 != BattleConstants.guardValues[3]) return;
        if (fresh && !this.warPending) {
            this.warPending = true;
            this.warId = warId;
            return;
        }
        try {
            this.inBattle = true;
            this.bonusMode = (byte) 1;
            this.rewardMult = (byte) 1;
            // Saves the current member's position and facing only on a fresh start; a reload keeps
            // the earlier values.
            if (fresh) {
                this.savedTileX = (byte) this.members[this.currentMember].tileX;
                this.savedTileY = (byte) this.members[this.currentMember].tileY;
                this.savedFacing = (byte) this.members[this.currentMember].direction;
            }
            Storage.open("wi");
            PropertyFile config = new PropertyFile(Storage.read("w" + warId + ".s"));
            Storage.close();
            String[] header = config.getValues("normal");
            // header[1] is the enemy count and header[2] the step limit, both taken from the
            // "normal" entry.
            this.maxSteps = Integer.parseInt(header[2]);
            if (fresh) {
                // Only a fresh start rebuilds the active flags and clears the unit and loader
                // state. A non-fresh call reuses activeFlags from before, so it needs an earlier
                // fresh start.
                this.activeFlags = lookupNames(config);
                this.drawLoading(this.graphics);
                System.out.println("goto war,step: 1 OK");
                Unit.clearAll();
                System.out.println("goto war,step: 2 OK");
                WarLoader.clear();
                System.out.println("goto war,step: 3 OK");
                Unit.setMap(this.map);
                System.out.println("goto war,step: 4 OK");
                Unit.setScreen(this);
                System.out.println("goto war,step: 5 OK");
            }
            this.enemyCount = Integer.parseInt(header[1]);
            // The loading bar counts one tick for each enemy and each alive ally, plus 4 fixed
            // steps. For example, 6 enemies and 3 allies give 13 ticks. The run() thread started
            // next draws the bar until loadProgress reaches this total.
            this.loadTotal = this.enemyCount + this.aliveAllies + 4;
            this.loadProgress = 0;
            new Thread(this).start();
            System.gc();
            this.pause(200L);
            ++this.loadProgress;
            PropertyFile animationConfig = Animator.loadConfig();
            ++this.loadProgress;
            System.out.println("goto war,step: 6 OK");
            // Copies the starting flags and ally count so that reloadWar can restore them.
            this.savedFlags = new byte[this.activeFlags.length];
            System.arraycopy(this.activeFlags, 0, this.savedFlags, 0, this.activeFlags.length);
            this.savedAliveAllies = this.aliveAllies;
            String[] roleData = config.getValues("r");
            for (int i = 0; i < this.memberCount; ++i) {
                if (this.activeFlags[i] == 1) {
                    if (fresh) {
                        this.members[i].prepareForWar();
                    }
                    this.enterStage(this.members[i], animationConfig, true);
                    // Role data holds three values per member slot, x, y and direction, indexed by
                    // slot i. Slot 2, for example, reads indices 6, 7 and 8.
                    this.members[i].tileX = Integer.parseInt(roleData[i * 3 + 0]);
                    this.members[i].tileY = Integer.parseInt(roleData[i * 3 + 1]);
                    this.members[i].syncPosition();
                    System.out.println(new StringBuffer().append("\u6dfb\u52a0\u6218\u6597\u4eba\u7269:").append(this.members[i].name).append(" ").append(this.members[i].tileX).append(" ").append(this.members[i].tileY).toString());
                    // The unit is added before setDirection, and setDirection takes the third
                    // value for the slot.
                    Unit.add(this.members[i]);
                    this.members[i].setDirection(Integer.parseInt(roleData[i * 3 + 2]));
                    ++this.loadProgress;
                    this.members[i].side = 1;
                    this.members[i].hasActed = false;
                }
            }
            System.out.println("goto war,step: 7 OK");
            this.enemies = new Enemy[this.enemyCount];
            for (int i = 0; i < this.enemyCount; ++i) {
                this.enemies[i] = new Enemy(config.getValues("e" + (i + 1)));
                this.enterStage(this.enemies[i], animationConfig, true);
                Unit.add(this.enemies[i]);
                if (fresh) {
                    Assets.preload("r" + this.enemies[i].modelGroup + "_" + this.enemies[i].modelId + "_0", false);
                }
                ++this.loadProgress;
            }
            System.out.println("goto war,step: 8 OK");
            System.gc();
            this.pause(200L);
            ++this.loadProgress;
            // The camera is re-centred explicitly only when the war is not fresh.
            this.currentMember = 0;
            if (!fresh) {
                centerViewOn(this.members[this.currentMember], 0);
            }
            this.updateView();
            this.fightCount = 0;
            this.aiController = new AiController((byte) this.map.width, (byte) this.map.height, this.map.tiles, this);
            Unit.activeIndex = 0;
            ++this.loadProgress;
            Storage.open("ws");
            WarLoader.load(Storage.readData("ws" + warId + ".dat"), this);
            Storage.close();
            System.gc();
            this.pause(100L);
            System.out.println("goto war,step: 9 OK");
            // The war script is loaded last, after all units exist, and then started.
            WarLoader.begin();
            WarLoader.execute(3);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Restarts the current war from saved state. It restores flags and ally count, puts active
     * members back on their start tiles with hp and mp at 100, and re-places every enemy that is
     * present and whose action is not 5. It needs a prior startWar.
     */
    final void reloadWar() {
        if (guard0 != BattleConstants.guardValues[0]) return;
        try {
            Storage.open("wi");
            PropertyFile config = new PropertyFile(Storage.read("w" + this.warId + ".s"));
            Storage.close();
            this.aliveAllies = this.savedAliveAllies;
            System.arraycopy(this.savedFlags, 0, this.activeFlags, 0, this.savedFlags.length);
            String[] roleData = config.getValues("r");
            for (int i = 0; i < this.memberCount; ++i) {
                if (this.activeFlags[i] != 1) continue;
                this.members[i].tileX = Integer.parseInt(roleData[i * 3 + 0]);
                this.members[i].tileY = Integer.parseInt(roleData[i * 3 + 1]);
                this.members[i].setDirection(Integer.parseInt(roleData[i * 3 + 2]));
                this.members[i].sprite.x = this.members[i].tileX * 24;
                this.members[i].sprite.y = this.members[i].tileY * 24;
                this.members[i].hp = 100;
                this.members[i].mp = 100;
                Unit.add(this.members[i]);
            }
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] == null || this.enemies[i].action == 5) continue;
                String key = "e" + (i + 1);
                // The enemy sprite is moved to its current tile before Unit.place sets the tile
                // from the config. Values 3 and 4 of each "e" entry give the start tile.
                this.enemies[i].sprite.x = this.enemies[i].tileX * 24;
                this.enemies[i].sprite.y = this.enemies[i].tileY * 24;
                int tileX = Integer.parseInt(config.getValue(key, 3));
                int tileY = Integer.parseInt(config.getValue(key, 4));
                Unit.place(this.enemies[i], tileX, tileY);
            }
            // Item 125 is added with count 5 and a message is shown when hasItem reports that the
            // player does not have it.
            if (!this.hasItem(ItemTemplate.get((byte) 125), 5)) {
                this.addItemToSlot(125, 5);
                this.showMessage("\u83b7\u5f975\u4e2a\u7ea2\u84dd\u7f50", (byte) 0, (byte) -1, true, true, true);
            }
            // fightCount is set to 100 here; startWar sets it to 0.
            this.fightCount = 100;
            this.resetTurns();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loading-screen thread. It picks one of tips 0 to 8 and redraws until loadProgress reaches
     * loadTotal, so every tick counted in loadTotal must be reached or this loop never ends.
     */
    public final void run() {
        if (guard0 != BattleConstants.guardValues[0]) return;
        Random random;
        int tipIndex = Math.abs((random = new Random()).nextInt() % 9);
        while (this.loadProgress < this.loadTotal) {
            this.drawLoadingProgress(tipIndex, this.loadProgress, this.loadTotal);
            this.pause(10L);
        }
    }

    /**
     * A negative delta lowers an existing item and clears its slot once the count reaches 0 or
     * below; a missing item is ignored. A delta of 0 or more adds to a slot.
     */
    public final void changeItemCount(byte itemType, byte delta) {
        if (guard6 != BattleConstants.guardValues[6]) return;
        if (delta < 0) {
            MenuItem item;
            if ((item = this.findItemByType(itemType)) != null && (item.count += delta) <= 0) {
                this.clearSlot(item.slot);
            }
            return;
        }
        this.addItemToSlot(itemType, delta);
    }

    public final void addPoints(int points) {
        if (guard2 != BattleConstants.guardValues[2]) return;
        this.gold += points;
    }

    public final void setStatusText(String text) {
        if (guard6 != BattleConstants.guardValues[6]) return;
        this.map.statusText = text;
        if (this.menuState == 0) {
            this.redraw(this.graphics);
        }
    }

    public final void setUnitName(byte unitId, String name) {
        if (guard6 != BattleConstants.guardValues[6]) return;
        Unit unit = Unit.byId(unitId);
        if (unit == null) return;
        unit.name = name;
    }

    /**
     * Team members are searched first, then any unit with that id. Mode 0 adds value to stats[3];
     * any other mode sets stats[3] to value.
     */
    public final void setUnitStat(byte unitId, byte mode, byte value) {
        if (guard3 != BattleConstants.guardValues[3]) return;
        Unit unit = null;
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.members[i] == null || this.members[i].id != unitId) continue;
            unit = this.members[i];
            break;
        }
        if (unit == null) {
            unit = Unit.byId(unitId);
        }
        if (unit == null) return;
        if (mode == 0) {
            unit.stats[3] += value;
            return;
        }
        unit.stats[3] = value;
    }

    /**
     * Slot 0 is never removed. After a removal, later members and their 3 item slots move down to
     * fill the gap, and -127 marks an empty id. Slot i owns items 3*i to 3*i+2.
     */
    public final void removeUnitFromTeam(byte unitId) {
        if (guard5 != BattleConstants.guardValues[5]) return;
        for (int i = 1; i < this.memberCount; ++i) {
            if (this.memberIds[i] != unitId) continue;
            this.drawLoading(this.graphics);
            int baseSlot = 3 * i;
            for (int j = 0; j < 3; ++j) {
                if (this.getItemAt(baseSlot + j) == null) continue;
                this.removeItem(baseSlot + j);
            }
            // Keep the name for the message below; the slot is cleared and refilled.
            String leaverName = this.members[i].name;
            this.members[i] = null;
            this.memberIds[i] = -127;
            this.memberCount = (byte) (this.memberCount - 1);
            int target = i;
            // The loop runs to the old count because memberCount has already been lowered.
            for (int k = i + 1; k < this.memberCount + 1; ++k) {
                if (this.members[k] == null) continue;
                this.members[target] = this.members[k];
                this.memberIds[target] = this.memberIds[k];
                this.members[k] = null;
                this.memberIds[k] = -127;
                for (int m = 0; m < 3; ++m) {
                    this.moveItem(k * 3 + m, target * 3 + m);
                }
                ++target;
            }
            this.redraw(this.graphics);
            this.showMessage(new StringBuffer().append(leaverName).append("\u79bb\u5f00\u4e86\u961f\u4f0d!").toString(), (byte) 0, (byte) -1, true, true, true);
        }
    }

    /**
     * Options are separated by '#'; "A#B#C" gives three labels. Codes run from baseCode+1, so with
     * baseCode 10 the choices are 11, 12 and 13. The code of the chosen option is stored in
     * flags[choiceId].
     */
    public final void askChoice(byte choiceId, byte baseCode, String title, String options) {
        if (guard1 != BattleConstants.guardValues[1]) return;
        int optionCount = 1;
        Vector parts = new Vector<Object>();
        int start = 0;
        for (int i = 0; i < options.length(); ++i) {
            if (options.charAt(i) != '#') continue;
            ++optionCount;
            parts.addElement(options.substring(start, i));
            start = i + 1;
        }
        if (optionCount == 1) {
            parts.addElement(options);
        } else {
            parts.addElement(options.substring(start, options.length()));
        }
        String[] labels = new String[optionCount];
        byte[] codes = new byte[optionCount];
        for (int i = 0; i < optionCount; ++i) {
            labels[i] = (String) parts.elementAt(i);
            codes[i] = (byte) (baseCode + 1 + i);
        }
        ListDialog choice = new ListDialog(labels, null, title, codes, this.canvas);
        // Shows every option plus one extra row, up to 5 rows in all.
        if (optionCount < 5) {
            choice.setVisibleRows(optionCount + 1);
        } else {
            choice.setVisibleRows(5);
        }
        choice.setWidth(this.screenWidth);
        choice.setPosition(0, this.height - choice.getHeight());
        choice.setListener(this);
        choice.setSoftKeys((byte) 0, (byte) -1);
        this.canvas.pushDialog(choice);
        // Blocks until the dialog leaves the top of the stack and loses focus. Keys 32 and 16
        // confirm the choice.
        while (this.canvas.topDialog() == choice || this.canvas.focusedDialog() == choice) {
            int key;
            if ((key = this.canvas.pollKey()) == 32 || key == 16) {
                this.flags[choiceId] = choice.getSelectedCode();
                this.canvas.popDialog();
                System.out.println(new StringBuffer().append("MissionID: ").append(choiceId).append(" --> ").append(choice.getSelectedCode()).toString());
                this.canvas.clearKeys();
            }
            this.paint(this.graphics);
            this.canvas.repaint();
            this.pause(10L);
        }
    }

    public final void changeUnitModel(byte unitId, byte modelId) {
        if (guard4 != BattleConstants.guardValues[4]) return;
        Unit unit = Unit.byId(unitId);
        if (unit == null) return;
        unit.modelId = modelId;
        // Clears the cached sheet and sprite so loadSprites rebuilds them for the new model.
        unit.spriteSheet = null;
        unit.sprite = null;
        unit.loadSprites();
    }

    /**
     * Gold at or above threshold stores baseValue+2, otherwise baseValue+1. With baseValue 4 the
     * result is 6 or 5.
     */
    public final void setMissionResult(short threshold, byte slot, byte baseValue) {
        if (guard1 != BattleConstants.guardValues[1]) return;
        if (this.gold >= threshold) {
            this.flags[slot] = (byte) (baseValue + 2);
        } else {
            this.flags[slot] = (byte) (baseValue + 1);
        }
    }

    public final void endWar() {
        if (guard0 != BattleConstants.guardValues[0]) return;
        this.activeMember = null;
        this.showMessage("\u6218\u6597\u7ed3\u675f", (byte) 0, (byte) -1, true, true, true);
        System.out.println(new StringBuffer().append("end war: ").append(this.lastRewardCode).toString());
        this.restartLevel();
    }

    public final void refreshGraphics() {
        if (guard2 != BattleConstants.guardValues[2]) return;
        this.graphics = this.canvas.getGraphics();
        // Bit 0 of globalData[0] turns sound on.
        if ((globalData[0] & 1) != 0) {
            Sound.play();
        }
    }

    public final void releaseResources() {
        if (guard7 != BattleConstants.guardValues[7]) return;
        Sound.stop();
    }

}
