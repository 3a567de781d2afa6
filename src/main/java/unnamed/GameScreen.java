package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.Archive;
import quickgame.client.GameClient;
import quickgame.client.ResourcePool;
import quickgame.client.Screen;
import quickgame.client.SpriteAnimation;
import quickgame.client.gui.ActionComponent;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.MessageDialog;
import quickgame.client.gui.MessagePanel;
import quickgame.client.gui.NoticeDialog;
import quickgame.client.gui.SpriteCache;
import quickgame.client.util.ByteUtil;
import quickgame.client.util.DataFile;
import quickgame.client.util.MathUtil;
import quickgame.client.util.RecordStorage;

/**
 * Main game screen: loading tips, screen transitions, background effects and the item,
 * party and shop menus; battle turns, movement, damage and the key and paint handling; and the
 * scenario scripting calls (unit movement, dialogs, unit actions, battle control).
 * <p>
 * Screen handler for the field and battle view; it polls keys in its own blocking loops
 * (pickBattleRoles, showConfirm) and repaints each pass, so those loops must run off the UI event
 * thread.
 * <p>
 * Every entry point returns at once unless its guard value matches the shared table
 * (BattleConstants.CHECKS): it then returns false or does nothing.
 */
public final class GameScreen implements Screen, DialogListener,
		Runnable {

	/**
	 * Label table indexed by command code: every byte code in the menus below is also an index
	 * here, which lookupNames resolves and handleCommand switches on. Empty strings fill code
	 * numbers that have no label, so later entries keep their indexes; inserting or removing an
	 * entry would shift every code after it.
	 */
	final String[] menuLabels = new String[] {
			"\u4eba\u7269\u8d44\u6599",
			"\u7269\u54c1",
			"\u6280\u80fd",
			"\u7cfb\u7edf",
			"\u9000\u51fa\u6e38\u620f",
			"\u8d2d\u4e70",
			"\u4f7f\u7528", "\u4e22\u5f03", "\u88c5\u5907", "\u5378\u8f7d",
			"\u961f\u4f0d",
			"(DEBUG)\u6218\u6597",
			"(DEBUG)\u9000\u51fa\u6218\u6597",
			"", "", "", "", "", "", "", "",
			"\u4fdd\u5b58",
			"\u8f7d\u5165",
			"\u5b58\u6863\u4e00",
			"\u5b58\u6863\u4e8c",
			"\u5b58\u6863\u4e09",
			"\u5b58\u6863\u4e00",
			"\u5b58\u6863\u4e8c",
			"\u5b58\u6863\u4e09",
			"\u6cbb\u7597",
			"\u89e3\u6bd2",
			"\u79bb\u5f00\u961f\u4f0d",
			"",
			"",
			"",
			"",
			"",
			"",
			"\u79fb\u52a8", "\u653b\u51fb",
			"\u6cbb\u7597",
			"\u7528\u6bd2",
			"\u7269\u54c1", "\u72b6\u6001", "\u5f85\u673a", "\u4f7f\u7528",
			"\u88c5\u5907\u4fe1\u606f",
			"\u5fd8\u8bb0", "\u9009\u9879", "\u62c9\u9614\u5546\u57ce" };

	/**
	 * Field command menu codes in display order; code 49 opens the paid shop through initPaidShop,
	 * and the rest lead to the profile, item, skill, party and system menus in handleCommand.
	 */
	final byte[] commandCodes = new byte[] { 0, 49, 1, 2, 10, 3 };

    /**
     * Single code of the shop action menu; handleCommand turns code 5 into buyItem for the
     * picker's selected entry.
     */
    final byte[] shopCodes = new byte[] { 5, };
	/**
	 * System menu codes: 21 opens the save menu, 22 the load menu, 48 the sound options and 4 the
	 * quit confirmation.
	 */
	final byte[] systemCodes = new byte[] { 21, 22, 48, 4 };
	/*
	 * 基本システム
	 */
	// セーブ用コマンド
	final byte[] saveCodes = new byte[] { 23, 24, 25 };
	// ロード用コマンド
	final byte[] loadCodes = new byte[] { 26, 27, 28 };

	/**
	 * Set by initScreen; every key poll, dialog, soft-key change and flush goes through it, so no
	 * drawing or dialog method may run before initScreen.
	 */
	GameClient canvas;
	/** 当前地图 */
	public TileMap map;

	/** Index in members of the member the player controls (the leader on the field). */
	byte leaderIndex = 0;

	/** Width of the screen. */
	int screenWidth;
	/** Height of the screen. */
	int height;

	/** Scroll offset of the camera. */
	/** 镜头坐标（像素偏移） */
	int cameraX;
	/**
	 * Camera offset in map pixels, subtracted from sprite and tile positions wherever this class
	 * draws in screen space; enterStage zeroes both before loading a map.
	 */
	int cameraY;

	/**
	 * Panel behind showMessage and showTitledMessage; paint draws it while messageShowing stays
	 * true and clears that flag once the panel's animation reports it is done.
	 */
	MessagePanel menuPanel;
	/** Menus and panels. */
	ChoiceDialog commandMenu;
	/**
	 * The dialog fields are compared by identity in onComponentAction and onComponentCancel, so
	 * each must hold the very dialog on screen for its handler to run; most are set to null again
	 * on cancel.
	 */
	ChoiceDialog itemMenu;
	ChoiceDialog systemMenu;
	ChoiceDialog saveMenu;

	ChoiceDialog loadMenu;
	ChoiceDialog profileMenu;
	ChoiceDialog skillMemberMenu;
	ChoiceDialog dismissMenu;
	ChoiceDialog slotMenu;

	ChoiceDialog forgetMenu;
    ChoiceDialog optionMenu;
	ChoiceDialog battleMenu;
	ChoiceDialog skillMenu;
	/**
	 * TargetSelector showing one member's equipment, opened by showUnitCommands; its selection is
	 * the equipment slot that code 9 unequips.
	 */
	TargetSelector cursor;
	SkillBook skillBook;
    /**
     * Grid picker for the bag or the shop. As a bag view its entry i is slots[18 + i]; as a shop
     * (wrap set by showItemCard) entry i is element i of itemList.
     */
    IndexPicker indexPicker;

	/**
	 * Canvas graphics captured in initScreen and taken again by refreshGraphics; all blocking
	 * loops draw through it.
	 */
	Graphics graphics;

	/** Party members and their ids, indexed by member slot. */
	Hero[] members;
	/**
	 * Role ids parallel to members. 0x81 is -127 as a byte and marks an empty slot; slot 0 keeps
	 * id 0 for the leader, and getUnitTypes, removeMember and the menus all treat -127 as nothing
	 * there.
	 */
	byte[] memberIds;
	/**
	 * Number of filled member slots; slots 0 to memberCount - 1 are filled with no gaps, which
	 * removeMember and removeUnitFromTeam keep true by compacting.
	 */
	byte memberCount = 1; // 队长自己

	/**
	 * 256 scenario values saved with each slot, read by hasFlag, isSlotBelow and isSlotAbove and
	 * written by setSlotValue, askChoice and setMissionResult.
	 */
	byte[] flags = new byte[256];

	/** 已开启宝箱及已击败NPC的记录 */
	int[] boxes;
	/** Equipment of the party members (three slots each), followed by the inventory. */
	Item[] slots = new Item[118];
	/**
	 * Game money, saved as an int at the end of record 1; raised by boxes, addPoints and item 126,
	 * lowered by buyItem.
	 */
	int gold = 0;
	/**
	 * Templates in the order the shop picker received them, so buyItem can turn the picker's index
	 * back into a template; null outside the shop.
	 */
	Vector itemList;

	/**
	 * Save slot the game was loaded from or last saved to, or -1 for none; it is static, so a
	 * GameScreen built later reads that slot in its constructor.
	 */
	public static byte currentSlot = -1;
	/**
	 * Settings shared by all saves: bit 0 of byte 0 is the sound switch, and bytes 1 to 3 are set
	 * to 1 once save slot 0, 1 or 2 has been written.
	 */
	public static byte[] globalData = new byte[] { 17, 0, 0, 0 };

	/**
	 * Sheet of digits 0-9, '+' and '-' in 12 equal columns with three styles in rows; loaded on
	 * first use by drawSpriteText and dropped by releaseMapResources.
	 */
	Image digitImage;
	int digitWidth = 5;
	int digitHeight = 8;

	/**
	 * Four images used by updateEffect on stage 0 only; effectType indexes them, and -1 or -2
	 * means no image is moving.
	 */
	Image[] effectFrames;
	byte effectType = -1;

    int effectX,effectY;
    /**
     * Last music requested through setMapPosition, kept even while sound is off so saveGlobalFlag
     * can restart it.
     */
    static byte musicId,musicLoops;

    /**
     * Stage read from a save. saveSlot stores sideId in this position, so a loaded game re-enters
     * the stage that was current when it was saved.
     */
    byte currentLevel;
    /**
     * Id of the stage currently loaded; it is the top byte of every boxes record and selects stage
     * 0's drifting images and tips.
     */
    byte sideId;
    /**
     * Set by releaseMapResources after SpriteCache is cleared, so the next full enterStage reloads
     * the leader's sprites.
     */
    boolean needSpriteReload;
	/**
	 * Time of the last stage-0 tip; enterStage sets it 57 s back, so the first tip appears about 3
	 * s after entering and then at most once a minute.
	 */
	long lastTime;
	ChoiceDialog destinationMenu;
	ChoiceDialog inviteMenu;

	/**
	 * Destinations for item 124, filled once by loadJumpers: destinations[i] holds stage, x, y and
	 * direction for enterMap. Both arrays are dropped after a choice, so the next use parses the
	 * file again.
	 */
	String[] destinationNames;
	byte[][] destinations;

    /**
     * True only during the opening: initScreen sets it, enterStage then skips creating the leader,
     * restartLevel resets the party instead of returning to the field, and enterMap clears it.
     */
    boolean newGame;
    boolean messageShowing;
	/**
	 * Paid-shop mode: set by initPaidShop, it makes showItemCard show fixed prices and buyItem ask
	 * for payment; cleared after a paid attempt or when the shop picker is cancelled.
	 */
	boolean initialized;

	/**
	 * Experience needed at each level, indexed by level - 1; attributeTable has one row per level
	 * with the gains for stats 1, 2 and 3.
	 */
	static short[] expTable;
	static byte[][] attributeTable;

	/**
	 * Unit whose battle turn is running, or null between turns; keyPressed picks the next one
	 * while it is null, and exitBattle clears it to end the turn.
	 */
	private Actor activeMember;
	
	/**
	 * Wrapped lines of the loading tip last shown, with its code and time, so drawTipProgress
	 * rewraps only when the tip changes.
	 */
	String[] tipLines;
    byte lastTipCode=-1;
    long lastTipTime ;
    
	/**
	 * Created on demand by updateEffect and set to null by releaseMapResources.
	 */
	Random random;

	/**
	 * Frame counter shared by playIntro, playOutro and drawWipe; each wipe resets it before and
	 * after running.
	 */
	public static int frameCount;

	/**
	 * Stage of the current wipe: 0 not started, 1 and 2 in progress, 3 finished; both wipe methods
	 * return it to 0 when they end.
	 */
	public int introStage;
	/**
	 * Member whose HP or MP addRoleHp and addRoleSp change outside battle; useItem sets it to the
	 * member chosen in the item menu.
	 */
	byte activeRoleIndex;
	boolean hasTarget;
    /**
     * Record for the last NPC matched by selectNearbyRole or isTargetCurrent, packed like boxes
     * with state 0x11; playVictoryScene appends it to boxes so addNpcOnce will not spawn that NPC
     * again.
     */
    int lastRewardCode=0;
	/**
	 * Makes the next showConfirm use the style-5 notice; showConfirm clears it again.
	 */
	boolean busy;

    byte entryDirection;
	/**
	 * Members sent away with removeMember, keyed by role id, so joinRole can restore them
	 * unchanged; saveSlot writes them to their records, and both save and load drop the table
	 * afterwards.
	 */
	Hashtable cache;

	/**
	 * Drawing mode for paint: 0 draws the whole map, 1 (menus open) only updates actors, 2 (after
	 * setDrawMode(false)) draws no map at all.
	 */
	byte menuState = 0;

	/**
	 * Value 2 of the battle config's "normal" entry; playVictoryScene bases the experience reward
	 * on it.
	 */
	int maxSteps;

	/*
	 * エネミーパーティ情報
	 *
	 */
	Enemy[] enemies;
	/**
	 * Enemies still counted in the current battle; fight lowers it as enemies die and item 127
	 * sets it to 0, which makes isSideDefeated true for the enemy side.
	 */
	int enemyCount;
	boolean inBattle;
	/**
	 * ソルジャーの出戦フラグ
	 */
	byte[] activeFlags;
	/**
	 * Party members still fighting; pickBattleRoles sets it and fight lowers it when a member
	 * falls.
	 */
	int aliveAllies;
	/**
	 * Turns taken in the current round; resetTurns starts a new round once it reaches enemyCount +
	 * aliveAllies.
	 */
	int fightCount;
	AiController aiController;

	/**
	 * Tile and facing of the active member before it moved, restored by retreat.
	 */
	byte moveStartX;
	byte moveStartY;

	byte moveStartDirection;
	/**
	 * Experience multiplier for this battle, 1 by default and 2 after item 123; it scales both
	 * kill experience in fight and the victory reward.
	 */
	byte bonusMode;
	/**
	 * Multiplier on skill training progress in fight; startWar sets it to 1.
	 */
	byte rewardMult;
    /**
     * Leader's field tile and facing when a fresh battle started; restartLevel puts the leader
     * back there.
     */
    byte warStartX;
    byte warStartY,warStartDirection;
    short warId;

	/**
	 * Set when a fresh battle is requested; the next keyPressed call starts it, so the script that
	 * asked for it can finish first.
	 */
	boolean warPending;
	/**
	 * Loading counters read by run on the loading thread: startWar sets loadTotal to enemyCount +
	 * aliveAllies + 4 and adds one to loadProgress for each of four fixed steps, each fighting
	 * member and each enemy, so the thread stops when the last step is done.
	 */
	int loadTotal;
	int loadProgress;

	/**
	 * Copy of activeFlags taken in startWar, with savedAliveAllies below; reloadWar restores the
	 * lineup from them after a defeat.
	 */
	byte[] savedFlags;
	
	int savedAliveAllies;

	// Each method returns at once unless its guard matches BattleConstants.CHECKS.
	/**
	 * Every public or private method first compares one of these with the matching
	 * BattleConstants.CHECKS entry and returns a neutral value (null, 0, false or nothing) when
	 * they differ.
	 */
	// Each method runs only while its value matches the entry in BattleConstants.CHECKS.
	/** 校验值，与 BattleConstants.CHECKS 的对应项比较 */
	public static int guard0 = 37339;
	public static int checkValue1 = 60256;
	public static int guard2 = 36928;
	public static int guard3 = 36630;
	public static int guard4 = 40575;
	public static int guard5 = 60256;
	public static int guard6 = 6085;
	public static int guard7 = 54132;

	static {
		// Reads /exp.s: list "exp" gives one threshold per level, and list "attributes" three
		// gains per level in row order, so it must hold three times as many values. A failure is
		// only printed and leaves the tables unset or partly filled.
		try {
             DataFile rs = new DataFile(
					"/exp.s");
			String[] values;
			expTable = new short[(values = rs.getStrings("exp")).length];
			for (int i = 0; i < expTable.length; i++) {
				expTable[i] = Short.parseShort(values[i]);
			}

			values = rs.getStrings("attributes");
			attributeTable = new byte[expTable.length][3];
			for (int i = 0, index = 0; i < attributeTable.length; i++) {
				attributeTable[i][0] = Byte.parseByte(values[index++]);
				attributeTable[i][1] = Byte.parseByte(values[index++]);
				attributeTable[i][2] = Byte.parseByte(values[index++]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slot 0 keeps id 0 for the leader while the other five are marked empty. When a save slot is
	 * already chosen it is read here, before initScreen, so loadSlot relies on nothing that
	 * initScreen sets.
	 */
	public GameScreen() {
		// -127 marks an empty member slot
		memberIds=new byte[6];
		for (int i = 1; i <6; i++) {
			memberIds[i]=(byte)0x81;
		}
		if (currentSlot != -1) {
			loadSlot(currentSlot);
		}
	}


	/**
	 * Record layout: version byte 11, a length byte, then that many bytes into globalData. Any
	 * other version prints a notice and writes the current defaults to the store that is open.
	 */
	public static final void readGlobalData(DataInputStream in) {
		if (guard0 != BattleConstants.CHECKS[0]) {
			return;
		}

		try {
			if (in.readByte() == 11) {
				byte len = in.readByte();
				for (int i = 0; i < len; i++) {
					globalData[i] = in.readByte();
				}
			} else {
				System.out
						.println("invalid global rms version! save new data");
				writeGlobalData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes record 1 of the store the caller opened; callers open "global000" before calling and
	 * close it after.
	 */
	public static final void writeGlobalData() {
		if (guard4 != BattleConstants.CHECKS[4]) {
			return;
		}

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeByte(11);
			out.writeByte(globalData.length);
			for (int i = 0; i < globalData.length; i++) {
				out.writeByte(globalData[i]);
			}
			RecordStorage.writeRecord(bout.toByteArray(),
					1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The given status replaces all of byte 0 and is stored at once; then sound on replays the
	 * remembered music, and sound off switches the media mode to 10.
	 */
	public static final void saveGlobalFlag(byte status) {
		if (guard3 != BattleConstants.CHECKS[3]) {
			return;
		}

		globalData[0] = status;
		RecordStorage
				.open("global000", 1, null);
		writeGlobalData();
		RecordStorage.close();

		if ((globalData[0] & 1) != 0) {
			setMapPosition(musicId, musicLoops);
		} else {
			applyGlobalMode((byte) 10);
		}
	}

	public static final void setMapPosition(byte id, byte loops) {
		if (guard7 != BattleConstants.CHECKS[7]) {
			return;
		}

		musicId = id;
		musicLoops = loops;
		// The music is always remembered but only played while bit 0 is set. This way, turning
		// the bit on later through saveGlobalFlag replays the last music.
		if ((globalData[0] & 1) != 0) {
			Media.start(id, loops);
		}
	}

	public static final void applyGlobalMode(byte mode) {
		if (guard6 != BattleConstants.CHECKS[6]) {
			return;
		}
		Media.setMode(mode);
	}

	/**
	 * Record 1 layout, read in the order saveSlot writes it: version 1, stage, 256 flags, 118
	 * items (one byte -127 for empty, otherwise three bytes), member count and ids, a packed box
	 * count with one int per box, and gold. Any other version prints and resets currentSlot to -1,
	 * leaving the fields as they were.
	 */
	public final void loadSlot(int index) {
		if (guard7 != BattleConstants.CHECKS[7]) {
			return;
		}

		try {
			RecordStorage.open("slot"
					+ index, 21, null);
			DataInputStream in;
			if ((in =RecordStorage.readStream(1))
					.readByte() == 1) {
				currentLevel = in.readByte();
				for (int i = 0, n = flags.length; i < n; i++) {
					flags[i] = in.readByte();
				}
				// Templates are loaded here too because the constructor may call this before
				// initScreen loads them.
				if (ItemTemplate.count() == 0) {
					ItemTemplate.load(this);
				}
				byte b;
				for (int i = 0; i < slots.length; i++) {
					// -127 marks an empty item slot
					if ((b=in.readByte())==-127){
					  continue;
					}
					byte  b1=in.readByte();
					byte  b2=in.readByte();

					slots[i] = new Item(b,b1,b2);
				}

				// Only memberIds is filled here; the Hero objects are read later by enterStage
				// from records 2 + id.
				memberCount = in.readByte();
                for(int i=0;i<memberCount;i++){
                    memberIds[i]=in.readByte();
                }

				// The box count is one byte run through ByteUtil.unpack, matching ByteUtil.pack in
				// saveSlot; a count of zero leaves boxes as it was.
				int len=ByteUtil.unpack(in.readByte());
				System.out.println("boxNum: "+len);
				if(len>0){
					boxes=new int[len];
					for (int i = 0; i < len; i++) {
						boxes[i]=in.readInt();
					}
				}
				gold = in.readInt();
			}else{
               System.out.println("invalid base rms version,skiped!");
                currentSlot=-1;
            }
			RecordStorage.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Reads record 2 + id of the current save slot, the record saveSlot writes for that role. It
	 * returns null when no slot is in use, when the record is missing or one byte long, or when
	 * its first byte is above -11; callers use it to find roles saved earlier.
	 */
	final DataInputStream readSlotStream(byte id) {
		if (guard3
				!= BattleConstants.CHECKS[3]) {
			return null;
		}

		if (currentSlot == -1) {
		   return null;
		}
		RecordStorage
				.open("slot"
				+ currentSlot, 21, null);
		byte[] data=RecordStorage
				.readRecord(2+id);
		RecordStorage.close();

		return data!=null&&data.length>1
				&&data[0]<=-11?
				new DataInputStream(new ByteArrayInputStream(data)):
					null;
	}

	public final void saveSlot(int index) {
		if (guard6 != BattleConstants.CHECKS[6]) {
			return;
		}

		// Overwriting a used slot needs a confirmation; answer 1 cancels the save.
		if (globalData[index + 1] == 1) {
			if (showConfirm("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte) 0, (byte) 1,
					true, false, true) == 1) {
				return;
			}
		} 
		// Store set-up: with no current save a new store is created; saving to another slot copies
		// the current store, so member records not rewritten below, such as roles met earlier,
		// carry over; the same slot is simply reopened.
		try {
			if (currentSlot == -1) {
				RecordStorage
						.create("slot"
						+ index, 21);
			} else {
                if(currentSlot!=index){
				RecordStorage.copy("slot"+ currentSlot ,"slot"+index );
               }else RecordStorage
                       .open("slot"
                       + index, 21, null );
            }

			
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			
			DataOutputStream out = new DataOutputStream(bout);
            int i;
			out.writeByte(1);
			// Writes sideId where loadSlot reads currentLevel.
			out.writeByte(sideId);
			for (i = 0; i < flags.length; i++) {
				out.writeByte(flags[i]);
			}
			// Empty slots take one byte -127 and filled ones whatever Item.write emits; loadSlot
			// reads three bytes for each filled slot.
			for (i = 0; i < slots.length; i++) {
				if(slots[i]!=null){
				  slots[i].write(out);
                } else {
				  out.writeByte(-127);
                }
			}

            out.writeByte(memberCount);
			for (i = 0; i < memberCount; i++) {
				out.writeByte(memberIds[i]);
			}

			if(boxes!=null){
				out.writeByte(ByteUtil.pack(boxes.length));
				for (i = 0; i < boxes.length; i++) {
					out.writeInt(boxes[i]);
				}
			}else
				out.writeByte(0);

			out.writeInt(gold);

			RecordStorage.writeRecord(bout
					.toByteArray(),1);

			// each member goes to record 2 + its id
			for (i = 0; i < memberCount; i++) {
                bout=new ByteArrayOutputStream() ;
				out = new DataOutputStream(bout);
				members[i].write(out);
				RecordStorage.writeRecord(bout
						.toByteArray(),2+members[i].id);
			}
			// Dismissed members are written too, each to its own record, so readSlotStream and
			// joinRole can find them after a reload.
			if(cache!=null){
				Enumeration e=cache.elements();
				while (e.hasMoreElements()) {
					Hero type = (Hero) e.nextElement();
					bout=new ByteArrayOutputStream() ;
					out = new DataOutputStream(bout);
					type.write(out);
					RecordStorage.writeRecord(bout
							.toByteArray(), 2+type.id);
				}
			}
			RecordStorage.close();
			
			// The slot is marked used and the global store rewritten only after the slot store has
			// been closed.
			globalData[index + 1] = 1;
			RecordStorage.open("global000",1, null);
			writeGlobalData();
			RecordStorage.close();

			showConfirm("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) -1, true, true,
					true);
			// currentSlot changes only after everything above succeeded; an exception earlier
			// keeps the old slot.
			currentSlot= (byte)index;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stores the canvas and graphics, builds the field command menu and loads item templates, then
	 * loads the first map. With no save it plays the opening: stage 13 without leader placement or
	 * events, two heroes in member slots 1 and 2, and battle 130 started directly (not fresh), so
	 * there is no role choice and no field position to return to.
	 */
	public final void initScreen(GameClient canvas) {
		if (guard7 != BattleConstants.CHECKS[7]) {
			return;
		}

		this.canvas = canvas;
		graphics = canvas.getGraphics();

		screenWidth = canvas.screenWidth;
		height = canvas.screenHeight;

		menuPanel = new MessagePanel(canvas);
		commandMenu = new ChoiceDialog(lookupNames(commandCodes),null,null,commandCodes,canvas);
		// At most six entries are visible at once.
		commandMenu.setVisibleCount(commandMenu.size() > 6 ? 6 : commandMenu
				.size());
		commandMenu.setListener(this);

		if (ItemTemplate.count()==0) {
			ItemTemplate.load(this);
		}

		// map is null only on the first call or after releaseMapResources.
		if (map == null) {
			if(currentSlot==-1){
				try {
                    // newGame must be set before enterStage so the leader is not created; member
                    // slot 0 stays null during the opening.
                    newGame=true;
					enterStage((byte)13,true);
					DataFile rs = new DataFile(
							"/role.s");
					// memberCount is 1 here, so the two heroes go to slots 1 and 2 and memberCount
					// ends at 3.
					members[memberCount] = new Hero((byte) 19,
							"\u67f3\u98de\u82b1",
							(byte) 21, rs);
					memberIds[memberCount++]=19;
					members[memberCount] = new Hero((byte) 18,
                            "\u98de\u5929\u9053\u957f",
							(byte) 23, rs);
                    memberIds[memberCount++]=18;
					System.gc();
					aliveAllies=2;
					// Flags indexed by member slot, where 1 marks a member that fights, so only
					// slots 1 and 2 join battle 130.
					activeFlags=new byte[6];
					activeFlags[1]=1;activeFlags[2]=1;

					startWar((short) 130,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// A save is present, and currentLevel came from loadSlot.
				enterStage(currentLevel,false);	
			}
		}

		canvas.clearKey();
		canvas.setSoftKeys((byte) 3, (byte) -1);

	}
	
	/**
	 * Maps each code to its menuLabels entry, keeping the order so labels line up with the codes
	 * passed to the same ChoiceDialog.
	 */
	private String[] lookupNames(byte[] indexes) {
    	if (guard4!= BattleConstants.CHECKS[4]) {
			return null;
		}
    	String[] names=new String[indexes.length];
    	for (int i = 0; i < names.length; i++) {
			names[i]=menuLabels[indexes[i]];
		}
		return names;
	}

	
	/**
	 * Loads stage id: resets enemies and camera, builds the TileMap and registers it and this
	 * screen with Actor. Members are created only when the array is null: from a save by reading
	 * record 2 + id for each member, otherwise a new leader. With teleport false it also centres
	 * on the leader and loads the stage's event scripts; teleport true skips those.
	 */
	private void enterStage(byte id,boolean teleport) {
		
		if (guard5 != BattleConstants.CHECKS[5]) {
			return;
		}
		
		Media.setMode(2);
		enemyCount=cameraX=cameraY=0;
		sideId=id;
		String idStr=id+"";
		map = new TileMap(idStr,this);
		System.gc();
		pause(50L);
		map.setViewport(screenWidth, height);
		Actor.setScreen(this);
		Actor.setMap(map);

		// members is null at first start, after a load (codes 26 to 28) and after the opening's
		// restartLevel, which is when the party is built again.
		if (members == null) {
			members=new Hero[6];
			if (currentSlot == -1) {
				if(!newGame){
					try {
						System.out.println("new game,create a new player!");
						DataFile rs1 = new DataFile(
								"/role.s");
						members[0] = new Hero((byte) 0,
								"\u8096\u72d7\u80dc",
								(byte) 0, rs1);

						// A brand-new leader starts at tile (12, 5) facing direction 1.
						members[0].tileX=12;
						members[0].tileY=5;
						members[0].setDirection(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					System.out.println("read player from slot"+ currentSlot+" memberNum:"+memberCount);
					RecordStorage.open("slot" + currentSlot, 21,null);
					for (int i = 0; i < memberCount; i++) {
						// Each member record is found by role id, not by member slot.
						DataInputStream stream = RecordStorage.readStream(2+memberIds[i]);
						members[i] = new Hero(stream);
					}
					RecordStorage.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		 if(!teleport&&needSpriteReload){
			System.out.println("\u4ece\u65b0\u52a0\u8f7dSprite");
			 SpriteCache.clear();
			 members[0].loadSprites();
			 members[0].setDirection(members[0].direction);
			 needSpriteReload=false;
		 }
        ResourcePool.load("faces", false);
		if (!teleport) {
			// The leader is the member at index leaderIndex.
			Actor.setLeader(members[leaderIndex]);
			centerViewOn(members[leaderIndex],0);
		}
        // Stage 0 is the only stage with the drifting images and the minute tips.
        if(id==0){
            effectFrames=new Image[4];
            effectFrames[0]=GameClient
				.loadImage("/c0.png");
            effectFrames[1]=GameClient.loadImage("/c1.png");
            effectFrames[2]= GameClient
            .loadImage("/c2.png");
            effectFrames[3]=GameClient
            .loadImage("/c3.png");
        }
		// Opened boxes of this stage are redrawn as open tiles on every entry, since the map has
		// just been rebuilt from its file.
		placeBoxes();
		if (!teleport) {
			Archive.open("ms");

			// Event data comes from entry "s" plus the id plus ".dat" in the "ms" archive. Group 3
			// is selected so that loadJumpPoints can append to it before finish.
			EventGroup.load(Archive.read("s"
					+ id + ".dat"), this);
			Archive.close();
			EventGroup.select(3);
			loadJumpPoints(id);
			EventGroup.finish();
			hasTarget = false;
		}

        if(sideId==0){
		    lastTime=System.currentTimeMillis()-57000L;
        }
	}

	/**
	 * Reads list "m0" of /jumper.s, the same list loadJumpPoints uses for stage 0: values 0 and 1
	 * of each entry are its trigger there, values 2 to 5 are the destination and value 6 the name.
	 * For entry 1 the base is 8, so the name is at index 14 and the destination at 10 to 13.
	 */
	final void loadJumpers(){
		if (guard4 != BattleConstants.CHECKS[4]) {
			return;
		}

		try{
			// The file is parsed only once. Later calls reuse destinationNames and destinations.
			if (destinationNames==null) {
				DataFile jrs = new DataFile("/jumper.s");
				String[] jumpers = jrs.getStrings("m0");
				// first entry is the count, then 7 values per jumper
				int jCount=Integer.parseInt(jumpers[0]);
				destinationNames = new String[jCount];
				destinations = new byte[jCount][4];
				for(int i=0;i<jCount;i++)
				{
					destinationNames[i] = jumpers[1 + 7*i + 6];
					destinations[i][0] = Byte.parseByte(jumpers[1 + 7*i + 2] );
					destinations[i][1] = Byte.parseByte(jumpers[1 + 7*i + 3] );
					destinations[i][2] = Byte.parseByte(jumpers[1 + 7*i + 4] );
					destinations[i][3] = Byte.parseByte(jumpers[1 + 7*i + 5]);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Appends the groups listed under "m" + id in /jumper.s to EventGroup.groups[3].
	 * @param id level id
	 */
	public final void loadJumpPoints(int id){
		if (guard5 != BattleConstants.CHECKS[5]) {
			return;
		}

		try{
            String code="m"+id;
			DataFile jrs = new DataFile("/jumper.s");
			String[] jumpers = jrs.getStrings(code);
			EventGroup[] jumps;
			int i=0;
			// Entry k starts at 1 + perEntry*k. For example, with perEntry = 6 and k = 2, its fields are at
			// indices 13 to 18. With perEntry = 7 the seventh value is skipped.
			int count=Integer.parseInt(jumpers[i++]);
			// level 0 has 7 values per entry, the others 6
			int perEntry=6;
			if(id==0){
				perEntry=7;
			}
			jumps=new EventGroup[count];
			// Each entry becomes an EventGroup with one condition of type 1 taking values 0 and 1
			// as ints, and one action of type 1 taking values 2 to 5 as bytes, the same four
			// values loadJumpers offers as a destination.
			for(int k=0;k<count;k++)
			{
				int[] conds={1};
				Vector[] condArgs = {new Vector()};
				condArgs[0].addElement(new Integer(
                        Integer.parseInt(jumpers[i + (perEntry*k+0)])));
                condArgs[0].addElement(new Integer(
						Integer.parseInt(jumpers[i + (perEntry*k+1) ])));
				int[] acts={1};
				Vector[] actArgs ={new Vector()};
				actArgs[0].addElement(new Byte(Byte.parseByte(jumpers[i + (perEntry*k+2)] )));
				actArgs[0].addElement(new Byte(Byte.parseByte(jumpers[i + (perEntry*k+3)] )));
				actArgs[0].addElement(new Byte(Byte.parseByte(jumpers[i + (perEntry*k+4)] )));
				actArgs[0].addElement(new Byte(Byte.parseByte (jumpers[i + (perEntry*k+5) ])));
				jumps[k]= new EventGroup(conds, condArgs, acts, actArgs,this);
			}

			// EventGroup.groups[3] must already exist, so this runs after EventGroup.load and
			// select(3); the new groups go after the stage's own.
			EventGroup[] merged =
				new EventGroup[EventGroup.groups[3].length+count];
			System.arraycopy(EventGroup.groups[3], 0, merged, 0, EventGroup.groups[3].length);
			System.arraycopy(jumps, 0, merged, EventGroup.groups[3].length, count);
			EventGroup.groups[3]=merged;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// Each box entry packs level (bits 24-31), x (16-23), y (8-15) and state (0-7).
	private void placeBoxes() {
		if (guard6 != BattleConstants.CHECKS[6]) {
			return;
		}

		if(boxes!=null&&boxes.length>0){
			int currentI=(sideId<<24&0xff000000)|1;
		  for(int i=0;i<boxes.length;i++){
			  System.out.println(Integer.toBinaryString(boxes[i])+" , "+Integer.toBinaryString(currentI));
              if(((boxes[i]>>24)&0xff)==sideId
            		  &&(boxes[i]&0xff)==1){
              int x=ByteUtil.unpack((boxes[i]>>16)&0xff), y=ByteUtil.unpack((boxes[i]>>8)&0xff);
              if(map.layerCount==1){
              map.setTile(x, y,0,map.boxOpenTile);
              }else map.setTile(x, y,1,map.boxOpenTile);
              }
		  }
		}
	}

	/**
	 * Leaves battle and returns to the field. After a normal battle the leader goes back to the
	 * tile and facing saved in startWar and the stage is reloaded. After the opening the party is
	 * reset to one empty leader slot and a centred text is shown for two seconds; members becomes
	 * null, so the next enterStage builds a new leader.
	 */
	private void restartLevel() {
		if (guard5 != BattleConstants.CHECKS[5]) {
			return;
		}
		inBattle=false;
		warPending=false;
		canvas.clearKey();
		playIntro(graphics);
		releaseMapResources();
		if(!newGame){
            members[leaderIndex].tileX =warStartX;
			members[leaderIndex].tileY=warStartY;
			members[leaderIndex].setMoving(false);
			members[leaderIndex].setDirection(warStartDirection);
			enterStage(sideId,false);
			for(int i=0;i<memberCount;i++){
				if(members[i]!=null){
					members[i].stepCount=0;
				}
			}
			// Any unit still marked as acting is released, so the next battle starts with no
			// active unit.
			if(activeMember!=null){
				activeMember.target = null;
				activeMember.idle = true;
				activeMember=null;
			}
			goBack();
		} else {
			members = null;
            memberIds=null;
            memberIds=new byte[6];
            for(int i=1;i<6;i++){
                memberIds[i]=(byte)0x81;
            }
            memberCount=1;
			pause(500L);
			graphics.setColor(0xffffff);
			graphics.drawString("\u5341\u4e03\u5e74\u540e",screenWidth>>1, height>>1, Graphics.HCENTER|Graphics.TOP);
			canvas.flush();
			pause(2000L);
		}
	}


	/**
	 * Loads the Skill data for every nonzero skill id of the actor and for the skill it is
	 * learning, from rs, so Skill.get finds them later in battle and in menus.
	 */
	private void applyBattleEffects(Actor actor,
			DataFile rs,boolean playerFlag) {
		if (guard4 != BattleConstants.CHECKS[4]) {
			return ;
		}

		// an id of 0 means no effect
		for (int i = 0,len=actor.skillIds.length; i < len; i++) {
			if(actor.skillIds[i]!=0)
			Skill.load(actor.skillIds[i],rs,playerFlag);
			
		}
		if(actor.learningSkill!=0)
			Skill.load(actor.learningSkill,rs,playerFlag);

	}


	/**
	 * Shows the party with every member marked as fighting and lets the player toggle them; the
	 * last entry, code -127, ends the choice. Roles listed as r1, r2 and so on in the war config,
	 * as many as value 0 of "normal", are marked required and cannot be unmarked. Returns one flag
	 * per member slot, 1 for fighting, sets aliveAllies to the number set, and blocks in its own
	 * loop until the dialog has closed.
	 */
	private byte[] pickBattleRoles(DataFile cfg) {
		if( guard3 != BattleConstants.CHECKS[3] ) return null ;
		// aliveAllies is first used as the count of required roles and is overwritten with the
		// real number before returning.
		this.aliveAllies = Integer.parseInt( cfg.getValue( "normal", 0 ) ) ;
		String[] names = getUnitNames();
		// names always holds six entries; only the first memberCount are shown, followed by the
		// confirm entry.
		String[] labels = new String[ this.memberCount+1 ] ;
		System.arraycopy(names, 0, labels, 0, this.memberCount ) ;
		labels[this.memberCount] = "出战" ;
		
		byte[] ids = getUnitTypes() ;
		byte[] codes = new byte[ this.memberCount+1 ] ;
		System.arraycopy(ids, 0, codes, 0, this.memberCount ) ;
		codes[this.memberCount] = -127 ; //ボタンもどき
		
		byte[] selected = new byte[this.memberCount] ; //選択状態は記憶
		byte[] required = new byte[this.memberCount] ; //設定情報からの選択

		for( int i = 0 ; i < this.aliveAllies ; i ++ ){

			for( int j = 0 ; j < codes.length ; j ++ ) {
				if( Integer.parseInt( cfg.getValue( "r" + (i+1), 0 ) ) == codes[j] ) {
					labels[j] = labels[j] + "(必须)" ;
					selected[j] = 1 ;
					required[j] = 1 ;
					break ;
				}
			}
		}
		
		ChoiceDialog dialog = new ChoiceDialog(labels, null, "选择出战角色", codes, this.canvas);
		dialog.setVisibleCount( codes.length+1 );
		dialog.setSoftKeys((byte) 0, (byte) -1);
		dialog.setListener(this);
		this.canvas.showDialog(dialog);

		boolean quit = false ;
		// All members start selected; each label gets a two-character " *" marker, which toggling
		// strips again with substring.
		for( int i = 0 ; i < this.memberCount ; i ++ ) {
			selected[i]=1;
			dialog.setLabel(dialog.getLabel(i)+" *",i) ;
		}
		
		for (;;) {
			int code;
			// Keys 32 and 16 are the confirm keys here and in the other polling loops; 64 is the
			// back key.
			if ((code = this.canvas.pollKey()) == 32 || code == 16) {
				byte next = dialog.getSelectedCode() ;
				int index = dialog.getSelectedIndex();
				if( next != -127 ) {
					// 設定で必須のメンバーは切り替えない
					if( required[index] != 1 ) {
						String label = dialog.getSelectedLabel();
						if(selected[index]==1){
							selected[index]=0;
							label = label.substring(0,label.length()-2);
							dialog.setLabel(label, index);
						}else{
							selected[index]=1;
							dialog.setLabel(label+" *", index);
						}
					}
				} else {
					quit = true;
					this.canvas.closeDialog();
				}
				this.canvas.clearKey();
				
			}
			
			// The loop waits until the closing dialog has left the screen before counting the
			// selection.
			if( quit == true ) {
				if(this.canvas.activeDialog() == null){
					this.aliveAllies =0;
					for( int j = 0; j < selected.length; j ++ ) {
						if(selected[j]==1)this.aliveAllies++;
					}
					return selected ;
				}
			}
			Actor.updateAll();
			paint(this.graphics);
			this.canvas.refresh();
			pause(10L);
		}

	}

	/**
	 * Picks the not-yet-acted unit (actionState != 3) with the highest stats[3], checking members
	 * before enemies; on a tie the earlier candidate wins, so a member beats an enemy with equal
	 * stats[3]. Returns null when either side is empty.
	 */
	private Actor findNextActor() {
		if( guard2 != BattleConstants.CHECKS[2] ) return null ;

		if (this.aliveAllies == 0 || this.enemyCount == 0) {
			return null;
			// 戦闘終了
		}

		// resetTurns runs first, so when the round is over every unit becomes eligible again
		// before the search.
		resetTurns();

		Actor actor = null;

		for (int i = 0; i < this.activeFlags.length; i++) {
			if (this.activeFlags[i] != 1 || this.members[i].actionState == 3)
				continue;
			if (actor == null || actor.stats[3] < this.members[i].stats[3]) {
				actor = this.members[i];
			}
		}

		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i] == null || this.enemies[i].actionState == 3)
				continue;
			if (actor == null || actor.stats[3] < this.enemies[i].stats[3]) {
				actor = this.enemies[i];
			}
		}
		if( actor == null ){System.out.println("r=null");}

		return actor;

	}

	/**
	 * Resets actionState only after fightCount reaches enemyCount + aliveAllies, i.e. after a full
	 * round; inactive members keep their menuState.
	 */
	private void resetTurns() {
		if( guard3 != BattleConstants.CHECKS[3] ) return ;
		// With 3 enemies and 2 fighting members the states are reset after the fifth turn.
		if (this.fightCount < this.enemyCount + this.aliveAllies)
			return;

		for (byte i = 0; i < this.memberCount; i++) {
			if (this.activeFlags[i] != 1)
				continue;
			this.members[i].actionState = 0;
		}
		for( byte i=0 ; i < this.enemies.length ; i ++ ) {
			if( this.enemies[i] == null ) continue ;
			this.enemies[i].actionState = 0 ;
		}
		
		this.fightCount = 0;
	}

	/**
	 * 移動しながら画面スクロール処理
	 * 
	 * @param fromX
	 *            移動スタート像座標X
	 * @param fromY
	 *            移動スタート像座標Y
	 * @param toX
	 *            移動先座標X
	 * @param toY
	 *            移動先座標Y
	 * @param speed
	 *            移動速度
	 */
	public final void animateMove( int fromX, int fromY, int toX, int toY, int speed ) {
		if( guard5 != BattleConstants.CHECKS[5] ) return ;

		// Steps grow by speed + 2 pixels along the straight line, each clamped at the target. From
		// (0, 0) to (30, 40) with speed 6 the distance is 50 and the steps are 8 pixels; the
		// seventh step, 56, is clamped to (30, 40). A distance of 0 skips the loop.
		speed += 2;
		int dis = (int) MathUtil
				.sqrt((long) ((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY)));

		int move = 0;
		while (move < dis) {
			move += speed;

			int locX = move * (toX - fromX) / dis;
			int locY = move * (toY - fromY) / dis;

			locX += fromX;
			locY += fromY;

			// The last step can overshoot the target; these clamps keep each axis from passing
			// toX/toY in either direction.
			if (fromX > toX) {
				if (locX < toX)
					locX = toX;
			} else {
				if (locX > toX)
					locX = toX;
			}

			if (fromY > toY) {
				if (locY < toY)
					locY = toY;
			} else {
				if (locY > toY)
					locY = toY;
			}

			this.map.scrollTo(locX, locY);

			paint(this.graphics);
			this.canvas.flush();

			pause(10L);
		}
	}

	
	/**
	 * @param destUnit
	 *            画面中央に表示するユニット
	 * @param spd
	 *            スクロールスピード
	 */
	public final void centerViewOn( Actor destUnit, int spd ) {
		if( guard4 != BattleConstants.CHECKS[4] ) return ;
		
		if( destUnit == null ) return ;

		int newX = (destUnit.tileX * 24);
		int newY = (destUnit.tileY * 24);
		int dx = (newX - (this.screenWidth / 2 - destUnit.width / 2));
		int dy = (newY - (this.height / 2 - destUnit.height / 2));

		destUnit.offsetX = 0;
		destUnit.offsetY = 0;

		// Example on a 240-pixel-wide screen with a 24-pixel unit at tileX 2: newX is 48 and dx is
		// 48 - 108 = -60, so the camera stays at 0, the unit is drawn at x 48 and offsetX is -60.
		if (dx < 0 || dx + this.screenWidth >= this.map.pixelWidth || dy < 0
				|| dy + this.height >= this.map.pixelHeight) {
			int x = 0, y = 0;
			int cx = 0, cy = 0;
			if (dx < 0) {
				x = 0;
				cx = newX;
				destUnit.offsetX = -(this.screenWidth / 2 - destUnit.width / 2 - cx);
			} else if (dx + this.screenWidth >= this.map.pixelWidth) {
				x = this.map.pixelWidth - this.screenWidth;
				cx = newX - x;
				destUnit.offsetX = cx
						- (this.screenWidth / 2 - destUnit.width / 2);
				cx = destUnit.offsetX + (this.screenWidth / 2 - destUnit.width / 2);
			} else {
				x = dx;
				cx = this.screenWidth / 2 - destUnit.width / 2;
			}
			if (dy < 0) {
				y = 0;
				cy = newY;
				destUnit.offsetY = -(this.height / 2 - destUnit.height / 2 - cy);
			} else if (dy + this.height >= this.map.pixelHeight) {
				y = this.map.pixelHeight - this.height;
				cy = newY - y;
				destUnit.offsetY = cy
						- (this.height / 2 - destUnit.height / 2);
				cy = destUnit.offsetY + (this.height / 2 - destUnit.height / 2);
			} else {
				y = dy;
				cy = this.height / 2 - destUnit.height / 2;
			}
			
			// Offsets are cut toward zero to a multiple of moveSpeed: -60 with moveSpeed 8 becomes
			// -56, since -60 % 8 is -4 in Java.
			destUnit.offsetX -= destUnit.offsetX % destUnit.moveSpeed ;
			destUnit.offsetY -= destUnit.offsetY % destUnit.moveSpeed ;

			if (spd > 0) {
				animateMove(this.cameraX, this.cameraY, x, y, spd);
			}
			this.map.scrollTo(x, y);
			destUnit.setScreenX(cx);
			destUnit.setScreenY(cy);
		} else {
			if (spd > 0) {
				animateMove(this.cameraX, this.cameraY, dx, dy, spd);
			}
			this.map.scrollTo(dx, dy);
			destUnit.setScreenX(this.screenWidth / 2 - destUnit.width / 2);
			destUnit.setScreenY(this.height / 2 - destUnit.height / 2);
		}

	}

	/*******************************
	 * メッセージ処理
	 *******************************/

	/**
	 * 直前のDIALOGに戻る
	 */
	public final void goBack() {
		if( guard4 != BattleConstants.CHECKS[4] ) return ;
		// In battle a party member's turn returns to its battle menu; otherwise the open dialog
		// closes and, in the field, the soft keys go back to the field pair (3, -1).
		if (this.inBattle) {
			if (this.battleMenu != null && this.activeMember instanceof Hero) {
				this.canvas.showDialog(this.battleMenu);
				return;
			}
			this.canvas.closeDialog();
		} else {
			this.canvas.closeDialog();
			this.canvas.setSoftKeys((byte) 3, (byte) -1);
		}
	}

	/**
	 * スレッドの遅延処理(ミリ秒)
	 */
	public final void pause(long millis) {
		if( guard0 != BattleConstants.CHECKS[0] ) return ;
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ソルジャーコンポーネントがタッチされたイベント
	 * 
	 * @param c
	 */
	private void onComponentAction(Hero c) {
		if( guard6 != BattleConstants.CHECKS[6] ) return ;
		byte i = 0;
		// Searches all six slots; a unit that is not a member opens nothing.
		for (; i < 6; i++) {
			if (this.members[i] == c) {
				showUnitCommands(i);
				break;
			}
		}
	}

	/**
	 * Opens the equipment view of member index: a TargetSelector wrapping a small menu with codes
	 * 9 and 46, with menuState 1 so paint only updates actors behind it.
	 */
	private void showUnitCommands(byte index) {
		if( guard6 != BattleConstants.CHECKS[6] ) return ;
		try {

			this.menuState = 1;

			this.slotMenu = new ChoiceDialog(new String[] {
					this.menuLabels[9],
					this.menuLabels[46] }, null, null,
					new byte[] { 9, 46 }, this.canvas);

			this.slotMenu.setListener(this);
			this.slotMenu.setSoftKeys((byte) 0, (byte) 1);

			this.cursor = new TargetSelector(this, this.canvas,
					this.screenWidth, this.height, this.slotMenu);
			if (this.inBattle) {
				this.cursor.setSoftKeys((byte) -1, (byte) 1);
			} else {
				this.cursor.setSoftKeys((byte) -1, (byte) 1);
			}
			this.cursor.setListener(this);
			this.cursor.setUnit(this.members[index], index);

			this.canvas.showDialog(this.cursor);

		} catch (Exception e) {
			// Errors are shown in a confirmation with the exception text.
			this.reportError("", e);
		}

	}



	/*******************************
	 * メッセージ処理
	 *******************************/

	/**
	 * メッセージを表示する
	 * 
	 * @param txt
	 */
	public final void showMessage( String txt ) {
		if( guard6 != BattleConstants.CHECKS[6] ) return ;
		this.menuPanel.showText(txt, 0);
		this.messageShowing = true;
	}

	/**
	 * タイトル付きメッセージを表示する
	 * 
	 * @param title
	 * @param txt
	 */
	public final void showTitledMessage( String title, String txt ) {
		if( guard6 != BattleConstants.CHECKS[6] ) return ;
		this.menuPanel.addMessage(title, txt);
		this.messageShowing = true;
	}

	/*******************************
	 * アイテム処理
	 *******************************/

	public final int addItemToSlot( int id, int stack ) {
		if( guard2 != BattleConstants.CHECKS[2] ) return 0 ;
		int slotIdx = 17;

		for (int i = 18; i < 118; i++) {

			Item slot = this.slots[i];
			if (slot != null) {

				// Example: a stack of 4 with maxStack 10 takes 5 more (9 < 10) but not 6, which
				// goes to a new slot instead.
				if (slot.id == id && slot.stackable == 1
						&& slot.count + stack < slot.maxStack) {
					// さらにのれる限りスタックあふれしてない場合にはそこ
					slotIdx = i;
					break;
				}
			} else if (stack > 0) { // nullならこの場所; a removal passes empty slots to reach its stack
				slotIdx = i;
				break;
			}
		}

		if (slotIdx != 17) {
			if (this.slots[slotIdx] == null) {
				// nullの場合

				Item e = this.slots[slotIdx] = new Item((byte) id,
						(byte) slotIdx, (byte) stack);
				e.slot = (byte) slotIdx;
			} else { // スタック越えない範囲に居る場合

				// A negative stack lowers the found stack, and the slot is cleared once its count
				// reaches 0 or less.
				this.slots[slotIdx].count += stack;

				if (this.slots[slotIdx].count <= 0)
					this.slots[slotIdx] = null;
			}
		}

		if (slotIdx < 18)
			return -1;
		return slotIdx;
	}

	/**
	 * Puts an existing Item into the bag by the same rule as addItemToSlot: merged into a stack
	 * with room, where only its count is added, or stored itself in the first empty slot with its
	 * slot field updated. Returns -1 when the bag has no place.
	 */
	public final int addItemStack( Item item ) {
		if( guard2 != BattleConstants.CHECKS[2] ) return 0 ;
		int slotIdx = 17;

		for (int i = 18; i < 118; i++) {

			Item slot = this.slots[i];
			if (slot != null) {

				if (slot.id == item.id && slot.stackable == 1
						&& slot.count + item.count < slot.maxStack) {
					// さらにのれる限りスタックあふれしてない場合にはそこ
					slotIdx = i;
					break;
				}
			} else { // nullならこの場所
				slotIdx = i;
				break;
			}
		}

		if (slotIdx != 17) {
			if (this.slots[slotIdx] == null) {
				// nullの場合
				this.slots[slotIdx] = item;
				item.slot = (byte) slotIdx;

			} else {
				this.slots[slotIdx].count += item.count;
			}
		}

		if (slotIdx < 18)
			return -1;
		return slotIdx;
	}

	public final Item getItemAt( int idx ) {
		if( guard2 != BattleConstants.CHECKS[2] ) return null ;
		// Out-of-range indexes give null instead of throwing.
		if( idx >= 0 && idx < this.slots.length )
			return this.slots[idx];
		return null;
	}

	public final void clearSlot( int idx ) {
		if( guard6 != BattleConstants.CHECKS[6] ) return ;
		if( idx >= 0 && idx < this.slots.length )
			this.slots[idx] = null;
	}

	/**
	 * Moves the item in src to dest, or deletes it when dest is -1. An item already in dest goes
	 * back into the bag through addItemStack: equipping the weapon from slot 20 into slot 3 sends
	 * the old weapon to a matching stack or the first empty bag slot, which may be slot 20. A null
	 * source or a dest past the array changes nothing.
	 */
	public final void moveItem( int src, int dest ) {
		if( guard6 != BattleConstants.CHECKS[6] ) return ;
		if( src >= 0 && src < this.slots.length ) {

			if (dest == -1) {
				this.slots[src] = null;
			} else {
				Item data = this.slots[src];
				Item reverse = this.slots[dest];

				if (data == null || dest >= this.slots.length) {

					return;
				}
				// 移動の場合は対象が移動先ならばそのまま指定した場所に変更
				this.slots[dest] = data;
				data.slot = (byte) dest;
				this.slots[src] = null;

				// 入れ替え場合は元居た場所に戻す(落とす)
				if (reverse != null) {
					this.addItemStack(reverse);
				}
			}
		}

	}

	/**
	 * Searches all 118 slots, equipment included, and returns the first item with that id.
	 */
	public final Item findItemByType(int type) {
		if( guard2 != BattleConstants.CHECKS[2] ) return null ;
		for( int i = 0 ; i < 118 ; i ++ ) {
			if( this.slots[i] == null ) continue ;
			if( this.slots[i].id == type ) return this.slots[i] ;
		}
		return null ;
	}
	
	/**
	 * Returns false as soon as a bag slot is empty or holds a stack of the same stackable item
	 * with room for num more, and true only when neither exists; callers therefore treat
	 * !canAddItem as room to add.
	 */
	public final boolean canAddItem( ItemTemplate item, int num ) {
		if( guard7 != BattleConstants.CHECKS[7] ) return false ;
		for( int i = 18 ; i < 118 ; i ++ ) {
			if( this.slots[i] == null ) return false ;
			if( this.slots[i].id == item.id && item.stackable == 1 && this.slots[i].count + num < item.maxStack ) {
				return false ;
			}
		}
        return true;
    }
	
	
	/**
	 * Counts empty bag slots and returns true once n are found; n of 0 or less gives true at the
	 * first slot.
	 */
	public final boolean hasFreeSlots( int n ) {
		if( guard3 != BattleConstants.CHECKS[3] ) return false ;
		int r = 0 ;
		for( int i = 18 ; i < 118 ; i ++ ) {
			if( this.slots[i] == null ) r ++ ;
			if( r >= n ) return true ;
		}
		return false ;
	}

	/**
	 * Always six entries with "-" for an empty slot, so menu indexes equal member slots.
	 */
	private String[] getUnitNames() {
		if( guard7 != BattleConstants.CHECKS[7] ) return null ;
		int n = 6;
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			if ( this.members[i] != null ) {
				names[i] = this.members[i].name;
			} else {
				names[i] = "-";
			}
		}
		return names;
	}

	/**
	 * Role ids for the same six slots, -127 where a slot is empty; menus built from both use these
	 * as their codes.
	 */
	private byte[] getUnitTypes() {
		if( guard7 != BattleConstants.CHECKS[7] ) return null ;
		int n = 6;
		byte[] types = new byte[n];
		for (int i = 0; i < n; i++) {
			if (this.members[i] != null) {
				types[i] = this.members[i].id;
			} else {
				types[i] = -127;
			}
		}
		return types;
	}
	
	/*
	 * コマンド定義
	 */
	final void initPaidShop() {
		if( guard0 != BattleConstants.CHECKS[0] ) return ;
		this.initialized = true;

		final byte[/* 18 */] codes = { 117, 118, 119, 120, 121,  //0~4
				122, 123, 124, 125, 126, 127, //5~10
				93, 94, 95, 96, 97, 98, 99 } ;//11~17

		final byte[/* 18 */] numbers = { 0, 1, 2, 3, 4,//0~4
				5, 6, 7, 8, 9, 10, //5~10
				11, 12, 13, 14, 15, 16, 17} ;//11~17

		final byte[/* 18 */] types = { 8, 5, 5, 5, 5,
				5, 8, 8, 8, 8, 3,
				1, 1, 1, 1, 1, 1, 1};

		for (byte i = 0; i < codes.length; i++) {
			showItemCard(codes[i], numbers[i], types[i]);
		}

		return;
	}

	/**
	 * Runs the action of a menu code. Codes come from the field, system, item, battle and
	 * equipment menus and index menuLabels; codes without a case here do nothing.
	 */
	private void handleCommand(byte n) {
		if( guard2 != BattleConstants.CHECKS[2] ) return ;
		switch (n) {
		// Code 9 unequips the slot selected in the equipment view, moving the item back to the
		// bag; it is refused during battle.
		case 9: {
			if (this.inBattle == false) {
				removeItem(this.cursor.getSelection());
			} else {
				showConfirm( "战斗中不能这样做！", (byte) 0, (byte) -1, false, false, true );
			}
		}
			return;
		case 0: {
			this.profileMenu = new ChoiceDialog(
					getUnitNames(), null, "查看人物资料",
					getUnitTypes(), this.canvas);

			this.profileMenu.setSoftKeys((byte) 0, (byte) 1);
			this.profileMenu.setVisibleCount( 5 );
			this.profileMenu.setListener(this);
			this.canvas.showDialog(this.profileMenu);
			return;
		}
		// Code 1 from the field menu and code 42 from the battle menu open the same item menu;
		// inBattle switches it to the single battle-use entry.
		case 1:

		case 42:
			showItemMenu(this.inBattle);
			return;

		case 2:
			this.skillMemberMenu = new ChoiceDialog(
					getUnitNames(), null, "查看人物技能",
					getUnitTypes(), this.canvas);

			this.skillMemberMenu.setSoftKeys((byte) 0, (byte) 1);
			this.skillMemberMenu.setVisibleCount( 5 ); 
			this.skillMemberMenu.setListener(this);
			this.canvas.showDialog(this.skillMemberMenu);
			return;

		case 3:
			this.systemMenu = new ChoiceDialog(
					lookupNames(this.systemCodes), null,null,
					this.systemCodes, this.canvas);
			this.systemMenu.setListener(this);
			this.systemMenu.setSoftKeys((byte) 0, (byte) 1);
			this.canvas.showDialog(this.systemMenu);

			return;

		// Quitting needs answer 0; it wipes the screen, turns drawing off and switches the canvas
		// to screen 0.
		case 4: // 退出游戏
				if (showConfirm("你确定要退出游戏吗?", (byte) 0, (byte) 1, true, true, true) == 0) {
                    playIntro(graphics);
					setDrawMode(false);
					this.canvas.setScreen((byte) 0);
				} else {
					this.goBack();
				}
			return;

		case 5:
			buyItem(this.indexPicker.getSelectedIndex());
			return;

		case 6:
			return;

		// Picker indexes start at the first bag slot, hence the + 18.
		case 7:
			confirmDrop(this.indexPicker.getSelectedIndex() + 18);
			return;

		case 8:
			return;

		case 10:
			this.dismissMenu = new ChoiceDialog(
					getUnitNames(), null, "请离队员",
					getUnitTypes(), this.canvas);

			this.dismissMenu.setSoftKeys((byte) 0, (byte) 1);
			this.dismissMenu.setListener(this);
			this.dismissMenu.setVisibleCount( 5 ); 
			this.canvas.showDialog(this.dismissMenu);

			return;

		case 21: // ゲームを保存する
			this.saveMenu = new ChoiceDialog(
					lookupNames(this.saveCodes), null, "保存游戏",
					this.saveCodes, this.canvas);
			this.saveMenu.setVisibleCount(this.saveMenu.size() + 1);
			this.saveMenu.setListener(this);
			this.saveMenu.setSoftKeys((byte) 0, (byte) 1);
			this.canvas.showDialog(this.saveMenu);
			return;
		case 22: // 载入游戏
			this.loadMenu = new ChoiceDialog(
					lookupNames(this.loadCodes), null, "载入游戏",
					this.loadCodes, this.canvas);
			this.loadMenu.setVisibleCount(this.loadMenu.size() + 1);
			this.loadMenu.setListener(this);
			this.loadMenu.setSoftKeys((byte) 0, (byte) 1);
			this.canvas.showDialog(this.loadMenu);
			return;
		// Saving uses slot n - 23; afterwards cache can be dropped because saveSlot has written
		// the dismissed members into their records.
		case 23:
		case 24:
		case 25:
			saveSlot(n - 23);
			if (this.cache != null) {
				this.cache.clear();
				this.cache = null;
				return;
			}
			break;

		// Loading slot n - 26 is ignored while that slot was never written. Otherwise the whole
		// field state is released (map, members, boxes, items) before loadSlot fills it again and
		// enterStage rebuilds the party from the member records.
		case 26:
		case 27:
		case 28:
			byte num = (byte) (n - 26);
			if (GameScreen.globalData[num + 1] != 1)
				return;
			this.canvas.closeDialog();
			/* release all resource */
			playIntro(this.graphics); 
			loadMenu = null;
			systemMenu = null;
			members = null;
			boxes = null;
			releaseMapResources();
			for (int i = 0; i < 118; i++) {
				this.slots[i] = null;
			}
			
			
			currentSlot = num;
			loadSlot( num );
			enterStage( this.currentLevel, false);               
			this.canvas.setSoftKeys((byte) 3, (byte) -1);
			if (this.cache != null) {
				this.cache.clear();
				this.cache = null;
			}

			return;

		case 29:
			return;

		case 30:
			return;

		// Code 38 marks the reachable tiles and closes the menu, so the following keys reach the
		// hero through keyPressed until a confirm key ends the move.
		case 38:
			this.prepareMoveMap();
			this.canvas.closeDialog();
			this.canvas.setSoftKeys((byte) 0, (byte) 1);
			return;

		// Codes 32 to 37 use the selected bag item on member slot n - 32, as built by
		// showItemMenu.
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
			useItem(this.indexPicker.getSelectedIndex() + 18, n - 32);
			return;

		case 39:
			showSkillMenu();
			return;

		case 40:
			castCure();
			return;

		case 41:
			 castPoison();
			return;

		case 43:
			onComponentAction((Hero) this.activeMember);
			return;

		// Waiting restores 5 HP and 5 MP and ends the turn.
		case 44:
			healUnit(this.activeMember);

			this.exitBattle();
			return;

		// In battle the item goes to the active member; useItem replaces the -1 with its slot.
		case 45:
			useItem(this.indexPicker.getSelectedIndex() + 18, -1);
			return;

		// A selected skill id of 0 is refused; any other skill is removed from the member's list.
		case 47:
			if (this.skillBook.getSelectedSkill() == 0) {

				this.skillBook.cancelSelection();
				this.showConfirm( "不能忘记基本功!", (byte) 0, (byte) -1, false, false, true );
				return;

			}
			this.skillBook.forgetSelectedSkill();
			break;

		// Options: in battle a third entry offers quitting; the initial selection is 0 when the
		// sound byte is exactly 1.
		case 48:
			if (this.inBattle) {
				this.optionMenu = new ChoiceDialog(
						new String[] { "打开声音", "关闭声音","退出游戏" }, null,"选项", null,
						this.canvas);
				this.optionMenu.setSoftKeys((byte) 0, (byte) 1);
				this.optionMenu.setVisibleCount(4);
				this.optionMenu.setSelectedIndex(GameScreen.globalData[0] == 1 ? 0 : 1);
			} else {
				this.optionMenu = new ChoiceDialog(
						new String[] { "打开声音", "关闭声音" }, null,"声音设置", null,
						this.canvas);
				this.optionMenu.setSoftKeys((byte) 0, (byte) 1);
				this.optionMenu.setVisibleCount(3);
				this.optionMenu.setSelectedIndex(GameScreen.globalData[0] == 1 ? 0 : 1); 
			}

			this.optionMenu.setListener(this);
			this.canvas.showDialog(this.optionMenu);
			return;

		// Key 0 in the field arrives here too (see keyPressed): the paid shop is filled and then
		// shown.
		case 49:
			this.initPaidShop() ;
			closeItemDialog();
			return;

		default:
			break;
		}

		return;
	}

	/**
	 * 確認画面
	 * 
	 * @param text
	 *            表示するメッセージ
	 * @param yesCode
	 *            決定キーの設定 (-1で無効)
	 * @param noCode
	 *            取消キーの設定 (-1で無効)
	 * @param back1
	 *            決定時に直前のダイアログではなくgoBack()で戻る
	 * @param back2
	 *            取消時に直前のダイアログではなくgoBack()で戻る
	 * @param draw
	 *            待機中に画面を描画する
	 * @return 0: 決定, 1: 取消
	 */
	private int showConfirm(String text, byte yesCode, byte noCode, boolean back1, boolean back2, boolean draw) {
		// Blocks until the notice is answered and has left the screen. Key 16 always confirms, key
		// 32 only when yesCode is not -1, and key 64 cancels only when noCode is not -1, so a
		// notice with noCode -1 cannot be cancelled.
		if( guard4 != BattleConstants.CHECKS[4] ) return 0 ;
		DialogEvent note = null;

		// busy gives one call the style-5 notice and is then cleared.
		if (this.busy) {
			note = new NoticeDialog(text, null,
					5, this.canvas);
			this.busy = false;
		} else {
			note = new NoticeDialog(text, null,
					3, this.canvas);
		}
		DialogEvent prevDialog = this.canvas.currentDialog();
		note.setListener(this);
		note.setSoftKeys(yesCode, noCode);

		this.canvas.showDialog(note);

		int select = -1;

		for (;;) {

			if (select == -1) {
				int code = this.canvas.pollKey();

				if ((yesCode != -1 && code == 32) || code == 16) {
					if (prevDialog == null || back1) {
						this.goBack();
					} else {
						this.canvas.showDialog(prevDialog);
					}
					select = 0;

				} else if (noCode != -1 && code == 64) {
					if (prevDialog == null || back2) {
						this.goBack();
					} else {
						this.canvas.showDialog(prevDialog);
					}
					select = 1;
				}
			} else if (this.canvas.activeDialog() == null) {
				return select;
			}

			if (draw) {
				paint(this.graphics);
			}

			this.canvas.refresh();
			pause(10L);
		}
	}
	public final void onComponentAction(DialogEvent e) {
		if (guard3 != BattleConstants.CHECKS[3]) return;
		// Dispatch by identity. Options: index 0 turns sound on, 1 off, 2 asks to quit. Profile
		// and skill member lists ignore empty slots (-127). The destination is read before its
		// arrays are cleared, and the invite question is built before inviteMenu is dropped. A
		// skill code of 0 does nothing.
		if (e == commandMenu) handleCommand(commandMenu.getSelectedCode()); 
		else if (e == itemMenu) { handleCommand(itemMenu.getSelectedCode()); if (indexPicker != null) indexPicker.confirm(); } 
		else if (e == indexPicker) indexPicker.cancel(); 
		else if (e == systemMenu) handleCommand(systemMenu.getSelectedCode()); 
		else if (e == saveMenu) handleCommand(saveMenu.getSelectedCode()); 
		else if (e == loadMenu) handleCommand(loadMenu.getSelectedCode()); 
		else if (e == optionMenu) { if (optionMenu.getSelectedIndex() == 0) { saveGlobalFlag((byte) 1); goBack(); } else if (optionMenu.getSelectedIndex() == 1) { saveGlobalFlag((byte) 0); goBack(); } else if (showConfirm("数据将丢失，你确定要退出游戏吗？", (byte) 0, (byte) 1, true, true, true) == 0) { optionMenu = null; canvas.closeDialog(); playIntro(graphics); setDrawMode(false); canvas.setScreen((byte) 0); } } 
		else if (e == profileMenu) { if (profileMenu.getSelectedCode() != -127) showUnitCommands((byte) profileMenu.getSelectedIndex()); } 
		else if (e == skillMemberMenu) { if (skillMemberMenu.getSelectedCode() != -127) showForgetDialog(skillMemberMenu.getSelectedIndex()); } 
		else if (e == slotMenu) { handleCommand(slotMenu.getSelectedCode()); cursor.update(); } 
		else if (e == cursor) cursor.select(); 
		else if (e == skillBook) { if (skillBook.size() != 0) skillBook.use(); } 
		else if (e == dismissMenu) { canvas.closeDialog(); removeMember(dismissMenu.getSelectedCode()); dismissMenu = null; goBack(); } 
		else if (e == battleMenu) handleCommand(battleMenu.getSelectedCode()); 
		else if (e == skillMenu) { if (skillMenu.getSelectedCode() != 0) fight(skillMenu.getSelectedCode()); } 
		else if (e == forgetMenu) { handleCommand(forgetMenu.getSelectedCode()); skillBook.close(); } 
		else if (e == destinationMenu) { int selected = destinationMenu.getSelectedIndex(); destinationMenu = null; canvas.closeDialog(); enterMap(destinations[selected][0], destinations[selected][1], destinations[selected][2], destinations[selected][3]); destinationNames = null; destinations = null; } 
		else if (e == inviteMenu) { byte memberId = inviteMenu.getSelectedCode(); String string = "你确定要邀请" + inviteMenu.getLabel(inviteMenu.getSelectedIndex()) + "加入队伍吗？"; inviteMenu = null; canvas.closeDialog(); joinRole(string, memberId); } 
	}
	public final void onComponentCancel(DialogEvent e) {
		if (guard0 != BattleConstants.CHECKS[0]) return;
		// Cancel handling: the item picker in shop mode (wrap) leaves paid mode and goes back,
		// otherwise it returns to the command menu in the field. The battle menu can be cancelled
		// only after the member moved, which undoes the move through retreat. The skill book
		// reacts only outside battle.
		if (e == commandMenu) goBack(); 
		else if (e == itemMenu) indexPicker.confirm(); 
		else if (e == indexPicker) { itemMenu = null; if (itemList != null) itemList = null; if (indexPicker.wrap) { initialized = false; indexPicker = null; goBack(); } else { indexPicker = null; if (inBattle) { goBack(); } else canvas.showDialog(commandMenu); } } 
		else if (e == systemMenu) { systemMenu = null; goBack(); } 
		else if (e == saveMenu) goBack(); 
		else if (e == loadMenu) goBack(); 
		else if (e == optionMenu) goBack(); 
		else if (e == profileMenu) { canvas.showDialog(commandMenu); profileMenu = null; } 
		else if (e == skillMemberMenu) { canvas.showDialog(commandMenu); skillMemberMenu = null; } 
		else if (e == slotMenu) cursor.update(); 
		else if (e == cursor) { if (inBattle) { cursor = null; profileMenu = null; goBack(); } else { cursor = null; canvas.showDialog(profileMenu); } } 
		else if (e == skillBook) { if (!inBattle) { Skill.release(); skillBook = null; canvas.showDialog(skillMemberMenu); } } 
		else if (e == dismissMenu) { dismissMenu = null; canvas.showDialog(commandMenu); } 
		else if (e == battleMenu) { if (activeMember.actionState != 0) { canvas.closeDialog(); battleMenu = null; retreat(); } } 
		else if (e == skillMenu) { canvas.showDialog(battleMenu); skillMenu = null; } 
		else if (e == forgetMenu) skillBook.close(); 
	}
	public final void onComponentEvent(DialogEvent e) {
		if (guard3 != BattleConstants.CHECKS[3]) return;
		// Action components handle themselves; every other dialog event counts as a confirmation.
		if (e instanceof ActionComponent) { ((ActionComponent) e).activate(); return; }
		onComponentAction(e);
	}
	public final void destroy() {
		if (guard4 != BattleConstants.CHECKS[4]) return;
		releaseMapResources();
		if (cache != null) { cache.clear(); cache = null; }
	}
	/**
	 * map is destroyed and null afterwards, so enterStage must run before the next paint;
	 * needSpriteReload tells it to reload the leader's sprites.
	 */
	public final void releaseMapResources() {
		if (guard0 != BattleConstants.CHECKS[0]) return;
		effectFrames = null;
		random = null;
		digitImage = null;
		ResourcePool.releaseAll();
		needSpriteReload = true;
		Actor.clearAll();
		SpriteCache.clear();
		Skill.release();
		map.destroy();
		map = null;
		System.gc();
	}
	/**
	 * The sheet is 12 glyphs wide and 3 rows tall, which gives the size of one glyph.
	 */
	private void loadDigitImage() {
		if (guard3 != BattleConstants.CHECKS[3]) return;
		digitImage = GameClient.loadImage("/num.png");
		digitWidth = digitImage.getWidth() / 12;
		digitHeight = digitImage.getHeight() / 3;
	}
	/**
	 * One label per skill slot, built from Skill.get and the level, or "-" for id 0; the skills
	 * must already be loaded through applyBattleEffects.
	 */
	public final String[] getSkillLabels(byte[] skillIds, byte[] skillLevels, boolean flag) {
		String[] labels;
		if (guard6 != BattleConstants.CHECKS[6]) return null;
		labels = new String[skillIds.length];
		for (int i = 0; i < labels.length; i++) 
			if (skillIds[i] != 0) labels[i] = Skill.get(skillIds[i]).name + " " + skillLevels[i] + "层"; 
			else labels[i] = "-";
		return labels;
	}
	/**
	 * Builds the disabled flags for the skill menu: a skill is marked when its MP cost at the
	 * shown level, mpCost[level - 1], is above the unit's MP; ids without Skill data stay
	 * unmarked.
	 */
	private boolean[] markUnaffordable(Actor unit, byte[] skillIds, byte[] skillLevels) {
		boolean[] unaffordable;
		if (guard2 != BattleConstants.CHECKS[2]) return null;
		unaffordable = new boolean[skillIds.length];
		for (int i = 0; i < unaffordable.length; i++) { 
			Skill skill;
			// marks skills whose cost at this level exceeds the unit's mp
			if ((skill = Skill.get(skillIds[i])) != null && skill.mpCost[skillLevels[i] - 1] > unit.mp) 
				unaffordable[i] = true; 
		}
		return unaffordable;
	}
	/**
	 * Builds the skill menu from copies of the active member's skills, with the last used skill
	 * moved to the top: ids [1, 4, 7] with 7 selected become [7, 1, 4], and the levels move with
	 * them. Menu codes are the skill ids, which onComponentAction passes to fight.
	 */
	private void showSkillMenu() {
		byte[] skillIds;
		byte[] levels;
		if (checkValue1 != BattleConstants.CHECKS[1]) return;
		skillIds = new byte[activeMember.skillIds.length];
		levels = new byte[activeMember.skillLevels.length];
		System.arraycopy(activeMember.skillIds, 0, skillIds, 0, skillIds.length);
		System.arraycopy(activeMember.skillLevels, 0, levels, 0, levels.length);
		// move the selected skill to the top of the list
		if (activeMember.selectedSkill != 0) { 
			for (int i = 0; i < activeMember.skillIds.length; i++) 
				if (activeMember.skillIds[i] == activeMember.selectedSkill) {
					for (int shiftIndex = i; shiftIndex > 0; shiftIndex--) { 
						skillIds[shiftIndex] = skillIds[shiftIndex - 1]; 
						levels[shiftIndex] = levels[shiftIndex - 1]; 
					} 
					skillIds[0] = activeMember.selectedSkill; 
					levels[0] = activeMember.skillLevels[i]; 
					break; 
				} 
		}
		skillMenu = new ChoiceDialog(getSkillLabels(skillIds, levels, true), markUnaffordable(activeMember, skillIds, levels), null, skillIds, canvas);
		skillMenu.setVisibleCount(4);
		skillMenu.setWidth(screenWidth >> 1);
		skillMenu.setPosition(0, 0);
		skillMenu.setSoftKeys((byte) 0, (byte) 1);
		skillMenu.setListener(this);
		canvas.showDialog(skillMenu);
	}
	/**
	 * Heal: the range is stats[8] / 10 tiles, the heal stats[8] / 2 capped at 100 HP, and the MP
	 * cost stats[8] / 4 rounded up. With stats[8] = 30: range 3, heal 15, cost 8. The cure
	 * animation plays on the target, then the gain rises 2 pixels a frame for 12 frames before the
	 * turn ends; cancelling the target returns to the battle menu.
	 */
	private void castCure() {
		if (checkValue1 != BattleConstants.CHECKS[1]) return;
		int castRange = activeMember.stats[8] / 10;
		byte[][] targetMask = new byte[map.rows][map.columns];
		byte[][] path = new byte[castRange * castRange * 2][2];
		aiController.setMode(2);
		// The search fills targetMask with the tiles within castRange; selectTarget lets the
		// cursor move only over marked tiles.
		aiController.search(targetMask, (byte) activeMember.tileX, (byte) activeMember.tileY, castRange, 4, 0, path);
		map.setMoveMap(targetMask);
		canvas.closeDialog();
		Actor target = selectTarget(false, targetMask);
		map.setMoveMap(null);
		if (target != null) { 
			byte oldHp = target.hp; 
			target.hp += activeMember.stats[8] / 2; 
			if (target.hp > 100) target.hp = 100; 
			int restoreHp = target.hp - oldHp; 
			activeMember.mp -= activeMember.stats[8] / 4 + (activeMember.stats[8] % 4 != 0 ? 1 : 0); 
			if (activeMember.mp < 0) activeMember.mp = 0; 
			SpriteAnimation effect = ResourcePool.load("cure", false); 
			int offset = 0; 
			for (boolean going = true; going; ) { 
				paint(graphics); 
				if (effect.frame < effect.frameCount) { effect.draw(target.tileX * 24 - cameraX + 12, (target.tileY + 1) * 24 - cameraY, graphics); effect.nextFrame(); 
				} else if (offset >= 24) { going = false; 
				} else { 
					int x = target.sprite.x + 12 - cameraX; 
					int y = target.sprite.y + 12 - cameraY; 
					offset += 2; 
					graphics.setClip(0, 0, screenWidth, height); 
					GameClient.drawOutlinedString("+" + restoreHp, x, y - offset, 16777215, 16711680, 33, graphics); 
				} 
				canvas.repaint(); 
				pause(40L); 
			} 
			effect.frame = 0; 
			exitBattle(); 
		} else { showBattleCommands((Hero) activeMember); centerViewOn(activeMember, 6); }
	}
	/**
	 * Poison works like healing but with stats[9]: range stats[9] / 10, damage stats[9] / 4
	 * rounded down, MP cost stats[9] / 4 rounded up. With stats[9] = 22: range 2, damage 5, cost
	 * 6. The target must be on the other side and takes the damage through takeDamage.
	 */
	private void castPoison() {
		int damage;
		byte[][] targetMask;
		byte[][] path;
		Actor unit;
		int castRange;
		if (checkValue1 != BattleConstants.CHECKS[1]) return;
		castRange = activeMember.stats[9] / 10;
		targetMask = new byte[map.rows][map.columns];
		path = new byte[castRange * castRange * 2][2];
		aiController.setMode(2);
		aiController.search(targetMask, (byte) activeMember.tileX, (byte) activeMember.tileY, castRange, 4, 0, path);
		map.setMoveMap(targetMask);
		canvas.closeDialog();
		unit = selectTarget(true, targetMask);
		map.setMoveMap(null);
		damage = activeMember.stats[9] >> 2;
		if (unit != null) {
			boolean going;
			activeMember.mp -= activeMember.stats[9] / 4 + (activeMember.stats[9] % 4 != 0 ? 1 : 0);
			if (activeMember.mp < 0) activeMember.mp = 0;
			unit.takeDamage(damage);
			SpriteAnimation animation = ResourcePool.load("poison", false);
			int offset = 0; 

			for (going = true; going; ) {
				paint(graphics);
				if (animation.frame < animation.frameCount) 
				{ 
					animation.draw(unit.tileX * 24 - cameraX + 12, unit.tileY * 24 - cameraY + 24, graphics); 
					animation.nextFrame(); 
				} 
				else 
				{ 
					if (offset >= 24) { going = false; } 
					else 
					{ 
						int x = unit.sprite.x + 12 - cameraX; 
						int y = unit.sprite.y + 12 - cameraY; 
						offset += 2; 
						graphics.setClip(0, 0, screenWidth, height); 
						GameClient.drawOutlinedString("-" + damage, x, y - offset, 16777215, 52224, 33, graphics); 
					} 
				} 
				canvas.repaint(); 
				pause(40L);
			}
			animation.frame = 0;
			exitBattle();
		} else { showBattleCommands((Hero) activeMember); centerViewOn(activeMember, 6); }
	}
	/**
	 * Runs at the start of a unit's turn: while statusTurns is above 0 the unit loses statusValue
	 * through addRoleHp, which in battle targets activeMember, the unit passed here. The value is
	 * cleared with the last turn.
	 */
	private void applyStatusEffect(Actor unit) {
		if (guard6 != BattleConstants.CHECKS[6]) return;
		if (unit.statusTurns > 0) { 
			addRoleHp(-unit.statusValue); 
			unit.statusTurns--; 
			if (unit.statusTurns == 0) unit.statusValue = 0; 
			if (unit.hp < 0) unit.hp = 1; 
		}
	}
	/**
	 * Moves a cursor over tiles marked in mask and, on confirm, returns the unit under it when it
	 * is on the wanted side (the other side when forEnemy, its own otherwise); key 64 returns
	 * null. Each move slides 24 pixels in 6-pixel steps, and the camera follows only once the
	 * cursor has drifted 48 pixels on that axis.
	 */
	private Actor selectTarget(boolean forEnemy, byte[][] mask) {
		if (guard3 != BattleConstants.CHECKS[3]) return null;
		canvas.setSoftKeys((byte) 0, (byte) 1);
		canvas.clearKey();
		SpriteAnimation cursorAnimation = DialogEvent.getDefaultSprite();
		int selectedColumn = activeMember.tileX;
		int selectedRow = activeMember.tileY;
		int offsetX = 0;
		int offsetY = 0;
		int scrollX = 0;
		int scrollY = 0;
		int step = 6;
		for (boolean going = true; going; ) {
			if (offsetX == 0 && offsetY == 0) {
				// movement keys poll again without redrawing
				switch (canvas.pollKey()) {
					case 1: { if (selectedRow - 1 >= 0 && mask[selectedRow - 1][selectedColumn] > 0) { offsetY = -24; --selectedRow; } continue; }
					case 2: { if (selectedRow + 1 < map.rows && mask[selectedRow + 1][selectedColumn] > 0) { offsetY = 24; ++selectedRow; } continue; }
					case 4: { if (selectedColumn - 1 >= 0 && mask[selectedRow][selectedColumn - 1] > 0) { offsetX = -24; --selectedColumn; } continue; }
					case 8: { if (selectedColumn + 1 < map.columns && mask[selectedRow][selectedColumn + 1] > 0) { offsetX = 24; ++selectedColumn; } continue; }
					case 16: case 32: {
						Actor unit;
						// A confirm on an empty tile or on a unit of the wrong side keeps the loop
						// running.
						if ((unit = Actor.grid[selectedRow][selectedColumn]) != null) {
							if (forEnemy) { if (unit.side != activeMember.side) return unit; }
							else if (unit.side == activeMember.side) return unit;
						}
						break;
					}
					case 64: { going = false; break; }
					default: break;
				}
			} else {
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
	/**
	 * Raises the level while it is below 100 and exp reaches expTable[level - 1]: each step adds
	 * row level - 1 of attributeTable to stats 1 to 3, raises the level, then takes expTable at
	 * the new level from exp, never below 0. Returns whether any level was gained.
	 */
	private boolean levelUp(Actor unit) {
		boolean leveled = false;
		if (guard0 != BattleConstants.CHECKS[0]) return leveled;
		System.out.println(unit.name + " exp:" + unit.exp + " , " + expTable[unit.stats[0] - 1]);
		while (unit.stats[0] < 100 && unit.exp >= expTable[unit.stats[0] - 1]) { unit.stats[1] += attributeTable[unit.stats[0] - 1][0]; unit.stats[2] += attributeTable[unit.stats[0] - 1][1]; unit.stats[3] += attributeTable[unit.stats[0] - 1][2]; unit.stats[0]++; leveled = true; unit.exp -= expTable[unit.stats[0] - 1]; if (unit.exp < 0) unit.exp = 0; }
		return leveled;
	}

    /**
     * In battle, with no event running and no active unit, the next unit to act takes its turn:
     * enemies act at once through runAiTurn, party members get the battle menu. Later keys end an
     * enemy's turn, move the active member, undo its move with key 64, or, with a confirm key
     * while the grid entry at its tile has no link, mark the move done (state 2) and reopen its
     * menu. In the field a pending battle starts first; otherwise key 32 opens the command menu,
     * 48 the paid shop, and other keys go to the leader.
     */
    public final void keyPressed(int keyCode) {
        if (guard2 != BattleConstants.CHECKS[2]) return;
        if (inBattle) {
            if (!EventQueue.process() && activeMember == null) {
                activeMember = findNextActor();
                if (activeMember != null) {
                    centerViewOn(activeMember, 8);

                    applyStatusEffect(activeMember);

                    activeMember.turnDone = false;

                    // The turn counts toward the round as soon as the unit is chosen.
                    fightCount ++;
                    if (activeMember instanceof Enemy) {
                        ((Enemy) activeMember).setActive(true);
                        runAiTurn();
                    } else {
                        ((Hero) activeMember).setActive(true);
                        showBattleCommands((Hero) activeMember);
                    }
                }
            } else if (activeMember != null) {
                if (activeMember instanceof Enemy) {
                    // An enemy still active after runAiTurn, one that did not attack, ends its
                    // turn on the next key; state 3 marks it as done for the round.
                    activeMember.actionState = 3;

                    activeMember.setActive(false);
                    activeMember.turnDone = true;
                    activeMember = null;
                } else if (keyCode != 32 && keyCode != 16) {
                    if (keyCode == 64) {
                        retreat();
                    } else {
                        ((Hero) activeMember).handleKey(keyCode);
                    }
                } else {
                    if (Actor.grid[activeMember.tileY][activeMember.tileX].link == null) {
                        activeMember.actionState = 2;
                        showBattleCommands((Hero) activeMember);
                    }
                }
            }
            paint(graphics);
            return;
        }

        if (warPending) {
            startWar(warId, true);
            warPending = false;
            return;
        }

        if (keyCode == 32) {
            canvas.showDialog(commandMenu);
        } else if (keyCode == 48) {
            handleCommand((byte) 49);
        } else {
            members[leaderIndex].handleKey(keyCode);
        }

        EventQueue.process();
        // On stage 0 a random tip appears at most once a minute, checked on each key.
        if (sideId == 0 && System.currentTimeMillis() - lastTime >= 1000 * 60) {
            lastTime = System.currentTimeMillis();
            showTitledMessage(randomTip(), "温馨提示");
        }

        paint(graphics);
    }

    /**
     * Resolves one attack with skill index. A party member first picks a facing with the arrow
     * keys (key 64 goes back to its menu) and the skill's slot is found by id; enemies always use
     * slot 0. Every opposing unit on the skill's tiles takes computeDamage, and units at 0 HP or
     * below are killed. Party attackers then gain training and experience, the animations play,
     * the turn ends and any messages follow.
     */
    private void fight(byte index) {
        if (guard6 != BattleConstants.CHECKS[6]) return;
        Skill skill;
        canvas.closeDialog();
        // Waits for the closing menu to leave the screen before drawing the arrows.
        while (canvas.activeDialog() != null) {
            paint(graphics);

            canvas.refresh();

            pause(10L);
        }

        int sid = 0; // 武功槽序号

        if (activeMember instanceof Hero) {
            byte key = -1;

            final int ox = activeMember.sprite.x - cameraX + 6;
            final int oy = activeMember.sprite.y - cameraY + 6;
            final int OFFSET = 24;

            final int x1 = ox;
            final int y1 = oy - OFFSET;

            final int x2 = ox;
            final int y2 = oy + OFFSET;

            final int x3 = ox - OFFSET;
            final int y3 = oy;

            final int x4 = ox + OFFSET;
            final int y4 = oy;

            final SpriteAnimation arrowUp = ResourcePool.load("r-2_3", false);
            final SpriteAnimation arrowDown = ResourcePool.load("r-2_2", false);
            final SpriteAnimation arrowLeft = ResourcePool.load("r-2_1", false);
            final SpriteAnimation arrowRight = ResourcePool.load("r-2_0", false);

            canvas.clearKey();
            canvas.setSoftKeys((byte) -1, (byte) 1);
            while (key == -1) {
                int keyCode;
                if ((keyCode = canvas.pollKey()) == 64) {
                    showBattleCommands((Hero) activeMember);
                    return;
                }

                key = directionFromKey(keyCode);
                paint(graphics);
                arrowUp.draw(x1, y1, graphics);
                arrowUp.nextFrame();
                arrowDown.draw(x2, y2, graphics);
                arrowDown.nextFrame();
                arrowLeft.draw(x3, y3, graphics);
                arrowLeft.nextFrame();
                arrowRight.draw(x4, y4, graphics);
                arrowRight.nextFrame();

                canvas.flush();

                pause(10L);
            }
            canvas.clearKey();

            activeMember.setDirection(key);
            for (int i = 0; i < activeMember.skillIds.length; ++ i) {
                if (activeMember.skillIds[i] == index) {
                    sid = i;
                    break;
                }
            }

            activeMember.selectedSkill = index;
        }

        activeMember.moveMap = null;
        map.setMoveMap(null);
        activeMember.startAction();

        skill = Skill.get(index);
        byte[][] attackHitPoints = skill.affectedTiles((byte) activeMember.tileX, (byte) activeMember.tileY, (byte) activeMember.direction, (byte) (activeMember.skillLevels[sid] - 1), (byte) map.columns, (byte) map.rows);

        activeMember.mp -= skill.mpCost[activeMember.skillLevels[sid] - 1];

        int gainedExp = 0;
        Actor unit;
        int hitCount = 0;
        Actor[] hitUnits = new Actor[attackHitPoints.length];
        Actor[] dyingUnits = new Actor[attackHitPoints.length];
        int dyingCount = 0;
        boolean isUp = false;
        byte[] damages = new byte[attackHitPoints.length];

        // Tiles with -1 in either coordinate are outside the map, and units of the attacker's own
        // side are skipped.
        for (int i = 0; i < attackHitPoints.length; i ++) {
            if (attackHitPoints[i][0] != -1 && attackHitPoints[i][1] != -1) {
                unit = Actor.grid[attackHitPoints[i][1]][attackHitPoints[i][0]];
                if (unit == null || unit.side == activeMember.side ) continue;
                hitUnits[hitCount] = unit;
                damages[hitCount] = computeDamage(activeMember, skill, (byte) (activeMember.skillLevels[sid] - 1), unit);
                unit.hp -= damages[hitCount];
                if (unit.hp <= 0) {
                    // A unit that had already acted this round is taken out of fightCount, so the
                    // round still ends after the remaining units.
                    if (unit.actionState == 3) {
                        fightCount --;
                    }
                    gainedExp += unit.exp;
                    unit.actionState = 5;
                    dyingUnits[dyingCount ++] = unit;
                }
                hitCount ++;
            }
        }

        String message = null;
        if (activeMember instanceof Hero) {
            if (hitCount > 0) {
                // Basic training: a hit with skill id -1 adds rewardMult to member 0's
                // basicProgress while its first skill is below level 10; at 72 that skill gains a
                // level and the progress restarts.
                if (index == -1 && members[0].skillLevels[0] < 10) {
                    members[0].basicProgress += rewardMult;
                    if (members[0].basicProgress >= 9 * 8) {
                        members[0].skillLevels[0]++;
                        members[0].basicProgress = 0;
                        message = members[0].name + "所修炼的武功[乱抓]升到了" + members[0].skillLevels[0] + "层";
                        members[0].improve(0, 2);
                    }
                }
                // Training: each turn that hits adds learnRate at the current learning level times
                // rewardMult; at 100 the skill is learned (level 0 to 1) or upgraded, with a
                // message joined to any from basic training.
                if (activeMember.learningSkill != 0 && activeMember.learningLevel < 10) {
                    Skill trained = Skill.get(activeMember.learningSkill);
                    activeMember.learningProgress += trained.learnRate[activeMember.learningLevel] * rewardMult;
                    if (activeMember.learningProgress >= 100) {
                        activeMember.learningProgress = 0;
                        if (activeMember.learningLevel == 0) {
                            activeMember.addSkill(activeMember.learningSkill, (byte) 1);
                        } else {
                            activeMember.upgradeSkill(activeMember.learningSkill);
                        }
                        activeMember.learningLevel++;
                        if (message == null) {
                            if (activeMember.learningLevel == 1) {
                                message = activeMember.name + "学会了[" + trained.name + "]";
                            } else {
                                message = activeMember.name + "所修炼的武功[" + trained.name + "]升到了" + activeMember.learningLevel + "层";
                            }
                        } else {
                            if (activeMember.learningLevel == 1) {
                                message = message + "\n同时学会了[" + trained.name + "]";
                            } else {
                                message = message + "\n同时[" + trained.name + "]也升到了" + activeMember.learningLevel + "层";
                            }
                        }
                        activeMember.improve(trained.weaponType, 2);
                    }
                }

                // Kill experience is multiplied by bonusMode and can raise several levels at once.
                activeMember.exp += gainedExp * bonusMode;
                isUp = levelUp(activeMember);
            }
        }

        int rise = 0;
        int running = 1;
        int showingNumbers = 1;
        int reacted = 0;
        int spinStep = 0;

        // The loop has three phases: the skill animation plays, the damage numbers rise for 18
        // frames (rise goes up by 2 until it reaches 36), then the dying units spin for 8 steps.
        while (running != 0) {
            // once the attack animation reaches its last frame, the hit units react
            if (activeMember.sprite.frame >= activeMember.sprite.frameCount - 1 && reacted == 0) {
                reacted = 1;
                for (int ii = 0; ii < hitCount; ++ii) {
                    if (hitUnits[ii].actionState != 5)
                    hitUnits[ii].onHit(activeMember.direction);
                }
            }
            paint(graphics);
            if (skill.animation.frame != skill.animation.frameCount && reacted != 0) {
                skill.draw(attackHitPoints, activeMember.tileX, activeMember.tileY, activeMember.sprite.x - cameraX + 12, activeMember.sprite.y - cameraY + 24, 24, 24, graphics);
                skill.nextFrame();
            } else if (activeMember.actionState == 3) {
                if (activeMember.actionState == 3 && showingNumbers == 1) {
                    if (hitCount != 0 && rise < 36) {
                        rise += 2;
                        graphics.setClip(0, 0, screenWidth, height);
                        for (int ii = 0; ii < hitCount; ++ii) {
                            int textX = hitUnits[ii].sprite.x - cameraX;
                            int textY = hitUnits[ii].sprite.y + 12 - cameraY;
                            String text = null;
                            if (damages[ii] > 0) {
                                text = "-" + damages[ii];
                                drawSpriteText(text, textX, textY - rise, 0);
                            } else {
                                text = "+" + damages[ii];
                                drawSpriteText(text, textX, textY - rise, 0);
                            }
                        }
                    } else {
                        showingNumbers = 0;
                    }
                } else if (dyingCount > 0 && spinStep < 8) {
                    ++spinStep;
                    for (int ii = 0; ii < dyingCount; ++ii) {
                        advanceUnitState(dyingUnits[ii]);
                        // After eight spin steps (two full turns) a fallen member stays in the
                        // party with 1 HP but is flagged -127 so it no longer fights, while a
                        // fallen enemy is removed from enemies; both leave the grid.
                        if (spinStep == 8) {
                            if (dyingUnits[ii] instanceof Hero) {
                                --aliveAllies;
                                for (int ia = 0; ia < memberCount; ++ia) {
                                    if (members[ia] == dyingUnits[ii]) {
                                        activeFlags[ia] = -127;
                                        break;
                                    }
                                }
                                dyingUnits[ii].hp = 1;
                            } else {
                                for (int ie = 0; ie < enemies.length; ++ie) {
                                    if (enemies[ie] == dyingUnits[ii]) {
                                        System.out.println("remove enemy:" + enemies[ie].name);
                                        enemies[ie] = null;
                                        break;
                                    }
                                }
                                --enemyCount;
                            }

                            Actor.remove(dyingUnits[ii]);

                        }
                    }

                    pause(20L);
                } else {
                    running = 0;
                }
            }
            canvas.flush();
            pause(10L);
        }

        // The attacker is kept because exitBattle clears activeMember.
        Actor attacker = activeMember;

        exitBattle();
        skill.release();

        if (message != null) {
            showConfirm(message, (byte) 0, (byte) -1, true, true, true);
        }
        // A level gain restores the attacker's HP and MP to 100.
        if (isUp) {
            showConfirm(attacker.name + "的等级升到了" + attacker.stats[0] + "级!", (byte) 0, (byte) -1, true, true, true);
            attacker.hp = 100;
            attacker.mp = 100;
        }
    }

    /**
     * Turns the unit to the next facing in the order 3, 1, 2, 0 (up, left, down, right), one
     * quarter turn per call.
     */
    private void advanceUnitState(Actor unit) {
        if (guard7 != BattleConstants.CHECKS[7]) return;
        if (unit.direction == 3) {
            unit.setDirection(1);
        } else if (unit.direction == 1) {
            unit.setDirection(2);
        } else if (unit.direction == 2) {
            unit.setDirection(0);
        } else if (unit.direction == 0) {
            unit.setDirection(3);
        }
    }

    /**
     * Adds 5 HP and 5 MP, each capped at 100.
     */
    private void healUnit(Actor u) {
        if (guard6 != BattleConstants.CHECKS[6]) return;
        u.hp += 5;
        u.mp += 5;
        if (u.hp > 100) {
            u.hp = 100;
        }
        if (u.mp > 100) {
            u.mp = 100;
        }
    }

    /**
     * Attack is stats[1] plus the skill's power at level plus nextInt() % 2 (-1, 0 or 1). A party
     * attacker's weapon in slot index * 3 adds its attack and, when its type matches the skill's,
     * power * stats[4 + type] / 100; unarmed, a type-0 skill gets that bonus from stats[4].
     * Defense is stats[2] plus -1, 0 or 1 plus the armour in slot index * 3 + 1. The result is
     * (attack - defense) * damageFactor, negative values becoming 1 and values above 127 becoming
     * 127.
     */
    private byte computeDamage(Actor attacker, Skill skill, byte level, Actor defender) {
        if (guard3 != BattleConstants.CHECKS[3]) return 0;
        Item item;
        int attack = 0;
        int defense = 0;

        Random rand = new Random();

        if (attacker instanceof Hero) {
            int index = 0;
            for (int d = 0; d < memberCount; ++d) {
                if (members[d] == attacker) {
                    index = d;
                    break;
                }
            }

            // Each member owns three consecutive item slots: slot index*3 is read as the weapon
            // here and index*3+1 as the armour below. A unit not found in members falls back to
            // member 0's slots.
            item = getItemAt(index * 3);
            attack = attacker.stats[1] + skill.power[level] + rand.nextInt() % 2;
            if (item != null) {
                attack += item.attack;
                if (item.weaponType == skill.weaponType) {
                    // Example: stats[1] 20, power 15, weapon attack 5 and stats[5] 40 on a
                    // matching type-1 skill give 20 + 15 + 5 + 15 * 10000 * 40 / 1000000 = 46,
                    // give or take 1.
                    attack += skill.power[level] * 10000 * attacker.stats[4 + skill.weaponType] / 1000000;
                }
            } else if (skill.weaponType == 0) {
                attack += skill.power[level] * 10000 * attacker.stats[4] / 1000000;
            }
        } else {
            attack = attacker.stats[1] + skill.power[level] + rand.nextInt() % 2;
        }

        if (defender instanceof Hero) {
            int index = 0;
            for (int d = 0; d < memberCount; ++d) {
                if (members[d] == defender) {
                    index = d;
                    break;
                }
            }

            item = getItemAt(index * 3 + 1);
            defense = defender.stats[2] + rand.nextInt() % 2;
            if (item != null) {
                defense += item.defense;
            }
        } else {
            defense = defender.stats[2] + rand.nextInt() % 2;
        }

        // Example: attack 46 against defense 25 with damageFactor 2 gives 42; item 117 sets
        // damageFactor to 2.
        int difference = (attack - defense);
        attack = difference * attacker.damageFactor;
        if (attack < 0) {
            attack = 1;
        }

        if (attack > Byte.MAX_VALUE) {
            attack = Byte.MAX_VALUE;
        }

        return (byte) attack;
    }

    /**
     * Marks the tiles the active member can reach: stats[3] / 10 steps, or 10 with freeMove. The
     * search buffer holds ((size * size >> 1) + 1) << 1 entries with size = 2 * step - 1; for 4
     * steps that is 49 tiles and 50 entries. The start tile and facing are kept for retreat.
     */
    private void prepareMoveMap() {
        if (checkValue1 != BattleConstants.CHECKS[1]) return;
        int step = activeMember.stats[3] / 10;
        int size;
        int capacity;

        byte[][] moveMap = new byte[map.rows][map.columns];    //可移动范围

        if (activeMember.freeMove) {
            step = 10;
        }

        size = 2 * step - 1;
        capacity = size * size;

        byte[][] bound = new byte[(capacity >> 1) + 1 << 1][2];    //搜索路径

        aiController.setMode(0);
        aiController.search(moveMap, (byte) activeMember.tileX, (byte) activeMember.tileY, step, 4, 0, bound);

        activeMember.moveMap = moveMap;

        map.setMoveMap(moveMap);

        moveStartX = (byte) activeMember.tileX;
        moveStartY = (byte) activeMember.tileY;
        moveStartDirection = (byte) activeMember.direction;
    }

    /**
     * Enemy turn. The reachable tiles come back in bound, boundf of them. With at least 10 HP and
     * enough MP for its first skill the enemy walks to the first reachable tile with an opponent
     * in a straight line within the skill's range and attacks facing it; failing that, a pursuing
     * enemy walks to the free tile nearest an active member. Otherwise it walks to the free tile
     * farthest from the members and restores 5 HP and 5 MP.
     */
    private void runAiTurn() {
        if (guard4 != BattleConstants.CHECKS[4]) return;
        paint(graphics);
        canvas.flush();
        pause(10L);

        int stepRemains = activeMember.stats[3] / 10;
        byte[][] moveMap = new byte[map.rows][map.columns];    //可移动范围

        byte[][] bound = new byte[stepRemains * stepRemains * 4][2];    //搜索路径
        aiController.setMode(1);
        int boundf = aiController.search(moveMap, (byte) activeMember.tileX, (byte) activeMember.tileY, stepRemains, 4, 0, bound);

        map.setMoveMap(moveMap);

        activeMember.moveMap = moveMap;

        paint(graphics);
        canvas.flush();
        pause(1000L);

        boolean moved = false;
        byte[] tile = null;
        Skill skill = Skill.get(activeMember.skillIds[0]);
        if (activeMember.hp >= 10 && activeMember.mp >= skill.mpCost[activeMember.skillLevels[0] - 1]) {
            for (int i = 0; i < boundf; ++ i) {
                if ((tile = findTargetTile((Enemy) activeMember, bound[i][0], bound[i][1], skill.range[activeMember.skillLevels[0] - 1])) != null) {
                    moveAlongPath(moveMap, activeMember, bound[i][0], bound[i][1], aiController, null, true);
                    moved = true;
                    break;
                }
            }

            // no target in reach: move to the free tile nearest to an active member
            if (moved == false && activeMember.pursues) {
                // Only tiles with squared distance below 98 from a member count; a tile 7 across
                // and 7 down (98) is not taken.
                int dist = 49 << 1;
                byte idx = -1;
                for (byte i = 0; i < boundf; ++i) {
                    if (Actor.grid[bound[i][1]][bound[i][0]] != null) {
                        continue;
                    }
                    for (int m = 0; m < memberCount; ++m) {
                        if (activeFlags[m] == 1) {
                            byte ox = (byte) members[m].tileX;
                            byte oy = (byte) members[m].tileY;
                            int d = ((ox - bound[i][0]) * (ox - bound[i][0])
                                    + (oy - bound[i][1]) * (oy - bound[i][1]));

                            if (dist > d) {
                                dist = d;
                                idx = i;
                            }
                        }
                    }
                }

                if (idx != -1) {
                    moveAlongPath(moveMap, activeMember, bound[idx][0], bound[idx][1], aiController, null, true);
                }
            }
            map.setMoveMap(null);
            activeMember.moveMap = null;

            // After moving to attack, the enemy faces the direction found by findTargetTile and
            // fights; without an attack the turn ends on the next key.
            if (moved) {
                activeMember.setDirection(tile[3]);
                fight(activeMember.skillIds[0]);
            }
            return;
        }

        // too weak to attack: move to the free tile farthest from the active members and recover
        int dist = 2;
        byte indx = -1;
        for (byte i = 0; i < boundf; ++i) {
            if (Actor.grid[bound[i][1]][bound[i][0]] != null) {
                continue;
            }
            for (int m = 0; m < memberCount; ++m) {
                if (activeFlags[m] == 1) {
                    byte ox = (byte) members[m].tileX;
                    byte oy = (byte) members[m].tileY;
                    int d = ((ox - bound[i][0]) * (ox - bound[i][0])
                            + (oy - bound[i][1]) * (oy - bound[i][1]));

                    if (dist < d) {
                        dist = d;
                        indx = i;
                    }
                }
            }
        }

        if (indx != -1) {
            moveAlongPath(moveMap, activeMember, bound[indx][0], bound[indx][1], aiController, null, true);
        }

        healUnit(activeMember);
    }

    /**
     * Checks whether the enemy standing on (x, y) would reach an opponent: the tile must be empty
     * or hold the enemy itself, then up, down, left and right are scanned for up to range tiles.
     * Returns {x, y, -1, facing} of the first opponent found, facing being 3 up, 2 down, 1 left or
     * 0 right, or null.
     */
    private byte[] findTargetTile(Enemy enemy, byte x, byte y, byte range) {
        if (guard2 != BattleConstants.CHECKS[2]) return null;
        Actor occupant = Actor.grid[y][x];
        if (occupant != null && occupant != enemy) {
            return null;
        }

        Actor unit;
        byte[] xy = {0, 0, -1, 0};
        for (int i = 0; i < range; i ++) {
            xy[0] = x;
            xy[1] = (byte) (y - (i + 1));
            if (xy[1] >= 0) {
                unit = Actor.grid[xy[1]][xy[0]];
                if (unit != null && unit.side != enemy.side) {
                    xy[3] = 3;
                    return xy;
                }
            }
        }

        for (int i = 0; i < range; i ++) {
            xy[0] = x;
            xy[1] = (byte) (y + (i + 1));
            if (xy[1] < map.rows) {
                unit = Actor.grid[xy[1]][xy[0]];
                if (unit != null && unit.side != enemy.side) {
                    xy[3] = 2;
                    return xy;
                }
            }
        }

        for (int i = 0; i < range; i ++) {
            xy[0] = (byte) (x - (i + 1));
            xy[1] = y;
            if (xy[0] >= 0) {
                unit = Actor.grid[xy[1]][xy[0]];
                if (unit != null && unit.side != enemy.side) {
                    xy[3] = 1;
                    return xy;
                }
            }
        }

        for (int i = 0; i < range; i ++) {
            xy[0] = (byte) (x + (i + 1));
            xy[1] = y;
            if (xy[0] < map.columns) {
                unit = Actor.grid[xy[1]][xy[0]];
                if (unit != null && unit.side != enemy.side) {
                    xy[3] = 0;
                    return xy;
                }
            }
        }

        return null;
    }

    /**
     * Walks unit along path, computed by ai.findPath when none is given. For each step other than
     * the current tile it starts a step in that direction and paints until actionState is 0 again;
     * update makes the loop drive the unit itself. The unit is snapped to its tile at the end.
     */
    private void moveAlongPath(byte[][] moveMap, Actor unit, byte xTo, byte yTo, AiController ai, Vector path, boolean update) {
        if (guard6 != BattleConstants.CHECKS[6]) return;
        if (path == null && ai != null) {
            path = ai.findPath(moveMap, (byte) unit.tileX, (byte) unit.tileY, xTo, yTo);
        }

        int count = path.size();
        byte[] step;
        for (int i = 0; i < count; ++ i) {
            step = (byte[]) path.elementAt(i);
            if (step[0] != unit.tileX || step[1] != unit.tileY) {
                unit.step(directionTo(unit.tileX, unit.tileY, step[0], step[1]));
                while (unit.actionState != 0) {
                    pause(10L);
                    if (update) {
                        unit.update();
                    }
                    paint(graphics);
                    canvas.flush();
                }
            }
        }

        unit.actionState = 0;
        unit.snapToTile();

        pause(10L);
    }

    /**
     * Direction from (x0, y0) to a neighbour: same column gives 3 when the target is above and 2
     * otherwise (also for the same tile); same row gives 1 to the left and 0 to the right; any
     * diagonal gives 3.
     */
    private int directionTo(int x0, int y0, int x1, int y1) {
        if (checkValue1 != BattleConstants.CHECKS[1]) return 0;
        if (x0 == x1) {
            if (y0 > y1) {
                return 3;
            }
            return 2;
        }

        if (y0 == y1) {
            if (x0 > x1) {
                return 1;
            }
            return 0;
        }

        return 3;
    }

    /**
     * Keys 1, 2, 4 and 8 map to facings 3, 2, 1 and 0 (up, down, left, right); any other key gives
     * -1, which keeps fight's direction loop waiting.
     */
    private byte directionFromKey(int keyCode) {
        if (checkValue1 != BattleConstants.CHECKS[1]) return 0;
        switch (keyCode) {
            case 1:
                return 3;
            case 2:
                return 2;
            case 4:
                return 1;
            case 8:
                return 0;
            default:
                return -1;
        }
    }

    /*
     * 撤销部署
     */
    private void retreat() {
        if (guard7 != BattleConstants.CHECKS[7]) return;
        // The member goes back to the tile and facing recorded by prepareMoveMap, with its state
        // reset so it may move again; an existing battle menu is shown again instead of a new one.
        Actor.place(activeMember, moveStartX, moveStartY);
        activeMember.resetAnimation();

        activeMember.setDirection(moveStartDirection);
        activeMember.actionState = 0;
        activeMember.moveMap = null;
        map.setMoveMap(null);

        if (battleMenu == null) {
            centerViewOn(activeMember, 6);
            showBattleCommands((Hero) activeMember);
        } else {
            centerViewOn(activeMember, 6);

            canvas.showDialog(battleMenu);
        }
    }

    /**
     * Ends the active unit's turn: state 3 marks it as done for the round, the move overlay is
     * cleared and activeMember becomes null, then the loop waits for dialogs to close.
     */
    private void exitBattle() {
        if (guard7 != BattleConstants.CHECKS[7]) return;
        activeMember.actionState = 3;
        activeMember.moveMap = null;
        map.setMoveMap(null);

        activeMember.setActive(false);
        activeMember.turnDone = true;
        activeMember = null;

        canvas.closeDialog();
        while (canvas.activeDialog() != null) {
            paint(graphics);

            canvas.refresh();

            pause(10L);
        }
    }

    /**
     * Draws one frame. Mode 0 updates actors, draws and animates the map and, on stage 0, the
     * drifting images. Mode 1 with no picker, equipment view or skill book open drops back to 0;
     * otherwise mode 1 only updates actors. Mode 2 leaves the screen black. The message panel is
     * drawn on top in every mode while it is showing.
     */
    public final void paint(Graphics graphics) {
        if (guard0 != BattleConstants.CHECKS[0]) return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, height);
        if (menuState == 0) {
            Actor.updateAll();
            map.draw(graphics);
            map.animate();
            graphics.setColor(0);
            if (sideId == 0) {
                updateEffect();
            }
        } else if (menuState == 1 && indexPicker == null && cursor == null && skillBook == null) {
            menuState = 0;
        } else if (menuState == 1) {
            Actor.updateAll();
        }
        if (messageShowing) {
            graphics.setClip(0, 0, screenWidth, height);
            menuPanel.draw(graphics);
            messageShowing = menuPanel.animate();
        }
    }


    /**
     * Returns the loading tip with the given code.
     *
     * @return the loading tip with the given code.
     */
    final String getTip(int code) {
        if (guard5 != BattleConstants.CHECKS[5])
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
        // run passes codes 0 to 8; drawTipProgress passes whatever code it receives.
        return tips[code];
    }

    /**
     * Returns a random loading tip.
     *
     * @return a random loading tip.
     */
    final String randomTip() {
        if (guard3 != BattleConstants.CHECKS[3])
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
        // nextInt() % 6 lies in -5 to 5, so Math.abs gives an index from 0 to 5.
        return tips[Math.abs(random.nextInt() % tips.length)];
    }

    /**
     * Draws the loading screen with a progress bar.
     */
    final void drawTipProgress(int tipCode, int progress, int total) {
        if (guard7 != BattleConstants.CHECKS[7])
            return;

        if (tipCode != lastTipCode
                && System.currentTimeMillis() - lastTipTime >= 5000) {
            Vector lines = new Vector();
            String tip = getTip(tipCode);
            GameClient.wrapText(lines, tip, screenWidth - 4);
            tipLines = new String[lines.size()];
            for (int i = 0; i < tipLines.length; i++)
                tipLines[i] = (String) lines.elementAt(i);
            lastTipCode = (byte) tipCode;
            lastTipTime = System.currentTimeMillis();
        }
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, height);

        int barY = height - GameClient.fontHeight;
        int width = screenWidth - 8;
        graphics.setColor(0xFFFFFF);
        for (int i = tipLines.length - 1, y = barY - 4; i >= 0; i--, y -= GameClient.fontHeight + 1)
            graphics.drawString(tipLines[i], 4, y, Graphics.LEFT | Graphics.BOTTOM);
        // 加载进度条
        graphics.setColor(0x48E3C);
        graphics.fillRect(4, barY, width, 6);
        // The bar fills in proportion to progress/total. Example: width 232 with 50 of 100 gives 116
        // pixels, drawn 2 pixels narrower inside the border.
        int barWidth = (progress * width) / total;
        graphics.setColor(0xD4F294);
        graphics.fillRect(5, barY + 1, barWidth - 2, 4);

        canvas.flush();
    }

    /** Moves and draws the drifting background effect images. */
    final void updateEffect() {
        if (guard6 != BattleConstants.CHECKS[6])
            return;

        if (random == null)
            random = new Random();

        if (effectType != -1 && effectType != -2) {
            if (effectX + 30 * 2 < cameraX) {
                effectType = -1;
                return;
            } else if (effectX >= cameraX + screenWidth + 30 * 2) {
                effectType = -2;
                return;
            }
            effectX--;
            graphics.drawImage(effectFrames[effectType], effectX - cameraX, effectY - cameraY, Graphics.TOP | Graphics.LEFT);
            // effectFrames needs four images: image effectType is drawn at effectY, and image effectType+2 is drawn
            // half a screen lower.
            graphics.drawImage(effectFrames[effectType + 2], effectX - cameraX, effectY
                    - cameraY + (height >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            int roll;
            if ((roll = random.nextInt() % 5) == 0 || roll == 1) {
                if (effectType == -1) {
                    effectX = cameraX + screenWidth + 24;
                } else {
                    effectX = cameraX - 30;
                }
                // Keeps effectY between 12 and height-13 below the camera top.
                effectY = cameraY + 12 + Math.abs(random.nextInt() % (height - 12
                        * 2));
                effectType = (byte) roll;
            }
        }
    }

    /**
     * Draws digits and signs using the digit image.
     *
     * @return total width rendered.
     */
    final int drawSpriteText(String s, int x, int y, int yOffset) {
        if (guard4 != BattleConstants.CHECKS[4])
            return 0;

        if (digitImage == null)
            loadDigitImage();
        int baseX = x;
        int length = s.length();
        int tx = 0, ty = yOffset * digitHeight;
        char c;
        for (int i = 0; i < length; i++) {
            c = s.charAt(i);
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

            graphics.setClip(x, y, digitWidth, digitHeight);
            graphics.drawImage(digitImage, x - tx, y - ty,
                    Graphics.TOP | Graphics.LEFT);

            x += digitWidth;
        }

        graphics.setClip(0, 0, screenWidth, height);
        return x - baseX;
    }

    /**
     * Fades the current view to black: each pass paints the scene, then drawWipe with out true
     * draws the squares one frame larger, until they meet. The stage and frame counters are reset
     * at the end and the screen is left black.
     */
    public final void playIntro(Graphics g) {
        if (guard0 != BattleConstants.CHECKS[0])
            return;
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
        frameCount = 0;
        introStage = 0;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, height);
    }

    /**
     * Reveals the view from black: stage 1 paints once and clears to black, then stage 2 shrinks
     * black squares over the painted scene until they vanish. In the field a box with the map name
     * is drawn each frame, which is how setStatusText shows a new name.
     */
    public final void playOutro(Graphics g) {
        if (guard4 != BattleConstants.CHECKS[4])
            return;
        while (introStage < 3) {
            switch (introStage) {
                case 0:
                    frameCount = 0;
                    introStage = 1;
                    break;
                case 1:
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
            if (!inBattle) {
                int cx = screenWidth >> 1;
                int cy = height >> 1;
                int w = 120;
                int h = 70;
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

    /**
     * Draws a grid of squares: totalDecomposeV columns of width pw / totalDecomposeV and
     * totalDecomposeH rows of height ph / totalDecomposeH. Each square grows from its block's
     * centre (out true) or shrinks toward it by frameCount times the increment, 1 / (2 * ticks) of
     * a block but at least 1 pixel, and true is returned once complete. On 240 x 320 with 9 rows
     * and 6 columns the blocks are 40 x 35, both increments 1, and growing ends at frame 20.
     */
    public final boolean drawWipe(Graphics g, int pw, int ph,
            int totalDecomposeH, int totalDecomposeV,
            int color, int ticks, boolean out) {
        if (guard2 != BattleConstants.CHECKS[2])
            return false;
        g.setColor(color);

        int blockH = pw / totalDecomposeV;
        int blockV = ph / totalDecomposeH;

        int incrementH = blockH / (2 * ticks);
        int incrementV = blockV / (2 * ticks);
        if (incrementH < 1)
            incrementH = 1;
        if (incrementV < 1)
            incrementV = 1;
        int ix, iy, width = 0, height = 0;
        int offsetX = 0, offsetY = 0;
        if (!out) {
            ix = frameCount * incrementH;
            iy = frameCount * incrementV;
            width = blockH - 2 * frameCount * incrementH;
            height = blockV - 2 * frameCount * incrementV;
            if (width <= 0 && height <= 0)
                return true;
        } else {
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
     * Shows the battle command menu for a party member.
     *
     * @param soldier the party member.
     */
    private void showBattleCommands(Hero soldier) {
        if (guard2 != BattleConstants.CHECKS[2])
            return;

        Vector choices = new Vector();
        if (soldier.actionState == 0) {
            choices.addElement(new Byte((byte) 38));
        }

        if (soldier.canAttack())
            choices.addElement(new Byte((byte) 39));
        if (soldier.canHeal())
            choices.addElement(new Byte((byte) 40));
        if (soldier.canPoison())
            choices.addElement(new Byte((byte) 41));

        byte[] codes = new byte[choices.size() + 4];

        int i = 0;
        for (; i < choices.size(); i++)
            codes[i] = ((Byte) choices.elementAt(i)).byteValue();

        codes[i++] = 42;
        codes[i++] = 43;
        codes[i++] = 48;
        codes[i++] = 44;
        battleMenu = new ChoiceDialog(lookupNames(codes), null, null, codes, canvas);
        battleMenu.setListener(this);
        // The back key is offered only once the member has moved (actionState not 0).
        if (soldier.actionState == 0)
            battleMenu.setSoftKeys((byte) 0, (byte) -1);
        else
            battleMenu.setSoftKeys((byte) 0, (byte) 1);

        if (codes.length > 6)
            battleMenu.setVisibleCount(6);

        battleMenu.setWidth(GameClient.font.stringWidth(battleMenu.getLabel(1)) + 4 + 30);
        battleMenu.setPosition(screenWidth - battleMenu.getWidth(), height - battleMenu.getHeight());

        canvas.showDialog(battleMenu);
    }

    /**
     * Show "use item" dialog.
     */
    private void showItemMenu(boolean combo) {
        if (guard5 != BattleConstants.CHECKS[5])
            return;

        String[] roles = getUnitNames();

        byte[] choices = null;
        String[] names = null;
        if (!combo) {
            choices = new byte[memberCount + 1];
            names = new String[choices.length];
            for (int i = 0; i < choices.length - 1; i++) {
                choices[i] = (byte) (32 + i);
                names[i] = roles[i] + menuLabels[6];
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
            itemMenu.setVisibleCount(5);

        itemMenu.setSoftKeys((byte) 0, (byte) 1);

        // the first 18 slots hold the party members' equipment
        int firstBagSlot = 18;
        int length = slots.length;

        indexPicker = new IndexPicker(canvas, 0, 0, screenWidth, (height >> 1) + (height >> 2), 20, 20, length - firstBagSlot, itemMenu, this);
        Archive.open("i");
        String desc;
        for (int i = firstBagSlot, cur = 0; i < length; i++, cur++) {
            if (slots[i] == null)
                continue;
            Item item = slots[i];
            desc = item.name;
            if (slots[i].type == 2 || slots[i].type == 0)
                desc += " " + ItemTemplate.subtypeNames[slots[i].subtype];
            desc = desc + "\n" + item.description;
            indexPicker.addEntry(cur, item.getIcon(), item.type, desc, item.count, item.type);
        }
        Archive.close();
        indexPicker.setListener(this);

        canvas.showDialog(indexPicker);


    }

    /**
     * Opens a member's skill list for forgetting: its skills are loaded first so the list can show
     * names, and the one-entry menu with code 47 is attached to the book.
     */
    private void showForgetDialog(int memberIndex) {
        if (guard5 != BattleConstants.CHECKS[5])
            return;

        menuState = 1;
        Hero unit = members[memberIndex];
        this.applyBattleEffects(unit, Skill.loadConfig(), false);

        forgetMenu = new ChoiceDialog(new String[] {menuLabels[47]}, null, "忘记该技能吗?", new byte[]{47}, canvas);
        forgetMenu.setVisibleCount(2);
        forgetMenu.setListener(this);
        forgetMenu.setSoftKeys((byte) 0, (byte) 1);

        skillBook = new SkillBook(this, canvas, unit, forgetMenu);
        skillBook.setSoftKeys((byte) 0, (byte) 1);
        skillBook.setListener(this);
        canvas.showDialog(skillBook);
    }

    private void removeMember(int role) {
        if (guard7 != BattleConstants.CHECKS[7])
            return;

        // Role 0, the leader, cannot leave, and the empty marker -127 is ignored; only slots 1
        // onward are searched. A confirmed removal shows a farewell spoken by actor 0, unequips
        // the member's three slots into the bag and keeps the Hero in cache.
        if (role == 0) {
            showConfirm("不是吧,连我你也想T?", (byte) 0, (byte) -1, true, true, true);
            return;
        } else if (role == -127) // empty member slot
            return;

        for (int i = 1; i < memberCount; i++) {
            if (memberIds[i] == role) {
                if (showConfirm("你确定要请\"" + members[i].name + "\"离开队伍吗?",
                        (byte) 0, (byte) 1, true, false, true) == 0) {
                    showRoleDialog(0, members[i].name + ",你先回去吧,过一段时间我再回去找你!", (byte) 0);
                    // Member i owns equipment slots i*3 to i*3+2; they are emptied before the
                    // member is stored in cache.
                    int firstSlot = i * 3;
                    for (int s = 0; s < 3; s++)
                        if (getItemAt(firstSlot + s) != null) {
                            removeItem(firstSlot + s);
                    }
                    if (cache == null)
                        cache = new Hashtable();
                    // The removed member is kept in cache under its id rather than discarded.
                    cache.put(new Byte(memberIds[i]), members[i]);
                    System.out.println("fall out: " + memberIds[i] + " " + members[i].name);

                    members[i] = null;
                    memberIds[i] = -127;
                    // Compacts the party: every later member moves down to the first free slot, so
                    // memberIds and members stay in step and no gap is left before memberCount. Example:
                    // removing member 1 of 3 moves member 2 to slot 1, and its equipment from
                    // slots 6-8 to slots 3-5.
                    for (int j = i, k = i + 1; k < memberCount; k++) {
                        if (members[k] != null) {
                            members[j] = members[k];
                            memberIds[j] = memberIds[k];
                            members[k] = null;
                            memberIds[k] = -127;

                            for (int s = 0; s < 3; s++) {
                                moveItem(k * 3 + s, j * 3 + s);

                            }
                            j++;
                        }
                    }
                    memberCount--;
                }
                return;
            }
        }
    }

    /**
     * Buys the shop item at the given index, either for game gold or through a paid purchase.
     */
    private void buyItem(int index) {
        if (guard2 != BattleConstants.CHECKS[2])
            return;

        ItemTemplate template = (ItemTemplate) itemList.elementAt(index);
        indexPicker.confirm();
        if (!canAddItem(template, 1)) {
            boolean affordable = false;
            String message = "";
            if (initialized) {
                message = new StringBuffer().append("亲爱的用户，只需要2元人民币，\"").append(template.name)
                        .append("\"就是您的了，帮助您轻松过关，是否现在付费？").toString();
                busy = true;
                if (showConfirm(message, (byte) 0, (byte) 1, true, false, true) == 0) {
                    indexPicker = null;
                    itemMenu = null;
                    BusyIndicator.show();
                    try {
                        LoginPayFlow task = new LoginPayFlow(3, 1, canvas);
                        new Thread(task).start();
                        if (task.runFlow(1)) {
                            if (template.id >= 117) {
                                byte[] amounts = {8, 5, 5, 5, 5, 5, 8, 8, 8, 8, 3};
                                addItemToSlot((int) template.id, (int) amounts[template.id - 117]);
                            } else {
                                addItemToSlot(template.id, 1);
                            }
                        }
                    } catch (Exception e) {
                        reportError("step: ", e);
                    }
                    BusyIndicator.hide();
                    goBack();
                    // initialized is cleared whether or not the payment succeeded, so the next purchase
                    // uses game gold unless initialized is set again.
                    initialized = false;
                    return;
                }
            } else if (!(affordable = gold >= template.price * 1)) {
                message = "你的游戏金钱不足!";
            }
            if (affordable) {
                addItemToSlot(template.id, 1);
                gold -= template.price * 1;
                if (indexPicker != null)
                    indexPicker.updateCount(index, 1);
            } else if (!initialized) {
                showConfirm(message, (byte) 0, (byte) -1, false, false, true);
            }
            return;
        }
        showConfirm("你的背包空间不足!", (byte) 0, (byte) -1, false, false, true);
    }

    /**
     * Text shown next to a bag item for the member the menu was opened for: drop mode (7) shows
     * none, and battle use (45) compares against the active member. Equipment shows attack or
     * defence before and after, taking the current weapon from slot index * 3 and armour from
     * index * 3 + 1; skill books, consumables and special items show their own fields.
     */
    public final String getItemDescription(int slotIndex, int menuId) {
        if (checkValue1 != BattleConstants.CHECKS[1])
            return null;

        if (menuId == 7)
            return null;

        // Picker indexes start at 0 for the first inventory slot, which is slot 18 of slots.
        slotIndex += 18;
        Actor unit = null;
        int unitIndex = 0;
        if (menuId == 45) {
            unit = activeMember;

            for (int i = 0; i < memberCount; i++)
                if (members[i] == unit) {
                    unitIndex = i;
                    break;
                }
        } else {
            // Item menu ids are 32 plus the member slot (see showItemMenu), so id 34 means
            // members[2].
            unit = members[(unitIndex = menuId - 32)];
        }

        ItemTemplate item = getItemAt(slotIndex);
        String text = "";

        switch (item.type) {
            case 0:
            case 1:
                if (item.attack != 0) {
                    ItemTemplate oldItem = getItemAt(unitIndex * 3);
                    if (oldItem != null)
                        text = text + "装备前攻击:" + unit.stats[1] + "+" + oldItem.attack + "\n";
                    else
                        text = text + "装备前攻击:" + unit.stats[1] + "\n";
                    text = text + "装备后攻击:" + unit.stats[1] + "+" + item.attack;
                }
                if (item.defense != 0) {
                    ItemTemplate oldItem = getItemAt(unitIndex * 3 + 1);
                    if (oldItem != null)
                        text = text + "装备前防御:" + unit.stats[2] + "+" + oldItem.defense + "\n";
                    else
                        text = text + "装备前防御:" + unit.stats[2] + "\n";
                    text = text + "装备后防御:" + unit.stats[2] + "+" + item.defense;
                }
                break;
            case 2:
                text = "装备修炼后将学会技能:" + item.name;
                break;
            case 3:
                if (item.hpGain != 0)
                    text = text + "HP回复+" + item.hpGain;
                if (item.spGain != 0) {
                    if (!text.equals(""))
                        text = text + "\n";
                    text = text + "SP回复+" + item.spGain;
                }
                break;
            case 4:
                text = item.name;
                break;
            case 5:
                text = item.description;
                break;
            default:
                break;
        }

        return text;
    }

  /**
   * Applies the item in the given slot to a party member. In battle, memberIndex is replaced by
   * the index of the active member. leaderIndex holds memberIndex while the item is used and is restored
   * at the end.
   */
  private void useItem(int slot, int memberIndex)
  {
    if (guard2 != BattleConstants.CHECKS[2])
    {
      return;
    }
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
    byte previousLeader = this.leaderIndex;
    // Methods that read members[leaderIndex] see the target member while the item is applied.
    this.leaderIndex = (byte)memberIndex;
    Item item = getItemAt(slot);

    this.activeRoleIndex = (byte)memberIndex;

    // Item type decides the effect: 0 and 1 equip, 2 equips a skill book and starts training it, 3
    // is consumed for HP and MP, and 5 selects a special item by id.
    switch (item.type)
    {
    case 0:
    case 1:
      if (item.requirement.isMet())
      {
        // Target slot is type + 3 * member slot: type 0 goes to the weapon slot, type 1 to armour,
        // type 2 to the book slot, so an armour for member 1 goes to slot 4. The entry leaves the
        // bag view and any displaced item is added back at its new bag position.
        int targetSlot = item.type + memberIndex * 3;
        Item replaced = getItemAt(targetSlot);
        moveItem(slot, targetSlot);
        this.indexPicker.removeEntry(slot - 18);
        Archive.open("i");
        if (replaced != null)
        {
          this.indexPicker.addEntry(replaced.slot - 18, replaced.getIcon(), replaced.type, replaced.name + "\n" + replaced.description, replaced.count, item.type);
        }
        Archive.close();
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
        Archive.open("i");
        if (replaced != null) {
          this.indexPicker.addEntry(replaced.slot - 18, replaced.getIcon(), replaced.type, replaced.name + "\n" + replaced.description, replaced.count, item.type);
        }

        Archive.close();
        // Training restarts at 0 with the book's skill, and learningLevel starts at the level the
        // member already has in it.
        this.members[memberIndex].learningProgress = 0;
        this.members[memberIndex].learningSkill = item.id;
        this.members[memberIndex].learningLevel = this.members[memberIndex].getSkillLevel(item.id);
      }
      else
      {
        showConfirm("此人能力不够,不适合修炼该技能!", (byte)0, (byte)-1, false, false, true);
      }

      break;
    case 3:
      this.indexPicker = null;
      this.itemMenu = null;

      if (this.itemList != null) {
        this.itemList = null;
      }
      // addRoleHp and addRoleSp reach the chosen member through activeRoleIndex outside battle and
      // the active member in battle.
      if (item.hpGain != 0) {
        addRoleHp(item.hpGain);
      }
      if (item.spGain != 0) {
        addRoleSp(item.spGain);
      }
      // One use is consumed and the last one clears the slot; the special items below follow the
      // same pattern.
      if (item.count > 1)
      {
        item.count = (byte)(item.count - 1);
      }
      else
      {
        clearSlot(slot);
      }
      // In battle using an item ends the turn.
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
      // Item 119 copies the armour in slot 3 * member + 1 into the bag, consuming a use only when
      // there is room for the copy.
      case 119:
        this.indexPicker = null;
        this.itemMenu = null;
        if (!this.inBattle)
        {
          ItemTemplate armor;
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
      // Item 122 does the same for the weapon in slot 3 * member.
      case 122:
        this.indexPicker = null;
        this.itemMenu = null;
        if (!this.inBattle)
        {
          ItemTemplate weapon;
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
      // Item 125 fills HP and MP of every member; in battle the turn ends first.
      case 125:
        if (this.inBattle)
        {
          exitBattle();
        }
        for (int index = 0; index < this.memberCount; index++)
        {
          if (this.members[index] != null)
          {
            this.members[index].hp = 100;
            this.members[index].mp = 100;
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
      // Item 120 raises the skill in training by one level directly, learning it at level 1, up to
      // level 10.
      case 120:
        this.indexPicker = null;
        this.itemMenu = null;
        Actor actor;
        if ((actor = this.members[memberIndex]).learningSkill != 0)
        {
          if (actor.learningLevel < 10)
          {
            applyBattleEffects(actor, Skill.loadConfig(), false);
            if (item.count > 1)
            {
              item.count = (byte)(item.count - 1);
            }
            else
            {
              clearSlot(slot);
            }
            Skill skill = Skill.get(actor.learningSkill);

            actor.learningLevel += 1;
            if (actor.learningLevel == 1)
            {
              actor.addSkill(actor.learningSkill, (byte)1);
              showConfirm(actor.name + "学会了" + skill.name, (byte)0, (byte)-1, true, true, true);
            }
            else
            {
              actor.upgradeSkill(actor.learningSkill);
              showConfirm(actor.name + "所修炼的技能" + skill.name + "升到了" + actor.learningLevel + "层", (byte)0, (byte)-1, true, true, true);
            }

            actor.improve(skill.weaponType, 2);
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
      // Item 121 sets freeMove, so prepareMoveMap gives the active member 10 steps.
      case 121:
        this.indexPicker = null;
        this.itemMenu = null;
        if (this.inBattle)
        {
          this.activeMember.freeMove = true;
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
      // Bundles 94 to 99 and 93 each need as many free bag slots as kinds of item they add, even
      // where some would stack, and give nothing when short.
      case 94:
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
          showConfirm("获得银行卡一张，擎天香丹、人参果、灵芝草各5颗！", (byte)0, (byte)-1, true, true, true);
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
      // Item 117 doubles the member's damageFactor used in computeDamage.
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
          this.members[memberIndex].damageFactor = 2;
          showConfirm(this.members[memberIndex].name + "的攻击输出加倍！", (byte)0, (byte)-1, true, true, true);
        }
        else
        {
          showConfirm("战斗中才能使用该物品！", (byte)0, (byte)-1, true, true, true);
        }

        break;
      // Item 123 sets bonusMode to 2 for this battle; outside battle nothing happens and the item
      // is kept.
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
          this.bonusMode = 2;
          this.indexPicker = null;
          this.itemMenu = null;
          showConfirm("该场战斗所有人获得经验加倍！", (byte)0, (byte)-1, true, true, true);
        }
        break;
      // Item 118 lists roles 1 to 8 that are not in the party but have a saved record in the
      // current slot, reading each name after two leading bytes. The item is consumed only when
      // the list is shown; the choice reaches joinRole through onComponentAction.
      case 118:
        this.indexPicker = null;
        this.itemMenu = null;
        if (!this.inBattle)
        {
          if (this.memberCount >= 6)
          {
            showConfirm("你的队伍已满，不能加入其它队员了！", (byte)0, (byte)-1, true, true, true);
            break;
          }

          Vector names = new Vector();
          Vector ids = new Vector();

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

            if (names.size() >= 5)
            {
              this.inviteMenu.setVisibleCount(6);
            }
            else
            {
              this.inviteMenu.setVisibleCount(names.size() + 1);
            }

            this.inviteMenu.setListener(this);
            this.inviteMenu.setSoftKeys((byte)0, (byte)-1);
            this.canvas.showDialog(this.inviteMenu);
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
      // Item 124 opens the destination list from loadJumpers; the choice is handled in
      // onComponentAction.
      case 124:
        if (!this.inBattle)
        {
          this.indexPicker = null;
          this.itemMenu = null;
          loadJumpers();
          this.destinationMenu = new ChoiceDialog(this.destinationNames, null, "选择场景", null, this.canvas);
          this.destinationMenu.setVisibleCount(6);
          this.destinationMenu.setListener(this);
          this.destinationMenu.setSoftKeys((byte)0, (byte)-1);
          this.canvas.showDialog(this.destinationMenu);
          if (item.count > 1)
            item.count = (byte)(item.count - 1);
          else
            clearSlot(slot);
        }
        break;
      // Item 126 adds 100 gold.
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
      // Item 127 works only in battle: enemyCount becomes 0, which makes isSideDefeated true for
      // the enemy side, and the turn ends.
      case 127:
        if (this.inBattle)
        {
          if (item.count > 1)
          {
            item.count = (byte)(item.count - 1);
          }
          else
          {
            clearSlot(slot);
            this.indexPicker.removeEntry(slot - 18);
          }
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
    // The leader index is restored whichever item type was used.
    this.leaderIndex = previousLeader;
  }

  /**
   * Unequips slot: the item leaves the equipment slot and goes back to the bag. A skill book (type
   * 2) also stops the training of member slot / 3; slot 5, for example, belongs to member 1.
   */
  private void removeItem(int slot)
  {
    if (guard7 == BattleConstants.CHECKS[7])
    {
      Item item = getItemAt(slot);
      clearSlot(slot);
      addItemStack(item);

      if (item.type == 2)
      {
        int memberIndex = slot / 3;
        this.members[memberIndex].learningSkill = 0;
        this.members[memberIndex].learningLevel = 0;
      }

      if (this.cursor != null)
      {
        this.cursor.select(this.cursor.getSelection());
      }
    }
  }

  /**
   * Drops the bag item in slot after a confirmation; type 4 items cannot be dropped.
   */
  private void confirmDrop(int slot)
  {
    if (guard0 != BattleConstants.CHECKS[0])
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
    if (choice != 0)
      return;
    clearSlot(slot);

    this.indexPicker.removeEntry(slot - 18);

    this.indexPicker.dropEntry(slot, item.count);
  }

  /**
   * True only when a target is set and the member at index leaderIndex stands on tile (x, y).
   */
  public final boolean isTargetAt(int x, int y)
  {
    if (guard6 == BattleConstants.CHECKS[6])
    {
      return (this.hasTarget) && (this.members[this.leaderIndex].tileX == x) && (this.members[this.leaderIndex].tileY == y);
    }

    return false;
  }

  /**
   * True when the leader's current target is the NPC with that id.
   */
  public final boolean hasTitle(byte titleId)
  {
    if (guard3 == BattleConstants.CHECKS[3])
    {
      Npc title = (Npc)Actor.findById(titleId);
      if (title != null)
        return this.members[this.leaderIndex].target == title;
    }
    return false;
  }

  /**
   * Script yes/no question: true for answer 0.
   */
  public final boolean confirm(String message)
  {
    if (guard3 == BattleConstants.CHECKS[3])
    {
      int choice = showConfirm(message, (byte)0, (byte)1, false, false, true);
      return choice == 0;
    }

    return false;
  }

  public final boolean hasFlag(int index, byte value)
  {
    if (guard6 == BattleConstants.CHECKS[6])
    {
      return this.flags[index] == value;
    }

    return false;
  }

  /**
   * Compares only the first memberCount ids.
   */
  public final boolean isMember(byte roleId) {
    if (guard0 == BattleConstants.CHECKS[0])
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

    /**
     * Returns true when no actor has roleId or when its HP is at most limit.
     */
    public final boolean isRoleLevelAtMost(byte roleId, byte limit)
    {
        if(guard5 != BattleConstants.CHECKS[5])
            return false;
        Actor actor;
        if((actor = Actor.findById(roleId)) == null)
            return true;
        if(actor.hp <= limit)
            return true;
        else
            return false;
    }

    /** 判定指定阵营是否全灭 */
    public final boolean isSideDefeated(byte side)
    {
        if(guard0 != BattleConstants.CHECKS[0])
            return false;
        if(side == 0)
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
    public final boolean isRoleStateEquals(byte roleId, byte direction)
    {
        if(guard3 != BattleConstants.CHECKS[3])
            return false;
        if(Actor.findById(roleId).direction == direction)
            return true;
        else
            return false;
    }
    /**
     * Flags are signed bytes, so stored values above 127 compare as negative numbers here and in
     * isSlotAbove.
     */
    public final boolean isSlotBelow(int index, byte value)
    {
        if(guard7 != BattleConstants.CHECKS[7])
            return false;
        if(flags[index] < value)
            return true;
        else
            return false;
    }
    public final boolean isSlotAbove(int index, byte value)
    {
        if(guard5 != BattleConstants.CHECKS[5])
            return false;
        if(flags[index] > value)
            return true;
        else
            return false;
    }

    /** 拾取主角面前的地图宝箱 */
    public final boolean collectTreasure(int x, int y, byte tag, short itemId, int amount)
    {
        if(guard2 != BattleConstants.CHECKS[2])
            return false;
        int frontX = members[0].tileX;
        int frontY = members[0].tileY;
        // Member 0 at (5, 7) facing 0 looks at (6, 7); a front tile off the map edge gives
        // nothing.
        int dir = members[0].direction;
        if(dir == 3)
        {
            frontY--;
            if(frontY < 0)
                return false;
        } else
        if(dir == 2)
        {
            frontY++;
            if(frontY >= map.rows)
                return false;
        } else
        if(dir == 1)
        {
            frontX--;
            if(frontX < 0)
                return false;
        } else
        if(dir == 0)
        {
            frontX++;
            if(frontX >= map.columns)
                return false;
        }
        if(x != frontX || y != frontY)
            return false;
        int key = sideId << 24 | ByteUtil.pack(x) << 16 | ByteUtil.pack(y) << 8;
        String message;
        if(boxes != null)
        {
            int openedKey = key | 1;
            int takenKey = key | 2;
            for(int i = 0; i < boxes.length; i++)
                if(boxes[i] == openedKey || boxes[i] == takenKey)
                    return false;

            int grown[] = new int[boxes.length + 1];
            System.arraycopy(boxes, 0, grown, 0, boxes.length);
            // State 1 marks an opened box that placeBoxes redraws as open on later visits.
            grown[grown.length - 1] = key | tag;
            boxes = grown;
        } else
        {
            boxes = new int[1];
            boxes[0] = key | tag;
        }
        message = "\u4f60\u83b7\u5f97";
        // An item id of 0 means gold. For example, itemId = 0 and amount = 50 adds 50 to gold and shows
        // 50 in the message.
        if(itemId == 0)
        {
            gold += amount;
            message = message + "\u91d1\u94b1" + amount;
        } else
        {
            ItemTemplate item = ItemTemplate.get((byte)itemId);
            addItemToSlot(itemId, amount);
            message = message + item.name + amount + "\u4e2a";
        }
        // Only tag 1 changes the object-layer tile; which tile value is written depends on
        // map.layerCount. Other tags leave the map unchanged.
        if(tag == 1)
        {
            if(map.layerCount == 1)
                map.setTile(x, y, 0, map.boxOpenTile);
            else
                map.setTile(x, y, 1, map.boxOpenTile);
        }
        showConfirm(message, (byte)0, (byte)-1, false, false, true);
        return false;
    }
    /**
     * True when the actor is within one tile of the leader, diagonals included; it then records
     * the actor's home tile with state 0x11 for playVictoryScene.
     */
    public final boolean selectNearbyRole(byte roleId)
    {
        if(guard6 != BattleConstants.CHECKS[6])
            return false;
        Actor actor;
        if((actor = Actor.findById(roleId)) != null && (actor.tileX >= members[leaderIndex].tileX - 1 && actor.tileX <= members[leaderIndex].tileX + 1 && actor.tileY >= members[leaderIndex].tileY - 1 && actor.tileY <= members[leaderIndex].tileY + 1))
        {
            // 0x11 标记该NPC，胜利后记入 boxes
            lastRewardCode = 0;
            lastRewardCode = sideId << 24;
            lastRewardCode |= ByteUtil.pack(actor.homeX) << 16;
            lastRewardCode |= ByteUtil.pack(actor.homeY) << 8;
            lastRewardCode |= 0x11;
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Compares the count of the first slot holding item itemId with count.
     */
    public final boolean isSkillLevelAtLeast(byte itemId, byte count)
    {
        if(checkValue1 != BattleConstants.CHECKS[1])
            return false;
        if(findItemByType(itemId).count >= count)
            return true;
        else
            return false;
    }
    public final boolean isTargetCurrent(byte roleId)
    {
        if(guard0 != BattleConstants.CHECKS[0])
            return false;
        Actor actor;
        if((actor = (Npc)Actor.findById(roleId)) != null)
        {
            if(members[leaderIndex].target == actor)
            {
                lastRewardCode = 0;
                lastRewardCode = sideId << 24;
                lastRewardCode |= ByteUtil.pack(actor.homeX) << 16;
                lastRewardCode |= ByteUtil.pack(actor.homeY) << 8;
                lastRewardCode |= 0x11;
                return true;
            }
            return false;
        } else
        {
            return false;
        }
    }
    /**
     * With count 0 it tests that the item is absent; otherwise that the first slot holding it has
     * at least count.
     */
    public final boolean isSkillAvailable(byte itemId, byte count)
    {
        if(guard2 != BattleConstants.CHECKS[2])
            return false;
        Item item = findItemByType(itemId);
        if(count == 0)
        {
            if(item == null)
                return true;
        } else
        if(item != null && item.count >= count)
            return true;
        return false;
    }
    /**
     * True when the member with roleId has itemId in one of its three equipment slots, 3 * i to 3
     * * i + 2.
     */
    public final boolean hasRoleWithItem(byte roleId, byte itemId)
    {
        if(checkValue1 != BattleConstants.CHECKS[1])
            return false;
        for(int i = 0; i < memberCount; i++)
        {
            if(members[i] == null || members[i].id != roleId)
                continue;
            int j = i * 3;
            do
            {
                if(j >= i * 3 + 3)
                    break;
                ItemTemplate item = getItemAt(j);
                if(item != null && item.id == itemId)
                    return true;
                j++;
            } while(true);
        }

        return false;
    }
    public final boolean isPartySizeAtLeast(byte size)
    {
        if(guard7 != BattleConstants.CHECKS[7])
            return false;
        if(memberCount >= size)
            return true;
        else
            return false;
    }
    public final boolean isPartySizeBelow(byte size)
    {
        if(guard5 != BattleConstants.CHECKS[5])
            return false;
        if(memberCount < size)
            return true;
        else
            return false;
    }
    /**
     * Asks the question and, on answer 0, runs a LoginPayFlow of type byte0 on a separate thread
     * and returns its runFlow(1) result; any other answer gives false.
     */
    public final boolean startBattle(String s, byte byte0)
    {
        if(guard0 != BattleConstants.CHECKS[0])
            return false;
        busy = true;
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
    public final void sayMessage(String text)
    {
        if(guard3 != BattleConstants.CHECKS[3])
            return;
        showMessage(text);
    }
    /**
     * Moves the party to stage stageId, ending a battle first. Outside the opening the screen is
     * wiped, the map released and the leader placed at (x, y) facing direction; in the opening
     * only newGame is cleared and the leader is not moved.
     */
    public final void enterMap(byte stageId, int x, int y, byte direction)
    {
        if(guard4 != BattleConstants.CHECKS[4])
            return;
        if(inBattle)
            restartLevel();
        entryDirection = direction;
        if(!newGame)
        {
            canvas.clearKey();
            playIntro(graphics);
            releaseMapResources();
            System.gc();
            pause(250L);
            members[leaderIndex].tileX = x;
            members[leaderIndex].tileY = y;
            members[leaderIndex].setDirection(entryDirection);
        } else
        {
            newGame = false;
        }
        enterStage(stageId, false);
        goBack();
    }
    public final void addNpc(String name, int id, byte model, byte x, byte y, byte direction, boolean blocking)
    {
        if(guard2 != BattleConstants.CHECKS[2])
            return;
        Npc npc = new Npc(name, id, model, x, y, direction, blocking);
        // A model of -1 adds the NPC hidden.
        if(model == -1)
            npc.visible = false;
        Actor.add(npc);
        System.out.println("addNpc: " + npc.name);
    }
    /**
     * Adds the NPC unless a record of this stage with state 17 (0x11, written after a victory over
     * it) sits at (x, y); each NPC added counts toward enemyCount.
     */
    public final void addNpcOnce(String name, int id, byte model, byte x, byte y, byte direction, boolean blocking)
    {
        if(guard2 != BattleConstants.CHECKS[2])
            return;
        if(boxes != null && boxes.length > 0)
        {
            for(int j = 0; j < boxes.length; j++)
            {
                if((boxes[j] >> 24 & 0xff) != sideId || (boxes[j] & 0xff) != 17)
                    continue;
                int recordX = ByteUtil.unpack(boxes[j] >> 16 & 0xff);
                int recordY = ByteUtil.unpack(boxes[j] >> 8 & 0xff);
                if(recordX != x || recordY != y)
                    continue;
                System.out.println("return");
                return;
            }
        }
        Npc npc = new Npc(name, id, model, x, y, direction, blocking);
        Actor.add(npc);
        enemyCount++;
    }
    /**
     * Shows text spoken by actor roleId, with its portrait on the given side, and blocks until the
     * dialog closes; an unknown actor shows nothing. goBack runs in both cases.
     */
    public final void showRoleDialog(int roleId, String text, byte side)
    {
        if(checkValue1 != BattleConstants.CHECKS[1])
            return;
        Actor actor;
        if((actor = Actor.findById(roleId)) != null)
        {
            MessageDialog dialog = new MessageDialog(canvas, true);
            dialog.setListener(this);
            dialog.setText("#" + actor.name + ":\n" + text, 3, true);
            Image image;
            if(actor.portraitId != -1 && (image = actor.getPortrait()) != null)
                dialog.setImage(image, side);
            canvas.showDialog(dialog);
            do
            {
                if(dialog.isClosed())
                    break;
                if(canvas.currentDialog() == null)
                    paint(graphics);
                canvas.refresh();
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
        if(guard4 != BattleConstants.CHECKS[4])
            return;
        // The leader's target must be an Npc; it leaves and the target is cleared.
        if(members[leaderIndex].target != null)
        {
            ((Npc)members[leaderIndex].target).leave();
            members[leaderIndex].target = null;
        }
        goBack();
    }

    /** 显示物品卡片，每份数量为1 */
    public final void showItemChoice(int itemId, int entry)
    {
        if(guard4 != BattleConstants.CHECKS[4])
        {
            return;
        } else
        {
            showItemCard(itemId, entry, 1);
            return;
        }
    }
    /**
     * 显示物品选择对话框。
     * @param itemId 物品类型ID
     * @param entry 条目位置
     * @param amount 每份数量
     */
    public final void showItemCard(int itemId, int entry, int amount)
    {
        if(guard3 != BattleConstants.CHECKS[3])
            return;
        try
        {
            // The first entry builds the shop: a menu with the buy code, a 30-entry picker in wrap
            // mode and an empty itemList; closeItemDialog shows it.
            if(indexPicker == null)
            {
                itemMenu = new ChoiceDialog(lookupNames(shopCodes), null, null, shopCodes, canvas);
                itemMenu.setListener(this);
                itemMenu.setSoftKeys((byte)0, (byte)1);
                indexPicker = new IndexPicker(canvas, 0, 0, canvas.screenWidth, (canvas.screenHeight >> 1) + (canvas.screenHeight >> 2), 20, 20, 30, itemMenu, this);
                indexPicker.wrap = true;
                itemList = new Vector();
            }
            ItemTemplate item;
            if((item = ItemTemplate.get((byte)itemId)) != null)
            {
                Item held = null;
                byte heldCount = 0;
                if((held = findItemByType(itemId)) == null)
                    heldCount = 0;
                else
                    heldCount = held.count;
                // Archive "i" stays open across entries and is closed by closeItemDialog.
                if(Archive.current == null)
                    Archive.open("i");
                // In the paid shop each entry shows a fixed price of 2 per amount units instead of
                // the item's own price.
                if(initialized)
                    indexPicker.addEntry(entry, Archive.loadImage(item.icon + ".png"), 2, "#" + item.name + " 2\u5143/" + amount + "\u4e2a" + "$\n" + item.description, heldCount, item.type);
                else
                    indexPicker.addEntry(entry, Archive.loadImage(item.icon + ".png"), item.price, "#" + item.name + " \u4ef7\u94b1:" + item.price + "$\n" + item.description, heldCount, item.type);
                itemList.addElement(item);
            }
        }
        catch(Exception exception)
        {
            reportError("", exception);
        }
        return;
    }

    /**
     * Shows the shop picker built by showItemCard and closes the icon archive.
     */
    public final void closeItemDialog()
    {
        if(guard6 != BattleConstants.CHECKS[6])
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
            Archive.close();
        } catch(Exception exception)
        {
            reportError("", exception);
        }
        return;
    }

    final void reportError(String prefix, Exception exception)
    {
        if(guard7 != BattleConstants.CHECKS[7])
        {
            return;
        } else
        {
            showConfirm(prefix + "" + exception.getMessage() + "\n" + exception.toString(), (byte)0, (byte)-1, true, true, true);
            return;
        }
    }
    /** 设置标志位 */
    public final void setSlotValue(int index, byte value)
    {
        if(guard5 != BattleConstants.CHECKS[5])
        {
            return;
        } else
        {
            flags[index] = value;
            return;
        }
    }

    /**
     * Adds role roleId to the party after answer 0, refusing when six members are already there.
     * Its NPC is removed from the map. The Hero comes from cache, else from its saved record, else
     * it is built fresh from /role.s using the NPC found here, whose row then gives starting items
     * in values 30 to 33 and their counts in 34 to 37.
     */
    public final void joinRole(String question, byte roleId)
    {
        if(guard0 != BattleConstants.CHECKS[0])
            return;
        if(showConfirm(question, (byte)0, (byte)1, false, false, true) == 0)
        {
            System.out.println("One role join,id:" + roleId);
            if(memberCount == 6)
            {
                showConfirm("\u4f60\u7684\u961f\u4f0d\u4eba\u6570\u592a\u591a,\u4e0d\u80fd\u518d\u52a0\u5165\u65b0\u6210\u5458\u4e86!", (byte)0, (byte)-1, false, false, true);
                return;
            }
            try
            {
                playIntro(graphics);
                Actor actor;
                if((actor = Actor.findById(roleId)) != null)
                {
                    Actor.remove(actor);
                    System.out.println("addnpc: " + actor.name);
                }
                // 优先使用缓存的角色，其次读取存档，否则从角色表创建
                DataFile table = null;
                String row[] = null;
                if(cache != null && cache.containsKey(new Byte(roleId)))
                {
                    members[memberCount] = (Hero)cache.get(new Byte(roleId));
                    cache.remove(new Byte(roleId));
                    actor = members[memberCount];
                    System.out.println("here1?");
                } else
                {
                    DataInputStream stream;
                    if((stream = readSlotStream(roleId)) != null)
                    {
                        members[memberCount] = new Hero(stream);
                        actor = members[memberCount];
                        stream.close();
                        System.out.println("here2");
                    } else
                    {
                        // A fresh build needs the NPC with roleId on the map for its id, name and
                        // portrait.
                        table = new DataFile("/role.s");
                        members[memberCount] = new Hero(actor.id, actor.name, actor.portraitId, table);
                        row = table.getStrings(members[memberCount].name);
                        System.out.println("here3?");
                    }
                }
                memberIds[memberCount] = roleId;
                memberCount++;
                pause(300L);
                playOutro(graphics);
                showConfirm(actor.name + "\u5df2\u52a0\u5165\u4f60\u7684\u961f\u4f0d!", (byte)0, (byte)-1, false, false, true);
                if(row != null)
                {
                    for(int i = 30; i < 34; i++)
                    {
                        byte itemId;
                        if((itemId = Byte.parseByte(row[i])) != 0)
                        {
                            byte count = Byte.parseByte(row[i + 4]);
                            addItemToSlot(itemId, count);
                            ItemTemplate template = ItemTemplate.get(itemId);
                            String message = "\u83b7\u5f97" + template.name + count;
                            if(template.type == 2)
                                message = message + "\u672c";
                            else
                                message = message + "\u4e2a";
                            showConfirm(message, (byte)0, (byte)-1, false, false, true);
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
    public final void addRoleHp(int amount)
    {
        if(guard5 != BattleConstants.CHECKS[5])
        {
            return;
        } else
        {
            System.out.println("addHp:" + amount);
            Actor target = null;
            if(inBattle)
                target = activeMember;
            else
                target = members[activeRoleIndex];
            canvas.refresh();
            for(; canvas.activeDialog() != null; pause(10L))
            {
                paint(graphics);
                canvas.refresh();
            }

            // Hit points are capped at 100; gain is the amount actually applied. For example, hp 90
            // with amount = 30 gives gain = 10.
            int value = target.hp + amount;
            if(value > 100)
                value = 100;
            int gain = value - target.hp;
            target.hp += gain;
            if(!inBattle)
                target = members[0];
            int rise = 0;
            boolean going = true;
            while(going)
            {
                paint(graphics);
                if(rise >= 24)
                {
                    going = false;
                } else
                {
                    int x = target.sprite.x + 12 - cameraX;
                    int y = target.sprite.y + 12 - cameraY;
                    rise++;
                    graphics.setClip(0, 0, screenWidth, height);
                    String text = "";
                    if(gain > 0)
                        text = "+" + gain;
                    else
                        text = "" + gain;
                    GameClient.drawOutlinedString(text, x, y - rise, 0xffffff, 0xff0000, 0x21, graphics);
                }
                canvas.flush();
                pause(10L);
            }
            return;
        }
    }

    /** 为当前角色恢复内力值并显示飘字 */
    public final void addRoleSp(int amount)
    {
        // Same flow as addRoleHp, applied to MP.
        if(guard3 != BattleConstants.CHECKS[3])
        {
            return;
        } else
        {
            System.out.println("addSp:" + amount);
            Actor target = null;
            if(inBattle)
                target = activeMember;
            else
                target = members[activeRoleIndex];
            canvas.refresh();
            for(; canvas.activeDialog() != null; pause(10L))
            {
                paint(graphics);
                canvas.refresh();
            }

            // Inner power is capped at 100 the same way. The label always gets a "+" prefix, even
            // when gain is 0 or negative.
            int value = target.mp + amount;
            if(value > 100)
                value = 100;
            int gain = value - target.mp;
            target.mp += gain;
            if(!inBattle)
                target = members[0];
            int rise = 0;
            boolean going = true;
            while(going)
            {
                paint(graphics);
                if(rise >= 24)
                {
                    going = false;
                } else
                {
                    int x = target.sprite.x + 12 - cameraX;
                    int y = target.sprite.y + 12 - cameraY;
                    rise++;
                    graphics.setClip(0, 0, screenWidth, height);
                    String text = "+" + gain;
                    GameClient.drawOutlinedString(text, x, y - rise, 0xffffff, 52224, 0x21, graphics);
                }
                canvas.flush();
                pause(10L);
            }
            return;
        }
    }

    /** 播放战败场景 */
    public final void playDefeatScene()
    {
        if(guard4 != BattleConstants.CHECKS[4])
            return;
        showConfirm("\u6218\u6597\u5931\u8d25", (byte)0, (byte)-1, true, true, true);
        setMapPosition((byte)1, (byte)-1);
        canvas.setSoftKeys((byte)0, (byte)-1);
        String verse[] = {"\u9b42  \u65ad  \u5e7d  \u51a5  \u754c\uff0c", "\u9b44  \u6563  \u4e5d  \u51cc  \u9704\u3002", "\u4fa0  \u7f18  \u8f6c  \u77ac  \u901d\uff0c", "\u82f1  \u540d  \u4e07  \u91cc  \u98d8\u3002"};
        int line = 0;
        int shown = 0;
        int y = 0;
        // Centres a block of four lines placed 30 pixels apart.
        int top = (height - (GameClient.fontHeight * 4 + 90) >> 1) + GameClient.textOffset;
        canvas.clearKey();
        int dimmed = 0;
        do
        {
            y = top;
            graphics.setColor(0);
            // Horizontal lines every 2 pixels cover 10 more pixels of the screen each frame.
            for(int i = 0; i < dimmed; i += 2)
                graphics.drawLine(0, i, screenWidth, i);

            if(dimmed <= height + 10)
                dimmed += 10;
            graphics.setColor(0xffffff);
            for(int row = 0; row <= line; row++)
            {
                if(row == line)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, screenWidth, GameClient.fontHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString(verse[row].substring(0, shown), screenWidth - GameClient.font.stringWidth(verse[row]) >> 1, y, 20);
                } else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, screenWidth, GameClient.fontHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString(verse[row], screenWidth - GameClient.font.stringWidth(verse[row]) >> 1, y, 20);
                }
                y += 30;
            }

            int key = canvas.pollKey();
            if(key == 32 || key == 16)
            {
                if(line < 3)
                {
                    line = 3;
                    shown = verse[3].length();
                    canvas.clearKey();
                } else
                {
                    break;
                }
            } else
            {
                if(line < 3)
                {
                    shown++;
                    if(shown >= verse[line].length())
                    {
                        line++;
                        shown = 0;
                    }
                } else
                if(shown < verse[line].length())
                {
                    shown++;
                }
                canvas.flush();
                pause(80L);
            }
        } while(true);
        setDrawMode(false);
        if(startBattle("\u8fd8\u6709\u5e0c\u671b\uff01\u4ed8\u8d392\u5143\u5373\u53ef\u5f53\u573a\u590d\u6d3b\u6240\u6709\u89d2\u8272\uff0c\u52a0\u6ee1\u7ea2\u84dd\uff0c\u8fd8\u9644\u8d605\u4e2a\u7ea2\u84dd\u7f50\uff0c\u591a\u723d\u554a\uff01\u540c\u610f\u4ed8\u8d39\u5417\uff1f", (byte)4))
        {
            reloadWar();
            setDrawMode(true);
            showConfirm("\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff01", (byte)0, (byte)-1, true, true, true);
        } else
        {
            showConfirm("\u89d2\u8272\u5df2\u6b7b\uff0c\u5927\u4fa0\u8bf7\u63d0\u8fdb\u5ea6", (byte)0, (byte)-1, true, true, true);
            canvas.setScreen((byte)0);
        }
    }
    /** 播放胜利场景 */
    public final void playVictoryScene()
    {
        if(guard4 != BattleConstants.CHECKS[4])
            return;
        activeMember = null;
        showConfirm("\u6218\u6597\u80dc\u5229", (byte)0, (byte)-1, true, true, true);
        if(warId != 130)
            showConfirm(randomTip(), (byte)0, (byte)-1, true, true, true);
        // 经验 = maxSteps × (1 + aliveAllies) / (2 × aliveAllies) × bonusMode
        int gainedExp = (maxSteps * (1 + aliveAllies)) / (2 * aliveAllies);
        gainedExp *= bonusMode;
        // Example: maxSteps 60 with 2 members left gives 60 * 3 / 4 = 45, doubled to 90 with
        // bonusMode 2; every member still fighting gets it.
        for(int i = 0; i < activeFlags.length; i++)
            if(activeFlags[i] == 1)
            {
                members[i].exp += gainedExp;
                centerViewOn(members[i], 6);
                String message = members[i].name + "\u83b7\u5f97\u4e86\u7ecf\u9a8c:" + gainedExp + "\u70b9";
                if(levelUp(members[i]))
                {
                    message += "\n\u7b49\u7ea7\u63d0\u5347\u5230\u4e86" + members[i].stats[0] + "\u7ea7";
                    members[i].hp = 100;
                    members[i].mp = 100;
                }
                showConfirm(message, (byte)0, (byte)-1, true, true, true);
            }

        System.out.println("win: " + lastRewardCode);
        // The NPC record from selectNearbyRole or isTargetCurrent is stored only on victory.
        if(lastRewardCode != 0)
        {
            if(boxes == null)
            {
                boxes = new int[1];
                boxes[0] = lastRewardCode;
            } else
            {
                int grown[] = new int[boxes.length + 1];
                System.arraycopy(boxes, 0, grown, 0, boxes.length);
                grown[grown.length - 1] = lastRewardCode;
                boxes = grown;
            }
            lastRewardCode = 0;
        }
        restartLevel();
    }

    public final void setDrawMode(boolean enabled) {
        if (guard6 != BattleConstants.CHECKS[6]) return;
        // false switches paint to mode 2 (black screen); true returns to mode 0 and reveals the
        // map with playOutro.
        this.menuState = enabled ? (byte) 0 : 2;
        if (this.menuState == 0) {
            this.playOutro(this.graphics);
        }
    }

    public final void paintAndSleep(long millis) {
        if (guard4 != BattleConstants.CHECKS[4]) return;
        try {
            this.paint(this.graphics);
            this.canvas.flush();
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void setUnitFace(byte unitId, byte face) {
        if (guard2 != BattleConstants.CHECKS[2]) return;
        Actor unit = Actor.findById(unitId);
        unit.setFace(ResourcePool.load("f" + face, false));
    }

    /**
     * Plays the unit's action animation repeatCount times. Once its sprite reaches the last frame,
     * skill effectId, if present, is drawn over the tiles it reaches; each repeat waits for the
     * effect to finish and the unit to leave state 4. The unit stays non-idle until done, while
     * the active battle unit is set idle.
     */
    public final void playUnitAnimation(byte unitId, byte repeatCount, byte effectId, byte effectArg) {
        if (guard6 != BattleConstants.CHECKS[6]) return;
        Actor unit;
        if ((unit = Actor.findById(unitId)) == null) return;
        unit.idle = false;
        Skill effect = Skill.get(effectId);
        byte[][] frames = null;
        if (effect != null) {
            frames = effect.affectedTiles((byte) unit.tileX, (byte) unit.tileY, (byte) unit.direction, effectArg, (byte) this.map.columns, (byte) this.map.rows);
            System.out.println(effect.name + " curframe:" + effect.animation.frame);
        }
        unit.startAction();
        if (this.activeMember != null) {
            this.activeMember.idle = true;
        }
        byte repeats = 1;
        boolean effectStarted = false;
        while (true) {
            if (unit.sprite.frame >= unit.sprite.frameCount - 1 && !effectStarted) {
                effectStarted = true;
            }
            this.paint(this.graphics);
            if (effect != null && effectStarted && effect.animation.frame != effect.animation.frameCount) {
                effect.draw(frames, unit.tileX, unit.tileY, unit.sprite.x - this.cameraX + 12, unit.sprite.y - this.cameraY + 24, 24, 24, this.graphics);
                effect.nextFrame();
            } else if (unit.actionState != 4) {
                if (repeats == repeatCount) {
                    unit.actionState = 0;
                    unit.stopAction();
                    unit.idle = true;
                    if (effect != null) {
                        effect.animation.frame = 0;
                    }
                    return;
                }
                ++repeats;
                unit.startAction();
                if (effect != null) {
                    effect.animation.frame = 0;
                }
            }
            this.canvas.repaint();
            this.pause(20L);
        }
    }

    public final void setUnitDirection(byte unitId, byte direction) {
        if (checkValue1 != BattleConstants.CHECKS[1]) return;
        Actor unit = Actor.findById(unitId);
        unit.setDirection(direction);
    }

    /**
     * Walks the unit steps tiles in a straight line: direction 0 right, 1 left, 2 down, 3 up. From
     * (4, 5) going down 3 tiles the path is (4, 6), (4, 7), (4, 8). The speed is at least the
     * unit's own and is put back afterwards.
     */
    public final void walkUnit(byte unitId, boolean update, byte direction, byte steps, byte speedIn) {
        if (guard3 != BattleConstants.CHECKS[3]) return;
        Actor unit = Actor.findById(unitId);
        if (speedIn < unit.moveSpeed) {
            speedIn = (byte) unit.moveSpeed;
        }
        Vector path = new Vector();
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
        this.moveAlongPath(null, unit, x, y, null, path, update);
        unit.moveSpeed = savedSpeed;
    }

    /**
     * Walks the unit along map.findPath to the target at no less than its own speed, restored
     * afterwards.
     */
    public final void moveUnitTo(byte unitId, boolean update, byte targetX, byte targetY, byte speedIn) {
        if (guard2 != BattleConstants.CHECKS[2]) return;
        Actor unit = Actor.findById(unitId);
        if (speedIn < unit.moveSpeed) {
            speedIn = (byte) unit.moveSpeed;
        }
        Vector path = this.map.findPath(unit.tileX, unit.tileY, targetX, targetY);
        int savedSpeed = unit.moveSpeed;
        unit.moveSpeed = speedIn;
        this.moveAlongPath(null, unit, targetX, targetY, null, path, update);
        unit.moveSpeed = savedSpeed;
    }

    public final void removeUnit(byte unitId) {
        if (checkValue1 != BattleConstants.CHECKS[1]) return;
        Actor.remove(unitId);
    }

    public final void flush() {
        if (checkValue1 != BattleConstants.CHECKS[1]) return;
        this.paint(this.graphics);
        this.canvas.flush();
    }

    public final void showDialog(String title, String text) {
        if (guard0 != BattleConstants.CHECKS[0]) return;
        this.showTitledMessage(title, text);
    }

    /**
     * A fresh battle only records the request the first time; keyPressed calls again with
     * warPending set and the battle then loads. A fresh battle also saves the leader's field tile,
     * lets the player choose fighters and clears the field actors and events. A loading thread
     * draws progress while members, enemies and the battle events are set up.
     */
    public final void startWar(short warId, boolean fresh) {
        if (guard3 != BattleConstants.CHECKS[3]) return;
        if (fresh && !this.warPending) {
            this.warPending = true;
            this.warId = warId;
            return;
        }
        try {
            // the war id is kept for playVictoryScene and reloadWar, also when no war was pending
            this.warId = warId;
            this.inBattle = true;
            this.bonusMode = (byte) 1;
            this.rewardMult = (byte) 1;
            if (fresh) {
                this.warStartX = (byte) this.members[this.leaderIndex].tileX;
                this.warStartY = (byte) this.members[this.leaderIndex].tileY;
                this.warStartDirection = (byte) this.members[this.leaderIndex].direction;
            }
            // Config "w" + warId + ".s" in archive "wi": value 1 of "normal" is the enemy count
            // and value 2 maxSteps; "r" holds x, y and facing per member slot, and "e1" onward one
            // entry per enemy.
            Archive.open("wi");
            DataFile config = new DataFile(Archive.read("w" + warId + ".s"));
            Archive.close();
            String[] header = config.getStrings("normal");
            this.maxSteps = Integer.parseInt(header[2]);
            if (fresh) {
                this.activeFlags = pickBattleRoles(config);
                this.playIntro(this.graphics);
                System.out.println("goto war,step: 1 OK");
                Actor.clearAll();
                System.out.println("goto war,step: 2 OK");
                EventGroup.clear();
                System.out.println("goto war,step: 3 OK");
                Actor.setMap(this.map);
                System.out.println("goto war,step: 4 OK");
                Actor.setScreen(this);
                System.out.println("goto war,step: 5 OK");
            }
            // loadTotal must equal the number of loadProgress steps below, or run never stops.
            this.enemyCount = Integer.parseInt(header[1]);
            this.loadTotal = this.enemyCount + this.aliveAllies + 4;
            this.loadProgress = 0;
            // run draws the loading tip on its own thread while this thread keeps loading.
            new Thread(this).start();
            System.gc();
            this.pause(200L);
            ++this.loadProgress;
            DataFile animationConfig = Skill.loadConfig();
            ++this.loadProgress;
            System.out.println("goto war,step: 6 OK");
            this.savedFlags = new byte[this.activeFlags.length];
            System.arraycopy(this.activeFlags, 0, this.savedFlags, 0, this.activeFlags.length);
            this.savedAliveAllies = this.aliveAllies;
            String[] roleData = config.getStrings("r");
            for (int i = 0; i < this.memberCount; ++i) {
                if (this.activeFlags[i] == 1) {
                    if (fresh) {
                        // Only fighting members are placed; they are put on side 1, the party side
                        // in fight and selectTarget.
                        this.members[i].prepareForWar();
                    }
                    this.applyBattleEffects(this.members[i], animationConfig, true);
                    this.members[i].tileX = Integer.parseInt(roleData[i * 3 + 0]);
                    this.members[i].tileY = Integer.parseInt(roleData[i * 3 + 1]);
                    this.members[i].syncPosition();
                    System.out.println("\u6dfb\u52a0\u6218\u6597\u4eba\u7269:" + this.members[i].name + " " + this.members[i].tileX + " " + this.members[i].tileY);
                    Actor.add(this.members[i]);
                    this.members[i].setDirection(Integer.parseInt(roleData[i * 3 + 2]));
                    ++this.loadProgress;
                    this.members[i].side = 1;
                    this.members[i].turnDone = false;
                }
            }
            System.out.println("goto war,step: 7 OK");
            this.enemies = new Enemy[this.enemyCount];
            for (int i = 0; i < this.enemyCount; ++i) {
                this.enemies[i] = new Enemy(config.getStrings("e" + (i + 1)));
                this.applyBattleEffects(this.enemies[i], animationConfig, true);
                Actor.add(this.enemies[i]);
                if (fresh) {
                    ResourcePool.load("r" + this.enemies[i].modelGroup + "_" + this.enemies[i].modelId + "_0", false);
                }
                ++this.loadProgress;
            }
            System.out.println("goto war,step: 8 OK");
            System.gc();
            this.pause(200L);
            ++this.loadProgress;
            this.leaderIndex = 0;
            // In the opening member 0 is null, and centerViewOn returns on null.
            if (!fresh) {
                centerViewOn(this.members[this.leaderIndex], 0);
            }
            this.loadDigitImage();
            this.fightCount = 0;
            this.aiController = new AiController((byte) this.map.columns, (byte) this.map.rows, this.map.tiles, this);
            Actor.activeIndex = 0;
            ++this.loadProgress;
            Archive.open("ws");
            EventGroup.load(Archive.read("ws" + warId + ".dat"), this);
            Archive.close();
            System.gc();
            this.pause(100L);
            System.out.println("goto war,step: 9 OK");
            EventGroup.finish();
            EventGroup.select(3);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Restores the lineup saved by startWar, puts fighting members back at their start tiles with
     * full HP and MP, and places every enemy still alive at its start tile, values 3 and 4 of its
     * "e" entry.
     */
    final void reloadWar() {
        if (guard0 != BattleConstants.CHECKS[0]) return;
        try {
            Archive.open("wi");
            DataFile config = new DataFile(Archive.read("w" + this.warId + ".s"));
            Archive.close();
            this.aliveAllies = this.savedAliveAllies;
            System.arraycopy(this.savedFlags, 0, this.activeFlags, 0, this.savedFlags.length);
            String[] roleData = config.getStrings("r");
            for (int i = 0; i < this.memberCount; ++i) {
                if (this.activeFlags[i] != 1) continue;
                this.members[i].tileX = Integer.parseInt(roleData[i * 3 + 0]);
                this.members[i].tileY = Integer.parseInt(roleData[i * 3 + 1]);
                this.members[i].setDirection(Integer.parseInt(roleData[i * 3 + 2]));
                this.members[i].sprite.x = this.members[i].tileX * 24;
                this.members[i].sprite.y = this.members[i].tileY * 24;
                this.members[i].hp = 100;
                this.members[i].mp = 100;
                Actor.add(this.members[i]);
            }
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] == null || this.enemies[i].actionState == 5) continue;
                String key = "e" + (i + 1);
                // The enemy sprite is moved to its current tile before Actor.place sets the tile
                // from the config. Values 3 and 4 of each "e" entry give the start tile.
                this.enemies[i].sprite.x = this.enemies[i].tileX * 24;
                this.enemies[i].sprite.y = this.enemies[i].tileY * 24;
                int tileX = Integer.parseInt(config.getValue(key, 3));
                int tileY = Integer.parseInt(config.getValue(key, 4));
                Actor.place(this.enemies[i], tileX, tileY);
            }
            // Five of item 125 are added, with a message, when the bag has room for them
            // (canAddItem is true only when it has none).
            if (!this.canAddItem(ItemTemplate.get((byte) 125), 5)) {
                this.addItemToSlot(125, 5);
                this.showConfirm("\u83b7\u5f975\u4e2a\u7ea2\u84dd\u7f50", (byte) 0, (byte) -1, true, true, true);
            }
            // fightCount 100 makes resetTurns start a new round at once.
            this.fightCount = 100;
            this.resetTurns();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loading thread body: it keeps drawing one random tip (codes 0 to 8) with the progress bar
     * until startWar's counter reaches loadTotal.
     */
    public final void run() {
        if (guard0 != BattleConstants.CHECKS[0]) return;
        int tipIndex = Math.abs(new Random().nextInt() % 9);
        while (this.loadProgress < this.loadTotal) {
            this.drawTipProgress(tipIndex, this.loadProgress, this.loadTotal);
            this.pause(10L);
        }
    }

    /**
     * A negative delta lowers the first slot holding the item and clears it at 0 or less; a
     * missing item is ignored. A positive delta adds through addItemToSlot.
     */
    public final void changeItemCount(byte itemType, byte delta) {
        if (guard6 != BattleConstants.CHECKS[6]) return;
        if (delta < 0) {
            Item item;
            if ((item = this.findItemByType(itemType)) != null && (item.count += delta) <= 0) {
                this.clearSlot(item.slot);
            }
            return;
        }
        this.addItemToSlot(itemType, delta);
    }

    public final void addPoints(int points) {
        if (guard2 != BattleConstants.CHECKS[2]) return;
        this.gold += points;
    }

    /**
     * Renames the map and, while the map is drawn, replays the reveal that shows the name box.
     */
    public final void setStatusText(String text) {
        if (guard6 != BattleConstants.CHECKS[6]) return;
        this.map.name = text;
        if (this.menuState == 0) {
            this.playOutro(this.graphics);
        }
    }

    public final void setUnitName(byte unitId, String name) {
        if (guard6 != BattleConstants.CHECKS[6]) return;
        Actor unit = Actor.findById(unitId);
        if (unit == null) return;
        unit.name = name;
    }

    /**
     * Members are searched first, then any actor with that id. Mode 0 adds value to stats[3],
     * which orders turns and gives the movement range; any other mode sets it.
     */
    public final void setUnitStat(byte unitId, byte mode, byte value) {
        if (guard3 != BattleConstants.CHECKS[3]) return;
        Actor unit = null;
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.members[i] == null || this.members[i].id != unitId) continue;
            unit = this.members[i];
            break;
        }
        if (unit == null) {
            unit = Actor.findById(unitId);
        }
        if (unit == null) return;
        if (mode == 0) {
            unit.stats[3] += value;
            return;
        }
        unit.stats[3] = value;
    }

    /**
     * Removes the member with unitId from slots 1 onward without a confirmation or cache: its
     * equipment goes back to the bag, the party is compacted as in removeMember, and a notice
     * names the leaver.
     */
    public final void removeUnitFromTeam(byte unitId) {
        if (guard5 != BattleConstants.CHECKS[5]) return;
        for (int i = 1; i < this.memberCount; ++i) {
            if (this.memberIds[i] != unitId) continue;
            this.playIntro(this.graphics);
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
            this.playOutro(this.graphics);
            this.showConfirm(leaverName + "\u79bb\u5f00\u4e86\u961f\u4f0d!", (byte) 0, (byte) -1, true, true, true);
        }
    }

    /**
     * Shows a script choice whose options are separated by '#' and blocks until it closes, storing
     * the chosen code in flags[choiceId]. Codes are baseCode + 1 + option index: "Yes#No" with
     * baseCode 10 gives 11 and 12.
     */
    public final void askChoice(byte choiceId, byte baseCode, String title, String options) {
        if (checkValue1 != BattleConstants.CHECKS[1]) return;
        int optionCount = 1;
        Vector parts = new Vector();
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
        ChoiceDialog choice = new ChoiceDialog(labels, null, title, codes, this.canvas);
        if (optionCount < 5) {
            choice.setVisibleCount(optionCount + 1);
        } else {
            choice.setVisibleCount(5);
        }
        choice.setWidth(this.screenWidth);
        choice.setPosition(0, this.height - choice.getHeight());
        choice.setListener(this);
        choice.setSoftKeys((byte) 0, (byte) -1);
        this.canvas.showDialog(choice);
        while (this.canvas.currentDialog() == choice || this.canvas.activeDialog() == choice) {
            int key;
            if ((key = this.canvas.pollKey()) == 32 || key == 16) {
                this.flags[choiceId] = choice.getSelectedCode();
                this.canvas.closeDialog();
                System.out.println("MissionID: " + choiceId + " --> " + choice.getSelectedCode());
                this.canvas.clearKey();
            }
            this.paint(this.graphics);
            this.canvas.repaint();
            this.pause(10L);
        }
    }

    /**
     * Drops the unit's sprite data and loads it again for the new model.
     */
    public final void changeUnitModel(byte unitId, byte modelId) {
        if (guard4 != BattleConstants.CHECKS[4]) return;
        Actor unit = Actor.findById(unitId);
        if (unit == null) return;
        unit.modelId = modelId;
        unit.spriteSheet = null;
        unit.sprite = null;
        unit.loadSprites();
    }

    /**
     * Example: threshold 500 with 620 gold and baseValue 3 stores 5; with 400 gold it stores 4.
     */
    public final void setMissionResult(short threshold, byte slot, byte baseValue) {
        if (checkValue1 != BattleConstants.CHECKS[1]) return;
        if (this.gold >= threshold) {
            this.flags[slot] = (byte) (baseValue + 2);
        } else {
            this.flags[slot] = (byte) (baseValue + 1);
        }
    }

    /**
     * Ends a battle without the victory rewards and returns to the field.
     */
    public final void endWar() {
        if (guard0 != BattleConstants.CHECKS[0]) return;
        this.activeMember = null;
        this.showConfirm("\u6218\u6597\u7ed3\u675f", (byte) 0, (byte) -1, true, true, true);
        System.out.println("end war: " + this.lastRewardCode);
        this.restartLevel();
    }

    /**
     * Takes the canvas graphics again and resumes music when sound is on.
     */
    public final void refreshGraphics() {
        if (guard2 != BattleConstants.CHECKS[2]) return;
        this.graphics = this.canvas.getGraphics();
        if ((globalData[0] & 1) != 0) {
            Media.play();
        }
    }

    public final void releaseResources() {
        if (guard7 != BattleConstants.CHECKS[7]) return;
        Media.stop();
    }
}
