package unnamed;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import quickgame.client.Archive;

/** An item held in a slot: its template's values, the slot it is in and how many. */
public final class Item extends ItemTemplate {

	public byte slot;
	public byte count;

	public Item(byte id, byte slot, byte count) {
		super(get(id));
		this.slot = slot;
		this.count = count;
	}

	/** The same three bytes loadSlot reads back: id, slot, count. */
	public final void write(DataOutputStream out) throws Exception {
		out.writeByte(id);
		out.writeByte(slot);
		out.writeByte(count);
	}

	/** The icon from the archive that is open ("i"). */
	public final Image getIcon() {
		return Archive.loadImage(icon + ".png");
	}
}
