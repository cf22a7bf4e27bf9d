/*
 * Tests the command-line options of medit.jar and the way the process ends, running each case in a
 * child JVM. java builds the child's command from the running JVM's java binary and classpath, and
 * sends its output and error into one file. run writes the given input to the child's stdin, waits
 * up to 30 seconds and requires exit code 0. It then returns what was printed, which also serves
 * as the failure message. closeAllEndsTheProcess runs this class's own main in a child and passes
 * only if File > CloseAll ends that child with code 0 before main's fallback exit.
 */
package net.torlevel.medit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The options and the end of the process, each in a child JVM. */
public class CommandLineTest {
	/**
	 * Absolute, because every child runs in a temporary directory where a relative path would not
	 * resolve.
	 */
	static final String JAR = new File("build/medit.jar").getAbsolutePath();
	/**
	 * The files that both -emit_config and -install must write, each byte-equal to the resource of
	 * the same name.
	 */
	static final String[] CONFIG_FILES = {
		"dot_meditrc_java", "polish.kmap", "french.kmap", "german.kmap", "russian.kmap"
	};

	/** Starts a child JVM in dir, its output and error going to the file out. */
	static Process java(File dir, File out, String... args) throws Exception {
		// Using java.home runs the child on this same JVM. The classpath matters when a main class
		// is named, as closeAllEndsTheProcess does.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
		                                                 "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		// Writing to a file rather than a pipe means a chatty child never blocks, and its text is
		// still there after it is killed.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** Runs medit.jar with the option and the input, and returns what it printed; it must exit 0. */
	static String run(File dir, String input, String option) throws Exception {
		File out = File.createTempFile("medit", ".out");
		Process p = java(dir, out, "-jar", JAR, option);
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing stdin gives the child end of input, so a prompt that reads past the given lines
		// does not wait forever.
		p.getOutputStream().close();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// Kills a child that is still running after the timeout; the asserts below then report the
		// timeout with its output.
		p.destroy();
		String printed = Files.readString(out.toPath());
		assertTrue(printed, ended);
		assertEquals(printed, 0, p.exitValue());
		return printed;
	}

	static void assertConfigFiles(File dir) throws Exception {
		for (String name : CONFIG_FILES) {
			// Resolved relative to Editor's package, so these are the copies bundled with the
			// editor classes.
			byte[] resource = Editor.class.getResourceAsStream(name).readAllBytes();
			assertArrayEquals(name, resource, Files.readAllBytes(new File(dir, name).toPath()));
		}
	}

	static File tempDir() throws Exception {
		return Files.createTempDirectory("medit").toFile();
	}

	@Test
	public void versionAndHelpPrintAndExit() throws Exception {
		File dir = tempDir();
		// The medit.version system property must be set in the test JVM, and the output must match
		// exactly, newline included.
		assertEquals("version: " + System.getProperty("medit.version") + "\n", run(dir, "", "-version"));
		String help = run(dir, "", "-help");
		assertTrue(help, help.contains("-emit_config") && help.contains("-install"));
	}

	@Test
	public void debugStartsFromMeditrcWithTheTrace() throws Exception {
		File out = File.createTempFile("medit", ".out");
		Process p = java(tempDir(), out, "-jar", JAR, "-debug");
		// Polls for up to about 20 seconds, then kills the child, because -debug leaves the editor
		// running.
		EditorTest.waitFor(() -> Files.readString(out.toPath()).contains("Add editor"));
		p.destroy();
		String trace = Files.readString(out.toPath());
		assertTrue(trace, trace.contains("keymap file: polish"));
		assertFalse(trace, trace.contains("Exception"));
	}

	@Test
	public void emitConfigWritesIntoTheCurrentDirectory() throws Exception {
		File dir = tempDir();
		run(dir, "", "-emit_config");
		assertConfigFiles(dir);
	}

	@Test
	public void installAsksForADirectoryAndConfirmation() throws Exception {
		File target = tempDir();
		// The first path is rejected, the second accepted, and then "yes" confirms.
		String out = run(tempDir(), "/no/such/dir\n" + target + "\nyes\n", "-install");
		assertTrue(out, out.contains("is not a directory") && out.contains("Installation successful"));
		assertConfigFiles(target);
		File crlf = tempDir();
		// Input with CRLF line endings must be accepted the same way.
		assertTrue(run(tempDir(), crlf + "\r\nyes\r\n", "-install").contains("Installation successful"));
		assertConfigFiles(crlf);
		File cwd = tempDir();
		assertTrue(run(cwd, "quit\n", "-install").contains("Installation aborted"));
		// An aborted install leaves its working directory empty.
		assertEquals(0, cwd.list().length);
	}

	@Test
	public void closeAllEndsTheProcess() throws Exception {
		File out = File.createTempFile("medit", ".out");
		Process p = java(tempDir(), out, "net.torlevel.medit.CommandLineTest");
		// The wait is longer than the child's 30-second sleep. A failed CloseAll therefore shows
		// up as exit code 3, not as a timeout.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroy();
		assertTrue(Files.readString(out.toPath()), ended);
		assertEquals(0, p.exitValue());
	}

	/** The child of closeAllEndsTheProcess: opens a second window, then File > CloseAll. */
	public static void main(String[] args) throws Exception {
		EditorTest.start();
		EditorTest.open(EditorTest.first, "File", "New");
		EditorTest.click(EditorTest.first, "File", "CloseAll");
		// Reached only if CloseAll did not end the process. Exit code 3 then makes the parent test
		// fail.
		Thread.sleep(30000);
		System.exit(3);
	}
}
