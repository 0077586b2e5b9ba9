/*
 * Applies an uploaded patch zip to the installed product and can roll it back. unzipUpdate
 * extracts the zip into a temporary folder and decides whether it may be applied. update then
 * backs up every installed file the patch will replace, zips that backup and copies the patch over
 * the install tree for the current product category. Class and jar folders are staged under
 * timestamped cb_ubak, cs_ubak or lb_ubak folders; the timestamp is recorded as classbeanbak in
 * ecologyupdate.properties, and copySpecialFile later reads it to swap the staged folders in.
 * Upgrade scripts moved into the data folder run on a background thread, with their position kept
 * in the UpgradeStatus singleton so a stop or a failure can resume.
 */
package weaver.upgradetool.upgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import weaver.conn.RecordSet;
import weaver.upgradetool.wscheck.Util;
import weaver.upgradetool.wscheck.ZipUtils;

/**
 * Each instance holds the progress, messages and error count of one upgrade, so the same object
 * must serve unzipUpdate, update and the progress getters; the class-folder check flags and the
 * script thread are static and shared by all instances.
 */
public class UpdateOperation {

	private Logger logger=Logger.getLogger(UpdateOperation.class);
	/**
	 * Shared property reader; every use loads a file just before reading the key it needs, so no
	 * value carries over between methods.
	 */
	OrderProperties prop = new OrderProperties();
	/**
	 * Reported by unzipUpdate as the string "true" or "false"; every branch there assigns it.
	 */
	boolean iscanupdate =true ;  //是否可以升级
	/**
	 * Set to 1 when updateEcology or coverErrorFile leaves files that could not be overwritten;
	 * finishCover is then withheld until a retry copies every file.
	 */
	private int covererror = 0;    //记录覆盖升级包过程中出错的文件
	/**
	 * Only totalfiles increments it, and only update, rollback and reset zero it, so counts from
	 * several folders add up; updateEcology counts Resin and then ecology into one total.
	 */
	private int filetotal = 0;     //记录表单补丁包中的文件的总数量
	/**
	 * An empty value means no upgrade has started on this instance, and update() refuses to run
	 * while it is non-empty; an exception during copying also ends at "100", so success must be
	 * read from isupdatesuccess.
	 */
	private String updateprogress = "";  //升级进度：升级包上传结束显示5%；升级开始显示25%、50%、75%；备份成功显示90%；解压成功；升级成功显示100%
	/**
	 * finishCover writes the history row only when this is still false, so a second finishCover on
	 * the same instance does not record the package twice.
	 */
	private boolean isupdatesuccess = false;    //升级是否成功
	private String updatemessage = "";    //升级返回信息
	/**
	 * Used as versionno both for the skip check in checkpackage and for the history row written by
	 * insertHistory.
	 */
	private String packagename="";

	public String getPackagename() {
		return packagename;
	}
	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	//初始化变量
	public void reset(){
		iscanupdate =true ;  //是否可以升级
		covererror = 0;    //记录覆盖升级包过程中出错的文件
		filetotal = 0;     //记录表单补丁包中的文件的总数量
		updateprogress = "";  //升级进度：升级包上传结束显示5%；升级开始显示25%、50%、75%；备份成功显示90%；解压成功；升级成功显示100%
		isupdatesuccess = false;    //升级是否成功
		updatemessage = "";    //升级返回信息
		// This later assignment is the one that stays, so after reset iscanupdate is false until
		// unzipUpdate decides again.
		iscanupdate=false ;  //是否可以升级

		backupprocess = "";    //回滚前提示信息 标识
		rollbackmessage="";

		// These flags are static, so clearing them makes checkclassfile probe the class folder
		// afresh for every instance.
		hasCheckClass = false;
		classInUsed = false;
	}

	/**
	 * 概述：处理系统补丁压缩包
	 * 处理流程：1、判断是否有上传源.zip文件；2、解压到临时文件夹中；3、判断是否存在package.properties
	 * 				是，可以升级
	 * 					否，按当前产品类型判断临时文件夹中对应目录是否存在
	 */
	public HashMap<String,String> unzipUpdate(String sourcePath,String packagename){
		//返回信息
		HashMap<String,String> result = new HashMap<String,String>();
		// Any non-empty message means the package cannot be applied; it is tested below to skip
		// the folder checks after a failed extraction.
		String canupdatemessage = "";
		// reset also empties updateprogress, which lets update() run again for the new package.
		reset();
		this.packagename = packagename;
		if(!"".equals(sourcePath)){
			if(ZipUtils.checkZip(sourcePath)){//是=true ,否 = false   判断表单补丁源文件
				String readTemp = GCONSTUClient.getTempSysFilePath();
				logger.info("补丁包文件:" + sourcePath);
				// The extraction folder is emptied first so folders left from an earlier package
				// cannot pass the checks below.
				ZipUtils.deleteFile(readTemp,false);
				try {
					ZipUtils.unZip(sourcePath, readTemp);
				} catch (Exception e) {
					canupdatemessage = "升级包处理失败，请检查升级包是否正确!";
					logger.info("解压升级压缩包出错 ："+e.toString());
					iscanupdate=false;
				}

				//判断是否存在package.properties，不存在时判断对应目录是否存在
				String path = readTemp+"ecology"+File.separatorChar+
								"WEB-INF"+File.separatorChar+"prop"+File.separatorChar+
								"package.properties";
				File filesetting= new File(path);
				// Extraction failed: the message is already set and iscanupdate stays false.
				if(!"".equals(canupdatemessage)){
					//解压失败，不可升级
				}else if(filesetting.exists()){
					iscanupdate=true ;
				}else{
					// Without package.properties the zip must contain the top-level folder of the
					// installed category: ecology needs "ecology", emobile needs "EMobile",
					// emessage needs "e-message", and any other category is accepted. For example,
					// an emobile install given a zip holding only ecology/ gets the EMobile
					// message and iscanupdate=false.
					CategoryUtil categoryUtil = new CategoryUtil();
					if("ecology".equals(categoryUtil.getCategory())){
						String ecologypath = readTemp + "ecology";
						File ecologyfile = new File(ecologypath);
						if(ecologyfile.isDirectory()){
							iscanupdate=true ;
						}else{
							canupdatemessage = "不存在ecology目录，未升级";
							iscanupdate=false;
						}

					}else if("emobile".equals(categoryUtil.getCategory())){
						String emobilepath = readTemp + "EMobile";
						File emobilefile = new File(emobilepath);
						if(emobilefile.isDirectory()){
							iscanupdate=true ;
						}else{
							canupdatemessage = "不存在EMobile目录，未升级";
							iscanupdate=false;
						}
					}else if("emessage".equals(categoryUtil.getCategory())){
						String emessagepath = readTemp + "e-message";
						File emessagefile = new File(emessagepath);
						if(emessagefile.isDirectory()){
							iscanupdate=true ;
						}else{
							canupdatemessage = "不存在e-message目录，未升级";
							iscanupdate=false;
						}
					}else{
						iscanupdate=true ;
					}

				}
			}else{
				canupdatemessage = "升级包格式不正确，请检查升级包!";
				iscanupdate=false ;
			}
		}else{
			canupdatemessage = "升级包上传失败，请重试!";
			iscanupdate=false ;
		}

		// The message is empty when the package may be applied; callers read both values as
		// strings.
		logger.info(canupdatemessage);
		result.put("iscanupdate", iscanupdate+"");
		result.put("canupdatemessage", canupdatemessage);
		return result;
	}

	/**
	 * 检查补丁包是否跳号：当前补丁包和最近5次升级记录的编号
	 * pagestatus：0 不跳号；1 历史升级记录跳号；2 当前补丁包不是最大编号加1；3 两者都有
	 * skippackage：历史升级遗漏的补丁包编号，逗号分隔
	 */
	public HashMap<String,String> checkpackage(){
		HashMap<String,String> result = new HashMap<String,String>();
		List<Integer> history = new ArrayList<Integer>();
		RecordSet rs = new RecordSet();
		// Newest records come first by id; records whose versionno holds no number are passed over
		// and do not count toward the five kept.
		rs.execute("select versionno from ecologyuplist order by id desc");
		while(history.size()<5&&rs.next()){
			int number = getPackageNumber(rs.getString("versionno"));
			if(number>-1) history.add(number);
		}
		List<String> skipped = new ArrayList<String>();
		boolean currentskip = false;
		if(history.size()>0){
			// Numbers missing between neighbouring records are listed. Example: history [1205,
			// 1203, 1202] gives skipped ["1204"]; when a newer record has a lower number the inner
			// loop runs zero times.
			for(int i=0;i<history.size()-1;i++){
				for(int number=history.get(i+1)+1;number<history.get(i);number++){
					skipped.add(""+number);
				}
			}
			// The current package must be the newest number plus one: with 1205 at the head,
			// patch-1206.zip passes and patch-1208.zip sets currentskip. A package name without a
			// number never counts as a jump, and empty history always gives status "0".
			int current = getPackageNumber(packagename);
			currentskip = current>-1&&current!=history.get(0)+1;
		}
		String skippackage = String.join(",", skipped);
		// History gaps alone give "1", a jump of the current package alone gives "2", both give
		// "3".
		String pagestatus = skipped.size()>0 ? (currentskip ? "3" : "1") : (currentskip ? "2" : "0");
		logger.info("补丁包跳号检查 : "+packagename+" pagestatus="+pagestatus+" skippackage="+skippackage);
		result.put("pagestatus", pagestatus);
		result.put("skippackage", skippackage);
		return result;
	}

