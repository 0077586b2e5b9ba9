/*
 * Wraps a Windows .lnk file and resolves the path it points to, using the mslinks ShellLink class.
 */
package weaver.upgradetool.upgrade;

import java.io.File;

import mslinks.ShellLink;

/**
 * Windows 快捷方式(.lnk)
 */
public class FileLink {

	private File file;

	public FileLink(File file){
		this.file = file;
	}

	//快捷方式指向的真实路径
	public String getRealFilename() throws Exception{
		// The link is parsed again on every call, and any parse error is passed on to the caller.
		return new ShellLink(file).resolveTarget();
	}
}
