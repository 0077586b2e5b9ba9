/*
 * Drives the shared EcologyUpgrade instance through complete upgrade runs against the test root.
 * Every test starts from a clean root holding a.jsp with old, and places a package zip in the pack
 * folder. It then calls checkProcess and update, followed by coverfiles, backup or deleteZip where
 * needed. Results are checked in the root's files, the getInfo maps, the session message and the
 * ecologyuplist table. Where a test calls update through EcologyUpgrade, it calls checkProcess
 * first.
 */
package weaver.upgradetool.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static weaver.upgradetool.upgrade.TestRoot.pack;
import static weaver.upgradetool.upgrade.TestRoot.read;
import static weaver.upgradetool.upgrade.TestRoot.request;
import static weaver.upgradetool.upgrade.TestRoot.write;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import weaver.conn.RecordSet;

/** The jobs the host's pages run through EcologyUpgrade: check, file update, retry, result, rollback, settings. */
public class EcologyUpgradeTest {

	/**
	 * The instance keeps its state between calls, which is why TestRoot.clean calls resetParameter
	 * before each test.
	 */
	private EcologyUpgrade upgrade = EcologyUpgrade.getInstance();

	@Before
	public void setUp() throws Exception {
		TestRoot.clean();
		write("a.jsp", "old");
	}

	private HttpServletRequest check(String packagename) throws Exception {
		// Package entries sit under ecology/ and land at the root: ecology/a.jsp replaces a.jsp,
		// and ecology/b.jsp is new.
		pack(packagename, "ecology/a.jsp", "new " + packagename, "ecology/b.jsp", "added");
		HttpServletRequest req = request("filename", "0");
		// The response is null; results are read back through getInfo and the session message
		// instead.
		upgrade.checkProcess(req, null);
		return req;
	}

	private void checkAndUpdate(String packagename) throws Exception {
		HttpServletRequest req = check(packagename);
		// update runs only once the check has reported canUpgrade, so a refused check fails here
		// and not as a wrong file later.
		assertEquals("canUpgrade", upgrade.getInfo("check").get("proMessage"));
		upgrade.update(req, null);
	}

	@Test
	public void checkFindsPackageNumberGaps() throws Exception {
		// With history 1202 and 1203, package 1204 leaves no gap, so it can be upgraded directly.
		TestRoot.history("patch-1202.zip", "patch-1203.zip");
		check("patch-1204.zip");
		assertEquals("canUpgrade", upgrade.getInfo("check").get("proMessage"));

		// After 1205 and 1208 are added, package 1209 finds 1206 and 1207 missing between the
		// records, and 1204 never recorded, since it was only checked. The answer becomes
		// canUpgradeOrNot, listing 1206,1207,1204.
		TestRoot.history("patch-1205.zip", "patch-1208.zip");
		HttpServletRequest req = check("patch-1209.zip");
		assertEquals("canUpgradeOrNot", upgrade.getInfo("check").get("proMessage"));
		String message = (String) req.getSession().getAttribute("message");
		assertTrue(message, message.contains("历史升级遗漏的补丁包编号：1206,1207,1204<br>"));

		// 1211 leaves out 1210 after the last record, and the message then opens with the text
		// about the last five history records and the current package.
		req = check("patch-1211.zip");
		assertEquals("canUpgradeOrNot", upgrade.getInfo("check").get("proMessage"));
		assertTrue(((String) req.getSession().getAttribute("message")).startsWith("历史升级记录(前5次升级记录)和当前补丁包"));
	}

	@Test
	public void checkRefusesAPackageThatFailsToUnzip() throws Exception {
		// The second entry needs a.jsp to be both a file and a folder, so unzipping fails and the
		// check refuses the package.
		pack("patch-1203.zip", "ecology/a.jsp", "new", "ecology/a.jsp/b.jsp", "a file under a file");
		upgrade.checkProcess(request("filename", "0"), null);
		assertEquals("cannotUpgrade", upgrade.getInfo("check").get("proMessage"));
	}

	@Test
	public void updateReplacesFilesAndRecordsThePackage() throws Exception {
		checkAndUpdate("patch-1203.zip");

		assertEquals("100", upgrade.getInfo("upgradefile").get("progress"));
		assertEquals("new patch-1203.zip", read("a.jsp"));
		assertEquals("added", read("b.jsp"));
		assertEquals("patch-1203.zip", upgrade.getInfo("upgradesuccess").get("packagename"));
	}

	@Test
	public void updateStopsWhenTheBackupFails() throws Exception {
		pack("patch-1203.zip", "ecology/a.jsp", "new");
		// A Mockito spy keeps UpdateOperation's real behaviour, except that backUpdateFiles for
		// category ecology is forced to return false.
		UpdateOperation operation = spy(new UpdateOperation());
		doReturn(false).when(operation).backUpdateFiles(anyString(), anyString(), eq("ecology"), anyBoolean());
		// This test skips checkProcess and calls unzipUpdate and update on the spy directly, after
		// creating the temp backup folder itself.
		new File(GCONSTUClient.getSysFileTempBackPath()).mkdirs();
		operation.unzipUpdate(GCONSTUClient.getPackagePath() + "patch-1203.zip", "patch-1203.zip");
		operation.update();

		// When the backup fails, a.jsp must stay untouched and the message must ask for the
		// upgrade to be run again.
		assertEquals("old", read("a.jsp"));
		assertEquals("备份文件失败，请重新升级!", operation.getUpdatemessage());
	}

