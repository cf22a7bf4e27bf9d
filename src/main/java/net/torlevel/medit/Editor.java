/*
 * Runs a Swing text editor with one window per Editor instance, all listed in a shared static
 * vector. main reads the launch option, loads properties, fills the keymap set and opens the first
 * window. It then waits on that vector until the last window closes. Each window turns typed
 * characters into composed ones through its own Compose object, chosen by keymap name. Menu
 * actions open, save and rewrap the text, and F3 and F4 search the text and switch focus between
 * the search field and the editing area.
 */
package net.torlevel.medit;

import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class Editor extends JFrame 
{
	/**
	 * Implementation version from the package manifest, set in main; it is null when the manifest
	 * gives none, and then help shows "Version: null".
	 */
	private static String version = "unknown";
	/**
	 * The prefix is the package name as a resource path ending in a slash, such as
	 * "net/torlevel/medit/"; main must set both before any resource is read.
	 */
	private static String package_prefix = null, package_name = null;
	private static boolean bdebug = false;
	/**
	 * Every open window is listed here, and the vector's own monitor is what main waits on and
	 * what windowClosed notifies.
	 */
	static Vector editors; // Vector of Editors

	/**
	 * A sorted set, so the Keymap menu lists the names alphabetically, not in keymap_strings
	 * order.
	 */
	static TreeSet keymaps; // TreeSet of names of keymaps
	private String keymap; // name of current keymap

	/**
	 * Leading part of the window title; load and the help and keymap views replace it.
	 */
	private String state = "New";

	JTextArea mtf = null; // text field for search
	JTextArea mta = null; // text area for edition

	/**
	 * The text component that last gained focus; keyTyped inserts into it and F4 uses it to pick
	 * the other field.
	 */
	JTextComponent in_focus = null;

	/**
	 * Per-window composing state; a new window copies it, and a keymap change replaces it.
	 */
	Compose m_cmp = null;
	/**
	 * Directory and file name from the last Open or SaveAs; Save reuses them and falls back to
	 * SaveAs while either is null.
	 */
	String file = null, dir = null;
	private static Properties props;
	static String font;

	static void debug(String s) {
		if (bdebug) {System.err.println(s);}
	}
	static void debugFine(String s) {
	}

	/**
	 * Reads the whole file as UTF-8 in 1024-char chunks and only then replaces the text and the
	 * title. On an IOException only a debug line is written, and the text and title stay as they
	 * were.
	 */
	private void load(String s) {
		StringBuffer buff = new StringBuffer();
		String encoding = "UTF-8";
		debug("load: " + s);
		try {
			FileInputStream fis = new FileInputStream(s);
			BufferedInputStream bis = new BufferedInputStream(fis);
			InputStreamReader is = new InputStreamReader(bis, encoding);
			char[] chars = new char[1024];
			int num;
			while ((num = is.read(chars)) != -1) {
				buff.append(chars, 0, num);
			}
			is.close();
			this.state = "Opened " + s;
			setContent(buff.toString());
			setTitle(this.state + " - using keymap: " + this.keymap);
		} catch (IOException e) {
			debug("load:IOException: " + e);
		}
	}

	/**
	 * Writes the current text as UTF-8 and replaces any existing file; the title and state are
	 * left unchanged. A failure is shown to the user in a message dialog.
	 */
	private void save(String filename) {
		StringBuffer buff = new StringBuffer();
		String encoding = "UTF-8";
		debug("save: " + filename);
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			OutputStreamWriter os = new OutputStreamWriter(bos, encoding);
			String content = this.mta.getText();
			os.write(content, 0, content.length());
			os.flush();
			os.close();
		} catch (IOException e) {
			debug("save:IOException: " + e);
			JOptionPane.showMessageDialog(this, "Could not save " + filename + ": " + e.getMessage());
		}
	}

	private void saveAs() {
		FileDialog f = new FileDialog(this, "Save File", FileDialog.SAVE);
		f.setDirectory(this.dir);
		f.setModal(true);
		f.setVisible(true);
		// The dir and file fields are set only after a name is chosen, so a later Save writes to
		// the same place.
		if (f.getFile() == null) {return;} // dialog cancelled
		String name = f.getDirectory() + File.separator + f.getFile();
		this.dir = f.getDirectory();
		this.file = f.getFile();
		save(name);
	}

	/**
	 * Joins every run of non-blank lines into one line, each trimmed piece preceded by a space;
	 * each blank line becomes a paragraph break. For example, "a\nb\n\nc" becomes " a b\n\n c\n".
	 * Texts shorter than 76 chars are left untouched.
	 */
	private void wordUnWrap() {
		debug("wordUnWrap");
		final String content = this.mta.getText();
		if (content.length() < 76) {return;}
		final StringReader sreader = new StringReader(content);
		final BufferedReader reader = new BufferedReader(sreader);
		final StringWriter swriter = new StringWriter();
		final PrintWriter writer = new PrintWriter(swriter);
		String s = null;
		try {
			while (true) {
				s = reader.readLine();
				if (s == null) {break;}
				s = s.trim();
				// An empty line emits two newlines: one ends the joined line and one leaves a
				// blank line between paragraphs.
				if (s.length() == 0) {
					writer.println();
					writer.println();
					continue;
				} else {
					writer.print(' ');
					writer.print(s);
				}
			}
			writer.println();
		} catch (IOException e) {
			debug("Exception on wordUnWrap: " + e.getMessage());
		}
		writer.flush();
		this.mta.setText(swriter.toString());
	}

	/**
	 * Refills paragraphs so that each output line stays within 76 columns, counting the space
	 * printed before each piece. len holds the length of the current output line.
	 */
	private void wordWrap() {
		debug("wordWrap");
		final String content = this.mta.getText();
		if (content.length() < 76) {return;}
		final StringReader sreader = new StringReader(content);
		final BufferedReader reader = new BufferedReader(sreader);
		final StringWriter swriter = new StringWriter();
		final PrintWriter writer = new PrintWriter(swriter);
		int len = 0;
		String s = null;
		try {
			while (true) {
				s = reader.readLine();
				if (s == null) {break;}
				s = s.trim();
				if (s.length() == 0) {
					writer.println();
					writer.println();
					len = 0;
					continue;
				} else if (s.length() + len < 76) {
					writer.print(' ');
					writer.print(s);
					len += 1 + s.length();
					continue;
				}
				// Otherwise the line is split on whitespace. With len 70, "word" gives 70+4+1=75
				// and stays on the line (len 75). The next token "ab" gives 75+2+1=78 and starts a
				// new line, so len becomes 3.
				final StringTokenizer tk = new StringTokenizer(s);
				while (tk.hasMoreTokens()) {
					String tok = tk.nextToken();
					if (len + tok.length() + 1 > 76) {
						len = 0;
						writer.println();
					}
					writer.print(' ');
					writer.print(tok);
					len += 1 + tok.length();
				}
			}
			writer.println();
		} catch (IOException e) {
			debug("Exception on wordWrap: " + e.getMessage());
		}
		writer.flush();
		this.mta.setText(swriter.toString());
	}

	/**
	 * Passing an existing window keeps its keymap and copies its composing state; passing null
	 * gives the default keymap. The window is added to editors before it is shown, so the list
	 * already holds it when it can be closed.
	 */
	public static Editor createNew(Editor e) {
		Editor e1 = new Editor();
		if (e != null && e.m_cmp != null) {
			e1.m_cmp = e.m_cmp.copy();
			e1.keymap = e.keymap;
		} else {
			e1.m_cmp = new Compose();
			e1.m_cmp.init(default_keymap);
			e1.keymap = default_keymap;
		}
		e1.setTitle(e1.state + " - using keymap: " + e1.keymap);
		e1.setSize(500, 500);
		e1.pack();
		debug("Add editor " + e1.hashCode());
		editors.addElement(e1);
		e1.setVisible(true);
		return e1;
	}

	/**
	 * A fresh Compose drops any partly typed sequence from the previous keymap.
	 */
	private void setNewKeymap(String str) {
		this.m_cmp = new Compose();
		this.m_cmp.init(str);
		this.keymap = str;
		setTitle(this.state + " - using keymap: " + this.keymap);
	}

	/**
	 * Closes every other window and then e itself. The windows are first collected into a separate
	 * vector, so the loop does not walk the shared list while windowClosed handlers remove entries
	 * from it.
	 */
	public static void disposeAll(Editor e) {
		Vector copy = new Vector();

		for (int i = 0; i < editors.size(); i++) {
			Editor e1 = (Editor) (editors.elementAt(i));
			if (e1 == null || e1 == e) {continue;}
			copy.addElement(e1);
		}
		for (int i = 0; i < copy.size(); i++) {
			Editor e1 = (Editor) (copy.elementAt(i));
			e1.dispose(); // WindowClosed called
		}
		e.dispose(); // WindowClosed called
	}

	/** Creates a simple main menu for a JFrame.  This menu consists
         * of all the editor menus that are created by an <code>Editor</code>
         * instance.
         */
	private void addMenu() {
		// Each item's action command is its label, which MAction compares against; the "-"
		// separator items have no listener.
		JMenuBar mb = new JMenuBar();
		MAction action = this.new MAction();
		JMenu menu;
		JMenuItem item;

		menu = new JMenu("File");
		item = new JMenuItem("New");
		item.addActionListener(action);
		menu.add(item);
		item = new JMenuItem("Open");
		item.addActionListener(action);
		menu.add(item);
		item = new JMenuItem("Save");
		item.addActionListener(action);
		menu.add(item);
		item = new JMenuItem("SaveAs");
		item.addActionListener(action);
		menu.add(item);
		item = new JMenuItem("Apply WordWrap");
		item.addActionListener(action);
		menu.add(item);
		item = new JMenuItem("Remove WordWrap");
		item.addActionListener(action);
		menu.add(item);
		menu.add(new JMenuItem("-"));
		item = new JMenuItem("Close");
		item.addActionListener(action);
		menu.add(item);
		item = new JMenuItem("CloseAll");
		item.addActionListener(action);
		menu.add(item);

		mb.add(menu);
		menu = new JMenu("Keymap");
		// One item per keymap name, and MAction treats any command found in keymaps as a keymap
		// switch.
		Iterator i = keymaps.iterator();
		while (i.hasNext()) {
			item = new JMenuItem((String) i.next());
			item.addActionListener(action);
			menu.add(item);
		}
		menu.add(new JMenuItem("-"));
		item = new JMenuItem("Show Keymap");
		item.addActionListener(action);
		menu.add(item);
		mb.add(menu);

		menu = new JMenu("Help");
		item = new JMenuItem("Help");
		item.addActionListener(action);
		menu.add(item);
		mb.add(menu);
		setJMenuBar(mb);
	}

	private void setContent(String s) {
		this.mta.setText(s);
	}

	/**
	 * Editor.font must already be set by main, because the constructor calls equals on it.
	 */
	public Editor() {
		GridBagLayout gridbag = null;
		JLabel label1 = null;
		JScrollPane scrollPane1 = null;
		MWindow window = this.new MWindow();
		MKeyListener kl = this.new MKeyListener();
		MFocusListener fl = this.new MFocusListener();

		addMenu();

		addWindowListener(window);

		this.mta = new JTextArea();
		this.mta.addKeyListener(kl);
		this.mta.addFocusListener(fl);

		this.mtf = new JTextArea();
		this.mtf.addKeyListener(kl);
		this.mtf.addFocusListener(fl);
		this.mtf.setRows(1);
		// Only the font family changes; each component keeps its current point size.
		if (!Editor.font.equals("default")) {
			this.mta.setFont(new Font(Editor.font, Font.PLAIN, this.mta.getFont().getSize()));
			this.mtf.setFont(new Font(Editor.font, Font.PLAIN, this.mtf.getFont().getSize()));
		}

		scrollPane1 = new JScrollPane(this.mta);

		gridbag = new GridBagLayout();

		// Two columns (label, search field) over two rows; the scroll pane spans both columns of
		// the second row.
		gridbag.columnWidths = new int[2];
		gridbag.columnWidths[0] = 100;
		gridbag.columnWidths[1] = 500;
		gridbag.rowHeights = new int[2]; 
		gridbag.rowHeights[0] = 20;
		gridbag.rowHeights[1] = 400;

		label1 = new JLabel("Push <F3> to search for: ");
		gridbag.setConstraints(label1, 
		                       makeGridCons(0, 0,	 // x, y
		                                    1, 1,	 // width, height
		                                    100, 100, // weight x, y
		                                    GridBagConstraints.HORIZONTAL, // fill
		                                    GridBagConstraints.CENTER, // anchor
		                                    2, 10,	// insets top, left
		                                    0, 0,	 // bottom, right
		                                    0, 0	)); 	// ipad x, y

		gridbag.setConstraints(this.mtf,
		                       makeGridCons(1, 0,	 // x, y
		                                    1, 1,	 // width, height
		                                    100, 100, // weight x, y
		                                    GridBagConstraints.HORIZONTAL, // fill
		                                    GridBagConstraints.CENTER,// anchor
		                                    2, 10,	// insets top, left
		                                    0, 0,	 // bottom, right
		                                    0, 0	)); 	// ipad x, y

		gridbag.setConstraints(scrollPane1,
		                       makeGridCons(0, 1,	 // x, y
		                                    2, 1,	 // width, height
		                                    100, 100, // weight x, y
		                                    GridBagConstraints.BOTH, // fill
		                                    GridBagConstraints.CENTER, // anchor
		                                    2, 10,	// insets top, left
		                                    0, 0,	 // bottom, right
		                                    0, 0	)); 	// ipad x, y

		getContentPane().add(label1);
		getContentPane().add(this.mtf);
		getContentPane().add(scrollPane1);
		this.mta.setRequestFocusEnabled(true);
		this.mtf.setRequestFocusEnabled(true);
		// in_focus starts at the editing area, so keyTyped has a target before any focus event
		// arrives.
		this.in_focus = this.mta;
		this.in_focus.requestFocus();
		this.mta.setCaretPosition(0);
		getContentPane().setLayout(gridbag);
	}

	private static GridBagConstraints makeGridCons
	(int x, int y, // gridx, gridy
	 int width, int height, // gridwidth, gridheight
	 int weightx, int weighty, // weight x, y
	 int fill,
	 int anchor,
	 int top, int left, // inset top, left
	 int bottom, int right,	 // inset bottom, right
	 int ipadx, int ipady // ipad x, y
	) {
		GridBagConstraints c = new GridBagConstraints();

		c.weightx = weightx; c.weighty = weighty;
		c.gridx = x; c.gridy = y;
		c.gridwidth = width; c.gridheight = height;
		c.fill = fill;
		c.anchor = anchor;
		c.insets = new Insets(top, left, bottom, right);
		c.ipadx = ipadx; c.ipady = ipady;

		return c;
	}

	/**
	 * Copies a packaged resource line by line into base+name as UTF-8; the lines are written with
	 * the platform line separator. Returns false when the resource is missing or an IOException
	 * occurs, and true only after the copy completes.
	 */
	private static boolean emitFile(String base, String name) {
		InputStream ri = null;
		PrintWriter pw = null;
		LineNumberReader lr = null;
		boolean rc = false;
		String encoding = "UTF-8";
		String l = null;
		System.out.println("keymap resource: " + name);
		try {
			ri = getResourceStream(name);
		} catch (IOException e) {}
		if (ri == null) {
			System.out.println("no keymap resource: " + name);
			return rc;
		}
		try {
			InputStreamReader ir = new InputStreamReader(ri, encoding);
			lr = new LineNumberReader(ir);
			FileOutputStream fs = new FileOutputStream(base + name);
			BufferedOutputStream bs = new BufferedOutputStream(fs);
			OutputStreamWriter ow = new OutputStreamWriter(bs, encoding);
			pw = new PrintWriter(ow);
			while (true) {
				l = lr.readLine();
				if (l == null) {break;}
				pw.println(l);
			}
			pw.flush();
			pw.close();
			lr.close();
			rc = true;
		} catch (IOException e) {
			System.out.println("exception: " + e.getMessage());
		}
		return rc;
	}

	public static InputStream getResourceStream(String resource) 
	throws IOException {
		Class cls = null;
		InputStream is = null;
		try {
			// The class is loaded by name to get its class loader; if main has not set
			// package_name, the lookup fails and the method throws.
			cls = Class.forName(package_name + ".Editor");
		} catch (ClassNotFoundException e) {
			debug("class not found " + e.getMessage());
		}
		if (cls != null) {
			is = cls.getClassLoader().getResourceAsStream
			(package_prefix + resource);
		}
		// A missing resource always ends in IOException, never in a null return.
		if (is == null) {
			throw new IOException("Resource not found " + resource);
		}
		return is;
	}

	/**
	 * Asks on the console until a writable directory or "quit" is entered, then writes the
	 * configuration files only if "yes" is typed. An end of input throws from readStdInput and
	 * ends the install with a message.
	 */
	private static void install() {
		debug("install");
		String line = null;
		boolean writeable = false;
		File f = null;
		try {
			while (true) {
				System.out.print("Enter directory name where files" 
				                 + " should be installed or \"quit\">");
				line = readStdInput();
				if (line.equals("quit")) {
					break;
				}
				f = new File(line);
				if (!(f.isDirectory())) {
					System.out.println("File: " + line + " /" 
					                   + f.getAbsolutePath()
					                   + "/ is not a directory");
					continue;
				}
				if (f.canWrite()) {
					writeable = true;
					break;
				}
				System.out.println("Directory: " + line + " /" 
				                   + f.getAbsolutePath() 
				                   + "/ cannot be written to");
			}
			if (writeable) {
				System.out.print("Type \"yes\" to confirm writing" 
				                 + " to directory: " + f.getAbsolutePath() + ">");
				line = readStdInput();
				if (line.equals("yes")) {
					if (emit_config(f.getAbsolutePath())) {
						System.out.println("Installation" 
						                   + " successful");
					} else {
						System.out.println("Installation failed");
					}
				} else {
					System.out.println("Installation" 
					                   + " aborted");
				}
			} else {
				System.out.println("Installation" 
				                   + " aborted");
			}
		} catch (Exception e) {
			System.out.println("Exception on install " + e.getMessage());
		}
	}

	private static boolean emit_config(String dir) {
		debug("emit_config");
		String dir1 = dir + File.separator;
		// The non-short-circuit &= still tries every file after a failure; the result is true only
		// if all five copies succeed.
		boolean rc = emitFile(dir1, "dot_meditrc_java");
		rc &= emitFile(dir1, "polish.kmap");
		rc &= emitFile(dir1, "french.kmap");
		rc &= emitFile(dir1, "german.kmap");
		rc &= emitFile(dir1, "russian.kmap");
		return rc;
	}

	/**
	 * Reads one line byte by byte: LF (10) ends it, CR (13) is dropped, and end of input throws
	 * IOException instead of returning a partial line.
	 */
	private static String readStdInput() throws IOException {
		int read = 0;
		StringBuffer buf = new StringBuffer();
		while (true) {
			read = System.in.read();
			if (read == -1) {
				throw new IOException();
			} else if (read == 10) {
				return buf.toString();
			} else if (read != 13) {
				buf.append((char) (read));
			}
		}
	}

	private static void print_version() {
		System.out.println("version: " + version);
	}

	private static void print_help() {
		System.out.println("use the -emit_config option to generate "
		                   + "configuration files");
		System.out.println("in current directory");
		System.out.println("OR use the -install option for "
		                   + "step-by-step instructions");
		System.out.println("then use command "
		                   + "\"java -DMEDIT_CONF=config_file -jar medit.jar\" "
		                   + "to run editor");
	}

	private void fillContentWithHelp() {
		state = "Showing help";
		StringBuilder builder = new StringBuilder();
		readResource("help.txt", builder);
		String version_line = "Version: " + Editor.version;
		String text = builder.toString();
		// The "@version@" marker in help.txt is replaced by the version line.
		text = text.replace("@version@", version_line);
		setContent(text);
		setTitle(state + " : Help");
	}

	private void fillContentWithKeymap() {
		state = "Showing keymap";
		StringBuilder builder = new StringBuilder();
		// The keymap's name selects the resource, such as "polish.kmap" for the default.
		readResource(keymap + ".kmap", builder);
		setContent(builder.toString());
		setTitle(state + " : " + keymap);
	}

	private void readResource(String resource, StringBuilder builder) {
		// Reads in 20480-char chunks and stops at the first read that returns zero or less. On an
		// error the builder keeps whatever was read before it.
		char[] buf = new char[4 * 5 * 1024];
		try {
			InputStream inputStream = Editor.getResourceStream(resource);
			InputStreamReader reader = 
			  new InputStreamReader(inputStream, "UTF-8");
			while (true) {
				int l = reader.read(buf);
				if (l <= 0)
					break;
				builder.append(buf, 0, l);
			}
			inputStream.close();
		} catch (IOException e) {
			debug("Exception reading resource " + resource + " "
				+ e.getMessage());
		}
	}

	/**
	 *  usage example:
	 *<pre>
         *    java -cp build/medit.jar net.torlevel.medit.Editor
         *</pre>
         *
         *  The properties are read from the file named by MEDIT_CONF
         *  (java -DMEDIT_CONF=config_file), otherwise from the
         *  resource net/torlevel/medit/meditrc in this application.
         *
	 * The property file contains application specific parameters
	 * such as font name.
	 */
	public static void main(String argv[]) {
		// Only argv[0] is examined: -version, -help, -emit_config and -install exit after their
		// work, and -debug continues with debug output on. The steps below run in a fixed order.
		// The package fields must precede resource reads, the keymap set must precede addMenu, and
		// the font must precede the first window's constructor. The final loop wakes on every
		// windowClosed notify and exits once no window is left.
		String s = System.getProperty("java.home");
		debug("java.home: " + s);
		Class cls = Editor.class;
		Package pkg = cls.getPackage();
		package_name = pkg.getName();
		version = pkg.getImplementationVersion();
		package_prefix = package_name.replace('.', '/');
		package_prefix = package_prefix + "/";
		if (argv.length > 0) {
			if (argv[0].equals("-version")) {
				print_version();
				System.exit(0);
			} else if (argv[0].equals("-help")) {
				print_help();
				System.exit(0);
			} else if (argv[0].equals("-emit_config")) {
				emit_config(".");
				System.exit(0);
			} else if (argv[0].equals("-install")) {
				install();
				System.exit(0);
			} else if (argv[0].equals("-debug")) {
				bdebug = true;
			}
		}
		loadProperties();
		if (bdebug) {
			debug("Version: " + version);
			debug("PackageName: " + package_name);
		}
		configureKeymapFiles();

		Editor.font = props.getProperty("font", "default");

		editors = new Vector();
		createNew(null);
		while (true) {
			synchronized (editors) {
				try {
					editors.wait();
				} catch (InterruptedException e) {}
				if (editors.size() == 0) {
					System.exit(0);
				}
			}
		}
	}

	private static void loadProperties() {
		String config_file = System.getProperty("MEDIT_CONF");
		props = new Properties();
		
		try {
			if (config_file != null) {
				FileInputStream fis = new FileInputStream(config_file);
				props.load(fis);
				fis.close();
			} else {
				InputStream is = getResourceStream("meditrc");
				props.load(is);
				is.close();
			}
		} catch (IOException e) {
			debug("Exception loading properties " + e);
		}
	}

	/**
	 * keymap_strings must be declared before default_keymap, since static fields initialise in
	 * text order; default_keymap is "polish".
	 */
	private static String[] keymap_strings = {
		"english", "esperanto", "polish", "french", "russian", "german"
		};
	private static String default_keymap = keymap_strings[2];

	private static void configureKeymapFiles() {
		keymaps = new TreeSet();
		for (int i = 0; i < keymap_strings.length; i++) {
			keymaps.add(keymap_strings[i]);
		}
	}

	// ---- inner classes -----
	// ------------------------
	class MWindow extends WindowAdapter 
	{
		/**
		 * Removes this window from editors under its lock and wakes main, which exits when the
		 * list is empty. The contains check means a second closed event changes nothing.
		 */
		public void windowClosed (WindowEvent e){
			Editor e1 = Editor.this;
			synchronized (editors) {
				if (editors.contains(e1)) {
					debug("remove editor " + e1.hashCode());
					editors.remove(e1);
					editors.notifyAll();
				}
			}
		}

		/**
		 * Closing from the title bar takes the same dispose path as the Close menu item.
		 */
		public void windowClosing (WindowEvent e){
			Editor.this.dispose();
		}
	}

	/**
	 * Independent if tests, not else-if, so every command is checked; the keymap test comes last
	 * and matches only names that are in keymaps.
	 */
	class MAction implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) {
			String comm;
			debug("Action " + e.toString());
			comm = e.getActionCommand();
			if (comm.equals("Close")) {
				Editor.this.dispose(); // windowClosed called
			}
			if (comm.equals("CloseAll")) {
				Editor.disposeAll(Editor.this); // windowClosed called
			}
			if (comm.equals("New")) {
				createNew(Editor.this);
			}
			if (comm.equals("Open")) {
				FileDialog f = new FileDialog(Editor.this, "Open File", 
				                              FileDialog.LOAD);
				f.setModal(true);
				f.setDirectory(Editor.this.dir);
				f.setVisible(true);
				if (f.getFile() != null) { // null when the dialog was cancelled
					String name = f.getDirectory() + File.separator + f.getFile();
					Editor.this.dir = f.getDirectory();
					Editor.this.file = f.getFile();
					Editor.this.load(name);
				}
			}
			if (comm.equals("Save")) {
				if (Editor.this.file != null && Editor.this.dir != null) {
					String name = Editor.this.dir + File.separator 
					  + Editor.this.file;
					Editor.this.save(name);
				} else {
					Editor.this.saveAs();
				}
			}
			if (comm.equals("SaveAs")) {
				Editor.this.saveAs();
			}
			if (comm.equals("Apply WordWrap")) {
				Editor.this.wordWrap();
			}
			if (comm.equals("Remove WordWrap")) {
				Editor.this.wordUnWrap();
			}
			if (comm.equals("Help")) {
				// Help and Show Keymap open a new window that inherits this window's keymap and
				// then fill it with the text.
				createNew(Editor.this).fillContentWithHelp();
			}
			if (comm.equals("Show Keymap")) {
				createNew(Editor.this).fillContentWithKeymap();
			}
			if (keymaps.contains(comm)) {
				Editor.this.setNewKeymap(comm);
			}
		}
	}

	/**
	 * F3 and F4 act on key release in either field, and keyTyped feeds printable characters
	 * through the composing state.
	 */
	class MKeyListener implements KeyListener 
	{
		public void keyPressed(KeyEvent e) {}

		public void keyReleased(KeyEvent e) {
			int keyCode = e.getKeyCode();
			Object src = e.getSource();
			if (keyCode == KeyEvent.VK_F3) {
				debug("Released event F3 " + e.toString());
				String s = Editor.this.mtf.getText();
				if (s == null || s.length() == 0) {return;}
				// The search starts at the caret and runs forward. If a match is found, the
				// editing area takes focus and the caret moves to the start of the match;
				// otherwise nothing changes.
				int pos = Editor.this.mta.getCaretPosition();
				if (pos < 0) {pos = 0;}
				String s1 = Editor.this.mta.getText();
				pos = s1.indexOf(s, pos);
				if (pos != -1) {
					Editor.this.mta.requestFocus();
					Editor.this.mta.setCaretPosition(pos);
				}
			}
			if (keyCode == KeyEvent.VK_F4) {
				debug("Released event F4 " + src.toString());
				if (Editor.this.in_focus == Editor.this.mta) {
					debug("focus to mtf ");
					Editor.this.mtf.requestFocus();
				} else if (Editor.this.in_focus == Editor.this.mtf) {
					debug("focus to mta ");
					Editor.this.mta.requestFocus();
				}
			}
		}

		public void keyTyped(KeyEvent e) {
			char ch = e.getKeyChar();
			// The caret position is taken before composing, so the composed text goes where the
			// first key of the sequence was typed.
			int p = Editor.this.in_focus.getCaretPosition();
			// Control characters below 0x20 skip composing and reach the component unchanged.
			if (ch < 0x20) {
				return;
			}
			processCharTyped(e, p);
		}

		/**
		 * FULL_MATCH inserts the composed result in place of the key, and PARTIAL_MATCH swallows
		 * the key while waiting for more. NO_MATCH flushes any pending result, then pushes the
		 * same key again as the start of a new sequence. In every matched or unmatched case the
		 * event is consumed, so only the text gathered in build reaches the component.
		 */
		private void processCharTyped(KeyEvent e, int p) {
			char ch = e.getKeyChar();
			debugFine("KeyTyped: " + ch);
			StringBuilder build = new StringBuilder();
			Compose c = Editor.this.m_cmp;
			int match = c.push(ch);
			if (match == Compose.FULL_MATCH) {
				ch = c.getResult();
				e.consume();
				build.append(ch);
				c.clear();
			} else if (match == Compose.PARTIAL_MATCH) {
				e.consume();
			} else if (match == Compose.NO_MATCH) {
				// A zero result means no completed character is pending, so nothing is flushed.
				if (c.getResult() != 0) {
					build.append(c.getResult());
				}
				c.clear();
				ch = e.getKeyChar();
				match = c.push(ch);
				if (match == Compose.PARTIAL_MATCH) {
					// do nothing
				} else if (match == Compose.NO_MATCH
				             && c.getComposed().length() > 0) {
					build.append(ch);
					c.clear();
				} else if (match == Compose.FULL_MATCH) {
					build.append(c.getResult());
					c.clear();
				}
				e.consume();
			}
			if (build.length() == 0)
				return;
			String s = build.toString();
			debugFine("Inserting [" + s + "] at " + p);
			if (Editor.this.in_focus == Editor.this.mta) {
				Editor.this.mta.insert(s, p);
			} else if (Editor.this.in_focus == Editor.this.mtf) {
				Editor.this.mtf.insert(s, p);
			}
		}
	}

	/**
	 * Clears the composing state when either field gains focus, so a half-typed sequence never
	 * carries over from one field to the other.
	 */
	class MFocusListener implements FocusListener {

		public void focusGained(FocusEvent e) {
			JTextComponent e1 = (JTextComponent) e.getSource();
			debug("focus in: " + e1);
			if ((e1 == Editor.this.mtf) || (e1 == Editor.this.mta)) {
				Editor.this.m_cmp.clear();
				Editor.this.in_focus = e1;
			}
		}

		public void focusLost(FocusEvent e) {
			JTextComponent e1 = (JTextComponent) e.getSource();
			debug("focus out: " + e1);
		}
	}
}
