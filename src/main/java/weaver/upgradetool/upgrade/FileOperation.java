/*
 * Copies upgrade package trees onto an installation, file by file, through four recursive
 * directory walkers that differ only in how they rename or skip target paths, and all of them hand
 * each file to copyFile. copyFile decides whether to overwrite, copies with commons-io and passes
 * the target to writefilelog, which appends its path to an update or add log named by labelid. All
 * state is static and shared between calls: the counters filecount and filecurrent, errorfiles,
 * fileList and classorliblist. Results of separate runs therefore accumulate unless reset through
 * the setters. Set labelid before copying, since every log file name reads it.
 */
package weaver.upgradetool.upgrade;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * 升级里面对文件的操作
 */
public class FileOperation {
    
	private static String sourceurl=
		"E:/workspace/ecology_umserver/ecology/filesystem4cluster/temp";
	private static String targeturl=
		"E:/workspace/ecology_umserver/ecology/filesystem4cluster/pack";
	/**
	 * Lower-cased file names that every walker skips without copying; entries must be lower case
	 * to match, and skipped files still count in filecount but never in filecurrent.
	 */
	private static List<String> nocheckfiles=new ArrayList<String>();
	/**
	 * Filled by getFiles; nothing shown clears it, so successive calls append to the same list.
	 */
	private static List<String> fileList = new ArrayList<String>();
	/**
	 * Total entries seen by the walkers, subdirectories and skipped files included, added once per
	 * directory listing.
	 */
	private static int filecount=0;
	/**
	 * Counts files passed to copyFile that did not fail; it is raised before the skip checks, so
	 * files left alone because they are protected or newer still count.
	 */
	private static int filecurrent=0;
	/**
	 * Label used in the update and add log file names that writefilelog builds.
	 */
	private static String labelid="";
	/**
	 * Maps source path to target path for each copy that threw; a repeated failure of the same
	 * source overwrites its entry.
	 */
	private static HashMap<String,String> errorfiles=new HashMap<String,String>();
	private static Logger logger=Logger.getLogger(FileOperation.class);
	/**
	 * Shared by both branches of writefilelog, reopened and closed for every entry.
	 */
	private static FileWriter writer=null;
	private static String logfilename="";
	/**
	 * copyDirectiory2 records the original target path of each file it diverts; every call of it
	 * or copyDirectiory_resin, recursive ones included, replaces the list, so it holds only the
	 * last directory's entries.
	 */
	private static ArrayList<String> classorliblist=new ArrayList<String>();
	/**
	 * Matches a backup folder name up to the first following separator, for example cb_ubak12 plus
	 * separator; the separator is escaped so a Windows backslash is literal in the regex.
	 */
	private static String rule = "(?:cb|lb|cs)_ubak.*?\\"+File.separatorChar;
	/**
	 * Read once at class load; writefilelog appends sysupgradelog to it with no separator added,
	 * and copyDirectiory2 uses it as a path prefix.
	 */
	private static String ecologyPath=GCONSTUClient.getRootPath();
	private static CategoryUtil catrgoryUtil = new CategoryUtil();
	/**
	 * Fixed at class load; the walkers compare it with two category values to decide which folders
	 * to divert or skip.
	 */
	private static String catrgory = catrgoryUtil.getCategory();
	
	public static int getFilecount() {
		return filecount;
	}

	public static void setFilecount(int filecount) {
		FileOperation.filecount = filecount;
	}

	public static int getFilecurrent() {
		return filecurrent;
	}

	public static void setFilecurrent(int filecurrent) {
		FileOperation.filecurrent = filecurrent;
	}

	public static HashMap<String, String> getErrorfiles() {
		return errorfiles;
	}

	public static void setErrorfiles(HashMap<String, String> errorfiles) {
		FileOperation.errorfiles = errorfiles;
	}

	public static String getLabelid() {
		return labelid;
	}

	public static void setLabelid(String labelid) {
		FileOperation.labelid = labelid;
	}

	public FileOperation() {
		
	}

