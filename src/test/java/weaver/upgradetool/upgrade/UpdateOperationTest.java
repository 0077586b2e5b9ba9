/*
 * Tests UpdateOperation's post-upgrade steps against a scratch tree that TestRoot builds afresh
 * for each test. setUp stores a suffix under the classbeanbak key and stages a class folder and a
 * jar folder whose names end in that suffix. copySpecialFile is expected to put them in place of
 * classbean and WEB-INF/lib and to return "" when nothing failed. A last test probes
 * checkclassfile in emobile mode where the classes folder is absent.
 */
package weaver.upgradetool.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weaver.upgradetool.upgrade.TestRoot.read;
import static weaver.upgradetool.upgrade.TestRoot.write;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** The steps the host runs after the upgrade: swapping staged folders, probing the class folder. */
public class UpdateOperationTest {

	@Before
	public void setUp() throws Exception {
		TestRoot.clean();
		// The stored value must match the suffix of both staged folders below, or there is nothing
		// staged to swap in.
		PropertiesOperation.changeEcologyUpdateByKey("classbeanbak", "20260101");
		write("classbean/Old.class", "old");
		write("cb_ubak20260101/New.class", "new");
		write("WEB-INF/lb_ubak20260101/x.jar", "new jar");
	}

	@Test
	public void copySpecialFileSwapsStagedFolders() throws Exception {
		write("WEB-INF/lib/x.jar", "old jar");

		// Old.class disappearing shows that classbean is replaced rather than merged with the
		// staged folder.
		assertEquals("", new UpdateOperation().copySpecialFile());
		assertEquals("new", read("classbean/New.class"));
		assertTrue(!new File(TestRoot.root() + "classbean/Old.class").exists());
		assertEquals("new jar", read("WEB-INF/lib/x.jar"));
	}

	@Test
	public void copySpecialFileReportsAJarItCannotCopy() throws Exception {
		// A directory at the jar's target path stops the copy; the expected report for that one
		// jar is ",1".
		write("WEB-INF/lib/x.jar/in-use", "a folder where the jar goes");
		assertEquals(",1", new UpdateOperation().copySpecialFile());
	}

	@Test
	public void emobileProbeOfAMissingClassesFolderIsNotInUse() throws Exception {
		PropertiesOperation.changeEcologyUpdateByKey("emobilepath", TestRoot.root() + "emobile-missing/");
		// CategoryUtil.type is static, so the finally block restores it; otherwise later tests
		// would run in emobile mode.
		CategoryUtil.type = "emobile";
		try {
			assertEquals("", new UpdateOperation().checkclassfile("true"));
		} finally {
			CategoryUtil.type = "ecology";
		}
	}
}
