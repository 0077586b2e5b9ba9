/*
 * Shared fixtures for the upgrade tests. clean wipes the root's parent folder and lays out a fresh
 * tree: settings, a backup folder, the resin.home folder, an empty ecologyuplist, and reset
 * singletons. write, read, pack and history place files, package zips and history rows under the
 * root. request builds a mocked servlet request whose session stores its attributes in a map.
 */
package weaver.upgradetool.upgrade;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;

import weaver.conn.RecordSet;

/** The one application root of the test run (surefire sets upgradetool.rootpath), laid anew for each test. */
public class TestRoot {

	static {
		// Set once when the class loads, before a test touches the upgrade classes, and set again
		// by clean in case a test changed it.
		CategoryUtil.type = "ecology";
	}

	public static String root() {
		return GCONSTUClient.getRootPath();
	}

	/** A fresh root with its settings, an empty history and a backup folder beside it. */
	public static void clean() throws Exception {
		CategoryUtil.type = "ecology";
		File top = new File(root()).getParentFile();
		// The root's parent folder is deleted as a whole, so everything else in that folder goes
		// with it.
		FileUtils.deleteDirectory(top);
		new File(root(), "data").mkdirs();
		new File(top, "backup").mkdirs();
		// The folder from resin.home is created again, since the delete above may have taken it.
		new File(GCONSTUClient.getResinpath()).mkdirs();
		// Backslashes become / so that the path survives Properties.load without escaping. Every
		// other key is present with an empty or 0 value.
		write("WEB-INF/prop/ecologyupdate.properties", "backuppath=" + new File(top, "backup").getPath().replace('\\', '/')
				+ "/\nisemobile=0\nemobilepath=\nisemessage=0\nemessagepath=\nclassbeanbak=\nupgradetype=0\n");
		// Clears the history rows so that each test starts with no packages recorded.
		new RecordSet().execute("delete from ecologyuplist");
		// Closes any open script and resets the shared instances, so no state carries over from an
		// earlier test.
		UpgradeStatus.getInstance().initStatus();
		EcologyUpgrade.getInstance().resetParameter();
	}

	public static File write(String path, String text) throws Exception {
		File file = new File(root() + path);
		// writeStringToFile creates missing parent folders, so a path such as
		// filesystem4cluster/upload/patch-1203.zip needs no setup.
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	public static String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(root() + path), StandardCharsets.UTF_8);
	}

	/** The only package of the pack folder: entries given as name, content pairs. */
	public static void pack(String name, String... entries) throws Exception {
		File packFolder = new File(GCONSTUClient.getPackagePath());
		// The pack folder is emptied first so the new zip is its only package.
		FileUtils.deleteDirectory(packFolder);
		packFolder.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(packFolder, name)))) {
			// Entries alternate between name and content. An odd count throws
			// ArrayIndexOutOfBoundsException when the content of the last name is read.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	public static void history(String... packages) {
		for (String name : packages) {
			// Each name becomes a history row through UpdateOperation.insertHistory, in the order
			// given.
			new UpdateOperation().insertHistory(GCONSTUClient.getTempSysFilePath(), name);
		}
	}

	/** A host request with the given attributes (name, value pairs) and a session of its own. */
	public static HttpServletRequest request(String... attributes) {
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		Map<String, Object> values = new HashMap<String, Object>();
		// setAttribute and getAttribute on the mock session share one map, so a value the code
		// writes, such as message, can be read back.
		doAnswer(call -> values.put(call.getArgument(0), call.getArgument(1))).when(session).setAttribute(anyString(), any());
		when(session.getAttribute(anyString())).thenAnswer(call -> values.get(call.getArgument(0)));
		when(req.getSession()).thenReturn(session);
		// getSession(boolean) returns the same session as getSession().
		when(req.getSession(anyBoolean())).thenReturn(session);
		for (int i = 0; i < attributes.length; i += 2) {
			// Only the listed names answer getAttribute. Any other name, and every getParameter
			// call, returns Mockito's default of null.
			when(req.getAttribute(attributes[i])).thenReturn(attributes[i + 1]);
		}
		return req;
	}
}
