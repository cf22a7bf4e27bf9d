package net.torlevel.medit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of Compose, on the keymap test.kmap of the test resources. */
public class ComposeTest {

	/**
	 * Pushes each key, requires a full match on the last one, and clears for the next sequence.
	 */
	private static char compose(Compose c, String keys) {
		// Starts at NO_MATCH, so an empty keys string fails the check.
		int match = Compose.NO_MATCH;
		for (char ch : keys.toCharArray()) {match = c.push(ch);}
		assertEquals(Compose.FULL_MATCH, match);
		char result = c.getResult();
		c.clear();
		return result;
	}

	@Test
	public void keymapLinesAndSequences() throws Exception {
		EditorTest.start();
		Compose c = new Compose();
		// Reads test.kmap from the test resources.
		c.init("test");
		assertEquals('\u00e6', compose(c, "ae")); // decimal
		assertEquals('\u00f8', compose(c, "o/")); // hex
		assertEquals('\u03a9', compose(c, "q")); // replaces *ASCII's q
		assertEquals('#', compose(c, "#")); // the comment line "# x = 0x41" is not read
		assertEquals('x', compose(c, "x"));
		// a sequence that breaks off gives its composed prefix before the new key
		assertEquals(Compose.PARTIAL_MATCH, c.push('a'));
		assertEquals(Compose.NO_MATCH, c.push('b'));
		assertEquals('a', c.getResult());
		// a key that no line maps gives nothing
		c.clear();
		assertEquals(Compose.NO_MATCH, c.push('\u00e9'));
		assertEquals(0, c.getResult());
	}
}
