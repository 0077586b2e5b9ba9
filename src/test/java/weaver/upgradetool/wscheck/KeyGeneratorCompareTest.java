/*
 * Tests the fingerprint key cycle. CheckScanAllFile.getMD5File writes a key for a folder, and the
 * test moves it to data/tempkey/ecologycheck.key, where getCompareMap(null) reads it. After one
 * file is edited, one deleted and one added, the comparison labels each path relative to the
 * folder. Further tests cover CommonUtil on a missing file and on a bare file name, and getMD5Map
 * dropping key lines that do not decrypt.
 */
package weaver.upgradetool.wscheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weaver.upgradetool.upgrade.TestRoot.write;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import weaver.upgradetool.upgrade.TestRoot;

/** The fingerprint key of a folder, then its comparison with the folder after changes. */
public class KeyGeneratorCompareTest {

	@Test
	public void keyComparisonFindsChangedAddedAndRemovedFiles() throws Exception {
		TestRoot.clean();
		write("app/a.jsp", "a");
		write("app/js/b.js", "b");
		write("app/readme.txt", "not fingerprinted");
		String app = TestRoot.root() + "app/";

		String key = new CheckScanAllFile().getMD5File(app, app);
		// The assert makes a failed move fail here, rather than letting the comparison below run
		// without a key.
		assertTrue(new File(key).renameTo(new File(TestRoot.root() + "data/tempkey/ecologycheck.key")));

		write("app/a.jsp", "changed");
		new File(app + "js/b.js").delete();
		write("app/c.css", "added");

		KeyGeneratorCompare compare = new KeyGeneratorCompare();
		Map map = compare.getCompareMap(null);
		Map<String, String> expected = new TreeMap<String, String>();
		// Keys are relative to app with a leading slash; a changed file maps to "2+", a removed
		// one to "0", an added one to "1".
		expected.put("/a.jsp", "2+");
		expected.put("/js/b.js", "0");
		expected.put("/c.css", "1");
		assertEquals(expected, compare.getCompareResult(map, app));

		// Only the changed file is returned, under its full path in Name; the removed and added
		// entries are left out.
		ArrayList<Map> check = compare.getCompareResult_Check(map, app);
		assertEquals(1, check.size());
		assertEquals(app + "a.jsp", check.get(0).get("Name"));
	}

	@Test
	public void missingFileReadsAsEmptyAndABareNameIsWrittenInPlace() throws Exception {
		TestRoot.clean();
		File missing = new File(TestRoot.root() + "data/tempkey/missing.key");
		// A missing file yields an empty list and "" instead of an exception.
		assertEquals(0, CommonUtil.getLineList(missing).size());
		assertEquals("", CommonUtil.getLines(missing));

		File bare = new File("commonutil-bare.key");
		try {
			// With no folder the name resolves against the working directory, which is why finally
			// deletes it there.
			CommonUtil.fileAppend(bare.getName(), "line");
			assertEquals("line", CommonUtil.getLines(bare));
		} finally {
			bare.delete();
		}
	}

	@Test
	public void keyLineThatCannotBeDecryptedIsSkipped() throws Exception {
		TestRoot.clean();
		File key = write("data/tempkey/ecologycheck.key",
				SecurityHelper.encrypt("weaververify", "/a.jsp==abc==2026-01-05") + "\nnot a key line\n");

		// Only the encrypted line becomes an entry. It splits at the first "==", so the path is
		// the key and the rest, with its later "==", is the value.
		Map map = KeyGeneratorCompare.getMD5Map(key);
		assertEquals(1, map.size());
		assertEquals("abc==2026-01-05", map.get("/a.jsp"));
	}
}
