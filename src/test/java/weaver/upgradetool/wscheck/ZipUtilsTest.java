/*
 * Tests ZipUtils on a src tree holding a.txt and sub/b.txt: zip and unZip round trips, the execute
 * variants that choose the archive name and its top folder, deleteFile with and without keeping
 * the folder, and checkZip on an archive and on a plain file. Two failure cases follow: an
 * unreadable symlink in the packed folder, and an archive entry that points outside the unzip
 * target.
 */
package weaver.upgradetool.wscheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static weaver.upgradetool.upgrade.TestRoot.read;
import static weaver.upgradetool.upgrade.TestRoot.write;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import weaver.upgradetool.upgrade.TestRoot;

public class ZipUtilsTest {

	private String root;

	@Before
	public void setUp() throws Exception {
		TestRoot.clean();
		root = TestRoot.root();
		write("src/a.txt", "a");
		write("src/sub/b.txt", "b");
	}

	@Test
	public void zipThenUnZipGivesTheSameFiles() throws Exception {
		// zip packs only what is inside src, so the files come back at unzipped/a.txt, not
		// unzipped/src/a.txt.
		ZipUtils.zip(root + "src", root + "out/src.zip");
		assertTrue(ZipUtils.checkZip(root + "out/src.zip"));
		ZipUtils.unZip(root + "out/src.zip", root + "unzipped");
		assertEquals("a", read("unzipped/a.txt"));
		assertEquals("b", read("unzipped/sub/b.txt"));

		// execute adds ".zip" to the name and keeps the folder name as the top entry, giving
		// one/src/sub/b.txt.
		ZipUtils.execute(root + "src", root + "out/one");
		// Entries are taken relative to the base root + "src/" and placed under "pack", so
		// sub/b.txt becomes pack/sub/b.txt.
		ZipUtils.execute(Arrays.asList(root + "src/sub"), root + "out/list.zip", root + "src/", "pack");
		ZipUtils.unZip(root + "out/one.zip", root + "one");
		ZipUtils.unZip(root + "out/list.zip", root + "list");
		assertEquals("b", read("one/src/sub/b.txt"));
		assertEquals("b", read("list/pack/sub/b.txt"));

		// false empties the folder but keeps it; the one-argument form below removes the folder as
		// well.
		ZipUtils.deleteFile(root + "one", false);
		assertEquals(0, new File(root + "one").list().length);
		ZipUtils.deleteFile(root + "one");
		assertFalse(new File(root + "one").exists());
		assertFalse(ZipUtils.checkZip(root + "src/a.txt"));
	}

	@Test
	public void packingAFileThatCannotBeReadFails() throws Exception {
		// The link points at a file that does not exist, so reading it fails; this needs a file
		// system that allows symbolic links.
		Files.createSymbolicLink(Paths.get(root + "src/gone.txt"), Paths.get(root + "removed.txt"));
		try {
			ZipUtils.execute(root + "src", root + "out/one");
			fail("a file that could not be read was packed");
		} catch (RuntimeException e) {
			// the caller is told
		}
	}

	@Test
	public void unZipRefusesAnEntryOutsideTheTarget() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(root + "evil.zip"))) {
			// "../" resolves to the root next to target. Any exception is accepted as long as no
			// file appears there.
			zip.putNextEntry(new ZipEntry("../evil.txt"));
			zip.write('x');
			zip.closeEntry();
		}
		try {
			ZipUtils.unZip(root + "evil.zip", root + "target");
			fail("an entry outside the target was unzipped");
		} catch (Exception e) {
			assertFalse(new File(root + "evil.txt").exists());
		}
	}
}