	@Test
	public void resultPageTakesAVersionWithADotBeforeItsNumber() throws Exception {
		// A history name with a dot before its number, as in 9.0-1203, is still reported whole as
		// the latest package.
		TestRoot.history("ecology9.0-1203.zip");
		assertEquals("ecology9.0-1203.zip", upgrade.getInfo("upgradesuccess").get("packagename"));
	}

	@Test
	public void packageOfOnlyNewFilesLands() throws Exception {
		// The root has no login/ folder, so the update must create the folder for the new file.
		pack("patch-1203.zip", "ecology/login/d.jsp", "added");
		HttpServletRequest req = request("filename", "0");
		upgrade.checkProcess(req, null);
		upgrade.update(req, null);

		assertEquals("100", upgrade.getInfo("upgradefile").get("progress"));
		assertEquals("added", read("login/d.jsp"));
		// The package is also recorded as a row of ecologyuplist, through RecordSet.
		RecordSet rs = new RecordSet();
		rs.execute("select versionno from ecologyuplist");
		assertTrue(rs.next());
		assertEquals("patch-1203.zip", rs.getString("versionno"));
	}

	@Test
	public void secondPackageInOneRunLands() throws Exception {
		checkAndUpdate("patch-1203.zip");
		// upgradesuccess is read between the two runs, and the second package must still land over
		// the first.
		upgrade.getInfo("upgradesuccess");
		checkAndUpdate("patch-1204.zip");

		assertEquals("new patch-1204.zip", read("a.jsp"));
		assertEquals("patch-1204.zip", upgrade.getInfo("upgradesuccess").get("packagename"));
	}

	@Test
	public void coverfilesRetriesFailedCopies() throws Exception {
		// A folder named c.jsp blocks the copy of the package's c.jsp file, which leaves one cover
		// error.
		write("c.jsp/busy.txt", "a folder where the package has a file");
		pack("patch-1203.zip", "ecology/a.jsp", "new", "ecology/c.jsp", "new c");
		HttpServletRequest req = request("filename", "0");
		upgrade.checkProcess(req, null);
		upgrade.update(req, null);
		assertEquals("1", upgrade.getInfo("upgradefile").get("covererror"));

		// Once the blocking folder is gone, coverfiles copies c.jsp and ends the run with no
		// errors, progress 100, and the package recorded.
		FileUtils.deleteDirectory(new File(TestRoot.root() + "c.jsp"));
		upgrade.coverfiles(req, null);

		assertEquals("0", upgrade.getInfo("upgradefile").get("covererror"));
		assertEquals("100", upgrade.getInfo("upgradefile").get("progress"));
		assertEquals("new c", read("c.jsp"));
		assertEquals("patch-1203.zip", upgrade.getInfo("upgradesuccess").get("packagename"));
	}

	@Test
	public void rollbackRestoresReplacedFiles() throws Exception {
		checkAndUpdate("patch-1203.zip");
		upgrade.backup(request(), null);

		// backupprocess 1 marks a finished rollback, and a.jsp holds old again.
		assertEquals("1", upgrade.getInfo("backup").get("backupprocess"));
		assertEquals("old", read("a.jsp"));
	}

	@Test
	public void rollbackWithoutBackupZipIsAnError() throws Exception {
		// With no update done there is nothing to roll back, and backupprocess becomes error.
		upgrade.backup(request(), null);
		assertEquals("error", upgrade.getInfo("backup").get("backupprocess"));
	}

	@Test
	public void settingChecksReadEcologyUpdateProperties() throws Exception {
		// The clean root's backuppath folder exists, so the check passes. A folder that does not
		// exist gives error2, and an empty value gives error1.
		assertEquals("success", upgrade.getInfo("checksetting").get("status"));
		PropertiesOperation.changeEcologyUpdateByKey("backuppath", TestRoot.root() + "missing/");
		assertEquals("error2", upgrade.getInfo("checksetting").get("status"));
		PropertiesOperation.changeEcologyUpdateByKey("backuppath", "");
		assertEquals("error1", upgrade.getInfo("checksetting").get("status"));

		// emobilestatus is no while isemobile is 0, and ok once isemobile is 1 and emobilepath
		// names an existing folder.
		assertEquals("no", upgrade.getInfo("checkDB").get("emobilestatus"));
		PropertiesOperation.changeEcologyUpdateByKey("isemobile", "1");
		PropertiesOperation.changeEcologyUpdateByKey("emobilepath", TestRoot.root());
		assertEquals("ok", upgrade.getInfo("checkDB").get("emobilestatus"));
	}

	@Test
	public void deleteZipEmptiesTheUploadFolder() throws Exception {
		// deleteZip removes the uploaded zip but keeps the upload folder itself.
		File upload = write("filesystem4cluster/upload/patch-1203.zip", "zip");
		upgrade.deleteZip(request(), null);
		assertFalse(upload.exists());
		assertTrue(upload.getParentFile().exists());
	}
}