	/**
	 * Manual run over fixed paths: it collects target paths for every file under a temp tree, then
	 * creates the parent directories of a mirrored backup path for each target that already
	 * exists; no file content is copied.
	 */
	public static void main(String[] args) throws Exception {
			
			getFiles("E:/workspace/ecology_uclient/ecology/filesystem4cluster/temp/ecology/",
					"E:/workspace/ecology_uclient/ecology/filesystem4cluster/temp/ecology/",
					"E:/workspace/ecology/ecology/");
			for(int i=0;i<fileList.size();i++){
				File backupfile = new File("E:/workspace/ecology_uclient/ecology/filesystem4cluster/backuptemp/ecology/"+fileList.get(i).substring("E:/workspace/ecology/ecology/".length(),fileList.get(i).length()));
				File file = new File(fileList.get(i));
				if(file.exists()){
					if(!backupfile.getParentFile().exists()){
						backupfile.getParentFile().mkdirs();
					}
				}
			}

	}
	
	/**
	 * Recursively appends, for each regular file, targetPath plus the part of its absolute path
	 * after the first astrpath.length() characters, so astrpath must match that prefix in length.
	 * Example: astrpath /a/temp/ (8 chars), file /a/temp/x/y.jsp and targetPath /b/ give
	 * /b/x/y.jsp. It returns the shared static fileList rather than a fresh list, and a missing
	 * alocalpath adds nothing.
	 */
	public static List<String> getFiles(String alocalpath,String astrpath,String targetPath) {

		File file = new File(alocalpath);

		if (file.exists()) {

			File[] files = file.listFiles();

			for (int i = 0; i < files.length; i++) {

				if (files[i].isFile()) {
					File f=files[i];
					fileList.add(targetPath+f.getAbsolutePath().substring(astrpath.length(),f.getAbsolutePath().length()));
				}
				if (files[i].isDirectory()) {
					getFiles(files[i].getAbsolutePath(),astrpath,targetPath);
				}

			}			
		}	
	return fileList;
	}


	/**
	 * 复制单个文件
	 * 
	 * @param sourcefile
	 *            原文件
	 * @param targetfile
	 *            复制后文件
	 * @param exclude
	 *            为true时不覆盖比源文件更新的目标文件
	 * @throws Exception 
	 */
	public static void copyFile(File sourcefile, File targetfile,boolean exclude) throws Exception {
		// A missing source is ignored without touching the counters or errorfiles.
		if(!sourcefile.exists())
		 return;
		filecurrent++;
		// Captured before copying so the log can tell an overwrite, which goes to the update log,
		// from a new file, which goes to the add log.
		boolean fileexit=targetfile.exists();
		try {	
				// Any path containing this properties name is never overwritten once its target
				// exists, whatever exclude says.
				if(sourcefile.getPath().indexOf("ecologyupdate.properties")>-1 && fileexit){
					return;
				}
			    //不覆盖较新的目标文件
			    if(exclude && sourcefile.exists()&&fileexit&&sourcefile.lastModified()<targetfile.lastModified()){
			    	// Example: source modified at time 100, target at 200, exclude true, so the
			    	// newer target stays untouched.
			    	return;
			    }
		        // A read-only or hidden target is deleted and recreated empty first so the copy
		        // can write to it.
		        if(targetfile.exists()&&(!targetfile.canWrite()||targetfile.isHidden())){
		          targetfile.delete();
		          targetfile.createNewFile();
		        }
				// commons-io creates missing parent directories of the target, which lets
				// copyDirectiory2 write into backup folders it never creates itself.
				FileUtils.copyFile(sourcefile, targetfile);
				// Logging runs inside the try, so an IOException here decrements filecurrent and
				// records the pair in errorfiles even though the copy already succeeded.
				writefilelog(targetfile,fileexit);
					
			} catch (Exception e) {
				filecurrent--;
				errorfiles.put(sourcefile.getPath(),targetfile.getPath());
				logger.info("覆盖文件失败："+sourcefile);
				logger.info(e.toString());
				e.printStackTrace();				
		}
	
	}
	