	//补丁包编号：文件名中第一个"-"和第一个"."之间的数字，如 patch-1203.zip 为 1203；没有编号时为 -1
	private int getPackageNumber(String name){
		// null2String keeps indexOf from failing on null, and a null name never reaches substring
		// because k is then -1. A dash at index 0, or a first dot before the first dash as in
		// "a.b-12.zip", yields -1.
		int k = Util.null2String(name).indexOf("-");
		int dot = Util.null2String(name).indexOf(".");
		if(k>0&&dot>k){
			return Util.getIntValue(name.substring(k+1, dot), -1);
		}
		return -1;
	}

	//Ecology升级
	public void updateEcology(){
		// Source is the extracted ecology folder, target is the configured install root.
		String tempsystemPath = GCONSTUClient.getTempSysFilePath();
		String readPathc = tempsystemPath+"ecology"+File.separatorChar;
		String writePath = ConfigInfo.getEcologypath();
		String sysfilebackpath = GCONSTUClient.getSysFileBackPath();
		String resinpath = ConfigInfo.getResinpath();

    	updateprogress = String.valueOf(25);

    	//备份ecology程序
		String readPathc2 = writePath;
		String fileName2 = "ecology";
		logger.writeLog("备份ecology文件 开始。。。。");
		// Copies each installed file the patch will replace into the temporary backup folder under
		// "ecology"; files that exist only in the patch have nothing to back up.
		boolean isbackecology = backUpdateFiles(readPathc, readPathc2, fileName2,true);//备份文件
		logger.writeLog("备份ecology文件 : "+readPathc2);
		//备份压缩包
		String d = TimeUtil.getCurrentDateString().replaceAll("-", "");
		String t = TimeUtil.getOnlyCurrentTimeString().replaceAll(":", "");

		// Date and time digits with separators stripped, giving a zip named backup followed by
		// those digits.
		String backupzipname = d+t;
		// Resin files are backed up only after the ecology backup succeeded, and their count is
		// added to filetotal before the ecology count further down.
		if(isbackecology){
			//备份resin
			String resinpathtemp = tempsystemPath+"Resin"+File.separatorChar;
			File resinFile = new File(resinpathtemp);
			if(resinFile.exists()){
				totalfiles(resinpathtemp);//统计文件数
				String readPathc3 = resinpath;
				isbackecology = backUpdateFiles(resinpathtemp, readPathc3, "Resin",false);//备份文件
				logger.writeLog("备份resin文件 : "+readPathc3);
			}
		}
		try {
			// Throwing here sends a failed backup through the same cleanup as a zip failure: no
			// zip is kept, classbeanbak is emptied, upgradetype is set back to "0", and the method
			// returns before any installed file is touched.
			if(!isbackecology) throw new IOException("备份文件失败");//备份失败时不压缩、不覆盖
			ZipUtils.zip(GCONSTUClient.getSysFileTempBackPath(),sysfilebackpath+"backup"+backupzipname+".zip");//压缩文件
		}catch (Exception e) {
			e.printStackTrace();
			updatemessage = "备份文件失败，请重新升级!";
			isupdatesuccess = false;
			logger.writeLog("备份文件失败，请重新升级 : "+e.toString());
			PropertiesOperation.changeEcologyUpdateByKey("classbeanbak","");//备份失败清空classbean变量和升级类型
			ZipUtils.deleteFile(sysfilebackpath+"backup"+backupzipname+".zip");
			PropertiesOperation.changeEcologyUpdateByKey("upgradetype", "0");
			return ;
		}
		//备份classbean
		String st = TimeUtil.getCurrentDateString().replaceAll("-", "");
	    String time= TimeUtil.getOnlyCurrentTimeString().replaceAll(":", "");
		String timestamp = st+time;
		//备份classbean的后缀记录在ecologyupdate.properties的classbeanbak中，如 classbeanbak=123456
		String classbeanbak ="";
		String classbeanpath = tempsystemPath+"ecology"+File.separatorChar+"classbean"+File.separatorChar;
		File classbeanFile = new File(classbeanpath);
		// Only a patch that carries classbean stages classes: earlier cb_ubak folders in the
		// install root are removed so one staged copy exists, then the current classbean is copied
		// into cb_ubak plus the timestamp, which copySpecialFile later renames to classbean.
		if(classbeanFile.exists()){
			//删除备份内容
			File cb_ubakbak = new File(writePath);
			File[] listFiles = cb_ubakbak.listFiles(new DirFilter("cb_ubak"));
			for(File cb_ubakfile:listFiles){
				ZipUtils.deleteFile(cb_ubakfile.getPath(),true);
		    }

			File cb_ubakFile = new File(writePath+"classbean");
			if(cb_ubakFile.exists()){

				// A non-empty classbeanbak makes the copy further down use copyDirectiory2 with
				// the timestamp instead of a plain copy.
				classbeanbak = writePath+"cb_ubak"+timestamp;
				File cb_ubakFileBak = new File(classbeanbak);
				if(!cb_ubakFileBak.exists()){
					cb_ubakFileBak.mkdirs();
				}
				try {
					FileUtils.copyDirectory(new File(writePath+"classbean"),cb_ubakFileBak);
					PropertiesOperation.changeEcologyUpdateByKey("classbeanbak",""+timestamp);
				}catch (Exception e) {
					e.printStackTrace();
					logger.writeLog("备份classbean error file: "+cb_ubakFile);
					updatemessage = "备份文件失败，请重新升级!";
					isupdatesuccess = false;
					logger.writeLog("备份文件失败，请重新升级 : "+e.toString());
					PropertiesOperation.changeEcologyUpdateByKey("classbeanbak","");
					ZipUtils.deleteFile(sysfilebackpath+"backup"+timestamp+".zip");//若备份文件失败，则清理拷贝文件
					PropertiesOperation.changeEcologyUpdateByKey("upgradetype", "0");
					return;
				}
			}
		}

		//备份lib
		String libtemp = tempsystemPath+"ecology"+File.separatorChar+"WEB-INF"+File.separatorChar+"lib";
		File libFile = new File(libtemp);

		String libbakpath = "";
		// For lib only the staging name is built; its non-empty value also selects copyDirectiory2
		// below.
		if(libFile.exists()){
			//删除备份内容
			File lb_ubakbak = new File(writePath+"WEB-INF");
			File[] listFiles = lb_ubakbak.listFiles(new DirFilter("lb_ubak"));
			if(listFiles!=null){
				for(File lb_ubakfile:listFiles){
					ZipUtils.deleteFile(lb_ubakfile.getPath(),true);
			    }
			}

			libbakpath = writePath+"WEB-INF"+File.separatorChar+"lb_ubak"+timestamp;


			// Makes classbeanbak in the properties equal this timestamp even when no classbean was
			// staged, so copySpecialFile looks for lb_ubak with the same suffix.
			this.prop.load(GCONSTUClient.getPropertyPath()+"ecologyupdate.properties");
			String classbeanbak_temp = this.prop.get("classbeanbak");
			if(classbeanbak_temp==null||"".equals(classbeanbak_temp)||!timestamp.equals(classbeanbak_temp)){
				PropertiesOperation.changeEcologyUpdateByKey("classbeanbak",""+timestamp);
			}
		}

		readPathc = tempsystemPath+"ecology"+File.separatorChar;
		//统计文件数
		totalfiles(readPathc);
		//将sqlupgrade文件夹移到data目录
		deleteSql();

		try {
	      // FileOperation keeps its error map and counters statically, so they are cleared here to
	      // reflect only this copy.
	      FileOperation.setErrorfiles(new HashMap<String,String>());//遗留错误列表为空
	      FileOperation.setFilecurrent(0); //初始化
	      FileOperation.setFilecount(0);
	      updateprogress = String.valueOf(50);
	      if(new File(readPathc).exists()){
	    	  //升级包中有resin-web.xml时按记录方式升级
	    	  File resinweb = new File(readPathc+"WEB-INF"+File.separatorChar+"resin-web.xml");
	    	  // A patch carrying resin-web.xml with no staged classbean still needs the
	    	  // copyDirectiory2 path; the value only serves to make classbeanbak non-empty.
	    	  if(resinweb.exists()&&"".equals(classbeanbak)){
	    	  		classbeanbak = "resin-web.xml";
	    	  }
	    	  if("".equals(classbeanbak)&&"".equals(libbakpath)){//class和 lib都没有备份时
	    		  FileOperation.copyDirectiory(readPathc,writePath);//升级程序
	    	  }else{
	    		  FileOperation.copyDirectiory2(readPathc,writePath,timestamp);//升级程序 记录id
	    	  }
	    	  logger.writeLog("升级ecology程序 : "+writePath);
	      }

	      readPathc = tempsystemPath+"Resin"+File.separatorChar;
	      File resinFile = new File(readPathc);
	      //删除备份内容
	      if(new File(resinpath+"monitor"+File.separatorChar+"resin_ubak").exists()){
	    	  ZipUtils.deleteFile(resinpath+"monitor"+File.separatorChar+"resin_ubak",true);
	      }
	      ZipUtils.deleteFile(resinpath+"lb_ubak",true);
	      ZipUtils.deleteFile(resinpath+"monitor"+File.separatorChar+"resin_ubak",true);

	      if(resinFile.exists()){
	    	  updateprogress = String.valueOf(75);
	    	  FileOperation.copyDirectiory2(readPathc,resinpath,"");//升级resin 记录id
	    	  logger.writeLog("升级resin程序 : "+resinpath);
	      }
	      // Files that could not be overwritten leave covererror at 1 and skip finishCover;
	      // coverErrorFile retries them from the same FileOperation error map.
	      if(FileOperation.getErrorfiles().size()>0){
	    	  //有覆盖失败的文件，等待重试
	    	  covererror = 1;
	    	  return;
	      }
	      //获取升级包类型
	      boolean isDiffPackage = false;
	      String packagesetting ="";
	      packagesetting = tempsystemPath+"ecology"+File.separatorChar+
	    		  			"WEB-INF"+File.separatorChar+"prop"+
	    		  			File.separatorChar+"package.properties";
	      File filesetting= new File(packagesetting);
	      // The install's package.properties gets packagetype 1 when the patch carried
	      // package.properties and 0 otherwise; this runs after the copy, so it writes into the
	      // file the patch just placed.
	      if(filesetting.exists()){
	    	  isDiffPackage = true;
	      }

	      if(isDiffPackage)
	    	  changepackagetype("1");
	      else
	    	  changepackagetype("0");

	      finishCover();
		}catch (Exception e) {
			updatemessage = "覆盖升级包失败 ，请重新升级!";
			logger.writeLog("覆盖升级包失败 ： "+e.toString());
			isupdatesuccess = false;
			PropertiesOperation.changeEcologyUpdateByKey("upgradetype", "0");
			e.printStackTrace();
		  	deleteBak();
		  	updateprogress = String.valueOf(100);
			return;
		}

	}

