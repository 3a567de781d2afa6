package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameClient;
import quickgame.client.Screen;
import quickgame.client.SpriteAnimation;
import quickgame.client.gui.ActionComponent;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;
import quickgame.client.gui.DialogListener;

public final class GameScreen implements Screen, DialogListener, Runnable {
	GameClient canvas;
	public TileMap map;
	byte phase = 0;
	int width;
	int height;
	int cameraX, cameraY;
	ChoiceDialog commandMenu, itemMenu, commandMenu2, saveMenu;
	ChoiceDialog dialogPanel, profileMenu, bagList, confirmMenu, targetMenu;
	ChoiceDialog battleList;
	ChoiceDialog dialogList, battleMenu, inventoryMenu;
	Cursor cursor;
	SkillBook battlePanel;
	IndexPicker indexPicker;
	Graphics graphics;
	Vector itemList;
	Image background;
	int digitWidth = 5;
	int digitHeight = 8;
	Image[] effectFrames;
	boolean needSpriteReload;
	ChoiceDialog choiceMenu, inviteMenu;
	String[] destinationNames;
	byte[][] destinations;
	boolean initialized;
	static short[] expTable;
	static byte[][] attributeTable;
	private Unit activeMember;
	Random random;
	Hashtable cache;
	boolean inBattle;
	AiControler aiController;
	// Each method runs only while its value matches the entry in BattleConstants.checks.
	public static int guard0 = 0x91DB;
	public static int checkValue1 = 0xEB60;
	public static int guard2 = 0x9040;
	public static int guard3 = 0x8F16;
	public static int guard4 = 0x9E7F;
	public static int guard6 = 0x17C5;
	public final void onComponentAction(DialogEvent e) {
		if (guard3 != BattleConstants.checks[3]) return;
		if (e == commandMenu) handleCommand(commandMenu.getResult()); 
		else if (e == itemMenu) { handleCommand(itemMenu.getResult()); if (indexPicker != null) indexPicker.confirm(); } 
		else if (e == indexPicker) indexPicker.cancel(); 
		else if (e == commandMenu2) handleCommand(commandMenu2.getResult()); 
		else if (e == saveMenu) handleCommand(saveMenu.getResult()); 
		else if (e == dialogPanel) handleCommand(dialogPanel.getResult()); 
		else if (e == dialogList) { if (dialogList.getIndex() == 0) { saveGlobalFlag((byte) 1); goBack(); } else if (dialogList.getIndex() == 1) { saveGlobalFlag((byte) 0); goBack(); } else if (showConfirm("数据将丢失，你确定要退出游戏吗？", (byte) 0, (byte) 1, true, true, true) == 0) { dialogList = null; canvas.clear(); playIntro(graphics); setDrawMode(false); canvas.setMode((byte) 0); } } 
		else if (e == profileMenu) { if (profileMenu.getResult() != -127) showUnitCommands((byte) profileMenu.getIndex()); } 
		else if (e == bagList) { if (bagList.getResult() != -127) showForgetDialog((int) (byte) bagList.getIndex()); } 
		else if (e == targetMenu) { handleCommand(targetMenu.getResult()); cursor.update(); } 
		else if (e == cursor) cursor.select(); 
		else if (e == battlePanel) { if (battlePanel.getCount() != 0) battlePanel.use(); } 
		else if (e == confirmMenu) { canvas.clear(); removeMember((int) confirmMenu.getResult()); confirmMenu = null; goBack(); } 
		else if (e == battleMenu) handleCommand(battleMenu.getResult()); 
		else if (e == inventoryMenu) { if (inventoryMenu.getResult() != 0) castSkill(inventoryMenu.getResult()); } 
		else if (e == battleList) { handleCommand(battleList.getResult()); battlePanel.close(); } 
		else if (e == choiceMenu) { int selected = choiceMenu.getIndex(); choiceMenu = null; canvas.clear(); enterMap(destinations[selected][0], (int) destinations[selected][1], (int) destinations[selected][2], destinations[selected][3]); destinationNames = null; destinations = null; } 
		else if (e == inviteMenu) { byte memberId = inviteMenu.getResult(); String string = "你确定要邀请" + inviteMenu.getLabel(inviteMenu.getIndex()) + "加入队伍吗？"; inviteMenu = null; canvas.clear(); joinRole(string, memberId); } 
	}
	public final void onComponentCancel(DialogEvent e) {
		if (guard0 != BattleConstants.checks[0]) return;
		if (e == commandMenu) goBack(); 
		else if (e == itemMenu) indexPicker.confirm(); 
		else if (e == indexPicker) { itemMenu = null; if (itemList != null) itemList = null; if (indexPicker.closed) { initialized = false; indexPicker = null; goBack(); } else { indexPicker = null; if (inBattle) { goBack(); } else canvas.show(commandMenu); } } 
		else if (e == commandMenu2) { commandMenu2 = null; goBack(); } 
		else if (e == saveMenu) goBack(); 
		else if (e == dialogPanel) goBack(); 
		else if (e == dialogList) goBack(); 
		else if (e == profileMenu) { canvas.show(commandMenu); profileMenu = null; } 
		else if (e == bagList) { canvas.show(commandMenu); bagList = null; } 
		else if (e == targetMenu) cursor.update(); 
		else if (e == cursor) { if (inBattle) { cursor = null; profileMenu = null; goBack(); } else { cursor = null; canvas.show(profileMenu); } } 
		else if (e == battlePanel) { if (!inBattle) { Animator.release(); battlePanel = null; canvas.show(bagList); } } 
		else if (e == confirmMenu) { confirmMenu = null; canvas.show(commandMenu); } 
		else if (e == battleMenu) { if (activeMember.actionState != 0) { canvas.clear(); battleMenu = null; retreat(); } } 
		else if (e == inventoryMenu) { canvas.show(battleMenu); inventoryMenu = null; } 
		else if (e == battleList) battlePanel.close(); 
	}
	public final void onComponentEvent(DialogEvent e) {
		if (guard3 != BattleConstants.checks[3]) return;
		// Action components handle themselves, and every other event goes through the shared
		// action dispatch.
		if (e instanceof ActionComponent) { ((ActionComponent) e).activate(); return; }
		onComponentAction(e);
	}
	public final void destroy() {
		if (guard4 != BattleConstants.checks[4]) return;
		releaseResources2();
		if (cache != null) { cache.clear(); cache = null; }
	}
	public final void releaseResources2() {
		if (guard0 != BattleConstants.checks[0]) return;
		effectFrames = null;
		random = null;
		background = null;
		// Sprites have been freed, so needSpriteReload tells later drawing to load them again.
		SpriteAnimation.releaseAll();
		needSpriteReload = true;
		Unit.releaseAll();
		ImageCache.clear();
		Animator.release();
		// map is set to null after it is destroyed, so calling this a second time would fail at
		// map.destroy().
		map.destroy();
		map = null;
		System.gc();
	}
	private void loadDigitImage() {
		if (guard3 != BattleConstants.checks[3]) return;
		background = GameClient.loadImage("/num.png");
		// The digit sheet is laid out as 12 glyphs across and 3 rows down.
		digitWidth = background.getWidth() / 12;
		digitHeight = background.getHeight() / 3;
	}
	public final String[] getSkillLabels(byte[] skillIds, byte[] skillLevels, boolean flag) {
		String[] magics;
		if (guard6 != BattleConstants.checks[6]) return null;
		magics = new String[skillIds.length];
		for (int magicsIndex = 0; magicsIndex < magics.length; magicsIndex++) 
			if (skillIds[magicsIndex] != 0) magics[magicsIndex] = Animator.getName(skillIds[magicsIndex]) + " " + skillLevels[magicsIndex] + "层"; 
			else magics[magicsIndex] = "-";
		return magics;
	}
	private boolean[] computeReachable(Unit u, byte[] skillIds, byte[] skillLevels) {
		boolean[] learn1s;
		if (guard2 != BattleConstants.checks[2]) return null;
		learn1s = new boolean[skillIds.length];
		for (int learn1sIndex = 0; learn1sIndex < learn1s.length; learn1sIndex++) { 
			Animator animator;
			// marks skills whose cost at this level exceeds the unit's mp
			if ((animator = Animator.find(skillIds[learn1sIndex])) != null && animator.thresholds[skillLevels[learn1sIndex] - 1] > u.mp) 
				learn1s[learn1sIndex] = true; 
		}
		return learn1s;
	}
	private void showInventory() {
		byte[] magics;
		byte[] levels;
		if (checkValue1 != BattleConstants.checks[1]) return;
		magics = new byte[activeMember.skillIds.length];
		levels = new byte[activeMember.skillLevels.length];
		System.arraycopy(activeMember.skillIds, 0, magics, 0, magics.length);
		System.arraycopy(activeMember.skillLevels, 0, levels, 0, levels.length);
		// move the selected skill to the top of the list
		if (activeMember.selectedSkill != 0) { 
			for (int magicsIndex = 0; magicsIndex < activeMember.skillIds.length; magicsIndex++) 
				if (activeMember.skillIds[magicsIndex] == activeMember.selectedSkill) {
					for (int shiftIndex = magicsIndex; shiftIndex > 0; shiftIndex--) { 
						magics[shiftIndex] = magics[shiftIndex - 1]; 
						levels[shiftIndex] = levels[shiftIndex - 1]; 
					} 
					magics[0] = activeMember.selectedSkill; 
					levels[0] = activeMember.skillLevels[magicsIndex]; 
					break; 
				} 
		}
		// The labels and the disabled flags come from the same reordered arrays, so they line up
		// with the ids passed as results.
		inventoryMenu = new ChoiceDialog(getSkillLabels(magics, levels, true), computeReachable(activeMember, magics, levels), null, null, magics, canvas);
		inventoryMenu.setColumns(4);
		inventoryMenu.setWidth(width >> 1);
		inventoryMenu.setPosition(0, 0);
		inventoryMenu.setRange((byte) 0, (byte) 1);
		inventoryMenu.setListener(this);
		canvas.show(inventoryMenu);
	}
	private void castCure() {
		if (checkValue1 != BattleConstants.checks[1]) return;
		// The cast range is stats[8]/10 tiles. The path buffer is sized castRange²·2, so a range
		// of 0 gives an empty buffer.
		int castRange = activeMember.stats[8] / 10;
		byte[][] targetMask = new byte[map.mapRows][map.mapCols];
		byte[][] path = new byte[castRange * castRange * 2][2];
		aiController.setMode(2);
		aiController.computeMoves(targetMask, (byte) activeMember.column, (byte) activeMember.row, castRange, 4, 0, path);
		map.setMask(targetMask);
		canvas.clear();
		Unit target = selectTarget(false, targetMask);
		map.setMask((byte[][]) null);
		if (target != null) { 
			byte oldHp = target.hpPercent; 
			// Healing adds half of stats[8] to the hp percentage, capped at 100. restoreHp is the
			// gain that is actually shown, so with 90% and stats[8]=40 it shows +10.
			target.hpPercent += activeMember.stats[8] / 2; 
			if (target.hpPercent > 100) target.hpPercent = 100; 
			int restoreHp = target.hpPercent - oldHp; 
			// The mp cost is stats[8] divided by 4, rounded up. For example, 10 gives 3. The cost
			// is only taken once a target was chosen, and mp never drops below 0.
			activeMember.mp -= activeMember.stats[8] / 4 + (activeMember.stats[8] % 4 != 0 ? 1 : 0); 
			if (activeMember.mp < 0) activeMember.mp = 0; 
			SpriteAnimation effect = SpriteAnimation.load("cure", false); 
			int offset = 0; 
			for (boolean going = true; going; ) { 
				paint(graphics); 
				// The effect plays through all its frames first. After that the number floats up 2
				// px per frame until it has risen 24 px, which ends the loop.
				if (effect.frame < effect.frameCount) { effect.draw(target.column * 24 - cameraX + 12, (target.row + 1) * 24 - cameraY, graphics); effect.nextFrame(); 
				} else if (offset >= 24) { going = false; 
				} else { 
					int x = target.position.x + 12 - cameraX; 
					int y = target.position.y + 12 - cameraY; 
					offset += 2; 
					graphics.setClip(0, 0, width, height); 
					GameClient.drawText("+" + restoreHp, x, y - offset, 16777215, 16711680, 33, graphics); 
				} 
				canvas.repaint(); 
				pause(40L); 
			} 
			// The frame is rewound so that the next load of the same animation starts from the
			// beginning.
			effect.frame = 0; 
			exitBattle(); 
		} else { resetEntity(activeMember); centerViewOn(activeMember, 6); }
	}
	private void castPoison() {
		int damage;
		byte[][] targetMask;
		byte[][] path;
		Unit unit;
		int castRange;
		if (checkValue1 != BattleConstants.checks[1]) return;
		castRange = activeMember.stats[9] / 10;
		targetMask = new byte[map.mapRows][map.mapCols];
		path = new byte[castRange * castRange * 2][2];
		aiController.setMode(2);
		aiController.computeMoves(targetMask, (byte) activeMember.column, (byte) activeMember.row, castRange, 4, 0, path);
		map.setMask(targetMask);
		canvas.clear();
		unit = selectTarget(true, targetMask);
		map.setMask((byte[][]) null);
		// Damage is stats[9]/4, rounded down, while the mp cost just below is stats[9]/4 rounded
		// up.
		damage = activeMember.stats[9] >> 2;
		if (unit != null) {
			boolean going;
			activeMember.mp -= activeMember.stats[9] / 4 + (activeMember.stats[9] % 4 != 0 ? 1 : 0);
			if (activeMember.mp < 0) activeMember.mp = 0;
			unit.takeDamage(damage);
			SpriteAnimation animation = SpriteAnimation.load("poison", false);
			int offset = 0; 

			for (going = true; going; ) {
				paint(graphics);
				if (animation.frame < animation.frameCount) 
				{ 
					animation.draw(unit.column * 24 - cameraX + 12, unit.row * 24 - cameraY + 24, graphics); 
					animation.nextFrame(); 
				} 
				else 
				{ 
					if (offset >= 24) { going = false; } 
					else 
					{ 
						int x = unit.position.x + 12 - cameraX; 
						int y = unit.position.y + 12 - cameraY; 
						offset += 2; 
						graphics.setClip(0, 0, width, height); 
						GameClient.drawText(new StringBuffer().append("-").append(damage).toString(), x, y - offset, 16777215, 52224, 33, graphics); 
					} 
				} 
				canvas.repaint(); 
				pause(40L);
			}
			animation.frame = 0;
			exitBattle();
		} else { resetEntity(activeMember); centerViewOn(activeMember, 6); }
	}
	private void applyStatusEffect(Unit unit) {
		if (guard6 != BattleConstants.checks[6]) return;
		// Each turn the status deals statusValue through addRoleHp and uses up one turn. When the
		// last turn is used, the value is cleared.
		if (unit.statusTurns > 0) { 
			addRoleHp(-unit.statusValue); 
			unit.statusTurns--; 
			if (unit.statusTurns == 0) unit.statusValue = 0; 
			// A negative hp percentage is raised to 1, so the status effect alone does not bring
			// it to 0 or below.
			if (unit.hpPercent < 0) unit.hpPercent = 1; 
		}
	}
	private Unit selectTarget(boolean forEnemy, byte[][] mask) {
		if (guard3 != BattleConstants.checks[3]) return null;
		canvas.setInputMode((byte) 0, (byte) 1);
		canvas.beginFrame();
		SpriteAnimation cursorAnimation = DialogEvent.getDefaultSprite();
		int selectedColumn = activeMember.column;
		int selectedRow = activeMember.row;
		int offsetX = 0;
		int offsetY = 0;
		int scrollX = 0;
		int scrollY = 0;
		int step = 6;
		for (boolean going = true; going; ) {
			if (offsetX == 0 && offsetY == 0) {
				// movement keys poll again without redrawing
				switch (canvas.pollKey()) {
					// Movement is only accepted onto cells the mask marks above 0, and it is
					// bounds-checked against the map. The continue skips painting for that pass.
					case 1: { if (selectedRow - 1 >= 0 && mask[selectedRow - 1][selectedColumn] > 0) { offsetY = -24; --selectedRow; } continue; }
					case 2: { if (selectedRow + 1 < map.mapRows && mask[selectedRow + 1][selectedColumn] > 0) { offsetY = 24; ++selectedRow; } continue; }
					case 4: { if (selectedColumn - 1 >= 0 && mask[selectedRow][selectedColumn - 1] > 0) { offsetX = -24; --selectedColumn; } continue; }
					case 8: { if (selectedColumn + 1 < map.mapCols && mask[selectedRow][selectedColumn + 1] > 0) { offsetX = 24; ++selectedColumn; } continue; }
					// Keys 16 and 32 return only a unit on the wanted side, enemy or ally
					// depending on forEnemy. An empty cell or a unit on the wrong side keeps the
					// loop running.
					case 16: case 32: {
						Unit tu;
						if ((tu = Unit.units[selectedRow][selectedColumn]) != null) {
							if (forEnemy) { if (tu.side != activeMember.side) return tu; }
							else if (tu.side == activeMember.side) return tu;
						}
						break;
					}
					// Key 64 ends the loop, so the method returns null and callers treat that as a
					// cancelled target.
					case 64: { going = false; break; }
					default: break;
				}
			} else {
				// While a one-tile move of 24 pixels is still in progress, the offset shrinks by
				// step each frame, so a move takes 4 frames. The cursor moves on its own until it
				// has drifted 48 pixels in a direction, and after that the map scrolls instead.
				if (offsetX > 0) { offsetX -= step; if (scrollX >= 48) map.scrollTo(cameraX + step, cameraY); else scrollX += step; } 
				else if (offsetX < 0) { offsetX += step; if (scrollX <= -48) map.scrollTo(cameraX - step, cameraY); else scrollX -= step; } 

				if (offsetY > 0) { offsetY -= step; if (scrollY >= 48) map.scrollTo(cameraX, cameraY + step); else scrollY += step; } 
				else if (offsetY < 0) { offsetY += step; if (scrollY <= -48) map.scrollTo(cameraX, cameraY - step); else scrollY -= step; }
			}
			paint(graphics);
			cursorAnimation.draw(selectedColumn * 24 - cameraX - offsetX, selectedRow * 24 - cameraY - offsetY, graphics);
			cursorAnimation.nextFrameOnce();
			canvas.flush();
			pause(10L);
		}
		return null;
	}
	private boolean levelUp(Unit unit) {
		boolean leveled = false;
		if (guard0 != BattleConstants.checks[0]) return leveled;
		System.out.println(unit.name + " exp:" + unit.exp + " , " + expTable[unit.stats[0] - 1]);
		// Each pass adds the growth row for the current level to stats 1-3, then increments
		// stats[0], and then subtracts expTable at the new level's index, which is not the entry
		// the while condition just compared against. Level 100 is the cap, and negative exp is
		// clamped to 0.
		while (unit.stats[0] < 100 && unit.exp >= expTable[unit.stats[0] - 1]) { unit.stats[1] += attributeTable[unit.stats[0] - 1][0]; unit.stats[2] += attributeTable[unit.stats[0] - 1][1]; unit.stats[3] += attributeTable[unit.stats[0] - 1][2]; unit.stats[0]++; leveled = true; unit.exp -= expTable[unit.stats[0] - 1]; if (unit.exp < 0) unit.exp = 0; }
		return leveled;
	}
}
