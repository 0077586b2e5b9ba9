/*
 * Rewrites a single key of ecologyupdate.properties as text lines, so comments, line order and the
 * other entries stay as they were. A key with no line yet is appended at the end. Errors are
 * logged, not thrown.
 */
package weaver.upgradetool.upgrade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * 修改 ecologyupdate.properties 中的一项，其它行保持不变。
 */
public class PropertiesOperation {

	private static Logger logger=Logger.getLogger(PropertiesOperation.class);

	/**
	 * static synchronized locks on the class, so two changes at the same time cannot interleave
	 * their read and write and lose one update.
	 */
	public static synchronized void changeEcologyUpdateByKey(String key,String value){
		File file = new File(GCONSTUClient.getPropertyPath()+"ecologyupdate.properties");
		// Backslashes are doubled because Properties.load treats a backslash as an escape
		// character. A path written with single backslashes therefore loads back unchanged, as
		// PropertiesOperationTest checks.
		String newline = key+"="+value.replace("\\", "\\\\");
		try {
			// ISO-8859-1 is the charset that Properties.load(InputStream) uses, and it maps each
			// byte to one char, so the lines that are not changed are written back byte for byte.
			List<String> lines = file.exists() ? FileUtils.readLines(file, StandardCharsets.ISO_8859_1) : new ArrayList<String>();
			boolean found = false;
			for(int i=0;i<lines.size();i++){
				String line = lines.get(i).trim();
				// Pattern.quote keeps dots in the key literal. The pattern needs = or : after
				// optional spaces, so backuppath is not matched by the key backup, and a
				// commented-out line starting with # is never matched. Every matching line is
				// replaced.
				if(line.matches(Pattern.quote(key)+"\\s*[=:].*")){
					lines.set(i, newline);
					found = true;
				}
			}
			if(!found) lines.add(newline);
			FileUtils.writeLines(file, StandardCharsets.ISO_8859_1.name(), lines);
		} catch (Exception e) {
			// Any read or write error is only logged, and the caller gets no signal.
			logger.writeLog("修改ecologyupdate.properties失败 : "+key+" "+e.toString());
		}
	}
}