	//Emobile升级
	public void updateEmobile(){
		String tempsystemPath = GCONSTUClient.getTempSysFilePath();
		String readPath = tempsystemPath+"ecology"+File.separatorChar;
		String sysfilebackpath = GCONSTUClient.getSysFileBackPath();
		String writePath = ConfigInfo.getEmobilePath();
		String readPath2 = tempsystemPath+"EMobile"+File.separatorChar;
		File readPathzxu = new File(readPath2);
		// When the extracted package has no EMobile folder nothing is backed up or copied and
		// finishCover is not reached, so progress stays at "5".
		if(readPathzxu.exists()){
			String readPathzxu2 = Util.null2String(ConfigInfo.getEmobilePath());
			boolean isback = true;
			// With no EMobile path configured the file backup is skipped and isback stays true, so
			// the zip step still runs.
			if(!"".equals(readPathzxu2)){
				//备份文件
				updateprogress = String.valueOf(25);
				logger.info("备份EMobile文件 开始...");
	  			isback = backUpdateFiles(readPath2,readPathzxu2,"EMobile",false);
	  			logger.info("备份EMobile文件 结束: "+readPathzxu2);
			}

			//备份压缩包
			String st = TimeUtil.getCurrentDateString().replaceAll("-", "");
		    String time= TimeUtil.getOnlyCurrentTimeString().replaceAll(":", "");
		    String timestamp = st+time;
			try {
				updateprogress = String.valueOf(50);
				if(!isback) throw new IOException("备份文件失败");//备份失败时不压缩、不覆盖
				ZipUtils.zip(GCONSTUClient.getSysFileTempBackPath(),sysfilebackpath+"backup"+timestamp+".zip");//压缩文件
			}catch (Exception e) {
				updatemessage = "备份文件失败，请重新升级!";
				isupdatesuccess = false;
				logger.info("备份文件失败，请重新升级 : "+e.toString());
				ZipUtils.deleteFile(sysfilebackpath+"backup"+timestamp+".zip");//若备份文件失败，则清理拷贝文件
				PropertiesOperation.changeEcologyUpdateByKey("classbeanbak","");//备份失败清空classbean变量
				return ;
			}

			//判断classbean/classes 文件是否存在
			try {
				String classbeanpath = tempsystemPath+"EMobile"+File.separatorChar+"webapps"+
						File.separatorChar+"ROOT"+File.separatorChar+"WEB-INF"+
						File.separatorChar+"classes"+File.separatorChar;
				File cs_ubakFile = new File(classbeanpath);

				//备份classbean
				String classbeanbak ="";
				String cb_ubakppath = GCONSTUClient.getClassParentPath("emobile");
				// Emobile stages its classes folder as cs_ubak plus the timestamp under the class
				// parent path; older cs_ubak folders are removed first.
				if(cs_ubakFile.exists()){
					//删除备份内容
					File classbak = new File(GCONSTUClient.getClassParentPath("emobile"));
					File[] listFiles = classbak.listFiles(new DirFilter("cs_ubak"));
					if(listFiles!=null){
						for(File cb_ubakfile:listFiles){
							ZipUtils.deleteFile(cb_ubakfile.getPath(),true);
					    }
					}

					File cb_ubakFile = new File(cb_ubakppath+"classes");
					if(cb_ubakFile.exists()){
						String lib_path = cb_ubakppath+"cs_ubak"+timestamp;
						// Holding the staging path here makes the copy below take the
						// copyDirectiory2 branch.
						classbeanbak = lib_path;
						File lib_dir = new File(lib_path);
						if(!lib_dir.exists()){
							lib_dir.mkdirs();
						}
						try {
							FileUtils.copyDirectory(new File(cb_ubakppath+"classes"),lib_dir);
							PropertiesOperation.changeEcologyUpdateByKey("classbeanbak", ""+timestamp);
						}catch (Exception e) {
							logger.writeLog("备份class error file: "+cb_ubakFile);
							updatemessage = "备份classes文件失败，请重新升级!";
							isupdatesuccess = false;
							ZipUtils.deleteFile(sysfilebackpath+"backup"+timestamp+".zip");//若备份文件失败，则清理拷贝文件
							PropertiesOperation.changeEcologyUpdateByKey("classbeanbak","");//备份失败清空classbean变量
							return;
						}
					}
				}

				//备份lib
				String libtemp = tempsystemPath+"EMobile"+File.separatorChar+"webapps"+
									File.separatorChar+"ROOT"+File.separatorChar+"WEB-INF"+
									File.separatorChar+"lib"+File.separatorChar;

				File libFile = new File(libtemp);
				String libbakpath = "";
				// Unlike the ecology path, the lb_ubak folder is created here, and classbeanbak in
				// the properties is aligned with this timestamp.
				if(libFile.exists()){
					//删除备份内容
					File lb_ubakbak = new File(cb_ubakppath);
					File[] listFiles = lb_ubakbak.listFiles(new DirFilter("lb_ubak"));
					if(listFiles!=null){
						for(File lb_ubakfile:listFiles)
							ZipUtils.deleteFile(lb_ubakfile.getPath(),true);
					}
					String lib_path = cb_ubakppath+"lb_ubak"+timestamp;
					libbakpath = lib_path;
					File lib_dir = new File(lib_path);
					if(!lib_dir.exists()) lib_dir.mkdirs();
					this.prop.load(GCONSTUClient.getPropertyPath()+"ecologyupdate.properties");
					String classbeanbak_temp = this.prop.get("classbeanbak");
					if(classbeanbak_temp==null||"".equals(classbeanbak_temp)||!timestamp.equals(classbeanbak_temp)){
						PropertiesOperation.changeEcologyUpdateByKey("classbeanbak",""+timestamp);
					}
				}

				//升级emobile
				readPath2 = tempsystemPath+"EMobile"+File.separatorChar;
				if(new File(readPath2).exists()){
			 		  updateprogress = String.valueOf(75);
			 		  totalfiles(readPath2);
			 		  logger.info("升级EMobile开始");
			 		  if("".equals(classbeanbak)&&"".equals(libbakpath)){//class和 lib都没有备份时
			 			  FileOperation.copyDirectiory(readPath2,writePath);//升级emobile
			 		  }else{
			 			  FileOperation.copyDirectiory2(readPath2,writePath,timestamp);//升级emobile
			 		  }

			 		  logger.info("升级EMobile程序完成 : "+readPath2);
			 	  }
	    	    // There is no error-file check here, so finishCover runs whenever the copy throws
	    	    // no exception.
	    	    finishCover();
			}catch (Exception e) {
				updatemessage = "覆盖升级包失败 ，请重新升级!";
				logger.info("覆盖升级包失败 ： "+e.toString());
				isupdatesuccess = false;
				e.printStackTrace();
			  	deleteBak();
				updateprogress = String.valueOf(100);
				return;
			}
		}
	}

