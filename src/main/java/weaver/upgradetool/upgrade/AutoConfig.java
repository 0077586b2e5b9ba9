/*
 * Runs configuration operations against a web application over HTTP by appending query strings to
 * a base URL read from a properties file. Each call reads the response body line by line into one
 * string. Before sending, operations 1 and 4 call insertValidateCode, which replaces the stored
 * row in the autoConfigKey table with a fresh random MD5 value and sends a derived token. On
 * failure, some methods return an empty string and getAutoConfigMain and checkEcologyStatus return
 * a JSON failure object.
 */
package weaver.upgradetool.upgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;

import weaver.conn.RecordSet;
import weaver.upgradetool.wscheck.Util;

/**
 * Each call builds a query URL against the application's base URL (key ecologyurl of
 * ecologyurl.properties) and returns the page body as text, with the trailing "/n" marker removed.
 */
public class AutoConfig {
	/**
	 * Computed once when the object is built, so a later edit to the properties file only takes
	 * effect for new instances.
	 */
	String url = getEcologyUrl();

	//应用的访问地址，如 http://127.0.0.1:8080/
	private String getEcologyUrl(){
		OrderProperties prop = new OrderProperties();
		prop.load(GCONSTUClient.getPropFile()+"ecologyurl.properties");
		String ecologyurl = Util.null2String(prop.get("ecologyurl")).trim();
		return ecologyurl.endsWith("/") ? ecologyurl : ecologyurl+"/";
	}

	public String systemAutoConfig(String configType,String ids){
    	String result = "", tmp = "";
		String validateCode = insertValidateCode();
		String requestUrl = url + "join/SystemAutoConfig.jsp?operation=1&configtype="+configType+"&ids="+ids+"&token="+validateCode;
		try {
			InputStream in =  (InputStream) new URL(requestUrl).openStream();
			result=convertStreamToString (in);
			// convertStreamToString adds the two characters "/n" (slash and n, not a newline)
			// after every line, so this removes only the last marker; for example the body "ok" is
			// read as "ok/n" and returned as "ok".
			if (!result.equals("")&&result.endsWith("/n")) {
				result = result.substring(0,result.length()-2);
			}
		} catch (Exception e) {
			tmp = null;
		}
     	return result;
	}
	
	public  String getAutoConfigMain(String pageIndex,String pageSize){
		String result = "", tmp="";
		String requestUrl = url + "join/SystemAutoConfig.jsp?operation=2&pageIndex="+pageIndex+"&pageSize="+pageSize;
		try {
			InputStream in =  (InputStream) new URL(requestUrl).openStream();
			result=convertStreamToString (in);
			if (!result.equals("")&&result.endsWith("/n")) {
				result = result.substring(0,result.length()-2);
			}
		} catch (Exception e) {
			tmp = null;
			e.printStackTrace();
			// Unlike systemAutoConfig, a failed request here yields a JSON failure object rather
			// than an empty string.
			result = "{\"status\":\"no\",\"msg\":\"失败\"}";
		}
     	return result;
	}
	
	public  String checkEcologyStatus(String pageIndex,String pageSize){
		String result = "", tmp="";
		String requestUrl = url + "join/SystemAutoConfig.jsp?operation=2&pageIndex="+pageIndex+"&pageSize="+pageSize;
		try {
			InputStream in =  (InputStream) new URL(requestUrl).openStream();
			// Only checks that the connection opens; the body is never read, and the result
			// reports whether the request succeeded.
			in.close();
			result = "{\"status\":\"ok\"}";
		} catch (Exception e) {
			tmp = null;
			result = "{\"status\":\"no\",\"msg\":\"失败\"}";
		}
     	return result;
	}
	
	public String getAutoConfigDetail(String mainId){
		String result = "";
		String requestUrl = url +"join/SystemAutoConfig.jsp?operation=3&mainId="+mainId;
		try {
			InputStream in =  (InputStream) new URL(requestUrl).openStream();
			result = convertStreamToString (in);
			if (!result.equals("")&&result.endsWith("/n")) {
				result = result.substring(0,result.length()-2);
			}
		} catch (Exception e) {
			// on failure the result stays empty
		}
     	return result;
	}
	
	public String updateDetailConfig(String detailId,String updateType,String fileType){
		String result = "";
		String validateCode = insertValidateCode();
		String requestUrl = url +"join/SystemAutoConfig.jsp?operation=4&detailid="+detailId+"&updatetype="+updateType+"&filetype="+fileType.toLowerCase()+"&token="+validateCode;
		try {
			InputStream in =  (InputStream) new URL(requestUrl).openStream();
			result = convertStreamToString (in);
			if (!result.equals("")&&result.endsWith("/n")) {
				result = result.substring(0,result.length()-2);
			}
		} catch (Exception e) {
			// on failure the result stays empty
		}
     	return result;
	}
	
	public String convertStreamToString(InputStream is) {
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	StringBuilder sb = new StringBuilder();
    	String line = null;
    	try {
	    	while ((line = reader.readLine()) != null) {
	    		// The marker is two characters long, which the callers' length-2 trim depends on.
	    		sb.append(line+"/n");
	    	}
    	}  catch (IOException e) {
    		e.printStackTrace();
		} finally {
			try {
				is.close();
	    	} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		return sb.toString();
	}
	
	//获取校验码
	public String insertValidateCode(){
		MD5 md5 = new MD5();
		// 130 random bits are written in base 32 and then hashed, so the stored value is always an
		// MD5 string.
		String time = md5.getMD5ofStr(new BigInteger(130, new SecureRandom()).toString(32));
		RecordSet rs = new RecordSet();
		// Deleting before inserting replaces any earlier stored value with the new one.
		rs.executeSql("delete from autoConfigKey", false);
		rs.executeSql("insert into autoConfigKey(time) values('"+time+"')", false);
		time = "weaver" +time; 
		// The returned token is the MD5 of "weaver" plus the stored value, not the stored value
		// itself.
		String token = md5.getMD5ofStr(time);
		return token;
	}
	
}
