/*
 * A FilenameFilter that accepts any name containing the given text anywhere in it.
 */
package weaver.upgradetool.upgrade;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 名称中含有指定内容的文件，如 ".lnk"、"cb_ubak"
 */
public class DirFilter implements FilenameFilter {

	private String part;

	public DirFilter(String part){
		this.part = part;
	}

	public boolean accept(File dir, String name){
		// The match is case-sensitive: cb_ubak does not accept CB_UBAK.zip.
		return name!=null&&name.indexOf(part)>-1;
	}
}