	//Emessage升级
	public void updateEmessage(){
		String tempsystemPath = GCONSTUClient.getTempSysFilePath();
		String readPath = tempsystemPath+"ecology"+File.separatorChar;
		String sysfilebackpath = GCONSTUClient.getSysFileBackPath();
		String writePath = ConfigInfo.getEMessagePath();
		String readPath2 = tempsystemPath+"e-message"+File.separatorChar;
		File readPathzxu = new File(readPath2);
		boolean isback = true;
		// Backup happens only when the package has an e-message folder and a path is configured;
		// the zip step and finishCover run in every case.
		if(readPathzxu.exists()){
			String readPathzxu2 = Util.null2String(ConfigInfo.getEMessagePath());
			if(!"".equals(readPathzxu2)){
				//备份文件
				updateprogress = String.valueOf(25);
				logger.writeLog("备份e-message文件 开始...");
	  			isback = backUpdateFiles(readPath2,readPathzxu2,"e-message",false);
	  			logger.writeLog("备份e-message文件结束 : "+readPathzxu2);
			}
  		}

		//备份压缩包
		String st = TimeUtil.getCurrentDateString().replaceAll("-", "");
	    String time= TimeUtil.getOnlyCurrentTimeString().replaceAll(":", "");
	    String timestamp = st+time;
		try {
			updateprogress = String.valueOf(50);
			if(!isback) throw new IOException("备份文件失败");//备份失败时不压缩、不覆盖
			ZipUtils.zip(GCONSTUClient.getSysFileTempBackPath(),sysfilebackpath+"backup"+timestamp+".zip");//压缩文件
		}catch (Exception e) {
			updatemessage = "备份文件失败，请重新升级!";
			isupdatesuccess = false;
			logger.writeLog("备份文件失败，请重新升级 : "+e.toString());
			ZipUtils.deleteFile(sysfilebackpath+"backup"+timestamp+".zip");//若备份文件失败，则清理拷贝文件
			return ;
		}

		try {
			//升级e-message
			readPath2 = tempsystemPath+"e-message"+File.separatorChar;
			if(new File(readPath2).exists()){
		 		  updateprogress = String.valueOf(75);
		 		  totalfiles(readPath2);
		 		  // This category always uses a plain copy, with no class or lib staging.
		 		  FileOperation.copyDirectiory(readPath2,writePath);//升级e-message
		 		  logger.writeLog("升级EMessage程序完成 : "+readPath2);
		 	}
    	    finishCover();
		}catch (Exception e) {
			updatemessage = "覆盖升级包，请重新升级!";
			logger.writeLog("覆盖升级包失败 ： "+e.toString());
			isupdatesuccess = false;
			e.printStackTrace();
		  	deleteBak();
			updateprogress = String.valueOf(100);
			return;
		}
	}

	/**
	 * 概述：处理升级包
	 * 处理流程：1、备份文件，生成backup+年月日时分秒.zip（存放在备份目录下）；2、覆盖升级包，复制文件；
	 */
	public void update(){

		//防止重复执行
		if(!"".equals(updateprogress)) return;
		// Marks the upgrade as started so a second call returns at once until reset clears the
		// value.
		updateprogress = "5";

		CategoryUtil categoryUtil = new CategoryUtil();
		String category = categoryUtil.getCategory();

		// Clears this instance's total and FileOperation's static error map and counters before
		// any category starts copying.
		filetotal = 0;  //备份，升级程序引用
		FileOperation.setErrorfiles(new HashMap<String,String>());
    	FileOperation.setFilecurrent(0);
    	FileOperation.setFilecount(0);

		// Any category other than ecology or emobile takes the e-message path.
		if(category.equals("ecology")){
			//(1)备份ecology程序、备份classbean、备份lib
			//(2)升级ecology程序
			//(3)升级lib中的jar包 classbean中的class类
			updateEcology();//升级Ecology
		}else if(category.equals("emobile")){
			//(1)备份emobile程序
			//(2)覆盖emobile
			//(3)覆盖class
			//(4)覆盖lib
			//(5)删除临时文件
			updateEmobile();
		}else{
			//(1)备份emessage程序
			//(2)覆盖emessage
			updateEmessage();
		}
	}

	//执行升级脚本：data目录下的.sql按文件名顺序在线程中执行
	public void processSql(){
		// executesqlThread is static, so at most one script thread runs across all instances while
		// it is alive.
		if(executesqlThread!=null&&executesqlThread.isAlive()) return;
		Thread thread = new Thread(){
			public void run(){
				executeSqlFiles();
			}
		};
		setExecutesqlThread(thread);
		thread.start();
	}

	/**
	 * Scripts run in name order; each one is deleted after it finishes, and the first failure
	 * stops the loop, leaving that script and later ones in data for a rerun. Status "4" is
	 * written only after every script has run.
	 */
	private void executeSqlFiles(){
		UpgradeStatus upgradeStatus = UpgradeStatus.getInstance();
		for(File sqlfile:getSqlFiles()){
			//出错或停止后再次执行时，从该脚本已执行的行之后继续
			int skipline = 0;
			if(sqlfile.getName().equals(upgradeStatus.getFilename())
					&&("2".equals(upgradeStatus.getStatus())||"3".equals(upgradeStatus.getStatus()))){
				skipline = upgradeStatus.getExecedLinenum();
			}
			if(!executeSqlFile(sqlfile, skipline)) return;
			sqlfile.delete();//执行完的脚本移出data目录
		}
		upgradeStatus.changeUpgradeStatus("4", "", "0", "0", "", "");
		writeSqlLog("执行脚本结束");
	}

	//逐条执行脚本，语句以";"结尾的行结束；出错时停止并记录已执行的行数
	private boolean executeSqlFile(File sqlfile,int skipline){
		UpgradeStatus upgradeStatus = UpgradeStatus.getInstance();
		RecordSet rs = new RecordSet();
		StringBuffer sql = new StringBuffer();
		int linenum = 0;
		int execedLinenum = skipline;
		try {
			// Scripts are read as GBK.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sqlfile),"GBK"));
			// The reader is registered with UpgradeStatus, whose closeConnect is called in the
			// finally below and by stopExecutesql.
			upgradeStatus.setReader(reader);
			upgradeStatus.changeUpgradeStatus("1", "", "0", ""+execedLinenum, sqlfile.getName(), "");
			writeSqlLog("执行脚本 : "+sqlfile.getName());
			String line = null;
			while((line = reader.readLine())!=null){
				linenum++;
				if(linenum<=skipline) continue;
				sql.append(line).append("\n");
				if(!line.trim().endsWith(";")) continue;
				String statement = sql.toString().trim();
				sql.setLength(0);
				if(!rs.executeSql(statement, false)){
					writeSqlLog("执行脚本出错 : "+sqlfile.getName()+" 第"+(execedLinenum+1)+"行\r\n"+statement);
					// Status "2" stores the failing statement and the last line that did succeed,
					// which the next run uses to resume.
					upgradeStatus.changeUpgradeStatus("2", statement, "1", ""+execedLinenum, sqlfile.getName(), "执行脚本出错");
					return false;
				}
				writeSqlLog(statement);
				execedLinenum = linenum;
				upgradeStatus.changeUpgradeStatus("1", "", "0", ""+execedLinenum, sqlfile.getName(), "");
			}
			return true;
		} catch (IOException e) {
			writeSqlLog("读取脚本出错 : "+sqlfile.getName()+" "+e.toString());
			upgradeStatus.changeUpgradeStatus("2", "", "1", ""+execedLinenum, sqlfile.getName(), e.toString());
			return false;
		} finally {
			upgradeStatus.closeConnect();
		}
	}