	/**
	 * Writes the target path as one CRLF-ended line to
	 * sysupgradelog/filedetail/update<labelid>.txt when falge says the target existed before the
	 * copy, or to add<labelid>.txt otherwise, creating directory and file as needed. Any backup
	 * folder in the path is first turned back into its real name, and the label comes from the
	 * static labelid.
	 */
	private static void writefilelog(File targetfile,boolean falge) throws IOException{
		String filename=targetfile.getPath();
		// Example: a path containing cb_ubak7 plus separator is logged with classbean plus
		// separator; cs_ubak maps to classes and lb_ubak to lib.
		Matcher mat = Pattern.compile(rule).matcher(filename);
		while (mat.find()) {
			String gropustr=mat.group();
			if(gropustr.indexOf("cb_ubak")>=0){
				// replaceAll resets the matcher and rewrites every match in the original path with
				// the name chosen from the current match.
				filename=mat.replaceAll("classbean\\"+File.separatorChar);
			}
			else if(gropustr.indexOf("cs_ubak")>=0){
				filename=mat.replaceAll("classes\\"+File.separatorChar);
			}
			else{
			// The only remaining alternative of the pattern, lb_ubak, maps back to lib.
			filename=mat.replaceAll("lib\\"+File.separatorChar);
			}
		}
		String param=filename+"\r\n";
		//覆盖已有文件，记入update日志
		if(falge){
			// Created before the file, since FileWriter cannot create missing parent directories.
			File logdir = new File(ecologyPath + "sysupgradelog" + File.separatorChar + "filedetail");
			if(!logdir.exists()){
				logdir.mkdirs();
			}
			logfilename=ecologyPath + "sysupgradelog" + File.separatorChar + "filedetail" + File.separatorChar + "update" + labelid + ".txt";
			File logfile=new File(logfilename);
			// Appends when the log exists; otherwise creates it and writes from the start.
			if(logfile.exists()) writer=new FileWriter(logfilename,true);
			else {
				logfile.createNewFile();
				writer=new FileWriter(logfilename);
			}
			try {
				writer.write(param);
			} finally {
				// Closed after each line, so every entry is flushed even if a later copy fails.
				writer.close();
			}
		}
		//新增文件，记入add日志
		else{
			File logdir = new File(ecologyPath + "sysupgradelog" + File.separatorChar + "filedetail");
			if(!logdir.exists()){
				logdir.mkdirs();
			}
			logfilename=ecologyPath + "sysupgradelog" + File.separatorChar + "filedetail" + File.separatorChar + "add" + labelid + ".txt";
			File logfile=new File(logfilename);
			if(logfile.exists())writer=new FileWriter(logfilename,true);
			else {
				logfile.createNewFile();
				writer=new FileWriter(logfilename);
			}
			try {
				writer.write(param);
			} finally {
				writer.close();
			}
		}
	}
	//路径中含以下内容的文件，不覆盖较新的目标文件
	private static ArrayList<String> excludeFile() {
		ArrayList<String> flist = new ArrayList<String>();
		
		// Matches any path with a jsp folder directly under an ecology folder, so the whole
		// subtree is covered.
		flist.add("ecology"+File.separatorChar+"jsp"+File.separatorChar);
		flist.add(File.separatorChar+"js"+File.separatorChar+"updateclient"+File.separatorChar);
		flist.add(File.separatorChar+"login"+File.separatorChar+"continueExcute.jsp");
		flist.add(File.separatorChar+"login"+File.separatorChar+"exportFile.jsp");
		flist.add(File.separatorChar+"login"+File.separatorChar+"Upgrade.jsp");
		flist.add(File.separatorChar+"login"+File.separatorChar+"upgradeCheck.jsp");
		flist.add(File.separatorChar+"login"+File.separatorChar+"UpgradeMessage.jsp");
		flist.add(File.separatorChar+"weaver"+File.separatorChar+"system"+File.separatorChar+"DirFilter");
		flist.add(File.separatorChar+"weaver"+File.separatorChar+"system"+File.separatorChar+"GetPackageWork");
		flist.add(File.separatorChar+"weaver"+File.separatorChar+"system"+File.separatorChar+"SystemUpgrade");
		flist.add(File.separatorChar+"weaver"+File.separatorChar+"system"+File.separatorChar+"SysUpgradeCominfo");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"action"+File.separatorChar+"EcologyUpgrade");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"database"+File.separatorChar+"ConnectionFactory");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"database"+File.separatorChar+"HttpDownload");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"database"+File.separatorChar+"VersionConfirm");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"entity"+File.separatorChar+"Licenseinfo");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"entity"+File.separatorChar+"LogInfo");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"entity"+File.separatorChar+"ZipInfo");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"system"+File.separatorChar+"ZipUtils");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"system"+File.separatorChar+"GetPhysicalAddress");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"system"+File.separatorChar+"OthersPropConfig");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"file"+File.separatorChar+"Config");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"file"+File.separatorChar+"ConfigOperator");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"file"+File.separatorChar+"FileManage");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"file"+File.separatorChar+"FileOperation");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"file"+File.separatorChar+"FilePath");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"file"+File.separatorChar+"LogMan");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"file"+File.separatorChar+"Prop");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"file"+File.separatorChar+"FileLink");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"function"+File.separatorChar+"ConfigInfo");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"function"+File.separatorChar+"PropConfig");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"general"+File.separatorChar+"BaseBean");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"general"+File.separatorChar+"GCONST");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"general"+File.separatorChar+"GCONSTUClient");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"general"+File.separatorChar+"MD5");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"general"+File.separatorChar+"PropertiesOperation");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"general"+File.separatorChar+"TimeUtil");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"general"+File.separatorChar+"Util");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"update"+File.separatorChar+"GetPackageTimmer");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"update"+File.separatorChar+"HttpDownload");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"update"+File.separatorChar+"KeyCompare");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"update"+File.separatorChar+"PackageDownload");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"update"+File.separatorChar+"PackageUtil");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"update"+File.separatorChar+"UpdateOperation");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"update"+File.separatorChar+"VersionProcessor");
		flist.add(File.separatorChar+"com"+File.separatorChar+"weaver"+File.separatorChar+"upgrade"+File.separatorChar+"UpgradeService");
		// Separators on both sides, so only whole folder names match.
		flist.add(File.separatorChar+"wscheck"+File.separatorChar);
		flist.add(File.separatorChar+"templetecheck"+File.separatorChar);
		flist.add(File.separatorChar+"keygenerator"+File.separatorChar);
		
		flist.add(File.separatorChar+"ecologyurl.properties");
		flist.add(File.separatorChar+"upgradesetting.properties");
		return flist;

	}

	/**
	 * 复制整个目录的内容
	 */
	public static void copyDirectiory(String sourcedir, String targetdir) throws Exception{
		// A null or empty targetdir ends the call before anything is created or counted.
		if(targetdir==null || "".equals(targetdir)) return;
	  // 新建目标目录	  
	  (new File(targetdir)).mkdirs();
	  File targetfile = new File(targetdir);
	  // Absolute forms make the concatenated child paths complete regardless of the working
	  // directory.
	  targetdir = targetfile.getAbsolutePath();
	  // 获取源文件夹当前下的文件或目录
	  File sourcefile = new File(sourcedir);
	  // The target directory has already been created even when the source is missing.
	  if(!sourcefile.exists()) return ;
	  sourcedir = sourcefile.getAbsolutePath();
	  // sourcedir must name a directory, since listing a plain file yields null.
	  File[] file = sourcefile.listFiles();
	  filecount=filecount+file.length;
	  for (int i = 0; i < file.length; i++) {		
	    if (file[i].isFile()) {
	    	File fold=file[i];
	    	// Compared by exact lower-cased name, not by path.
	    	if(nocheckfiles.indexOf((fold.getName().toLowerCase()))!=-1){
	    		continue;
	    	}
	      
	     File child=new File(targetdir + File.separatorChar + file[i].getName());
	     File dir=new File(targetdir + File.separatorChar);
	     if(!dir.exists()) dir.mkdirs();
	     
	     boolean exclude=false;
	     // Example: a source path containing the separator-bounded login/Upgrade.jsp fragment sets
	     // exclude, so copyFile keeps a newer target; files that match no fragment are always
	     // overwritten.
	     ArrayList<String> notexclude=excludeFile();
	     	for (int k=0;k<notexclude.size();k++){
		    	String noexcludestr=String.valueOf(notexclude.get(k));
		    	if(fold.getPath().indexOf(noexcludestr)>=0){
		    		exclude=true;
		    		break;
		    	}
	     	}
	     	
	     copyFile(fold,child,exclude);
	    }
	    else if (file[i].isDirectory()) {
	    	  String name=file[i].getName();
	      // If the target directory holds a shortcut with the subdirectory's name, translateLink
	      // resolves it and the walk continues at that real path; otherwise it uses the default
	      // path.
	      copyDirectiory(sourcedir + File.separatorChar + name, 
	    		  translateLink(targetfile, name, targetdir
	          + File.separatorChar + name));
	    }
	  }
	}
	
