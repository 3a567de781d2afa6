/*
 * Reads the item table into a static Hashtable keyed by Byte id, and hands out one shared template
 * per row. The copy constructor lets each held item start from its row's values. load must run
 * before get or count; until then the table is empty, and get returns null for any id without a
 * row.
 */
package unnamed;

import java.util.Hashtable;

import quickgame.client.util.DataFile;

/**
 * One row of the item table /item.s: "i&lt;id&gt;=name,type,subtype,price,icon,attack,defense,
 * hpGain,spGain,weaponType,stackable,maxStack,level,description". Types: 0 weapon, 1 armour,
 * 2 skill book, 3 potion, 4 quest item, 5 special item.
 */
public class ItemTemplate {

	public static String[] subtypeNames;
	static Hashtable table = new Hashtable();

	public byte id;
	public String name;
	public byte type;
	public int subtype;
	public int price;
	public int icon;
	public int attack, defense;
	public int hpGain, spGain;
	public int weaponType;
	public byte stackable;
	public int maxStack;
	public String description;
	public Requirement requirement;

	ItemTemplate() {
	}

	/**
	 * Copies each field in turn; the Requirement object is shared with the template rather than
	 * copied.
	 */
	ItemTemplate(ItemTemplate t) {
		id = t.id;
		name = t.name;
		type = t.type;
		subtype = t.subtype;
		price = t.price;
		icon = t.icon;
		attack = t.attack;
		defense = t.defense;
		hpGain = t.hpGain;
		spGain = t.spGain;
		weaponType = t.weaponType;
		stackable = t.stackable;
		maxStack = t.maxStack;
		description = t.description;
		requirement = t.requirement;
	}

	public static final int count() {
		return table.size();
	}

	public static final ItemTemplate get(byte id) {
		// Byte compares by value, so a fresh Byte finds the entry stored under a separate Byte of
		// the same id.
		return (ItemTemplate) table.get(new Byte(id));
	}

	public static final void load(GameScreen screen) {
		try {
			DataFile rs = new DataFile("/item.s");
			subtypeNames = rs.getStrings("subtypes");
			String[] ids = rs.getStrings("ids");
			for (int i = 0; i < ids.length; i++) {
				String[] v = rs.getStrings("i" + ids[i]);
				ItemTemplate t = new ItemTemplate();
				// An id outside -128 to 127 throws, which ends the load there; rows already put
				// stay in the table.
				t.id = Byte.parseByte(ids[i]);
				t.name = v[0];
				t.type = Byte.parseByte(v[1]);
				t.subtype = Integer.parseInt(v[2]);
				t.price = Integer.parseInt(v[3]);
				t.icon = Integer.parseInt(v[4]);
				t.attack = Integer.parseInt(v[5]);
				t.defense = Integer.parseInt(v[6]);
				t.hpGain = Integer.parseInt(v[7]);
				t.spGain = Integer.parseInt(v[8]);
				t.weaponType = Integer.parseInt(v[9]);
				t.stackable = Byte.parseByte(v[10]);
				t.maxStack = Integer.parseInt(v[11]);
				t.requirement = new Requirement(screen, Integer.parseInt(v[12]));
				t.description = v[13];
				// A repeated id replaces the earlier row.
				table.put(new Byte(t.id), t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
