/*
 * Compares a recorded list of file hashes with hashes computed by scanning a local directory tree.
 * getMD5Map decrypts each line of a key file into a map from path to a hash, optionally followed
 * by "==" and a recorded date. getCompareMap(HttpServletResponse) loads the fixed key file under
 * the root path. getCompareResult and getCompareResult_Check run CheckScanAllFile over the root
 * path or a given directory and match its md5 map against the recorded map by key.
 */
package weaver.upgradetool.wscheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import weaver.upgradetool.upgrade.GCONSTUClient;
import weaver.upgradetool.upgrade.TimeUtil;

public class KeyGeneratorCompare {

	private static Logger logger = Logger.getLogger(KeyGeneratorCompare.class);

    public KeyGeneratorCompare() {
   }
	/**
	 * 根据文件路径获取比较的MAP
	 * @param filePath
	 * @return
	 */
	private Map getCompareMap(File filePath){
		return getMD5Map(filePath);
	}
	public Map getCompareMap_Check(File filePath){
		return getMD5Map(filePath);
	}
	
	/**
	 * 根据文件路徑將文檔內容解析成Map
	 * @param filePath
	 * @return
	 */
	public static Map getMD5Map(File filePath)  {
		  // Returns an empty map when the file is absent or has no lines. Blank lines, and lines
		  // that decrypt to null or empty text, are skipped.
		  Map map=new HashMap();
		  if (filePath.exists()) {
		         ArrayList lines = CommonUtil.getLineList(filePath);
		         if (lines.size() > 0) {
		          for (int i = 0; i < lines.size(); i++) {
		           String line = (String) lines.get(i);
		           if (!"".equals(line)) {
                       String decryptLine = SecurityHelper.decrypt("weaververify", line);
		                 if(decryptLine != null && !decryptLine.equals("")){ 
		               	  // The key is the text before the first "==". The value is the second
		               	  // piece, rejoined with the third when there is one: for example,
		               	  // "/a.jsp==abc==t1" gives "/a.jsp" -> "abc==t1". Pieces after the third
		               	  // are dropped, and a later duplicate key replaces an earlier one.
		               	  String[] arry1=decryptLine.split("==");
		               	  if(arry1.length>2){
		               		  map.put(arry1[0],arry1[1]+"=="+arry1[2]);
		               	  } else {
		               		  map.put(arry1[0],arry1[1]);
		               	  }
		                 }
                      }
		     }
		  }}
		 return map;
	}
	/**
	 * 获取对比的MAP
	 * @param response
	 * @return
	 */
	public Map getCompareMap(HttpServletResponse response){
		Map cpmap = null;
		try {
			String filepath = GCONSTUClient.getRootPath();
			String sp = File.separatorChar+"";
			// Returns null rather than an empty map when the key file is missing or empty, or when
			// loading throws, so callers need to check for null.
			String filename = filepath+"data"+sp+"tempkey"+sp+"ecologycheck.key";
			File filepathF = new File(filename);
			if(filepathF.exists()){
				if(filepathF.length() >0){
					cpmap = getCompareMap(filepathF);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cpmap;
	}
	
	/**
	 * 生成两个MAP的不同处.
	 * @param cpmap
	 * @return
	 */
	public Map getCompareResult(Map cpmap,String filepath){
		// An empty filepath falls back to the root path.
		CheckScanAllFile p = new CheckScanAllFile();
		String rootpath = GCONSTUClient.getRootPath();
		if(!"".equals(filepath)){
			rootpath = filepath;
		}
		p.getFileMap(new File(rootpath),rootpath);
		Map localMap = p.getMd5map();
		logger.info("localMap : "+localMap.size());
		// Result codes per trimmed key: "0" means recorded but not found locally, "1" means found
		// locally but not recorded, and "2+date" means present on both sides with a different
		// hash. The TreeMap keeps keys sorted.
		Map returnResult = new TreeMap();
		Iterator ite = cpmap.keySet().iterator();
		String md5 = "";
		String operstr = "";
		while(ite.hasNext()){
			 operstr = (String)ite.next();
			 operstr = Util.null2String(operstr).trim();
			 if(!operstr.equals("")){
				 if(!localMap.containsKey(operstr)){
					 returnResult.put(operstr,"0");
				 }
			 }	 
	}
		Set ts = localMap.keySet();
		ite = ts.iterator();
		while(ite.hasNext()){
			 operstr = (String)ite.next();
			 operstr = Util.null2String(operstr).trim();
			 if(!operstr.equals("")){
				 if(!cpmap.containsKey(operstr)){
					 returnResult.put(operstr,"1");
				 }
			 }	 
	}
		
		ite = ts.iterator();
		while(ite.hasNext()){
			 operstr = (String)ite.next();
			 operstr = Util.null2String(operstr).trim();
			 if(!operstr.equals("")){
				 if(cpmap.containsKey(operstr)){
					 md5 = Util.null2String((String)cpmap.get(operstr));
					 String chem="";
					 String lastModifiedDate = "";
					 List lt = Util.TokenizerString(md5,"==");
					 // A stored "hash==date" value gives two tokens. Without "==", the date stays
					 // empty, so a mismatch is reported as just "2+".
					 if(lt.size()==2){
						 md5 = (String)lt.get(0);
						 lastModifiedDate = (String)lt.get(1);
					 } else {
						 md5 = (String)lt.get(0);
					 }
					 if(Util.null2String(md5).compareTo(
								Util.null2String((String)localMap.get(operstr)))
								!=0){
						 returnResult.put(operstr,"2+"+lastModifiedDate);
					 }
				 }
			 }
		}

		
		return returnResult;
	}
	
	/**
	 * 生成两个MAP的不同处.
	 * @param cpmap
	 * @return
	 */
	public ArrayList<Map> getCompareResult_Check(Map cpmap,String filepath){
		// Returns only the hash mismatches for keys present on both sides, one TreeMap per file.
		// ID counts from 1 over added rows only, and each row holds operatetype "2", the name, the
		// recorded date and the local modification date.
		ArrayList<Map> result = new ArrayList<Map>();
		CheckScanAllFile p = new CheckScanAllFile();
		String rootpath = GCONSTUClient.getRootPath();
		if(!"".equals(filepath)){
			rootpath = filepath;
		}
		p.getFileMap(new File(rootpath),rootpath);
		Map localMap = p.getMd5map();
		logger.info("localMap : "+localMap.size());
		String operstr = "";
		String md5 = "";
		int ID = 1;
		Iterator ite = cpmap.keySet().iterator();
		while(ite.hasNext()){
			Map data = new TreeMap();
			 operstr = (String)ite.next();
			 operstr = Util.null2String(operstr).trim();
			 if(!operstr.equals("")){
				 if(localMap.containsKey(operstr)){
					 md5 = Util.null2String((String)cpmap.get(operstr));
					 String chem="";
					 String lastModifiedDate = "";
					 List lt = Util.TokenizerString(md5,"==");
					 if(lt.size()==2){
						 md5 = (String)lt.get(0);
						 lastModifiedDate = (String)lt.get(1);
					 } else {
						 md5 = (String)lt.get(0);
					 }
					 if(Util.null2String(md5).compareTo(
								Util.null2String((String)localMap.get(operstr)))
								!=0){
						 String desctext ="";
						 if(operstr.startsWith("/")){
							 operstr = operstr.substring(1,operstr.length());
						 }
						 String scanpath = "";
						 if("\\".equals(File.separatorChar)){
							 scanpath = rootpath+operstr.replaceAll("/","\\\\");
						 } else {
							 scanpath = rootpath+operstr.replaceAll("\\\\","/");
						 }
						 data.put("ID",ID++);
						 data.put("operatetype","2");
						 data.put("Name",rootpath+operstr);
						 data.put("lastModifieddate",lastModifiedDate);
						 File tFile = new File(scanpath);
						 String lastmodifieddate = TimeUtil.getDateString(new Date(tFile.lastModified()));
						 data.put("localLastModifieddate",lastmodifieddate);
						 // The two formatted dates are compared as strings. When the local one
						 // sorts first, the description says the customer's copy is older than the
						 // headquarters record; otherwise it is empty.
						 if(lastmodifieddate.compareTo(lastModifiedDate)<0){
						   data.put("description","客户环境该文件老于总部备案文件的时间");
						 } else {
							 data.put("description","");
						 }
						 result.add(data);
					 }
				 }
			 }	 
	}		
		
		return result;
	}

}