/**
 * Like copyDirectiory, but diverts files bound for class and library folders into label-suffixed
 * backup folders, renames a few configuration files and passes labelid down each level. Unlike
 * copyDirectiory it does not check targetdir for null or empty.
 */
public static void copyDirectiory2(String sourcedir, String targetdir,String labelid) throws Exception{

	  // 新建目标目录	  
	  (new File(targetdir)).mkdirs(); 
	  File targetfile = new File(targetdir);
	  targetdir = targetfile.getAbsolutePath();
	 
	  // 获取源文件夹当前下的文件或目录
	  File sourcefile = new File(sourcedir);
	  if(!sourcefile.exists()) return ;
	  sourcedir = sourcefile.getAbsolutePath();

	  classorliblist=new ArrayList<String>();
	  // Read again at every directory level.
	  String resinpath=GCONSTUClient.getResinpath();
	  File[] file = sourcefile.listFiles();
	  filecount=filecount+file.length;
	  for (int i = 0; i < file.length; i++) {		
		 
		  if (file[i].isFile()) {
			    File fold=file[i];
			    if(nocheckfiles.indexOf((fold.getName().toLowerCase()))!=-1){
			    	continue;
			    }
			    
			    //classbean、lib等目录下的文件改写到带标签号的备份目录
			      String afile=targetdir + File.separatorChar + file[i].getName();
			      // Example for the first category with labelid 7:
			      // ecologyPath+classbean/weaver/A.class becomes
			      // ecologyPath+cb_ubak7/weaver/A.class; String.replace changes every occurrence
			      // of classbean in the path, not only the folder.
			      if("ecology".equals(catrgory)){
			         if(afile.indexOf(ecologyPath+"classbean")>=0) {
			        	 classorliblist.add(afile);
			        	 afile=afile.replace("classbean", "cb_ubak"+labelid);
			         }
			      }else if("emobile".equals(catrgory)){
			    	  //设置备份文件夹的名称
			    	  if(afile.indexOf(File.separatorChar+"WEB-INF"+File.separatorChar+"classes")>=0) {
				        	 classorliblist.add(afile);
				        	 // Every occurrence of classes in the path becomes cs_ubak plus the
				        	 // label.
				        	 afile=afile.replace("classes", "cs_ubak"+labelid);
			         }
			      }
				    
				// Runs on the already diverted path. For the first category only a WEB-INF/lib
				// under ecologyPath qualifies, for the other any WEB-INF/lib does, and it becomes
				// WEB-INF/lb_ubak plus the label.
				if("ecology".equals(catrgory)){
			      if(afile.indexOf(ecologyPath+"WEB-INF"+File.separatorChar+"lib"+File.separatorChar)>=0) {
			    	    classorliblist.add(afile);
			    	    afile=afile.replace("WEB-INF"+File.separatorChar+"lib", "WEB-INF"+File.separatorChar+"lb_ubak"+labelid);
			      }
				}else if("emobile".equals(catrgory)){
				  //设置lib文件夹的名称
		    	  if(afile.indexOf("WEB-INF"+File.separatorChar+"lib"+File.separatorChar)>=0) {
			        	 classorliblist.add(afile);
						  afile=afile.replace("WEB-INF"+File.separatorChar+"lib", "WEB-INF"+File.separatorChar+"lb_ubak"+labelid);
		         }
				}
			      if("ecology".equals(catrgory)){	
			      // For the first category, WEB-INF/resin-web.xml under ecologyPath is written as
			      // resin-web_ubak.xml, files under the monitor resin folder of resinpath go to
			      // resin_ubak, and files under its lib folder go to lb_ubak with no label. None
			      // of these is added to classorliblist.
			      if(afile.indexOf(ecologyPath+"WEB-INF"+File.separatorChar+"resin-web.xml")>=0) afile=afile.replace("resin-web.xml", "resin-web_ubak.xml");	     
			      if(afile.indexOf(resinpath+File.separatorChar+"monitor"+File.separatorChar+"resin")>=0) afile=afile.replace("monitor"+File.separatorChar+"resin", "monitor"+File.separatorChar+"resin_ubak");
			      if(afile.indexOf(resinpath+"lib"+File.separatorChar)>=0) afile=afile.replace(File.separatorChar+"lib"+File.separatorChar, File.separatorChar+"lb_ubak"+File.separatorChar);
			      }else if("emobile".equals(catrgory)){
			    	  // The other category writes any WEB-INF/web.xml as web_ubak.xml instead.
			    	  if(afile.indexOf("WEB-INF"+File.separatorChar+"web.xml")>=0) 
			    		  afile=afile.replace("web.xml", "web_ubak.xml");
				  }	
			      
			      File child=new File(afile);
			      // Only targetdir is created here; the parent of a diverted child is left to
			      // FileUtils.copyFile.
			      File dir=new File(targetdir + File.separatorChar);
			      if(!dir.exists()) dir.mkdirs();
			      boolean exclude=false;
			      ArrayList<String> notexclude=excludeFile();
				     for (int k=0;k<notexclude.size();k++){
					    	String noexcludestr=String.valueOf(notexclude.get(k));
					    	// The test uses the source path, so a diverted file follows the same
					    	// overwrite rule as one that is not diverted.
					    	if(fold.getPath().indexOf(noexcludestr)>=0){
					    		exclude=true;
					    		break;
					    	}
				     }
			      
				     copyFile(fold,child,exclude);
		  }
	    else if (file[i].isDirectory()) {
	    	String name=file[i].getName();
	      copyDirectiory2(sourcedir + File.separatorChar + name,
	    		  translateLink(targetfile, name, targetdir + File.separatorChar + name),labelid);
	    }
	  }
	}

