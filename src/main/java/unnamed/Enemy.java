package unnamed;

/**
 * An enemy from a war config entry "e&lt;n&gt;": name, model group, model id, x, y, id, direction,
 * level, attack, defence, speed, skill id, skill level, exp reward, pursues (1 or 0).
 */
public final class Enemy extends Actor {

	public byte modelGroup;

	public Enemy(String[] values) {
		name = values[0];
		modelGroup = Byte.parseByte(values[1]);
		modelId = Byte.parseByte(values[2]);
		tileX = Integer.parseInt(values[3]);
		tileY = Integer.parseInt(values[4]);
		id = Byte.parseByte(values[5]);
		direction = Integer.parseInt(values[6]);
		// values[7] to values[10] fill stats[0] to stats[3]: level, attack, defence, speed.
		for (int i = 0; i < 4; i++) {
			stats[i] = Integer.parseInt(values[7 + i]);
		}
		skillIds = new byte[] { Byte.parseByte(values[11]) };
		skillLevels = new byte[] { Byte.parseByte(values[12]) };
		exp = Integer.parseInt(values[13]);
		pursues = "1".equals(values[14]);
		// Side 2 blocks a mode-0 search but not a mode-1 one.
		side = 2;
		// This comes last because the sprite names need modelGroup and modelId.
		loadSprites();
	}
}
