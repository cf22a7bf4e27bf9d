/*
 * Drives one editor started inside this JVM through its menus and key listeners. start runs
 * Editor.main once on a daemon thread, with MEDIT_CONF pointing at a temporary config that sets
 * the font, and records the first window. The helpers run menu clicks on the event thread without
 * waiting, poll until a condition holds, and feed key events straight to a component's listeners
 * instead of a real keyboard. All tests share Editor.editors and the first window. Each test opens
 * its own window from first and takes a new window to be the last element of editors.
 */
package net.torlevel.medit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the editor window does, through Editor.main started once in this JVM. */
public class EditorTest {
	/**
	 * The window Editor.main opened; tests open their own windows from its menus.
	 */
	static Editor first;
	/**
	 * Window count when the editor first had any window; it should be 1.
	 */
	static int windowsAtStart;

	@BeforeClass
	public static synchronized void start() throws Exception {
		// Other classes also call start, so it is synchronized and only the first call launches
		// the editor.
		if (first != null) {return;}
		File conf = File.createTempFile("medit", ".conf");
		Files.writeString(conf.toPath(), "font=Serif\n");
		// Set before Editor.main runs; the Serif font check depends on this file being read.
		System.setProperty("MEDIT_CONF", conf.getPath());
		Thread t = new Thread(() -> Editor.main(new String[0]));
		// A daemon thread, so the editor's main thread does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		// Editor.editors may still be null until the editor has set it up.
		waitFor(() -> Editor.editors != null && Editor.editors.size() > 0);
		windowsAtStart = Editor.editors.size();
		first = (Editor) Editor.editors.get(0);
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls up to 400 times at 50 ms, about 20 seconds. The final call fails the test on
		// timeout but passes a condition that became true at the last moment.
		for (int i = 0; i < 400 && !c.call(); i++) {Thread.sleep(50);}
		assertTrue(c.call());
	}

	static void click(Editor e, String menu, String item) {
		JMenuBar mb = e.getJMenuBar();
		for (int i = 0; i < mb.getMenuCount(); i++) {
			JMenu m = mb.getMenu(i);
			// The menu-name test sits in the loop condition, so other menus are skipped, and every
			// matching item is clicked.
			for (int j = 0; m.getText().equals(menu) && j < m.getItemCount(); j++) {
				JMenuItem it = m.getItem(j);
				// invokeLater returns at once, so callers must poll for the click's effect.
				if (it.getText().equals(item)) {SwingUtilities.invokeLater(it::doClick);}
			}
		}
	}

	/** Clicks a menu item that opens a window, and returns that window. */
	static Editor open(Editor e, String menu, String item) throws Exception {
		// Taken before the click, because the new window can appear at any time once the click is
		// queued.
		int n = Editor.editors.size();
		click(e, menu, item);
		waitFor(() -> Editor.editors.size() > n);
		Editor w = (Editor) Editor.editors.lastElement();
		// Waiting for focus keeps later focus and typing steps from racing the window's own first
		// focus request.
		waitFor(() -> w.isFocused() && w.getFocusOwner() != null); // its first focus has come
		return w;
	}

	static void focus(Editor e, JTextComponent c) throws Exception {
		SwingUtilities.invokeLater(c::requestFocus);
		// Both the editor's in_focus record and Swing's focus owner must agree.
		waitFor(() -> e.in_focus == c && c.isFocusOwner());
	}