/**
 * Copies like copyDirectiory but skips each file whose target path falls in a class or library
 * folder. That is a path containing classbean (or classes, for the other category) beyond its
 * first character, or containing WEB-INF/lib/. Skipped files still count in filecount, and
 * targetdir is not checked for null.
 */
public static void copyDirectiory3(String sourcedir, String targetdir) throws Exception{

	  // 新建目标目录	  
	  (new File(targetdir)).mkdirs(); 
	  File targetfile = new File(targetdir);
	  targetdir = targetfile.getAbsolutePath();

	  // 获取源文件夹当前下的文件或目录
	  File sourcefile = new File(sourcedir);
	  if(!sourcefile.exists()) return ;
	  sourcedir = sourcefile.getAbsolutePath();
	  File[] file = sourcefile.listFiles();
	  filecount=filecount+file.length;
	  for (int i = 0; i < file.length; i++) {		  
		  if (file[i].isFile()) {
			    File fold=file[i];
			    if(nocheckfiles.indexOf((fold.getName().toLowerCase()))!=-1){
			    	continue;
			    }
			    //跳过classbean、classes和lib目录下的文件
			      String afile=targetdir + File.separatorChar + file[i].getName();
			      if("ecology".equals(catrgory)){
			    	  if(afile.indexOf("classbean")>0||afile.indexOf("WEB-INF"+File.separatorChar+"lib"+File.separatorChar)>=0) continue;
			      }else if("emobile".equals(catrgory)){
			          if(afile.indexOf("classes")>0||afile.indexOf("WEB-INF"+File.separatorChar+"lib"+File.separatorChar)>=0) continue;
			      }
			      // No renaming is applied; the target keeps the source file name.
			      File child=new File(targetdir + File.separatorChar + file[i].getName());
			      File dir=new File(targetdir + File.separatorChar);
			      if(!dir.exists()) dir.mkdirs();
			      
			      boolean exclude=false;
			      ArrayList<String> notexclude=excludeFile();
				  for (int k=0;k<notexclude.size();k++){
					  	String noexcludestr=String.valueOf(notexclude.get(k));
					  	if(fold.getPath().indexOf(noexcludestr)>=0){
					    	exclude=true;
					    	break;
					    }
				  }
				  
				  copyFile(fold,child,exclude);
		  }
	    else if (file[i].isDirectory()) {
	    	String name=file[i].getName();
	      copyDirectiory3(sourcedir + File.separatorChar + name,
	    		  translateLink(targetfile, name, targetdir + File.separatorChar + name));
	    }
	  }
	}

