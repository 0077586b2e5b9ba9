/*
 * Derives every folder the upgrade tool uses from the upgradetool.rootpath and resin.home JVM
 * properties and from ecologyupdate.properties. Nothing is cached, so a changed property takes
 * effect on the next call. Working folders such as temp, backuptemp, pack, packtemp and upload sit
 * under root/filesystem4cluster/. The backup folder and the mobile folders come from the
 * properties file through ConfigInfo. Every non-empty path returned ends in a separator, so
 * callers can append a file name directly.
 */
package weaver.upgradetool.upgrade;

import java.io.File;

/**
 * 升级工具使用的目录，都以分隔符结尾。
 * 根目录来自宿主启动时设置的 JVM 参数 upgradetool.rootpath。
 */
public class GCONSTUClient {

	public static String getRootPath(){
		// An unset property gives an empty string, which makes every derived path relative to the
		// working directory, for example filesystem4cluster/temp/.
		return endWithSeparator(System.getProperty("upgradetool.rootpath", ""));
	}

	public static String getPropFile(){
		return getPropertyPath();
	}

	public static String getPropertyPath(){
		return getRootPath()+"WEB-INF"+File.separatorChar+"prop"+File.separatorChar;
	}

	//升级包解压目录
	public static String getTempSysFilePath(){
		return getClusterPath("temp");
	}

	public static String getSysFileTempBackPath(){
		return getClusterPath("backuptemp");
	}

	public static String getPackagePath(){
		return getClusterPath("pack");
	}

	public static String getPackTempFilePath(){
		return getClusterPath("packtemp");
	}

	public static String getUploadSysFilePath(){
		return getClusterPath("upload");
	}

	public static String getUploadSysFilePath4cluster(){
		return getUploadSysFilePath();
	}

	//备份目录：ecologyupdate.properties 的 backuppath
	public static String getSysFileBackPath(){
		return ConfigInfo.getUpdateSetting("backuppath");
	}

	public static String getResinpath(){
		return endWithSeparator(System.getProperty("resin.home", ""));
	}

	public static String getClassParentPath(String category){
		// Only the category emobile switches to the mobile web app's WEB-INF. Any other value,
		// including null, uses the application root.
		if("emobile".equals(category)){
			return getEmobileWebInfPath();
		}
		return getRootPath();
	}

	public static String getLibParentPath(String category){
		if("emobile".equals(category)){
			return getEmobileWebInfPath();
		}
		// For the application, the lib parent is root/WEB-INF/ while the class parent is the root
		// itself. For emobile, both are the same WEB-INF folder.
		return getRootPath()+"WEB-INF"+File.separatorChar;
	}

	private static String getEmobileWebInfPath(){
		// Built as emobilepath/webapps/ROOT/WEB-INF/, from the emobilepath setting in
		// ecologyupdate.properties.
		return ConfigInfo.getEmobilePath()+"webapps"+File.separatorChar+"ROOT"+File.separatorChar+"WEB-INF"+File.separatorChar;
	}

	private static String getClusterPath(String folder){
		return getRootPath()+"filesystem4cluster"+File.separatorChar+folder+File.separatorChar;
	}

	static String endWithSeparator(String path){
		// Null or blank input gives an empty string rather than a lone separator, so text added
		// after it stays a relative path instead of becoming a root-level one.
		if(path==null||"".equals(path.trim())) return "";
		path = path.trim();
		// A trailing / is accepted on any platform. For example, " /opt/app " is trimmed and
		// becomes /opt/app/, while /opt/app/ is kept as it is.
		return path.endsWith(File.separator)||path.endsWith("/") ? path : path+File.separatorChar;
	}
}
