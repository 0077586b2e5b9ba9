/*
 * Checks that copyDirectiory, when the target folder holds a .lnk shortcut named like a source
 * subfolder, copies that subfolder's files into the shortcut's target folder.
 */
package weaver.upgradetool.upgrade;

import static org.junit.Assert.assertEquals;
import static weaver.upgradetool.upgrade.TestRoot.read;
import static weaver.upgradetool.upgrade.TestRoot.write;

import java.io.File;

import org.junit.Test;

import mslinks.ShellLink;

public class FileOperationTest {

	@Test
	public void copyFollowsAShortcutOfTheSameName() throws Exception {
		TestRoot.clean();
		write("src/sub/x.jsp", "through the link");
		File real = new File(TestRoot.root() + "real");
		real.mkdirs();
		new File(TestRoot.root() + "live").mkdirs();
		// live/sub.lnk points at real, given both as an absolute local base path and as the
		// relative path ../real.
		ShellLink link = new ShellLink();
		link.createLinkInfo().setLocalBasePath(real.getPath());
		link.setRelativePath("../real").setWorkingDir(real.getParent()).saveTo(TestRoot.root() + "live/sub.lnk");

		FileOperation.copyDirectiory(TestRoot.root() + "src/", TestRoot.root() + "live");

		// x.jsp from src/sub must be found in real/, the folder behind the link.
		assertEquals("through the link", read("real/x.jsp"));
	}
}
