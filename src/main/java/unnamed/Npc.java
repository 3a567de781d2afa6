package unnamed;

public final class Npc extends Actor {

	public boolean visible = true;

	public Npc(String name, int id, byte model, byte x, byte y, byte direction, boolean blocking) {
		this.name = name;
	}

	public final void leave() {
	}
}
