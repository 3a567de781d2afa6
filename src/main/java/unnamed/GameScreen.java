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
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.MenuListener;
import quickgame.client.gui.MessagePanel;
import quickgame.client.gui.SpriteCache;
import quickgame.client.util.ByteUtil;
import quickgame.client.util.DataFile;
import quickgame.client.util.RecordStorage;

public final class GameScreen implements Screen, MenuListener,
		Runnable {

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

	final byte[] kindCodes = new byte[] { 0, 49, 1, 2, 10, 3 };

    final byte[] dialogIds = new byte[] { 5, };
	final byte[] optionCodesA = new byte[] { 21, 22, 48, 4 };
	final byte[] kindCodesExtra = new byte[] { 23, 24, 25 };
	final byte[] itemCodes = new byte[] { 26, 27, 28 };

	GameClient canvas;
	public TileMap map;

	byte state = 0;

	int screenWidth;
	int height;

	int cameraX;
	int cameraY;

	MessagePanel menuPanel;
	ChoiceDialog commandMenu;
	ChoiceDialog itemMenu;
	ChoiceDialog commandMenu2;
	ChoiceDialog saveMenu;

	ChoiceDialog dialogPanel;
	ChoiceDialog profileMenu;
	ChoiceDialog bagList;
	ChoiceDialog confirmMenu;
	ChoiceDialog chatMenu;

	ChoiceDialog battleList;
    ChoiceDialog dialogList;
	ChoiceDialog battleMenu;
	ChoiceDialog inventoryMenu;
	TargetSelector cursor;
	SkillBook battlePanel;
    IndexPicker indexPicker;

	Graphics graphics;

	Hero[] members;
	byte[] memberIds;
	byte memberCount = 1;

	byte[] flags = new byte[256];

	int[] boxes;
	Item[] slots = new Item[118];
	int gold = 0;
	Vector itemList;

	public static byte currentSlot = -1;
	/**
	 * Index 0 holds status bits, with bit 0 read by saveGlobalFlag and setMapPosition. Indices 1
	 * to 3 are set to 1 once the matching save slot has been written, so the slot index passed to
	 * saveSlot must be 0 to 2.
	 */
	public static byte[] globalData = new byte[] { 17, 0, 0, 0 };

	Image background;
	int digitWidth = 5;
	int digitHeight = 8;

	Image[] effectFrames;
	byte effectType = -1;

    int dialogX,dialogY;
    static byte savedMapX,savedMapY;

    byte currentLevel;
    byte sideId;
    boolean needSpriteReload;
	long lastTime;
	ChoiceDialog choiceMenu;
	ChoiceDialog inviteMenu;

	String[] choiceLabels;
	byte[][] choiceData;

    boolean newGame;
    boolean loadedFlag;
	boolean initialized;

	static short[] expTable;
	static byte[][] attributeTable;

	private Actor activeMember;
	
	String[] textLines;
    byte lastChoice=-1;
    long lastTipTime ;
    
	Random random;

	public static int frameCount;

	public int introStage;
	byte activeRoleIndex;
	boolean hasTarget;
    int lastRewardCode=0;
	boolean busy;

    byte mapId;
	Hashtable cache;

	byte menuState = 0;

	int maxSteps;

	Enemy[] enemies;
	int enemyCount;
	boolean inBattle;
	byte[] activeFlags;
	int aliveAllies;
	int fightCount;
	AiController aiController;

	byte cursorCol;
	byte cursorRow;

	byte savedLevel;
	byte bonusMode;
	byte rewardMult;
    byte savedFacing;
    byte savedRow,savedCol;
    short mapOffset;

	boolean paintPending;
	int mouseX;
	int mouseY;

	byte[] savedFlags;
	
	int savedBonus;

	// Each method returns at once unless its guard matches BattleConstants.CHECKS.
	public static int guard0 = 37339;
	public static int checkValue1 = 60256;
	public static int guard2 = 36928;
	public static int guard3 = 36630;
	public static int guard4 = 40575;
	public static int guard5 = 60256;
	public static int guard6 = 6085;
	public static int guard7 = 54132;

	static {
		try {
             DataFile rs = new DataFile(
					"/exp.s");
			String[] tmp;
			expTable = new short[(tmp = rs.getStrings("exp")).length];
			for (int i = 0; i < expTable.length; i++) {
				expTable[i] = Short.parseShort(tmp[i]);
			}

			tmp = rs.getStrings("attributes");
			// Each exp entry takes three consecutive attribute values. If parsing fails, the
			// tables stay null or partly filled.
			attributeTable = new byte[expTable.length][3];
			for (int i = 0, index = 0; i < attributeTable.length; i++) {
				attributeTable[i][0] = Byte.parseByte(tmp[index++]);
				attributeTable[i][1] = Byte.parseByte(tmp[index++]);
				attributeTable[i][2] = Byte.parseByte(tmp[index++]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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


	public static final void readGlobalData(DataInputStream in) {
		if (guard0 != BattleConstants.CHECKS[0]) {
			return;
		}

		try {
			byte version;
			// The record layout is a version byte (11), a length byte, and then that many bytes.
			// Any other version is replaced by the current defaults. A stored length above
			// globalData.length would overrun the array.
			if ((version = in.readByte()) == 11) {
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

	public static final void writeGlobalData() {
		if (guard4 != BattleConstants.CHECKS[4]) {
			return;
		}

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			// The layout must match readGlobalData exactly: version 11, the length, then the
			// bytes.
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

	public static final void saveGlobalFlag(byte status) {
		if (guard3 != BattleConstants.CHECKS[3]) {
			return;
		}

		// This is written to record 1 of "global000" before the bit is acted on, so the stored
		// status stays in step with the current mode.
		globalData[0] = status;
		RecordStorage
				.open("global000", 1, null);
		writeGlobalData();
		RecordStorage.close();

		if ((globalData[0] & 1) != 0) {
			setMapPosition(savedMapX, savedMapY);
		} else {
			applyGlobalMode((byte) 10);
		}
	}

	public static final void setMapPosition(byte x, byte y) {
		if (guard7 != BattleConstants.CHECKS[7]) {
			return;
		}

		savedMapX = x;
		savedMapY = y;
		// The position is always remembered but only applied while bit 0 is set. This way, turning
		// the bit on later through saveGlobalFlag replays the last position.
		if ((globalData[0] & 1) != 0) {
			Media.start(x, y);
		}
	}

	public static final void applyGlobalMode(byte mode) {
		if (guard6 != BattleConstants.CHECKS[6]) {
			return;
		}
		Media.setMode(mode);
	}

	public final void loadSlot(int index) {
		if (guard7 != BattleConstants.CHECKS[7]) {
			return;
		}

		try {
			RecordStorage.open("slot"
					+ index, 21, null);
			DataInputStream in;
			byte version;
			// Record 1 of a slot is read in the exact order saveSlot writes it. The fields are the
			// version (1), the level byte, the 256 flags, the 118 item entries, the member count
			// and ids, the packed box count with its ints, and the gold. Reordering either side
			// corrupts every field after the change.
			if ((version = (in =RecordStorage.readStream(1))
					.readByte()) == 1) {
				currentLevel = in.readByte();
				for (int i = 0, n = flags.length; i < n; i++) {
					flags[i] = in.readByte();
				}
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

				memberCount = in.readByte();
                for(int i=0;i<memberCount;i++){
                    // memberIds has room for 6, so a stored count above 6 fails here.
                    memberIds[i]=in.readByte();
                }

				int len=ByteUtil.unpack(in.readByte());
				System.out.println("boxNum: "+len);
				// When the stored count is 0, boxes keeps its earlier value rather than being
				// cleared.
				if(len>0){
					boxes=new int[len];
					for (int i = 0; i < len; i++) {
						boxes[i]=in.readInt();
					}
				}
				gold = in.readInt();
			}else{
               System.out.println("invalid base rms version,skiped!");
                // A slot with an unknown version is treated as absent, and the game goes on as if
                // no slot had been chosen.
                currentSlot=-1;
            }
			RecordStorage.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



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
		// Member records start at 2 because record 1 holds the slot's base data. For example, the
		// member with id 18 lives in record 20.
		byte[] data=RecordStorage
				.readRecord(2+id);
		RecordStorage.close();

		// Only records longer than one byte whose first byte is -11 or less are returned, so any
		// other record reads as "nothing stored".
		return data!=null&&data.length>1
				&&data[0]<=-11?
				new DataInputStream(new ByteArrayInputStream(data)):
					null;
	}

	public final void saveSlot(int index) {
		if (guard6 != BattleConstants.CHECKS[6]) {
			return;
		}

		// If the slot was saved before, the user is asked first. A choice of 1 cancels before
		// anything is written.
		if (globalData[index + 1] == 1) {
			if (showConfirm("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte) 0, (byte) 1,
					true, false, true) == 1) {
				return;
			}
		} 
		try {
			if (currentSlot == -1) {
				RecordStorage
						.create("slot"
						+ index, 21);
			} else {
                // Saving to a different slot starts from a copy of the current one. This way, the
                // member records of heroes who are not rewritten below still carry over.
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
			// This lands in the field that loadSlot reads into currentLevel, so the stage the
			// player is on becomes the level restored on load.
			out.writeByte(sideId);
			for (i = 0; i < flags.length; i++) {
				out.writeByte(flags[i]);
			}
			for (i = 0; i < slots.length; i++) {
				if(slots[i]!=null){
				  slots[i].write(out);
                } else {
				  // The marker -127 must match the empty test in loadSlot.
				  out.writeByte(-127);
                }
			}

            out.writeByte(memberCount);
			for (i = 0; i < memberCount; i++) {
				out.writeByte(memberIds[i]);
			}

			if(boxes!=null){
				// The count is passed through ByteUtil.pack here and through ByteUtil.unpack in
				// loadSlot. The two must stay paired.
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
				// Every entry below memberCount must be non-null here, or the save stops partway
				// through the records.
				members[i].write(out);
				RecordStorage.writeRecord(bout
						.toByteArray(),2+members[i].id);
			}
			// Heroes kept in cache but not in the party are saved too, each one to record 2 plus
			// its id.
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
			
			// The slot is marked used only after all of its records are written and closed. A
			// failure earlier leaves the global flag unset.
			globalData[index + 1] = 1;
			RecordStorage.open("global000",1, null);
			writeGlobalData();
			RecordStorage.close();

			showConfirm("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) -1, true, true,
					true);
			// Until this assignment, a first save still sees currentSlot as -1 and creates the
			// store rather than copying it.
			currentSlot= (byte)index;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public final void initScreen(GameClient canvas) {
		if (guard7 != BattleConstants.CHECKS[7]) {
			return;
		}

		this.canvas = canvas;
		graphics = canvas.graphics();

		screenWidth = canvas.width;
		height = canvas.height;

		menuPanel = new MessagePanel(canvas);
		commandMenu = new ChoiceDialog(lookupNames(kindCodes),null,null,kindCodes,canvas);
		// At most 6 entries are shown at once.
		commandMenu.setVisibleCount(commandMenu.size() > 6 ? 6 : commandMenu
				.size());
		commandMenu.setListener(this);

		if (ItemTemplate.count()==0) {
			ItemTemplate.load(this);
		}

		if (map == null) {
			if(currentSlot==-1){
				try {
                    // newGame stops enterStage from creating the hero at index 0. The two heroes
                    // added below fill indices 1 and 2, which is why activeFlags marks those
                    // indices.
                    newGame=true;
					enterStage((byte)13,true);
					DataFile rs = new DataFile(
							"/role.s");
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
					activeFlags=new byte[6];
					activeFlags[1]=1;activeFlags[2]=1;

					startWar((short) 130,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				enterStage(currentLevel,false);	
			}
		}

		canvas.prepareScreen();
		canvas.setState((byte) 3, (byte) -1);

	}
	
	private String[] lookupNames(byte[] indexes) {
    	if (guard4!= BattleConstants.CHECKS[4]) {
			return null;
		}
    	String[] tmp=new String[indexes.length];
    	for (int i = 0; i < tmp.length; i++) {
			// Each code is an index into menuLabels. For example, 49 selects the last label.
			tmp[i]=menuLabels[indexes[i]];
		}
		return tmp;
	}

	
	private void enterStage(byte id,boolean teleport) {
		
		if (guard5 != BattleConstants.CHECKS[5]) {
			return;
		}
		
		Media.setMode(2);
		// The enemies and the camera are reset before the new map is built.
		enemyCount=cameraX=cameraY=0;
		sideId=id;
		String idStr=id+"";
		map = new TileMap(idStr,this);
		System.gc();
		pause(50L);
		map.setViewport(screenWidth, height);
		Actor.setScreen(this);
		Actor.setMap(map);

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
						DataInputStream stream = RecordStorage.readStream(2+memberIds[i]);
						members[i] = new Hero(stream);
					}
					RecordStorage.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		 // Sprites are reloaded only on a normal entry that has been flagged, and then only for
		 // the hero at index 0.
		 if(!teleport&&needSpriteReload){
			System.out.println("\u4ece\u65b0\u52a0\u8f7dSprite");
			 SpriteCache.clear();
			 members[0].loadSprites();
			 members[0].setDirection(members[0].direction);
			 needSpriteReload=false;
		 }
        ResourcePool.load("faces", false);
		if (!teleport) {
			// The leader is the member at index state.
			Actor.setLeader(members[state]);
			setMemberSlot(members[state],0);
		}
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
		placeBoxes();
		if (!teleport) {
			Archive.open("ms");

			// Event data comes from entry "s" plus the id plus ".dat" in the "ms" archive. Group 3
			// is selected so that loadMonsterGroups can append to it before finish.
			EventGroup.load(Archive.read("s"
					+ id + ".dat"), this);
			Archive.close();
			EventGroup.select(3);
			loadMonsterGroups(id);
			EventGroup.finish();
			hasTarget = false;
		}

        if(sideId==0){
		    // Starting 57000 ms in the past makes a timer that measures from lastTime run out soon
		    // after entering stage 0.
		    lastTime=System.currentTimeMillis()-57000L;
        }
	}

	final void loadJumpers(){
		if (guard4 != BattleConstants.CHECKS[4]) {
			return;
		}

		try{
			// The file is parsed only once. Later calls reuse choiceLabels and choiceData.
			if (choiceLabels==null) {
				DataFile jrs = new DataFile("/jumper.s");
				String[] jumpers = jrs.getStrings("m0");
				// first entry is the count, then 7 values per jumper
				int jCount=Integer.parseInt(jumpers[0]);
				choiceLabels = new String[jCount];
				choiceData = new byte[jCount][4];
				for(int i=0;i<jCount;i++)
				{
					choiceLabels[i] = jumpers[1 + 7*i + 6];
					choiceData[i][0] = Byte.parseByte(jumpers[1 + 7*i + 2] );
					choiceData[i][1] = Byte.parseByte(jumpers[1 + 7*i + 3] );
					choiceData[i][2] = Byte.parseByte(jumpers[1 + 7*i + 4] );
					choiceData[i][3] = Byte.parseByte(jumpers[1 + 7*i + 5]);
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
	public final void loadMonsterGroups(int id){
		if (guard5 != BattleConstants.CHECKS[5]) {
			return;
		}

		try{
            String code="m"+id;
			DataFile jrs = new DataFile("/jumper.s");
			String[] jumpers = jrs.getStrings(code);
			EventGroup[] gList;
			int i=0;
			// Entry k starts at 1 + c1*k. For example, with c1 = 6 and k = 2, its fields are at
			// indices 13 to 18. With c1 = 7 the seventh value is skipped.
			int count=Integer.parseInt(jumpers[i++]);
			// level 0 has 7 values per entry, the others 6
			int c1=6;
			if(id==0){
				c1=7;
			}
			gList=new EventGroup[count];
			for(int k=0;k<count;k++)
			{
				int[] iq={1};
				Vector[] timelist = {new Vector()};
				timelist[0].addElement(new Integer(
                        Integer.parseInt(jumpers[i + (c1*k+0)])));
                timelist[0].addElement(new Integer(
						Integer.parseInt(jumpers[i + (c1*k+1) ])));
				int[] qstop={1};
				Vector[] counters ={new Vector()};
				counters[0].addElement(new Byte(Byte.parseByte(jumpers[i + (c1*k+2)] )));
				counters[0].addElement(new Byte(Byte.parseByte(jumpers[i + (c1*k+3)] )));
				counters[0].addElement(new Byte(Byte.parseByte(jumpers[i + (c1*k+4)] )));
				counters[0].addElement(new Byte(Byte.parseByte (jumpers[i + (c1*k+5) ])));
				gList[k]= new EventGroup(iq, timelist, qstop, counters,this);
			}

			// The groups are appended rather than replacing what is there, so any groups already
			// in groups[3] are kept ahead of the new ones.
			EventGroup[] remainList =
				new EventGroup[EventGroup.groups[3].length+count];
			System.arraycopy(EventGroup.groups[3], 0, remainList, 0, EventGroup.groups[3].length);
			System.arraycopy(gList, 0, remainList, EventGroup.groups[3].length, count);
			EventGroup.groups[3]=remainList;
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
			int currentI=(sideId<<24&0xff000000)|((byte)(1)&0xff);
		  for(int i=0;i<boxes.length;i++){
			  System.out.println(Integer.toBinaryString(boxes[i])+" , "+Integer.toBinaryString(currentI));
              // Only entries for the current stage with state 1 are drawn open. For example,
              // 0x03050701 is a box at stage 3 whose packed x is 5 and packed y is 7.
              if(((boxes[i]>>24)&0xff)==sideId
            		  &&(boxes[i]&0xff)==1){
              int x=ByteUtil.unpack((boxes[i]>>16)&0xff), y=ByteUtil.unpack((boxes[i]>>8)&0xff);
              // The open tile goes on layer 0 for single-layer maps and on layer 1 otherwise.
              if(map.layerCount==1){
              map.setTile(x, y,0,map.boxOpenTile);
              }else map.setTile(x, y,1,map.boxOpenTile);
              }
		  }
		}
	}

	private void restartLevel() {
		if (guard5 != BattleConstants.CHECKS[5]) {
			return;
		}
		inBattle=false;
		paintPending=false;
		canvas.resetInput();
		playIntro(graphics);
		releaseResources2();
		if(!newGame){
            // The saved fields restore the position and facing from before the battle. They must
            // be set before enterStage re-centres the map.
            members[state].tileX =savedFacing;
			members[state].tileY=savedRow;
			members[state].setMoving(false);
			members[state].setDirection(savedCol);
			enterStage(sideId,false);
			for(int i=0;i<memberCount;i++){
				if(members[i]!=null){
					members[i].stepCount=0;
				}
			}
			if(activeMember!=null){
				activeMember.target = null;
				activeMember.idle = true;
				activeMember=null;
			}
			goBack();
		} else {
			// Choosing a new game drops the whole party. The slot ids are reset the same way as in
			// the constructor.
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


	private void applyBattleEffects(Actor actor,
			DataFile rs,boolean playerFlag) {
		if (guard4 != BattleConstants.CHECKS[4]) {
			return ;
		}

		// an id of 0 means no effect
		for (int i = 0,len=actor.effectIds.length; i < len; i++) {
			if(actor.effectIds[i]!=0)
			Animator.load(actor.effectIds[i],rs,playerFlag);
			
		}
		if(actor.extraEffectId!=0)
			Animator.load(actor.extraEffectId,rs,playerFlag);

	}


}
