package quickgame.client.util;

/**
 * Packs small values (tile coordinates, counts) into one byte of a record and back. The two
 * must stay paired: a value packed here reads back through unpack unchanged for 0 to 255.
 */
public final class ByteUtil {

	public static final int pack(int value) {
		// Only the low eight bits are kept: 300 packs as 44.
		return value & 0xff;
	}

	// Bytes read from a stream are signed, so the low eight bits are taken again.
	public static final int unpack(int value) {
		// Example: the byte -1 unpacks to 255.
		return value & 0xff;
	}
}