/**
 * Copies like copyDirectiory but diverts only files under the monitor resin folder of resinpath.
 * Example: resinpath/monitor/resin/x.conf goes to resinpath/monitor/resin_ubak/x.conf. It replaces
 * classorliblist but adds nothing to it.
 */
public static void copyDirectiory_resin(String sourcedir, String targetdir) throws Exception{
	  
	  // 新建目标目录	  
	  (new File(targetdir)).mkdirs(); 
	  File targetfile = new File(targetdir);
	  targetdir = targetfile.getAbsolutePath();

	  // 获取源文件夹当前下的文件或目录
	  File sourcefile = new File(sourcedir);
	  if(!sourcefile.exists()) return ;
	  sourcedir = sourcefile.getAbsolutePath();

	  classorliblist=new ArrayList<String>();
	  String resinpath=GCONSTUClient.getResinpath();
	  
	  File[] file = sourcefile.listFiles();
	  filecount=filecount+file.length;
	  String resinreplace="resin";
	  for (int i = 0; i < file.length; i++) {		  
		  if (file[i].isFile()) {
			    File fold=file[i];
			    if(nocheckfiles.indexOf((fold.getName().toLowerCase()))!=-1){
			    	continue;
			    }
			    //monitor/resin下的文件改写到resin_ubak
			      String afile=targetdir + File.separatorChar + file[i].getName();
			      // String.replace changes every occurrence of monitor/resin in the path.
			      if(afile.indexOf(resinpath+File.separatorChar+"monitor"+File.separatorChar+resinreplace)>=0) afile=afile.replace("monitor"+File.separatorChar+resinreplace, "monitor"+File.separatorChar+resinreplace+"_ubak");
			      
			      File child=new File(afile);
			      File dir=new File(targetdir + File.separatorChar);
			      if(!dir.exists()) dir.mkdirs();			      
			      boolean exclude=false;
			      ArrayList<String> notexclude=excludeFile();
				     for (int k=0;k<notexclude.size();k++){
					    	String noexcludestr=String.valueOf(notexclude.get(k));
					    	if(fold.getPath().indexOf(noexcludestr)>=0){
					    		exclude=true;
					    		break;
					    	}
				     }
			      
				     copyFile(fold,child,exclude);
		  }
	    else if (file[i].isDirectory()) {
	    	String name=file[i].getName();
	      copyDirectiory_resin(sourcedir + File.separatorChar + name,
	    		  translateLink(targetfile, name, targetdir + File.separatorChar + name));
	    }
	  }
	}
	
	//目录下存在同名的.lnk快捷方式时，返回其指向的真实路径
	public static String translateLink(File dir,String filename,String filepath){
		// Looks in dir for a .lnk entry whose name without .lnk equals filename and returns the
		// path FileLink.getRealFilename gives for it; with no match, filepath comes back
		// unchanged.
		File linkbackfile[]=dir.listFiles(new DirFilter(".lnk"));
		for(int lsiteration=0;lsiteration<linkbackfile.length;lsiteration++){
			File linkfile=linkbackfile[lsiteration];
			// replace drops every .lnk occurrence, so a link named a.lnk matches filename a.
			String tmpname=linkfile.getName().replace(".lnk","");
			if(tmpname.equals(filename)){
				try {
					filepath=new FileLink(linkfile).getRealFilename();
					return filepath;
				} catch (Exception e) {
					e.printStackTrace();
					logger.writeLog("获取快捷方式失败.....filepath:"+linkfile);
				}
			}
		}
		return filepath;
		
	}
}