	/**
	 * A missing data folder yields an empty array; sorting by path makes "01_a.sql" run before
	 * "02_b.sql".
	 */
	private File[] getSqlFiles(){
		File[] sqlfiles = new File(GCONSTUClient.getRootPath()+"data").listFiles(new DirFilter(".sql"));
		if(sqlfiles==null) return new File[0];
		Arrays.sort(sqlfiles);
		return sqlfiles;
	}

	//脚本日志：sysupgradelog/yyyy-MM-dd.log
	private void writeSqlLog(String text){
		// One log file per day under the root's sysupgradelog folder, appended in GBK.
		File logfile = new File(GCONSTUClient.getRootPath()+"sysupgradelog"+File.separatorChar+TimeUtil.getCurrentDateString()+".log");
		try {
			FileUtils.writeStringToFile(logfile, text+"\r\n", "GBK", true);
		} catch (IOException e) {
			logger.writeLog("写入脚本日志失败 : "+e.toString());
		}
	}

	//统计文件数
	//参数：readPathTemppath 文件目录
	public void totalfiles(String readPathTemppath){
		// The path must be an existing directory, since listFiles is used without a null check;
		// subfolders are walked recursively and only files are counted.
		File readFiletemp = new File(readPathTemppath);
		File[] readTempFiles = readFiletemp.listFiles();
		for(int i=0;i<readTempFiles.length;i++){
			if(readTempFiles[i].isDirectory()){
				totalfiles(readTempFiles[i].getPath());
			}else{
				filetotal++;
			}
		}
	}

