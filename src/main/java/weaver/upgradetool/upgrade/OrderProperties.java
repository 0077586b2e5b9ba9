/*
 * Loads a properties file into a fresh Properties object and answers lookups from it. A failed
 * load is logged rather than thrown.
 */
package weaver.upgradetool.upgrade;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 properties 文件；文件不存在或没有该项时返回 null。
 */
public class OrderProperties {

	private Logger logger=Logger.getLogger(OrderProperties.class);
	private Properties prop = new Properties();

	public void load(String path){
		// The Properties object is replaced before reading, so a second load drops the keys of the
		// first. A failed load leaves it empty, and every get then returns null.
		prop = new Properties();
		try(InputStream in = new FileInputStream(path)){
			prop.load(in);
		}catch (Exception e) {
			logger.info("读取配置文件失败 : "+path+" "+e.toString());
		}
	}

	public String get(String key){
		return getProperty(key);
	}

	public String getProperty(String key){
		return prop.getProperty(key);
	}
}
