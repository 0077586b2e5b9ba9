/*
 * Changes keys of ecologyupdate.properties through PropertiesOperation, compares the file text
 * line for line, and then reads the values back through OrderProperties.
 */
package weaver.upgradetool.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertiesOperationTest {

	@Test
	public void changesOneKeyAndKeepsTheOthers() throws Exception {
		TestRoot.clean();
		// In the file, each backslash of backuppath is stored doubled, the escaped form that
		// Properties.load expects.
		TestRoot.write("WEB-INF/prop/ecologyupdate.properties", "#settings\nbackuppath=D:\\\\backup\\\\\nclassbeanbak=1\nupgradetype=1\n");

		PropertiesOperation.changeEcologyUpdateByKey("classbeanbak", "20260101");
		PropertiesOperation.changeEcologyUpdateByKey("isemobile", "0");

		// classbeanbak is replaced in place, the comment and the other lines keep their text, and
		// the new isemobile key is appended last. Line endings are normalized because writeLines
		// uses the platform's line separator.
		assertEquals("#settings\nbackuppath=D:\\\\backup\\\\\nclassbeanbak=20260101\nupgradetype=1\nisemobile=0\n",
				TestRoot.read("WEB-INF/prop/ecologyupdate.properties").replace("\r\n", "\n"));
		OrderProperties prop = new OrderProperties();
		prop.load(GCONSTUClient.getPropertyPath() + "ecologyupdate.properties");
		// Loading removes the doubling, leaving one backslash each, and a key that is absent reads
		// as null.
		assertEquals("D:\\backup\\", prop.get("backuppath"));
		assertEquals(null, prop.getProperty("emobilepath"));
	}
}
