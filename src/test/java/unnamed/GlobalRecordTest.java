/*
 * Round-trips the global record (sound and used save slots) through an in-memory record store, as
 * at a restart. The static globalData is restored to its default after each test so later tests
 * start from the same value.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import quickgame.client.util.RecordStorage;

/** Record 1 of "global000": sound and used save slots, read back as GameMIDlet does at a start. */
public class GlobalRecordTest {

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		RecordStorage.create("global000", 1);
		RecordStorage.close();
	}

	@After
	public void tearDown() {
		GameScreen.globalData = new byte[] { 17, 0, 0, 0 };
	}

	@Test
	public void soundAndUsedSlotsSurviveARestart() {
		// a first start finds the record empty
		RecordStorage.open("global000", 1, null);
		// A freshly created store has no data in record 1, so the first read returns null.
		assertNull(RecordStorage.readStream(1));
		GameScreen.globalData = new byte[] { 1, 1, 0, 1 };
		GameScreen.writeGlobalData();
		RecordStorage.close();

		GameScreen.globalData = new byte[] { 17, 0, 0, 0 };
		RecordStorage.open("global000", 1, null);
		GameScreen.readGlobalData(RecordStorage.readStream(1));
		RecordStorage.close();
		assertArrayEquals(new byte[] { 1, 1, 0, 1 }, GameScreen.globalData);
	}

	@Test
	public void aRecordOfAnotherVersionIsReplacedByTheCurrentData() {
		RecordStorage.open("global000", 1, null);
		// A record starting 10, 4 is not accepted: globalData keeps its defaults, and record 1 is
		// rewritten as 11, 4 followed by the four default bytes.
		RecordStorage.writeRecord(new byte[] { 10, 4, 0, 1, 1, 1 }, 1);
		GameScreen.readGlobalData(RecordStorage.readStream(1));
		RecordStorage.close();
		assertArrayEquals(new byte[] { 17, 0, 0, 0 }, GameScreen.globalData);

		RecordStorage.open("global000", 1, null);
		assertArrayEquals(new byte[] { 11, 4, 17, 0, 0, 0 }, RecordStorage.readRecord(1));
		RecordStorage.close();
	}
}
