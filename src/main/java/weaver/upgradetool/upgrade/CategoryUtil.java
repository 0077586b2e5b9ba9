/*
 * Classifies the running deployment by looking for keywords in the file-system location the class
 * was loaded from. The result is kept in a static field, so all instances share it and the path is
 * examined at most once.
 */
package weaver.upgradetool.upgrade;

import java.io.File;

public class CategoryUtil {
	
	public  static String type = null;

	public  String getCategory() {
		if (type == null) {
			String category = "";
			String xwjfPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
			File file = new File(xwjfPath);
	        xwjfPath = file.getPath();
			// The checks run in order and later matches overwrite earlier ones, so a path
			// containing both "ecology" and "webapps" gives "emobile". No match gives "", which is
			// cached like any other result.
			if (xwjfPath.toLowerCase().indexOf("ecology") > -1)
				category = "ecology";
			if (xwjfPath.toLowerCase().indexOf("emobile") > -1
					|| xwjfPath.toLowerCase().indexOf("e-mobile") > -1
					|| xwjfPath.toLowerCase().indexOf("webapps") > -1)
				category = "emobile";
			if (xwjfPath.toLowerCase().indexOf("emessage") > -1
					|| xwjfPath.toLowerCase().indexOf("e-message") > -1
					|| xwjfPath.toLowerCase().indexOf("openfire") > -1
					|| xwjfPath.toLowerCase().indexOf("plugins") > -1)
				category = "emessage";
			type = category;
		}
		return type;
	}
}
