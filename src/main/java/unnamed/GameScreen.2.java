package unnamed;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameClient;
import quickgame.client.ScreenHandler;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.IDialog;
import quickgame.client.gui.MessagePanel;
import quickgame.client.gui.NoticeDialog;
import quickgame.client.util.Config;
import quickgame.client.util.MathUtil;

/**
 * Screen handler for the field and battle view; it polls keys in its own blocking loops
 * (pickBattleRoles, showConfirm) and repaints each pass, so those loops must run off the UI event
 * thread.
 */
public final class GameScreen implements ScreenHandler, DialogListener, Runnable {

	final byte[/* 4 */] optionCodesA = { (byte)21, (byte)22, (byte)48, (byte)4 } ;

	GameClient canvas;
	public GameMap map;
	byte phase = 0;
	int screenWidth;
	int height;
	int cameraX;
	int cameraY;
	MessagePanel menuPanel;
	ChoiceDialog menuDialog;
	ChoiceDialog commandMenu2;
	ChoiceDialog saveMenu;
	ChoiceDialog dialogPanel;
	ChoiceDialog profileMenu;
	ChoiceDialog bagList;
	ChoiceDialog confirmMenu;
	ChoiceDialog chatMenu;
	ChoiceDialog dialogList;
	ChoiceDialog battleMenu;
	ChoiceDialog extraMenu;
	Cursor cursor;
	BattlePanel battlePanel;
	ItemPicker indexPicker;
	Graphics graphics;
	Soldier[] members;
	byte memberCount = 1;
	int[] boxes;
	Item[] slots = new Item[118];
	static byte currentSlot;
	public static byte[] globalData;
	byte currentLevel;
	boolean loadedFlag;
	boolean initialized;
	private Unit activeMember;
	boolean busy;
	Hashtable cache;
	byte state = 0;

	/**
	 * Every public or private method first compares one of these with the matching
	 * BattleConstants.guards entry and returns a neutral value (null, 0, false or nothing) when
	 * they differ.
	 */
	public static int guard0 = 37339;
	public static int guard2 = 36928;
	public static int guard3 = 36630;
	public static int guard4 = 40575;
	public static int guard5 = 60256;
	public static int guard6 = 6085;
	public static int guard7 = 54132;

	/**
	 * Blocking party picker: the six member rows plus a trailing pseudo-button whose code is -127;
	 * returns one flag per member (1 = fights) and leaves the count of set flags in aliveAllies.
	 */
	private byte[] pickBattleRoles(Config cfg) {
		if( guard3 != BattleConstants.guards[3] ) return null ;
		// aliveAllies first holds the number of required roles read from the config, then is
		// recounted from the final selection before returning.
		this.aliveAllies = Integer.parseInt( cfg.getValue( "normal", 0 ) ) ;
		String[] labels = getUnitNames();
		String[] labels2 = new String[ this.memberCount+1 ] ;
		// getUnitNames always returns six entries, so memberCount must not exceed 6 or this copy
		// runs past the source.
		System.arraycopy(labels, 0, labels2, 0, this.memberCount ) ;
		labels2[this.memberCount] = "出战" ;
		
		byte[] type = getUnitTypes() ;
		byte[] type2 = new byte[ this.memberCount+1 ] ;
		System.arraycopy(type, 0, type2, 0, this.memberCount ) ;
		type2[this.memberCount] = -127 ; //ボタンもどき
		
		byte[] r2 = new byte[this.memberCount] ; //選択状態は記憶
		byte[] rs = new byte[this.memberCount] ; //設定情報からの選択

		// A required type "rN" that matches a member row gets the "(必须)" suffix and is locked on;
		// a type with no matching row is ignored.
		for( int i = 0 ; i < this.aliveAllies ; i ++ ){

			for( int j = 0 ; j < type2.length ; j ++ ) {
				if( Integer.parseInt( cfg.getValue( "r" + (i+1), 0 ) ) == type2[j] ) {
					labels2[j] = labels2[j] + "(必须)" ;
					r2[j] = 1 ;
					rs[j] = 1 ;
					break ;
				}
			}
		}
		
		ChoiceDialog dialog = new ChoiceDialog(labels2, null, "选择出战角色", type2, this.canvas);
		dialog.setRows( type2.length+1 );
		dialog.setSoftKeys((byte) 0, (byte) -1);
		dialog.setListener(this);
		this.canvas.showDialog(dialog);

		boolean quit = false ;
		// Every member row starts selected and gets the " *" marker; the removal below strips
		// exactly the last two characters, so the marker must stay two characters long.
		for( int i = 0 ; i < this.memberCount ; i ++ ) {
			r2[i]=1;
			dialog.setLabel(dialog.getLabel(i)+" *",i) ;
		}
		
		for (;;) {
			int code;
			// Codes 32 and 16 both count as confirm here, the same pair showConfirm treats as
			// accept.
			if ((code = this.canvas.pollKey()) == 32 || code == 16) {
				byte next = dialog.getSelectedCode() ;
				int index = dialog.getSelectedIndex();
				if( next != -127 ) {
					// 設定で必須のメンバーは切り替えない
					if( rs[index] != 1 ) {
						String label = dialog.getSelectedLabel();
						if(r2[index]==1){
							r2[index]=0;
							label = label.substring(0,label.length()-2);
							dialog.setLabel(label, index);
						}else{
							r2[index]=1;
							dialog.setLabel(label+" *", index);
						}
					}
				} else {
					quit = true;
					this.canvas.closeDialog();
				}
				this.canvas.clearKey();
				
			}
			
			// The loop exits only once the canvas reports no active dialog, so the close above has
			// fully taken effect before the result is returned.
			if( quit == true ) {
				if(this.canvas.activeDialog() == null){
					this.aliveAllies =0;
					for( int j = 0; j < r2.length; j ++ ) {
						if(r2[j]==1)this.aliveAllies++;
					}
					return r2 ;
				}
			}
			Unit.updateAll();
			paint(this.graphics);
			this.canvas.refresh();
			pause(10L);
		}

	}