	//备份文件
	public boolean backUpdateFiles(String tempsysfilepath,String oldsysfilepath,String filename,boolean sqlFolderDel){
		// getFiles returns target paths under oldsysfilepath, and the backup path keeps each one's
		// part after that prefix. Example: with old path /opt/app/, /opt/app/js/a.js is copied to
		// the temp backup folder as ecology/js/a.js. A failed copy of one file is only printed;
		// false comes back only when listing fails.
		boolean isupdateBack = true ;
		try{
			List<String> addFiles = FileOperation.getFiles(tempsysfilepath,tempsysfilepath,oldsysfilepath);
		    logger.info("开始备份文件 :"+oldsysfilepath);
			for (int i = 0; i < addFiles.size(); i++) {
				File oldfile = new File(addFiles.get(i));
				File tempfile = new File(GCONSTUClient.getSysFileTempBackPath()+filename+
						File.separatorChar+((String) addFiles.get(i)).
						substring(oldsysfilepath.length()));

				if(!tempfile.getParentFile().exists()){
					tempfile.getParentFile().mkdirs();
				}
				if(oldfile.exists()){
					try {
						FileUtils.copyFile(oldfile, tempfile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			addFiles.clear();
		}catch (Exception e) {
			e.printStackTrace();
			logger.info("备份文件 : "+oldsysfilepath+"失败 : "+e.toString());
			isupdateBack = false ;
		}
		logger.info("备份文件结束 "+oldsysfilepath);
		return isupdateBack;
	}

	//清理系统中间件、临时文件路径下的文件
	public void deleteBak(){
		// Empties the backup staging, the extracted package, the cluster upload folder and the
		// pack temp folder; backup zips under the backup path stay.
		ZipUtils.deleteFile(GCONSTUClient.getSysFileTempBackPath(),false);//删除临时文件备份文件夹下所有文件
		ZipUtils.deleteFile(GCONSTUClient.getTempSysFilePath(),false);//删除解压探针、补丁包中间件
		ZipUtils.deleteFile(GCONSTUClient.getUploadSysFilePath4cluster(),false);//删除集群环境下上传的升级包
		ZipUtils.deleteFile(GCONSTUClient.getPackTempFilePath(),false);//删除系统备份临时文件夹。
		logger.info("删除临时文件.....");
	}

	//完成覆盖，清理临时文件
	public void finishCover(){

		// insertHistory reads package.properties from the extracted folder, so it must run before
		// deleteBak removes that folder.
		updateprogress = String.valueOf(90);

		//升级成功
		updatemessage = "";
		logger.info("覆盖升级包成功!");
		if(!isupdatesuccess) insertHistory(GCONSTUClient.getTempSysFilePath(), packagename);
		isupdatesuccess = true;
		//升级没有出错时  删除文件
		deleteBak();
		updateprogress = String.valueOf(100);
		logger.info("----------------------------------------覆盖升级包 结束 : "+TimeUtil.getCurrentTimeString()+"----------------------------------------");

	}

	//解压备份压缩包
	public boolean unzipRollback(String backupPath){
		// Extracts into the same temporary folder as unzipUpdate, replacing any extracted patch.
		boolean unzipBackflag = true;
		logger.info("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&处理回滚压缩包 开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
		String message = "";
		if(!"".equals(backupPath)){
			if(ZipUtils.checkZip(backupPath)){//是=true ,否 = false   判断备份压缩包
				String readTemp = GCONSTUClient.getTempSysFilePath();

				ZipUtils.deleteFile(readTemp,false);
				//解压备份文件到临时文件夹
				try {
					ZipUtils.unZip(backupPath, readTemp);
				} catch (Exception e) {
					message = "备份包处理失败，请检查备份包是否正确!";
					logger.info("解压备份包出错 ："+e.toString());
					unzipBackflag=false;
				}
			}else{
				message = "备份包格式不正确，请检查备份包!";
				unzipBackflag=false ;
			}
		}else{
			message = "备份包不正确，请重新选择!";
			unzipBackflag=false ;
		}

		logger.info(message);
		logger.info("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&处理备份包 结束 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
		return unzipBackflag;
	}

	//回滚：备份包中的各目录覆盖回原目录；backupprocess 完成为 1，失败为 error
	public void rollback(){
		// Each top-level folder of a backup zip, named as backUpdateFiles wrote it, is copied back
		// to its configured path; all folders are counted first so the total is known before
		// copying starts.
		String tempsystemPath = GCONSTUClient.getTempSysFilePath();
		String[][] folders = {{"ecology",ConfigInfo.getEcologypath()},{"Resin",ConfigInfo.getResinpath()},
				{"EMobile",ConfigInfo.getEmobilePath()},{"e-message",ConfigInfo.getEMessagePath()}};
		filetotal = 0;
		FileOperation.setErrorfiles(new HashMap<String,String>());
		FileOperation.setFilecurrent(0);
		FileOperation.setFilecount(0);
		try {
			for(String[] folder:folders){
				if(new File(tempsystemPath+folder[0]).exists()) totalfiles(tempsystemPath+folder[0]);
			}
			for(String[] folder:folders){
				if(new File(tempsystemPath+folder[0]).exists()){
					FileOperation.copyDirectiory(tempsystemPath+folder[0]+File.separatorChar, folder[1]);
					logger.writeLog("回滚"+folder[0]+" : "+folder[1]);
				}
			}
			// The message lists the target paths of files that could not be overwritten; any
			// message makes backupprocess "error".
			if(FileOperation.getErrorfiles().size()>0){
				rollbackmessage = "回滚失败，以下文件无法覆盖："+FileOperation.getErrorfiles().values();
			}
		} catch (Exception e) {
			rollbackmessage = "回滚失败 : "+e.toString();
		}
		backupprocess = "".equals(rollbackmessage) ? "1" : "error";
		logger.writeLog("回滚结束 : "+backupprocess+" "+rollbackmessage);
		deleteBak();
	}

	//备份解压流程
	public boolean backupProcess(String backupPath){
		// "0" marks a rollback in progress until rollback sets "1" or "error".
		reset();
		this.backupprocess = "0";
		//解压
		boolean unzipBackflag = unzipRollback(backupPath);
		if(unzipBackflag){
			rollback();
			return true;
		}else{
			this.backupprocess = "error";
			infoRollBack();//重置升级状态，用户重新回滚
			deleteBak();
			return false;
		}
	}

	//重置升级状态
	public void  infoRollBack(){
		UpgradeStatus upgradeStatus= UpgradeStatus.getInstance();
		upgradeStatus.initStatus();
	}

	//重试 覆盖错误文件
	public void coverErrorFile(){

		// Keys are source files and values are targets; failures leave the map unchanged, so the
		// next retry tries every entry again, and finishCover runs only when all copies succeed.
		covererror = 0;
		Map<String, String> errorfiles = FileOperation.getErrorfiles();
		for (Map.Entry<String,String> entry : errorfiles.entrySet()) {
			  String key = entry.getKey(); //源文件
			  String value = entry.getValue();//目标文件
			  try {
				FileUtils.copyFile(new File(key), new File(value));
			} catch (IOException e) {
				covererror = 1;
				logger.info("再次覆盖文件失败；源文件："+key+" 目标地址："+value);
				e.printStackTrace();
			}
		}
		if(covererror == 0){
			finishCover();
		}

	}

	//记录升级历史，fpath 为升级包解压目录
	public boolean insertHistory(String fpath,String filename){
		// packagetype uses the same rule as updateEcology: "1" when the extracted package has
		// package.properties, otherwise "0".
		File packagesetting = new File(fpath+"ecology"+File.separatorChar+"WEB-INF"+File.separatorChar+"prop"+File.separatorChar+"package.properties");
		RecordSet rs = new RecordSet();
		return rs.executeUpdate("insert into ecologyuplist(versionno,operationtime,packagetype) values(?,?,?)",
				filename, TimeUtil.getCurrentTimeString(), packagesetting.exists() ? "1" : "0");
	}
	//拷贝备份的lib、class等特殊文件
	public String copySpecialFile(){
		// Waits 1.5 seconds, then for ecology marks the cluster node as updated through
		// reflection; failures there are only printed.
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		CategoryUtil categoryUtil = new CategoryUtil();
		String category = categoryUtil.getCategory();

		if("ecology".equals(category)){//更新集群节点升级信息
			try{
				Class<?> cls = Class.forName("weaver.system.SysUpgradeCominfo");
				Method method = cls.getMethod("hasUpdateClusterNode", new Class[]{Boolean.TYPE});
				method.invoke(cls.newInstance(), true);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		String d = TimeUtil.getCurrentDateString().replaceAll("-", "");
		String t = TimeUtil.getOnlyCurrentTimeString().replaceAll(":", "");

		// classbeanbak is read once; later clears of the property do not change this local value,
		// so the lib and class steps still use it.
		prop.load(GCONSTUClient.getPropertyPath()+"ecologyupdate.properties");
		String classbeanbak = prop.get("classbeanbak");

		String writePathc2 = GCONSTUClient.getClassParentPath(category);
		String writelib = GCONSTUClient.getLibParentPath(category);
		String resinpath = ConfigInfo.getResinpath();

		logger.info("&&&&&&&&&&&&拷贝resin/lib/jar开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&&&&&");
		File curlibFile = new File(resinpath+"lb_ubak");
		File cb1 = new File(resinpath+"lib");
		String isupdatecusterflag="";
		// Each entry staged in Resin's lb_ubak is copied over resin/lib; a directory entry is
		// copied only when lib already has a directory of that name. Any failure adds "1" to the
		// returned flag.
		if(cb1.exists()&&curlibFile.exists()){
			File[] listFiles = curlibFile.listFiles();
			String filename = "";

			for(int i=0;i<listFiles.length;i++){
				filename = listFiles[i].getName();
				File oldfile = new File(resinpath+"lib"+File.separatorChar+filename);
				try {
					if(oldfile.exists()&&!oldfile.canWrite()) {
						oldfile.setWritable(true);
					}

					if(listFiles[i].isFile()){
						FileUtils.copyFile(listFiles[i], oldfile);
					}else{
						if(oldfile.isDirectory()){
							FileUtils.copyDirectory(listFiles[i], oldfile, true);
						}
					}
				} catch (Exception e) {
					logger.info("rename to rein/lib error: "+e.toString());
					logger.info("rename to resin/lib error: "+cb1);
					logger.info("#####################文件被占用 ,请手动覆盖一次补丁包中的resin/lib#####################");
					isupdatecusterflag = "1";
				}
			}

			PropertiesOperation.changeEcologyUpdateByKey("classbeanbak","");
		}
		logger.info("&&&&&&&&拷贝jar开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
		File cb2 = new File(writelib+"lb_ubak"+classbeanbak);
		File cb4 = new File(writelib+"lib");

		// The staged lib entries are copied by two pool threads and the loop waits until all have
		// finished; a failure in any of them sets libcopyflag to ",1", which is appended to the
		// result.
		if(cb4.exists()&&classbeanbak!=null&&!"".equals(classbeanbak)&&cb2.exists()){

			File[] listFiles = cb2.listFiles();
			String filename ="";

			//多线程写文件  开启2个线程
			ExecutorService executorService = Executors.newFixedThreadPool(2);
			libcopyflag = "";
			for(int j=0;j<listFiles.length;j++){
				filename = listFiles[j].getName();
				executorService.submit(new CopyThread(filename,writelib,listFiles[j],isupdatecusterflag));

			}
			executorService.shutdown();
			while(!executorService.isTerminated()){

			}
			isupdatecusterflag = isupdatecusterflag+libcopyflag;
			PropertiesOperation.changeEcologyUpdateByKey("classbeanbak","");
		}

		logger.info("&&&&&&&&拷贝class开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
		// The current class folder is renamed to a fresh cb_ubak name, then the staged folder is
		// renamed to classbean (cs_ubak and classes for emobile). One retry follows after 100 ms,
		// and a second failure appends ",2", so the result can read like "1,1,2".
		File cb3 = new File(writePathc2+"cb_ubak"+classbeanbak);
		File cb5 = new File(writePathc2+"classbean");
		if("emobile".equals(category)){
			cb3 = new File(writePathc2+"cs_ubak"+classbeanbak);
			cb5 = new File(writePathc2+"classes");
		}
		File cb3_bak = null;
		if(cb5.exists()&&classbeanbak!=null&&!"".equals(classbeanbak)&&cb3.exists()){
			String cb_ubakpath = writePathc2+"cb_ubak"+d+t;
			if("emobile".equals(category)){
				cb_ubakpath = writePathc2+"cs_ubak"+d+t;
			}
			cb3_bak = new File(cb_ubakpath);
			logger.info("&&&&&&&&classbeanbakold : "+cb3.getPath()+"&&&&&&&&");
			logger.info("&&&&&&&&classbeanbaknew : "+cb3_bak.getPath()+"&&&&&&&&");
			try{
				//备份 否则文件正被占用

				if(!cb5.renameTo(cb3_bak)){
					logger.writeLog("&&&&&&&&文件被占用 : "+cb3_bak.getPath()+"&&&&&&&&");
				}
				if(!cb3.renameTo(cb5)){
					logger.writeLog("&&&&&&&&文件被占用 ,请手动覆盖一次补丁包中的class文件: "+cb5.getPath()+"&&&&&&&&");
					logger.writeLog("#####################文件被占用 ,请手动覆盖一次补丁包中的class文件#####################");

					Thread.sleep(100);//防止文件未及时释放
					if(!cb3.renameTo(cb5)){//重新替换
						logger.writeLog("&&&&&&&&重新覆盖classbean失败: "+cb5.getPath()+"&&&&&&&&");
						isupdatecusterflag=isupdatecusterflag+",2";
					}
				}
				PropertiesOperation.changeEcologyUpdateByKey("classbeanbak","");
			}catch (Exception e) {
				e.printStackTrace();
				logger.writeLog("rename to classbean error: "+cb5);
			}
		}
		logger.info("&&&&&&&&拷贝jar/class结束 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");

		// For ecology the staged resin-web_ubak.xml is copied over resin-web.xml and then deleted
		// whether or not the copy succeeded.
		if("ecology".equals(category)){
			File resin_cb = new File(writelib+"resin-web_ubak.xml");
			if(resin_cb.exists()){
				logger.info("&&&&&&&&写入resin-web.xml开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
				try {
					File oldfile = new File(writelib+"resin-web.xml");
					if(oldfile.exists()&&!oldfile.canWrite()) {
						oldfile.setWritable(true);
					}
					FileUtils.copyFile(resin_cb,oldfile,true);
				} catch (Exception e) {
					e.printStackTrace();
					logger.info("rename to resin-web error: "+cb5);
				}
				resin_cb.delete();
				logger.info("&&&&&&&&写入resin-web.xml结束 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
			}

			File curlibFile2 = new File(resinpath+"monitor"+File.separatorChar+"resin_ubak");
			File resinFile = new File(resinpath+"monitor"+File.separatorChar+"resin");

			if(curlibFile2.exists()){
				logger.info("&&&&&&&&拷贝monitor/resin开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
				if(resinFile.exists()){
					copymonitorresin();
				}
				try {
					FileUtils.deleteDirectory(curlibFile2);
				} catch (IOException e) {
					e.printStackTrace();
				}
				logger.info("&&&&&&&&拷贝monitor/resin结束 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
			}

			// upgradetype returns to "0"; resinConfig runs only when systeminfo/init_wev8.jsp
			// exists, and automatic configuration only when autoconfig is "1".
			PropertiesOperation.changeEcologyUpdateByKey("upgradetype", "0");
			prop.load(GCONSTUClient.getPropFile()+"autoconfigsetting.properties");
			String autoconfig = prop.get("autoconfig");
			//resin
			File f = new File(GCONSTUClient.getRootPath()+File.separator+"systeminfo"+File.separator+"init_wev8.jsp");
			if(f.exists()){
				logger.info("&&&&&&&&修改resin编码开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
				resinConfig();
				logger.info("&&&&&&&&修改resin编码结束: "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
			}
			if("1".equals(autoconfig)){
				logger.info("&&&&&&&&自动配置开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
				try{
					Class<?> cls = Class.forName("weaver.templetecheck.SystemAutoConfig");
					Method method = cls.getMethod("systemAutoConfig", new Class[]{String.class,String.class});
					method.invoke(cls.newInstance(), "1", null);
				}catch (Exception e) {
					e.printStackTrace();
				}
				logger.info("&&&&&&&&自动配置结束 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
			}

		}else if("emobile".equals(category)){
			//emobile
			File f = new File(writePathc2+"web_ubak.xml");
			if(f.exists()){
				logger.info("&&&&&&&&写入web.xml开始 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
				try {
					File oldfile = new File(writePathc2+"web.xml");
					if(oldfile.exists()&&!oldfile.canWrite()) {
						oldfile.setWritable(true);
					}
					FileUtils.copyFile(f,oldfile,true);
				} catch (Exception e) {
					e.printStackTrace();
					logger.info("rename to web error: "+cb5);
				}
				f.delete();
				logger.info("&&&&&&&&写入web.xml结束 : "+TimeUtil.getCurrentTimeString()+"&&&&&&&&");
			}

		}
		return isupdatecusterflag;
	}


	//将monitor/resin_ubak中的文件覆盖到monitor/resin
	public void copymonitorresin(){
		String sysfilebackpath = GCONSTUClient.getResinpath();
		String writePathlib = sysfilebackpath+File.separatorChar+"monitor"+File.separatorChar+"resin_ubak";

		File file =new File(writePathlib);
		if(file.exists()){
			File[] listFiles = file.listFiles();
			for(int i=0;i<listFiles.length;i++){
				String filePath = listFiles[i].getPath();
				try{

					// The target is derived by text replacement in the path. Example:
					// .../monitor/resin_ubak/conf becomes .../monitor/resin/conf; every occurrence
					// of "resin_ubak" in the path is replaced.
					File oldfile = new File(filePath.replace("resin_ubak", "resin"));

					if(listFiles[i].isFile()){
						if(oldfile.exists()&&!oldfile.canWrite()) {
							oldfile.setWritable(true);
						}

						FileUtils.copyFile(listFiles[i], oldfile,true);
					}else{
						FileUtils.copyDirectory(listFiles[i], oldfile);
					}

				}catch (Exception e) {
					// Failures on paths containing httpd.exe are not logged.
					if(filePath.indexOf("httpd.exe")<0){
						e.printStackTrace();
						logger.info("rename to monitor/resin error: "+filePath);
					}

				}
			}

			try {
				FileUtils.deleteDirectory(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	//停止执行sql   Stoppage_execution_script
	public HashMap<String,String> stopExecutesql(){
		// After the thread is stopped, status "3" keeps the last successful line count, so
		// executeSqlFiles resumes after it; the current position is returned even when no script
		// is running.
		UpgradeStatus upgradeStatus= UpgradeStatus.getInstance();
		//停止流程
		HashMap<String,String> result = new HashMap<String,String>();
		if(executesqlThread!=null&&executesqlThread.isAlive()){
			logger.info("停止执行脚本   开始。。。");
			logger.info("停止脚本脚本线程。。。");
			if(executesqlThread!=null&&executesqlThread.isAlive()){
				executesqlThread.stop();
			}
			upgradeStatus.closeConnect();
			logger.info("关闭数据库连接、文件流。。。");
			logger.info("修改状态。。。");
			upgradeStatus.changeUpgradeStatus("3", "", "0", upgradeStatus.getExecedLinenum()+"", upgradeStatus.getFilename(), "");
			logger.info("停止执行脚本   结束。。。");
		}
		result.put("execedLinenum",upgradeStatus.getExecedLinenum()+"");
		result.put("filename", upgradeStatus.getFilename());
		return result;
	}

	//跳过所有脚本
	public HashMap<String, String> skipAll() {
		// The running script is stopped first, then every remaining script in data is deleted and
		// status "4" marks the script phase finished.
		stopExecutesql();
		List<String> skipped = new ArrayList<String>();
		for(File sqlfile:getSqlFiles()){
			skipped.add(sqlfile.getName());
			sqlfile.delete();
		}
		String skipfiles = String.join(",", skipped);
		writeSqlLog("跳过脚本 : "+skipfiles);
		UpgradeStatus.getInstance().changeUpgradeStatus("4", "", "0", "0", "", "");
		HashMap<String,String> result = new HashMap<String,String>();
		result.put("skipfiles", skipfiles);
		result.put("status", "4");
		return result;
	}
	//将sqlupgrade文件夹移到data目录
	public void deleteSql(){
		logger.info("此节点非主节点不执行脚本，自动删除脚本。");
		// Scripts move only when both folders exist; they are copied first and the source deleted
		// afterwards.
		String dataPath=GCONSTUClient.getRootPath()+"data"+File.separatorChar;
		String sqlPath=GCONSTUClient.getTempSysFilePath()+"ecology"+File.separatorChar+"sqlupgrade"+File.separatorChar;
		File sqlfile=new File(sqlPath);
		File datafile = new File(dataPath);
		if(sqlfile.exists()&&datafile.exists()){
			try {
				FileUtils.copyDirectory(sqlfile,datafile);
				FileUtils.deleteDirectory(sqlfile);
			}catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 保存升级包类型
	 * @param type   升级包类型
	 */
	private void changepackagetype(String type){
		// Only an existing package.properties in the install root is updated; loading it first
		// keeps its other keys when it is stored again.
		String packagesetting ="";
		packagesetting = GCONSTUClient.getRootPath()+"WEB-INF"
								+File.separatorChar+"prop"+
								File.separatorChar+"package.properties";
		File filesetting= new File(packagesetting);
		Properties packageprop = null;
		if(filesetting.exists()){
			packageprop = new Properties();
			FileOutputStream fos=null ;
			try {
				// Loads first, then opens the output, since opening a FileOutputStream truncates
				// the file.
				FileInputStream fis = new FileInputStream(packagesetting);
				packageprop.load(fis);
				fis.close();
				fos = new FileOutputStream(packagesetting);
				packageprop.setProperty("packagetype", ""+type);
				packageprop.store(fos, "");
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					if(fos!=null) {
						fos.flush();
						fos.close();
					}
				}catch (IOException e) {
				}
			}
		}
	}

	//检测classbean/classes文件夹是否被占用
	private static boolean hasCheckClass = false;
	/**
	 * Static flags, so one check result is shared by every instance until isupdate "true" or reset
	 * clears them.
	 */
	private static boolean classInUsed = false;

	/**
	 * The isupdate value "true" forces a new probe. Renaming a folder onto its own path returns
	 * false when the rename is refused, which is read as the folder being in use. After the first
	 * probe, later calls probe again only while the folder is in use, so once found free it stays
	 * free until reset. Categories other than ecology and emobile always get an empty message.
	 */
	public String checkclassfile(String isupdate){
		String checkmessage = "";
		synchronized (UpdateOperation.class){
			if(isupdate!=null&&!"".equals(isupdate)&&"true".equals(isupdate)){
				hasCheckClass = false;
				classInUsed = false;
			}
			CategoryUtil categoryUtil = new CategoryUtil();
			if("ecology".equals(categoryUtil.getCategory())) {
				if(!hasCheckClass){
					hasCheckClass = true;
					String path = GCONSTUClient.getRootPath()+"";
					File classbeanFile = new File(path+"classbean");
					try{
						if(classbeanFile.exists()&&!classbeanFile.renameTo(classbeanFile)){
							classInUsed = true;
						}else{
							classInUsed = false;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					if(classInUsed){
						String path = GCONSTUClient.getRootPath()+"";
						File classbeanFile = new File(path+"classbean");
						try{
							if(classbeanFile.exists()&&!classbeanFile.renameTo(classbeanFile))
								classInUsed = true;
							else
								classInUsed = false;
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}

				if(classInUsed){
					checkmessage = "classbean文件夹被占用；请关闭打开的文件夹并刷新此页面。";
				}else
					checkmessage ="";
			}else if("emobile".equals(categoryUtil.getCategory())){
				if(!hasCheckClass){
					hasCheckClass = true;
					File classbeanFile = new File(GCONSTUClient.getClassParentPath(categoryUtil.getCategory())+"classes");
					if(classbeanFile.exists()&&!classbeanFile.renameTo(classbeanFile)){
						classInUsed = true;
					}else{
						String classbeanbak = "";
						classInUsed = false;
					}

				}else{

					if(classInUsed){
						File classbeanFile = new File(GCONSTUClient.getClassParentPath(categoryUtil.getCategory())+"classes");
						try{
							if(classbeanFile.exists()&&!classbeanFile.renameTo(classbeanFile))
								classInUsed = true;
							else
								classInUsed = false;
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				if(classInUsed){
					checkmessage = "classes文件夹被占用；请关闭打开的文件夹并刷新此页面。";
				}else
					checkmessage ="";
			}
		}
		return checkmessage;

	}

	/**
	 * run calls copyLib on the enclosing instance, so a failure sets that instance's libcopyflag.
	 */
	public class CopyThread extends Thread{
		private String name="";
		private String libparentpath="";
		private File file;
		private String resStr = "";
		public CopyThread(String name,String libparentpath,File file,String resStr){
			this.name = name;
			this.libparentpath = libparentpath;
			this.file = file;
			this.resStr = resStr;
		}

		@Override
		public void run() {
			copyLib(name, libparentpath, file, resStr);
		}
	}

	/**
	 * Volatile because the pool threads write it and copySpecialFile reads it after they end; it
	 * is assigned, not appended, so several failures still give one ",1".
	 */
	private volatile String libcopyflag = "";  //拷贝lib中的jar失败时为 ",1"

	//拷贝到lib时
	public void copyLib(String name,String libparentpath,File file, String resStr){
		// The target is lib/name under the given parent; a read-only target is made writable
		// first, and a staged directory is copied only into an existing directory of the same
		// name.
		File oldfile = new File(libparentpath+"lib"+File.separatorChar+name);

		try{
			if(oldfile.exists()&&!oldfile.canWrite()) {
				oldfile.setWritable(true);
			}

			if(file.isFile()){
				FileUtils.copyFile(file, oldfile);
			}else{
				if(oldfile.isDirectory()){
					FileUtils.copyDirectory(file, oldfile, true);
				}
			}
		}catch(Exception e){
			libcopyflag = ",1";
			logger.writeLog("rename to lib error: "+e.toString());
			logger.writeLog("rename to lib error: "+oldfile.getPath());
			logger.writeLog("#####################文件被占用 ,请手动覆盖一次补丁包中的/WEB-INF/lib文件夹#####################");
		}
	}

	/**
	 * Reads resin.conf as GBK and, when the first args="..." value lacks UTF-8, replaces every
	 * args value with -encoding UTF-8. Example: args="-source 1.5" becomes args="-encoding UTF-8".
	 * The file is written back only when a replacement was made.
	 */
	public void resinConfig(){
		BufferedWriter out = null;
		InputStreamReader isr = null;
		FileInputStream in =null;
		BufferedReader in2 =null;
		OutputStreamWriter osw = null;
	    try {
	    	String strPath = GCONSTUClient.getResinpath()+File.separator+"conf"+File.separator+"resin.conf";
	        boolean isUpdate = false;
	        File file = new File(strPath);
	        in = new FileInputStream(file);
			isr = new InputStreamReader(new FileInputStream(file),"GBK");

			in2 = new BufferedReader(isr);

	        String line = "";
	        StringBuffer buffer = new StringBuffer();
	        while ((line = in2.readLine()) != null) {
	          buffer.append(line).append("\r\n");
	        }

	        line = null;


	        String fileoutput = buffer.toString();

	        // Matches "args" and its quoted value, keeping the file's GBK encoding when written
	        // back.
	        String patternStr1 = "(?!<javac.*?)args[^\"\r\n]*\"[^\"\r\n]*\"";
	        String newSystemPath="args=\"-encoding UTF-8\"";		//新的编码参数
			Pattern pattern1 = Pattern.compile(patternStr1);
			Matcher matcher1 = pattern1.matcher(buffer);
			if(matcher1.find() && matcher1.group().indexOf("UTF-8")<0) {
				fileoutput = matcher1.replaceAll(newSystemPath);
				isUpdate = true ;
				logger.info("&&&&&&&&修改resin编码为UTF-8&&&&&&&&");
			}

	        buffer = null;
	        in2.close();
	        isr.close();
	        in.close();

	        if(isUpdate){
		        osw = new OutputStreamWriter(new FileOutputStream(file.getPath()),"GBK");
		        out = new BufferedWriter(osw);

		        out.write(fileoutput, 0, fileoutput.length());
		        out.flush();
		        out.close();
		        osw.flush();
				osw.close();
	        }

	        fileoutput = null;
	      } catch (Exception e) {
	          logger.info(e.toString());
	      }finally{
	    		  try {
					if(in2!=null){
						in2.close();
						in2=null;
					}
				  } catch (IOException e) {
				  }
	    		  try {
					if(isr!=null){
						isr.close();
						isr=null;
					}
				  } catch (IOException e) {
				  }
	    		  try {
					if(in!=null){
						in.close();
						in=null;
					}
				  } catch (IOException e) {
				  }
	    		  try {
					if(out!=null){
						out.flush();
						out.close();
						out=null;
					}
				  } catch (IOException e) {
				  }
	    		  try {
					if(osw!=null){
						osw.flush();
						osw.close();
						osw=null;
					}
				  } catch (IOException e) {
				}
	      }

		}

	public int getCovererror() {
		return covererror;
	}
	public void setCovererror(int covererror) {
		this.covererror = covererror;
	}
	/**
	 * The current count comes from FileOperation's static counter while the total is this
	 * instance's filetotal; together they give the copy progress.
	 */
	public int getFilecurrent() {
		return FileOperation.getFilecurrent();
	}
	public long getFilecount() {
		return filetotal;
	}
	public String getUpdateProgress() {
		return updateprogress;
	}
	public void setUpdateProgress(String updateProgress) {
		this.updateprogress = updateProgress;
	}
	public boolean isIsupdatesuccess() {
		return isupdatesuccess;
	}
	public void setIsupdatesuccess(boolean isupdatesuccess) {
		this.isupdatesuccess = isupdatesuccess;
	}
	public  String getUpdatemessage() {
		return updatemessage;
	}

	/**
	 * Empty means the rollback succeeded, since rollback derives backupprocess from it; reset
	 * clears it before each rollback.
	 */
	private String rollbackmessage="";//回滚返回信息
	/**
	 * "" before a rollback, "0" while it runs, "1" when done, "error" on failure.
	 */
	private String backupprocess = "";//回滚前提示信息 标识
	public String getRollbackmessage() {
		return rollbackmessage;
	}
	public void setRollbackmessage(String rollbackmessage) {
		this.rollbackmessage = rollbackmessage;
	}
	public String getBackupprocess() {
		return backupprocess;
	}
	public void setBackupprocess(String backupprocess) {
		this.backupprocess = backupprocess;
	}

	/**
	 * Static so that processSql and stopExecutesql reach the same script thread from any instance.
	 */
	private static Thread executesqlThread = null;
	public Thread getExecutesqlThread() {
		return executesqlThread;
	}
	public void setExecutesqlThread(Thread executesqlThread) {
		UpdateOperation.executesqlThread = executesqlThread;
	}
}