	static void type(JTextComponent c, String s) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (char ch : s.toCharArray()) {
				for (KeyListener l : c.getKeyListeners()) {
					// Each char is sent as KEY_TYPED with VK_UNDEFINED. This runs inside
					// invokeAndWait, so the text has been composed and updated when type returns.
					l.keyTyped(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
				}
			}
		});
	}

	static void release(JTextComponent c, int keyCode) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener l : c.getKeyListeners()) {
				// F3 and F4 are driven by key release, so only keyReleased is sent, with
				// CHAR_UNDEFINED.
				l.keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	/** Waits for a dialog of the class c to show, and returns it. */
	static <T extends Window> T showing(Class<T> c) throws Exception {
		// A one-element array lets the lambda hand out the window; if several show, the last one
		// found is kept.
		Object[] d = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (c.isInstance(w) && w.isShowing()) {d[0] = w;}
			}
			return d[0] != null;
		});
		return c.cast(d[0]);
	}

	static void chooseFile(File f) throws Exception {
		FileDialog d = showing(FileDialog.class);
		Thread.sleep(1000); // hidden at once, the GTK dialog sometimes came back cancelled
		d.setDirectory(f.getParent());
		d.setFile(f.getName());
		// Hiding the dialog returns control to the code that showed it, with the directory and
		// file set here.
		d.setVisible(false);
	}

	@Test
	public void startsOneWindowWithPolishAndTheConfiguredFont() {
		assertEquals(1, windowsAtStart);
		assertEquals("New - using keymap: polish", first.getTitle());
		assertEquals("Serif", first.mta.getFont().getFamily());
		assertEquals("Serif", first.mtf.getFont().getFamily());
	}

	@Test
	public void newWindowKeepsTheKeymapAndCloseRemovesIt() throws Exception {
		Editor e = open(first, "File", "New");
		assertEquals("New - using keymap: polish", e.getTitle());
		click(e, "Keymap", "german");
		// The keymap switch runs on the event thread, so the test waits for the title to change.
		waitFor(() -> e.getTitle().endsWith("german"));
		Editor e2 = open(e, "File", "New");
		assertEquals("New - using keymap: german", e2.getTitle());
		focus(e2, e2.mta);
		// Under the german keymap, u followed by " composes to ü.
		type(e2.mta, "u\"");
		assertEquals("\u00fc", e2.mta.getText());
		click(e2, "File", "Close");
		waitFor(() -> !Editor.editors.contains(e2) && !e2.isDisplayable());
	}

	@Test
	public void openSaveAndSaveAsUseUtf8() throws Exception {
		File dir = Files.createTempDirectory("medit").toFile();
		File f = new File(dir, "in.txt");
		// Polish and Cyrillic letters written as UTF-8, which Files.writeString uses.
		Files.writeString(f.toPath(), "Za\u017c\u00f3\u0142\u0107\n\u0441\u044a\u0435\u0448\u044c\n");
		Editor e = open(first, "File", "New");
		click(e, "File", "Open");
		chooseFile(f);
		waitFor(() -> e.getTitle().startsWith("Opened ") && e.getTitle().contains("in.txt"));
		assertEquals("Za\u017c\u00f3\u0142\u0107\n\u0441\u044a\u0435\u0448\u044c\n", e.mta.getText());
		SwingUtilities.invokeAndWait(() -> e.mta.append("\u0119"));
		click(e, "File", "Save");
		// Save writes to the opened file itself, so the appended ę appears there.
		waitFor(() -> Files.readString(f.toPath()).endsWith("\u0119"));
		File g = new File(dir, "out.txt");
		click(e, "File", "SaveAs");
		chooseFile(g);
		waitFor(() -> g.exists() && Files.readString(g.toPath()).equals(e.mta.getText()));
		click(e, "File", "SaveAs");
		chooseFile(dir); // a directory cannot be written as a file
		JDialog d = showing(JDialog.class); // the message that it was not saved
		SwingUtilities.invokeAndWait(() -> d.setVisible(false));
		click(e, "File", "Close"); // else it may take the focus back from the next window
		waitFor(() -> !e.isDisplayable());
	}

	@Test
	public void wordWrapKeepsLinesWithin76AndUnWrapJoinsThem() throws Exception {
		Editor e = open(first, "File", "New");
		// Each repeat is 27 characters, so 12 of them give a 324-character line that must be
		// wrapped.
		String words = "lorem ipsum dolor sit amet ".repeat(12);
		String text = words + "\n" + words + "\nshort\nshort\nshort\nshort\nshort\nshort\nshort\nshort\n"
		              + "short\nshort\nshort\nshort\nshort\nshort\n\nend\n";
		SwingUtilities.invokeAndWait(() -> e.mta.setText(text));
		click(e, "File", "Apply WordWrap");
		waitFor(() -> !e.mta.getText().equals(text));
		String wrapped = e.mta.getText();
		assertTrue(wrapped.lines().count() > 9);
		for (String l : wrapped.split("\n")) {assertTrue(l, l.length() <= 76);}
		// Wrapping may only move line breaks, so the count of whitespace-separated words stays the
		// same.
		assertEquals(text.split("\\s+").length, wrapped.trim().split("\\s+").length);
		click(e, "File", "Remove WordWrap");
		waitFor(() -> !e.mta.getText().equals(wrapped));
		// The only blank line separates the two paragraphs. Unwrapping must rejoin everything
		// before it, long lines and shorts alike, into one paragraph, with "end" as the second.
		String[] paragraphs = e.mta.getText().trim().split("\n\n");
		assertEquals(2, paragraphs.length);
		assertEquals(text.substring(0, text.indexOf("\n\n")).replaceAll("\\s+", " ").trim(), paragraphs[0].trim());
	}

	@Test
	public void f3FindsFromTheCaretAndF4MovesFocus() throws Exception {
		Editor e = open(first, "File", "New");
		SwingUtilities.invokeAndWait(() -> {
			e.mta.setText("one two three two");
			e.mtf.setText("two");
			// Caret 5 falls inside the first "two", which starts at 4, so F3 must find the second
			// one at 14.
			e.mta.setCaretPosition(5);
		});
		release(e.mta, KeyEvent.VK_F3);
		waitFor(() -> e.mta.getCaretPosition() == 14);
		focus(e, e.mta);
		// F4 moves focus from the text area to the field, and pressed again moves it back.
		release(e.mta, KeyEvent.VK_F4);
		waitFor(() -> e.in_focus == e.mtf);
		release(e.mtf, KeyEvent.VK_F4);
		waitFor(() -> e.in_focus == e.mta);
	}

	@Test
	public void typingComposesByTheChosenKeymap() throws Exception {
		Editor e = open(first, "File", "New");
		focus(e, e.mta);
		// Under the default polish keymap, z stays z, "a," becomes ą and "l/" becomes ł.
		type(e.mta, "za,l/");
		assertEquals("z\u0105\u0142", e.mta.getText());
		focus(e, e.mtf);
		type(e.mtf, "o'");
		assertEquals("\u00f3", e.mtf.getText());
		click(e, "Keymap", "russian");
		waitFor(() -> e.getTitle().equals("New - using keymap: russian"));
		focus(e, e.mta);
		SwingUtilities.invokeAndWait(() -> e.mta.setText(""));
		// Under russian, "shh" gives щ, "i" gives и, and the space passes through unchanged.
		type(e.mta, "shhi ");
		assertEquals("\u0449\u0438 ", e.mta.getText());
		Editor k = open(e, "Keymap", "Show Keymap");
		waitFor(() -> k.mta.getText().contains("shh = 0x449"));
		assertTrue(k.mta.getText().contains("*ASCII"));
	}

	@Test
	public void helpShowsTheVersion() throws Exception {
		Editor h = open(first, "Help", "Help");
		waitFor(() -> h.mta.getText().contains("Version: " + Editor.class.getPackage().getImplementationVersion()));
		// The literal @version@ must not remain anywhere in the help text.
		assertFalse(h.mta.getText().contains("@version@"));
	}
}
