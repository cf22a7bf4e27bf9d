/*
 * Turns sequences of typed characters into single composed characters, using a table of keystroke
 * sequences read from a ".kmap" resource. init fills a sorted map from lines of the form "keys =
 * number", with decimal or 0x-prefixed hex values, and a "*ASCII" line adds each printable ASCII
 * character as its own sequence. push extends the pending sequence one character at a time,
 * reports NO_MATCH, PARTIAL_MATCH or FULL_MATCH, and leaves the chosen char for getResult. init
 * must run before push, and copy shares the table but starts with empty pending state.
 */
package net.torlevel.medit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Compose {

	class ComposeItem {
		private String keystrokes;
		private char value;
	}

	/**
	 * Sorted by keystroke sequence so push can find every key with a given prefix through subMap;
	 * null when init loaded no entries.
	 */
	private TreeMap<String, ComposeItem> composeMap;

	/**
	 * Keeps the last emitted char until a later match overwrites it or clear runs.
	 */
	private char result = 0;

	private StringBuilder composed;

	public static int NO_MATCH = 0;
	public static int PARTIAL_MATCH = 1;
	public static int FULL_MATCH = 2;

	private int status = PARTIAL_MATCH;

	public Compose() {
		composed = new StringBuilder();
	}

	/**
	 * The map instance is shared, not copied, so both objects see the same table.
	 */
	public Compose copy() {
		Compose c = new Compose();
		c.result = 0;
		c.composed = new StringBuilder();
		c.composeMap = this.composeMap;
		return c;
	}

		public void init(String keymapFile) {
				composeMap = new TreeMap<String, ComposeItem>();

				Editor.debug("keymap file: " + keymapFile);
				String line;
				try {
					InputStream is = Editor.getResourceStream(keymapFile + ".kmap");
					BufferedReader f = new BufferedReader(new InputStreamReader(is, "UTF-8"));

					while ((line = f.readLine()) != null) {
						if (line.equals("*ASCII")) {
							insertAsciiSet();
							continue;
						}

						// # comment lines
						if (line.length() == 0) continue;
						if (line.charAt(0) == '#') continue;

						// lines with no '='
						if (line.indexOf('=') == -1) continue;

						// Splitting on both space and '=' makes "ae = 230" and "ae=230"
						// equivalent, so keystrokes cannot contain either character.
						StringTokenizer t = new StringTokenizer(line, " =");

						String key = null;
						String tokenString = null;
						if (t.hasMoreTokens()) key = t.nextToken();
						if (t.hasMoreTokens()) tokenString = t.nextToken();
						if (tokenString == null) continue;

						char value = 0;
						try {
							if (tokenString.startsWith("0x") || tokenString.startsWith("0X")) {
								value = (char) Integer.parseInt(tokenString.substring(2), 16);
							} else {
								value = (char) Integer.parseInt(tokenString, 10);
							}
						} catch (Exception ex) {
							Editor.debug("Error: " + ex.getMessage());
							continue;
						}

						ComposeItem item = new ComposeItem();
						item.keystrokes = key;
						item.value = value;
						composeMap.put(item.keystrokes, item);
						Editor.debugFine("added " + key + " char " + (int)value);
					}
					is.close();
				} catch (IOException ex) {
					Editor.debug("Exception reading file " + ex);
				}

				// An empty table becomes null, and push then fails its assertion when assertions
				// are enabled.
				if (composeMap.size() == 0) {
					composeMap = null;
					return;
				}

				for (String keystroke : composeMap.keySet()) {
					ComposeItem s = composeMap.get(keystroke);
					Editor.debugFine(" CK: " + keystroke + " char " + (int)s.value);
				}
		}

	private void insertAsciiSet() {
		Editor.debug("adding all ASCII set");
		StringBuilder sb = new StringBuilder();
		for (char c = 32; c < 127; c++) {
			sb.setLength(0);
			sb.append(c);
			ComposeItem item = new ComposeItem();
			item.keystrokes = sb.toString();
			item.value = c;
			composeMap.put(item.keystrokes, item);
		}
	}

	public int push(char c) {
		assert(composeMap != null);

		StringBuilder q = new StringBuilder(composed);
		q.append(c);

		StringBuilder r = new StringBuilder(composed);
		r.append((char)(c+1));

		String sq = q.toString();
		String sr = r.toString();

		// Raising the last char of sq gives the half-open range of all keys starting with sq, e.g.
		// composed "a" plus 'e' selects ["ae","af"), which holds "ae" and "ae'" but not "af".
		SortedMap<String, ComposeItem> possiblePartialKeys = composeMap.subMap(sq, sr);
		Set<String> possibleKeys = possiblePartialKeys.keySet();
		ComposeItem currentItem = composeMap.get(composed.toString());
		
		ComposeItem newItem = composeMap.get(sq);

		int status;
		if (possibleKeys.size() == 0) {
			// no key starts with the new sequence: emit what was composed so far
			Editor.debugFine("No match: " + sq);
			// The result is only updated if the sequence before c was itself a key, and c is not
			// kept for the next sequence.
			if (currentItem != null) {
				result = currentItem.value;
				Editor.debugFine("Found no match at: " + currentItem.keystrokes);
			}
			composed.setLength(0);
			status = NO_MATCH;
		} else if (newItem != null && possibleKeys.size() == 1) {
			// we had a single composition hit, return the new (full) char
			result = newItem.value;
			Editor.debugFine("Found full at: " + sq);
			composed.setLength(0);
			status = FULL_MATCH;
		} else {
			// we're in a partial composition, just add to composed
			Editor.debugFine("Found partial at: " + sq);
			composed = q;
			status = PARTIAL_MATCH;
		}

		this.status = status;
		return status;
	}

	public char getResult() {
		return result;
	}

	/**
	 * status is left unchanged.
	 */
	public void clear() {
		result = 0;
		composed.setLength(0);
	}
	
	public String getComposed() {
		return composed.toString();
	}
}
