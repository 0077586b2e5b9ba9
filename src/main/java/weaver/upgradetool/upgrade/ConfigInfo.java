/*
 * Resolves the target folders for an upgrade. The application root and resin home come from the
 * system properties through GCONSTUClient, while the mobile and messaging folders come from keys
 * in ecologyupdate.properties.
 */
package weaver.upgradetool.upgrade;

/**
 * 升级目标目录：ecology 为应用根目录，EMobile、e-message 读取 ecologyupdate.properties。
 */
public class ConfigInfo {

	public static String getEcologypath(){
		return GCONSTUClient.getRootPath();
	}

	public static String getResinpath(){
		return GCONSTUClient.getResinpath();
	}

	public static String getEmobilePath(){
		return getUpdateSetting("emobilepath");
	}

	public static String getEMessagePath(){
		return getUpdateSetting("emessagepath");
	}

	//ecologyupdate.properties 中的目录
	static String getUpdateSetting(String key){
		// The file is read again on every call, so a change written by PropertiesOperation is seen
		// at once. A missing file or key gives null, which endWithSeparator turns into an empty
		// string.
		OrderProperties prop = new OrderProperties();
		prop.load(GCONSTUClient.getPropertyPath()+"ecologyupdate.properties");
		return GCONSTUClient.endWithSeparator(prop.get(key));
	}
}
