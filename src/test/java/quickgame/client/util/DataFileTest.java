/*
 * Tests the key=value table reader on text bytes and on a resource path that does not exist.
 */
package quickgame.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DataFileTest {

	@Test
	public void readsEntriesAndSkipsCommentsAndBlankLines() throws Exception {
		// The text mixes CRLF and LF line ends and includes a comment line, a blank line, spaces
		// around commas, a line without '=', an empty value and a last line with no line end.
		String text = "# a comment=1,2\r\n\nexp = 10, 20 ,30\r\nname=柳飞花\nnot an entry\nempty=\nexp2=5";
		DataFile f = new DataFile(text.getBytes("UTF-8"));
		assertArrayEquals(new String[] { "10", "20", "30" }, f.getStrings("exp"));
		assertEquals("柳飞花", f.getValue("name", 0));
		// An empty value gives a one-element array holding "", not null.
		assertArrayEquals(new String[] { "" }, f.getStrings("empty"));
		// the last line has no line end
		assertEquals("5", f.getValue("exp2", 0));
		assertNull(f.getStrings("# a comment"));
		assertNull(f.getStrings("missing"));
	}

	@Test(expected = Exception.class)
	public void aMissingResourceIsAnError() throws Exception {
		// The String constructor loads a classpath resource; a missing one must throw.
		new DataFile("/no-such-table.s");
	}
}
