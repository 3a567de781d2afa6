package unnamed;

/** A unit that scripts place on the field. Model -1 adds it hidden. */
public final class Npc extends Actor {

	public boolean visible = true;
	/** Whether it stands in the grid: blocks the way and can be bumped into. */
	boolean blocking;

	public Npc(String name, int id, byte model, byte x, byte y, byte direction, boolean blocking) {
		this.name = name;
		this.id = (byte) id;
		this.blocking = blocking;
		modelId = model;
		portraitId = model;
		tileX = homeX = x;
		tileY = homeY = y;
		this.direction = direction;
		loadSprites();
	}

	/** Hides it and takes it off the grid; scripts still find it by id. */
	public final void leave() {
		unmark();
		visible = false;
	}
}