	/*
	 * エネミーパーティ情報
	 * 
	 */
	Enemy[] enemies;
	int enemyCount;

	boolean inBattle;

	/**
	 * ソルジャーの出戦フラグ
	 */
	byte[] activeFlags;
	int aliveAllies;

	int fightCount;

	/**
	 * Picks the not-yet-acted unit (turnState != 3) with the highest stats[3], checking members
	 * before enemies; on a tie the earlier candidate wins, so a member beats an enemy with equal
	 * stats[3]. Returns null when either side is empty.
	 */
	private Unit findNextActor() {
		if( guard2 != BattleConstants.guards[2] ) return null ;

		if (this.aliveAllies == 0 || this.enemyCount == 0) {
			return null;
			// 戦闘終了
		}

		// Must run before the scan: once every combatant has acted, turns are reset so a candidate
		// exists again.
		resetTurns();

		Unit actor = null;

		for (int i = 0; i < this.activeFlags.length; i++) {
			if (this.activeFlags[i] != 1 || this.members[i].turnState == 3)
				continue;
			if (actor == null || actor.stats[3] < this.members[i].stats[3]) {
				actor = this.members[i];
			}
		}

		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i] == null || this.enemies[i].turnState == 3)
				continue;
			if (actor == null || actor.stats[3] < this.enemies[i].stats[3]) {
				actor = this.enemies[i];
			}
		}
		if( actor == null ){System.out.println("r=null");}

		return actor;

	}

	/**
	 * Resets turnState only after fightCount reaches enemyCount + aliveAllies, i.e. after a full
	 * round; inactive members keep their state.
	 */
	private void resetTurns() {
		if( guard3 != BattleConstants.guards[3] ) return ;
		if (this.fightCount < this.enemyCount + this.aliveAllies)
			return;

		for (byte i = 0; i < this.memberCount; i++) {
			if (this.activeFlags[i] != 1)
				continue;
			this.members[i].turnState = 0;
		}
		for( byte i=0 ; i < this.enemies.length ; i ++ ) {
			if( this.enemies[i] == null ) continue ;
			this.enemies[i].turnState = 0 ;
		}
		
		this.fightCount = 0;
	}

	/**
	 * 移動しながら画面スクロール処理
	 * 
	 * @param s
	 *            移動スタート像座標X
	 * @param e
	 *            移動スタート像座標Y
	 * @param startX
	 *            移動先座標X
	 * @param startY
	 *            移動先座標Y
	 * @param speed
	 *            移動速度
	 */
	public final void animateMove( int s, int e, int startX, int startY, int speed ) {
		if( guard5 != BattleConstants.guards[5] ) return ;

		// Adding 2 keeps the step positive even for a speed of 0, so the loop below always ends.
		speed += 2;
		// Straight-line distance in pixels; e.g. from (0,0) to (30,40) dis is 50, and with speed 8
		// (10 after +2) the camera moves in 5 frames.
		int dis = (int) MathUtil
				.sqrt((long) ((startX - s) * (startX - s) + (startY - e) * (startY - e)));

		int move = 0;
		while (move < dis) {
			move += speed;

			// Position is interpolated along the line as move/dis of the way; when dis is 0 the
			// loop never runs, so there is no division by zero.
			int locX = move * (startX - s) / dis;
			int locY = move * (startY - e) / dis;

			locX += s;
			locY += e;

			// The last step can overshoot the target; these clamps keep each axis from passing
			// startX/startY in either direction.
			if (s > startX) {
				if (locX < startX)
					locX = startX;
			} else {
				if (locX > startX)
					locX = startX;
			}

			if (e > startY) {
				if (locY < startY)
					locY = startY;
			} else {
				if (locY > startY)
					locY = startY;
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
	public final void centerViewOn( Unit destUnit, int spd ) {
		if( guard4 != BattleConstants.guards[4] ) return ;
		
		if( destUnit == null ) return ;

		// Tiles are 24 pixels square; e.g. tileX 10 gives newX 240, and on a 240-wide screen with
		// a 24-wide unit dx = 240 - 108 = 132.
		int newX = (destUnit.tileX * 24);
		int newY = (destUnit.tileY * 24);
		int dx = (newX - (this.screenWidth / 2 - destUnit.width / 2));
		int dy = (newY - (this.height / 2 - destUnit.height / 2));

		destUnit.offsetX = 0;
		destUnit.offsetY = 0;

		// The clamped branch is taken even when the view would end exactly on the map's far edge
		// (>=), not only past it.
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
			
			// Offsets are rounded toward zero to a multiple of the unit's step, so stepwise
			// movement lands back on the grid; step must be non-zero.
			destUnit.offsetX -= destUnit.offsetX % destUnit.step ;
			destUnit.offsetY -= destUnit.offsetY % destUnit.step ;

			// animateMove only runs when spd > 0; the final scrollTo still runs either way so the
			// camera always ends on the exact target.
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
		if( guard4 != BattleConstants.guards[4] ) return ;
		// In battle a soldier's turn returns to the battle menu rather than closing; outside
		// battle the field screen (3) is re-entered.
		if (this.inBattle) {
			if (this.battleMenu != null && this.activeMember instanceof Soldier) {
				this.canvas.showDialog(this.battleMenu);
				return;
			}
			this.canvas.closeDialog();
		} else {
			this.canvas.closeDialog();
			this.canvas.changeScreen((byte) 3, (byte) -1);
		}
	}

	/**
	 * スレッドの遅延処理(ミリ秒)
	 */
	public final void pause(long millis) {
		if( guard0 != BattleConstants.guards[0] ) return ;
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
	private void onComponentAction(Soldier c) {
		if( guard6 != BattleConstants.guards[6] ) return ;
		byte i = 0;
		// Only the first six members are searched; a soldier not among them opens no menu.
		for (; i < 6; i++) {
			if (this.members[i] == c) {
				showUnitCommands(i);
				break;
			}
		}
	}

	private void showUnitCommands(byte index) {
		if( guard6 != BattleConstants.guards[6] ) return ;
		try {

			this.state = 1;

			// Menu codes 9 and 46 are both label indexes into menuLabels and the codes handed back
			// to handleCommand.
			this.chatMenu = new ChoiceDialog(new String[] {
					this.menuLabels[9],
					this.menuLabels[46] }, null, null,
					new byte[] { 9, 46 }, this.canvas);

			this.chatMenu.setListener(this);
			this.chatMenu.setSoftKeys((byte) 0, (byte) 1);

			this.cursor = new Cursor(this, this.canvas,
					this.screenWidth, this.height, this.chatMenu);
			if (this.inBattle) {
				this.cursor.setSoftKeys((byte) -1, (byte) 1);
			} else {
				this.cursor.setSoftKeys((byte) -1, (byte) 1);
			}
			this.cursor.setListener(this);
			this.cursor.setUnit(this.members[index], index);

			this.canvas.showDialog(this.cursor);

		} catch (Exception e) {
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
		if( guard6 != BattleConstants.guards[6] ) return ;
		this.menuPanel.showText(txt, 0);
		this.loadedFlag = true;
	}

	/**
	 * タイトル付きメッセージを表示する
	 * 
	 * @param title
	 * @param txt
	 */
	public final void showTitledMessage( String title, String txt ) {
		if( guard6 != BattleConstants.guards[6] ) return ;
		this.menuPanel.showTitled(title, txt);
		this.loadedFlag = true;
	}

	/*******************************
	 * アイテム処理
	 *******************************/

	public final int addItemToSlot( int id, int stack ) {
		if( guard2 != BattleConstants.guards[2] ) return 0 ;
		int slotIdx = 17;

		for (int i = 18; i < 118; i++) {

			Item slot = this.slots[i];
			if (slot != null) {

				// Merging needs count + stack to stay strictly below maxStack, so a stack is never
				// filled to exactly maxStack by a merge.
				if (slot.itemId == id && slot.stackable == 1
						&& slot.count + stack < slot.maxStack) {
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

				Item e = this.slots[slotIdx] = new Item((byte) id,
						(byte) slotIdx, (byte) stack);
				e.slot = (byte) slotIdx;
			} else { // スタック越えない範囲に居る場合

				this.slots[slotIdx].count += stack;

				// A negative stack acts as a removal; the slot is cleared once its count falls to
				// zero or below.
				if (this.slots[slotIdx].count <= 0)
					this.slots[slotIdx] = null;
			}
		}

		if (slotIdx < 18)
			return -1;
		return slotIdx;
	}

	/**
	 * Same placement rules as addItemToSlot, but the given Item object itself is stored when an
	 * empty slot is taken.
	 */
	public final int addItemStack( Item item ) {
		if( guard2 != BattleConstants.guards[2] ) return 0 ;
		int slotIdx = 17;

		for (int i = 18; i < 118; i++) {

			Item slot = this.slots[i];
			if (slot != null) {

				if (slot.itemId == item.itemId && slot.stackable == 1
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
		if( guard2 != BattleConstants.guards[2] ) return null ;
		if( idx >= 0 && idx < this.slots.length )
			return this.slots[idx];
		return null;
	}

	public final void clearSlot( int idx ) {
		if( guard6 != BattleConstants.guards[6] ) return ;
		if( idx >= 0 && idx < this.slots.length )
			this.slots[idx] = null;
	}

	/**
	 * dest of -1 drops the item. When dest holds an item, the moved item takes its place and the
	 * displaced one is re-added through addItemStack, which may merge it elsewhere or find no
	 * room.
	 */
	public final void moveItem( int src, int dest ) {
		if( guard6 != BattleConstants.guards[6] ) return ;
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

	public final Item findItemByType(int type) {
		if( guard2 != BattleConstants.guards[2] ) return null ;
		for( int i = 0 ; i < 118 ; i ++ ) {
			if( this.slots[i] == null ) continue ;
			if( (int)this.slots[i].itemId == type ) return this.slots[i] ;
		}
		return null ;
	}
	
	/**
	 * Returns false as soon as any slot from 18 on is empty or can take the items, and true only
	 * when every such slot is full and none can absorb num more.
	 */
	public final boolean canAddItem( ItemTemplate item, int num ) {
		if( guard7 != BattleConstants.guards[7] ) return false ;
		for( int i = 18 ; i < 118 ; i ++ ) {
			if( this.slots[i] == null ) return false ;
			if( this.slots[i].itemId == item.itemId && item.stackable == 1 && this.slots[i].count + num < item.maxStack ) {
				return false ;
			}
		}
        return true;
    }
	
	
	public final boolean hasFreeSlots( int n ) {
		if( guard3 != BattleConstants.guards[3] ) return false ;
		int r = 0 ;
		// n of 0 or less still needs the first iteration, then returns true.
		for( int i = 18 ; i < 118 ; i ++ ) {
			if( this.slots[i] == null ) r ++ ;
			if( r >= n ) return true ;
		}
		return false ;
	}

	private String[] getUnitNames() {
		if( guard7 != BattleConstants.guards[7] ) return null ;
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

	private byte[] getUnitTypes() {
		if( guard7 != BattleConstants.guards[7] ) return null ;
		int n = 6;
		byte[] types = new byte[n];
		for (int i = 0; i < n; i++) {
			if (this.members[i] != null) {
				types[i] = (byte) this.members[i].typeId;
			} else {
				types[i] = -127;
			}
		}
		return types;
	}

	/*
	 * 基本システム
	 */
	
	// セーブ用コマンド
	final byte[/* 3 */] kindCodesExtra = { (byte)23, (byte)24, (byte)25 } ;
	
	// ロード用コマンド
	final byte[/* 3 */] itemCodes = { (byte)26, (byte)27, (byte)28 } ;
	
	/*
	 * コマンド定義
	 */
	final void initCommandTable() {
		if( guard0 != BattleConstants.guards[0] ) return ;
		this.initialized = true;

		final byte[/* 18 */] codes = { (byte)117, (byte)118, (byte)119, (byte)120, (byte)121,  //0~4
				(byte)122, (byte)123, (byte)124, (byte)125, (byte)126, (byte)127, //5~10
				(byte)93, (byte)94, (byte)95, (byte)96, (byte)97, (byte)98, (byte)99 } ;//11~17

		final byte[/* 18 */] numbers = { (byte)0, (byte)1, (byte)2, (byte)3, (byte)4,//0~4
				(byte)5, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, //5~10
				(byte)11, (byte)12, (byte)13, (byte)14, (byte)15, (byte)16, (byte)17} ;//11~17

		final byte[/* 18 */] types = { 8, 5, 5, 5, 5,
				5, 8, 8, 8, 8, 3,
				1, 1, 1, 1, 1, 1, 1};

		// Registers 18 commands; codes, numbers and types are parallel arrays and must stay the
		// same length.
		for (byte i = 0; i < codes.length; i++) {
			defineCommand(codes[i], numbers[i], types[i]);
		}

		return;
	}

	private void handleCommand(byte n) {
		if( guard2 != BattleConstants.guards[2] ) return ;
		switch (n) {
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
			this.profileMenu.setRows( 5 );
			this.profileMenu.setListener(this);
			this.canvas.showDialog(this.profileMenu);
			return;
		}
		case 1:

		case 42:
			showItemMenu(this.inBattle);
			return;

		case 2:
			this.bagList = new ChoiceDialog(
					getUnitNames(), null, "查看人物技能",
					getUnitTypes(), this.canvas);

			this.bagList.setSoftKeys((byte) 0, (byte) 1);
			this.bagList.setRows( 5 ); 
			this.bagList.setListener(this);
			this.canvas.showDialog(this.bagList);
			return;

		case 3:
			this.commandMenu2 = new ChoiceDialog(
					lookupNames(this.optionCodesA), null,null,
					this.optionCodesA, this.canvas);
			this.commandMenu2.setListener(this);
			this.commandMenu2.setSoftKeys((byte) 0, (byte) 1);
			this.canvas.showDialog(this.commandMenu2);

			return;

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

		case 7:
			// indexPicker indexes start at zero for the first free slot, so 18 is added to get the
			// slots index.
			confirmDrop(this.indexPicker.getSelectedIndex() + 18);
			return;

		case 8:
			return;

		case 10:
			this.confirmMenu = new ChoiceDialog(
					getUnitNames(), null, "请离队员",
					getUnitTypes(), this.canvas);

			this.confirmMenu.setSoftKeys((byte) 0, (byte) 1);
			this.confirmMenu.setListener(this);
			this.confirmMenu.setRows( 5 ); 
			this.canvas.showDialog(this.confirmMenu);

			return;

		case 21: // ゲームを保存する
			this.saveMenu = new ChoiceDialog(
					lookupNames(this.kindCodesExtra), null, "保存游戏",
					this.kindCodesExtra, this.canvas);
			this.saveMenu.setRows(this.saveMenu.getCount() + 1);
			this.saveMenu.setListener(this);
			this.saveMenu.setSoftKeys((byte) 0, (byte) 1);
			this.canvas.showDialog(this.saveMenu);
			return;
		case 22: // 载入游戏
			this.dialogPanel = new ChoiceDialog(
					lookupNames(this.itemCodes), null, "载入游戏",
					this.itemCodes, this.canvas);
			this.dialogPanel.setRows(this.dialogPanel.getCount() + 1);
			this.dialogPanel.setListener(this);
			this.dialogPanel.setSoftKeys((byte) 0, (byte) 1);
			this.canvas.showDialog(this.dialogPanel);
			return;
		case 23:
		case 24:
		case 25:
			// Codes 23..25 map to save slots 0..2.
			saveSlot(n - 23);
			if (this.cache != null) {
				this.cache.clear();
				this.cache = null;
				return;
			}
			break;

		case 26:
		case 27:
		case 28:
			// Codes 26..28 map to load slots 0..2; globalData[num + 1] must be 1 for the slot, or
			// the load is ignored.
			byte num = (byte) (n - 26);
			if (GameScreen.globalData[num + 1] != 1)
				return;
			this.canvas.closeDialog();
			/* release all resource */
			playIntro(this.graphics); 
			dialogPanel = null;
			commandMenu2 = null;
			members = null;
			boxes = null;
			releaseResources2();
			for (int i = 0; i < 118; i++) {
				this.slots[i] = null;
			}
			
			
			currentSlot = num;
			loadSlot( num );
			enterStage( this.currentLevel, false);               
			this.canvas.changeScreen((byte) 3, (byte) -1);
			if (this.cache != null) {
				this.cache.clear();
				this.cache = null;
			}

			return;

		case 29:
			return;

		case 30:
			return;

		case 38:
			this.prepareMoveMap();
			this.canvas.closeDialog();
			this.canvas.changeScreen((byte) 0, (byte) 1);
			return;

		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
			// Codes 32..37 pass a target index 0..5 to useItem; code 45 passes -1.
			useItem(this.indexPicker.getSelectedIndex() + 18, n - 32);
			return;

		case 39:
			showInventory();
			return;

		case 40:
			castCure();
			return;

		case 41:
			 castPoison();
			return;

		case 43:
			onComponentAction((Soldier) this.activeMember);
			return;

		case 44:
			healUnit(this.activeMember);

			this.exitBattle();
			return;

		case 45:
			useItem(this.indexPicker.getSelectedIndex() + 18, -1);
			return;

		case 47:
			if (this.battlePanel.getSelectedSkill() == 0) {

				this.battlePanel.cancelSelection();
				this.showConfirm( "不能忘记基本功!", (byte) 0, (byte) -1, false, false, true );
				return;

			}
			this.battlePanel.forgetSelectedSkill();
			break;

		case 48:
			if (this.inBattle) {
				this.dialogList = new ChoiceDialog(
						new String[] { "打开声音", "关闭声音","退出游戏" }, null,"选项", null,
						this.canvas);
				this.dialogList.setSoftKeys((byte) 0, (byte) 1);
				this.dialogList.setRows(4);
				// globalData[0] of 1 preselects the first entry, "打开声音"; any other value
				// preselects the second.
				this.dialogList.setSelectedIndex(GameScreen.globalData[0] == 1 ? 0 : 1);
			} else {
				this.dialogList = new ChoiceDialog(
						new String[] { "打开声音", "关闭声音" }, null,"声音设置", null,
						this.canvas);
				this.dialogList.setSoftKeys((byte) 0, (byte) 1);
				this.dialogList.setRows(3);
				this.dialogList.setSelectedIndex(GameScreen.globalData[0] == 1 ? 0 : 1); 
			}

			this.dialogList.setListener(this);
			this.canvas.showDialog(this.dialogList);
			return;

		case 49:
			this.initCommandTable() ;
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
		if( guard4 != BattleConstants.guards[4] ) return 0 ;
		IDialog note = null;

		// busy picks dialog style 5 for a single notice, then is cleared.
		if (this.busy) {
			note = new NoticeDialog(text, null,
					5, this.canvas);
			this.busy = false;
		} else {
			note = new NoticeDialog(text, null,
					3, this.canvas);
		}
		IDialog prevDialog = this.canvas.currentDialog();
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
	
}
