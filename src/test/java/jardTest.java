/*
 * Tests a jar-entry deletion tool by building archives in a temporary folder, running the tool in
 * a child JVM, and checking its exit code, captured output and the archive's remaining entries.
 * archive writes each entry's name as its content, so entries can confirm that survivors were
 * copied intact; run refreshes the shared out and err fields that assertions read after each call.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stdout and stderr of the most recent run call, set only once the child process has exited.
	 */
	String out, err;

	// Makes an archive whose entries hold their own names as bytes.
	File archive(String... names) throws Exception {
		File f = tmp.newFile();
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(f))) {
			for (String name : names) {
				jos.putNextEntry(new JarEntry(name));
				jos.write(name.getBytes());
			}
		}
		return f;
	}

	/**
	 * The TreeMap sorts entry names, so tests can compare its key order directly with a sorted
	 * list.
	 */
	TreeMap<String, String> entries(File f) throws Exception {
		TreeMap<String, String> map = new TreeMap<String, String>();
		try (JarFile jf = new JarFile(f)) {
			Enumeration<JarEntry> en = jf.entries();
			while (en.hasMoreElements()) {
				JarEntry e = en.nextElement();
				map.put(e.getName(), new String(jf.getInputStream(e).readAllBytes()));
			}
		}
		return map;
	}

	// Runs jard as a separate process, since it calls System.exit.
	int run(String... args) throws Exception {
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes", "jard"));
		cmd.addAll(Arrays.asList(args));
		File o = tmp.newFile(), e = tmp.newFile();
		// Output goes to files rather than pipes, so the child cannot block on a full pipe buffer.
		int rc = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start().waitFor();
		out = Files.readString(o.toPath());
		err = Files.readString(e.toPath());
		return rc;
	}

	@Test
	public void deletesMatchingEntries() throws Exception {
		File f = archive("a.txt", "docs/b.txt", "docs/c.txt", "docs/sub/d.txt", "e.properties", "conf/f.properties");
		assertEquals(0, run("--delete", "-f", f.getPath(), "docs/*.txt", "*.properties"));
		assertEquals("", out);
		TreeMap<String, String> left = entries(f);
		assertEquals(Arrays.asList("a.txt", "conf/f.properties", "docs/sub/d.txt"), new ArrayList<String>(left.keySet()));
		for (String name : left.keySet()) {
			assertEquals(name, left.get(name));
		}
	}

	@Test
	public void verboseListsDeletedEntries() throws Exception {
		File f = archive("a.txt", "b.class", "c.txt");
		// No --delete flag is passed here, yet the expected output still reports deletions.
		assertEquals(0, run("-vf", f.getPath(), "*.txt"));
		assertEquals("deleting: a.txt\ndeleting: c.txt\n2 files deleted.\n", out);
	}

	@Test
	public void noMatchLeavesArchiveUntouched() throws Exception {
		File f = archive("a.txt", "docs/b.txt");
		byte[] before = Files.readAllBytes(f.toPath());
		assertEquals(0, run("-vf", f.getPath(), "*.class"));
		assertEquals("", out);
		// Equal raw bytes show the file was not rewritten when nothing matched.
		assertArrayEquals(before, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void badCommandLinesExitWithUsage() throws Exception {
		File f = archive("a.txt");
		byte[] before = Files.readAllBytes(f.toPath());
		// Each row holds the expected first stderr line, followed by the arguments to pass.
		String[][] cases = {
			{ "ERROR: Unknown command '-x'", "-x", f.getPath(), "*.txt" },
			{ "ERROR: Unknown archive file.", "-f" },
			{ "ERROR: Unknown archive file.", "-v", "*.txt" },
			{ "ERROR: Unknown files.", "-f", f.getPath() },
		};
		for (String[] c : cases) {
			assertEquals(1, run(Arrays.copyOfRange(c, 1, c.length)));
			assertTrue(err, err.startsWith(c[0] + "\nUsage: jard "));
			assertArrayEquals(before, Files.readAllBytes(f.toPath()));
		}
	}
}
