package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import quickgame.client.util.DataFile;

/**
 * A party member. Its row in /role.s, keyed by name: model, stats[0] to stats[9], exp, a starting
 * skill id and level (0 for none), columns 14-29 unused, 30-33 starting item ids and 34-37 their
 * counts. Only rows whose hero fights beside member 0 start with the basic skill -1: fight trains
 * member 0's when it is used, and the prologue has no member 0.
 */
public final class Hero extends Actor {

	public int basicProgress;

	public Hero(byte id, String name, byte portraitId, DataFile roles) {
		this.id = id;
		this.name = name;
		this.portraitId = portraitId;
		String[] row = roles.getStrings(name);
		modelId = Byte.parseByte(row[0]);
		for (int i = 0; i < stats.length; i++) {
			stats[i] = Integer.parseInt(row[1 + i]);
		}
		exp = Integer.parseInt(row[11]);
		// 乱抓 (-1) is the skill whose use trains member 0, so only rows that list it have it
		if (!"0".equals(row[12])) {
			addSkill(Byte.parseByte(row[12]), Byte.parseByte(row[13]));
		}
		side = 1;
		loadSprites();
	}

	/** Reads what write wrote. */
	public Hero(DataInputStream in) throws Exception {
		in.readByte();
		id = in.readByte();
		name = in.readUTF();
		portraitId = in.readByte();
		modelId = in.readByte();
		for (int i = 0; i < stats.length; i++) {
			stats[i] = in.readShort();
		}
		hp = in.readByte();
		mp = in.readByte();
		exp = in.readInt();
		int n = in.readByte();
		skillIds = new byte[n];
		skillLevels = new byte[n];
		for (int i = 0; i < n; i++) {
			skillIds[i] = in.readByte();
			skillLevels[i] = in.readByte();
		}
		learningSkill = in.readByte();
		learningLevel = in.readByte();
		learningProgress = in.readShort();
		basicProgress = in.readShort();
		tileX = in.readByte();
		tileY = in.readByte();
		direction = in.readByte();
		side = 1;
		loadSprites();
	}

	/** Version -11, id, name first: readSlotStream and item 118 read them. */
	public final void write(DataOutputStream out) throws Exception {
		out.writeByte(-11);
		out.writeByte(id);
		out.writeUTF(name);
		out.writeByte(portraitId);
		out.writeByte(modelId);
		for (int i = 0; i < stats.length; i++) {
			out.writeShort(stats[i]);
		}
		out.writeByte(hp);
		out.writeByte(mp);
		out.writeInt(exp);
		out.writeByte(skillIds.length);
		for (int i = 0; i < skillIds.length; i++) {
			out.writeByte(skillIds[i]);
			out.writeByte(skillLevels[i]);
		}
		out.writeByte(learningSkill);
		out.writeByte(learningLevel);
		out.writeShort(learningProgress);
		out.writeShort(basicProgress);
		out.writeByte(tileX);
		out.writeByte(tileY);
		out.writeByte(direction);
	}

	/** Clears what a previous war or walk left behind. */
	public final void prepareForWar() {
		actionState = 0;
		stepCount = 0;
		turnDone = false;
		freeMove = false;
		damageFactor = 1;
		statusTurns = 0;
		statusValue = 0;
		moveMap = null;
		link = null;
		target = null;
		selectedSkill = 0;
	}

	/** Attack (command 39): some skill's mp cost at its level is affordable. */
	public final boolean canAttack() {
		for (int i = 0; i < skillIds.length; i++) {
			Skill s = skillIds[i] == 0 ? null : Skill.get(skillIds[i]);
			if (s != null && s.mpCost[skillLevels[i] - 1] <= mp) {
				return true;
			}
		}
		return false;
	}

	/** Heal (command 40): a range of at least one tile and the mp for it. */
	public final boolean canHeal() {
		return canCast(stats[8]);
	}

	/** Poison (command 41), as heal with stats[9]. */
	public final boolean canPoison() {
		return canCast(stats[9]);
	}

	/** castCure and castPoison: range power / 10, cost power / 4 rounded up. */
	private boolean canCast(int power) {
		return power >= 10 && mp >= power / 4 + (power % 4 != 0 ? 1 : 0);
	}
}
