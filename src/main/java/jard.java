/*
 * Deletes entries from a jar archive whose names match glob patterns given on the command line.
 * Options are read first, then each remaining argument becomes a glob matcher. The archive is then
 * re-read entry by entry, and each non-directory entry that no glob matches is copied into an
 * in-memory jar. That buffer is written back over the original file only when at least one entry
 * was skipped.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class jard {
	/**
	 * Size of the copy buffer, which is reused for every entry.
	 */
	static final int BUFFER_SIZE = 10 * 1024;

	static String usage =
"Usage: jard [--delete][-vf] [archive file] files ...\n" + 
"  --delete: Delete files from archive\n" +
"  -v: verbosely list files processed\n" +
"  -f: archive file\n";
	static boolean verbose = false;

	public static void main(String argv[]) throws Exception {
		String archiveName = null;
		ArrayList<PathMatcher> globs = new ArrayList<PathMatcher>();

		//  Process command line args...
		int argc	= argv.length;
		int	argx	= 0;

		while (argx < argc) {
			String cmd = argv[argx++];

			if (!cmd.startsWith("-")) {
				break;
			}

			if (cmd.equals("--delete")) {	// Ignored...
				;
			} else {
				// Each letter after the dash is an option, so "-vf a.jar" sets verbose and then
				// takes the next argument, a.jar, as the archive name.
				for (int apos = 1; apos < cmd.length(); ++apos) {
					switch (cmd.charAt(apos)) {
					case 'v':
						verbose = true;
						break;
					case 'f':
						if (argx < argc) {
							archiveName = argv[argx++];
						} else {
							System.err.println("ERROR: Unknown archive file.");
							System.err.println(usage);
							System.exit(1);
						}
						break;
					default:
						System.err.println("ERROR: Unknown command '" + cmd + "'");
						System.err.println(usage);
						System.exit(1);
					}
				}
				// Only one dash-letter group is read, and all arguments after it are treated as
				// file patterns.
				break;
			}
		}
		FileSystem fs = FileSystems.getDefault();

		//  Gather file names...
		while (argx < argc) {
			// Globs match the whole entry path, so "*.class" matches "Foo.class" but not
			// "a/Foo.class", because * does not cross a slash.
			globs.add(fs.getPathMatcher("glob:" + argv[argx++]));
		}

		if (archiveName == null) {
			System.err.println("ERROR: Unknown archive file.");
			System.err.println(usage);
			System.exit(1);
		}

		if (globs.size() == 0) {
			System.err.println("ERROR: Unknown files.");
			System.err.println(usage);
			System.exit(1);
		}

		// Copy archive to memory byte stream, skipping deleted files...
		int deleted = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte                  buff[] = new byte[BUFFER_SIZE];
		try (JarFile	jin = new JarFile(archiveName)) {
			// The rebuilt archive is kept in memory because the source file is still open for
			// reading here and is overwritten only later.
			try (JarOutputStream	jos = new JarOutputStream(bos)) {
				Enumeration<JarEntry>	en = jin.entries();

				nextEntry:
				while (en.hasMoreElements()) {
					JarEntry e = en.nextElement();
					if (e == null) {
						break;
					}
					Path p = Paths.get(e.getName());

					for (PathMatcher glob : globs) { 
						if (glob.matches(p)) {
							// Delete, i.e., skip this and don't add to zip...
							if (verbose) {
								System.out.println("deleting: " + e.getName());
							}
							++deleted;
							continue nextEntry;
						}
					}

					// Directory entries are not copied, whether a glob matches them or not.
					if (!e.isDirectory()) {
						try (InputStream is = jin.getInputStream(e)) {
							jos.putNextEntry(e);

							int r;
							while ((r = is.read(buff)) >= 0) {
								jos.write(buff, 0, r);
							}
						}
						jos.closeEntry();
					}
				}

			}
		}

		// Write out the file.
		if (deleted > 0) {
			// Runs after the input JarFile has been closed; when nothing matched, the archive file
			// is left untouched.
			try (FileOutputStream jar = new FileOutputStream(archiveName)) {
				jar.write(bos.toByteArray());
			}
			if (verbose) {
				System.out.println(deleted + " files deleted.");
			}
		}
	}
}
