package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import quickgame.client.util.DataFile;

public final class Hero extends Actor {

	public int basicProgress;

	public Hero(byte id, String name, byte portraitId, DataFile roles) {
		this.id = id;
		this.name = name;
		this.portraitId = portraitId;
	}

	public Hero(DataInputStream in) throws Exception {
	}

	public final void write(DataOutputStream out) throws Exception {
	}

	public final void prepareForWar() {
	}

	public final boolean canRemoveEquip() {
		return false;
	}

	public final boolean canDiscardEquip() {
		return false;
	}

	public final boolean canTransferEquip() {
		return false;
	}
}
