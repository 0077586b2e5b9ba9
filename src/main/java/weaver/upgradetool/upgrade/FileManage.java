/*
 * Hands folder creation to CommonUtil.createFolders.
 */
package weaver.upgradetool.upgrade;

import weaver.upgradetool.wscheck.CommonUtil;

public class FileManage {

	//创建目录
	public static void createDir(String path){
		CommonUtil.createFolders(path);
	}
}
