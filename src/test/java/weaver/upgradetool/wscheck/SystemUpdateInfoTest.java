/*
 * Tests SystemUpdateInfo's .xls output by reopening each written file with POI. getModifyAll takes
 * a map from path to the codes seen in KeyGeneratorCompareTest, writes the report under
 * TestRoot.root() and returns its path. Its flag decides whether files older than the recorded
 * copy are kept, and the choice also changes the file name. Other tests check that a large report
 * stays under the style limit, and that removing a cell from a hand-built ExcelFile also drops its
 * merged span.
 */
package weaver.upgradetool.wscheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import weaver.upgradetool.upgrade.TestRoot;
import weaver.upgradetool.upgrade.TimeUtil;

/** The changed-files report, read back with POI. */
public class SystemUpdateInfoTest {

	private HSSFSheet sheet(String path) throws Exception {
		// HSSFWorkbook reads the whole stream in its constructor, so the returned sheet stays
		// usable after the stream closes.
		try (InputStream in = new FileInputStream(path)) {
			return new HSSFWorkbook(in).getSheetAt(0);
		}
	}

	private String cell(HSSFRow row, int index) {
		return row.getCell((short) index).getStringCellValue();
	}

	@Test
	public void reportListsChangedFilesAndLeavesOutOlderOnesOnRequest() throws Exception {
		TestRoot.clean();
		TestRoot.write("a.jsp", "a");
		TestRoot.write("n.jsp", "n");
		Map<String, String> map = new TreeMap<String, String>();
		// The text after "2+" is a date, and it appears in column 3 of that file's row.
		map.put("/a.jsp", "2+2020-01-05");
		map.put("/d.jsp", "0");
		map.put("/n.jsp", "1");
		// A far-future date: this is the row that gets the older-file note, and the one dropped
		// when the flag is false.
		map.put("/old.jsp", "2+2999-01-01");

		String path = SystemUpdateInfo.getModifyAll(map, "remark", true);
		assertEquals(TestRoot.root() + "文件修改列表.xls", path);
		HSSFSheet sheet = sheet(path);
		// Row 0 holds the remark, row 1 the headers, and files follow from row 2 in TreeMap order:
		// /a.jsp, /d.jsp, /n.jsp, /old.jsp.
		assertEquals("remark", cell(sheet.getRow(0), 0));
		assertEquals("文件路径", cell(sheet.getRow(1), 0));
		HSSFRow changed = sheet.getRow(2);
		// The report prefixes the root, so the "/a.jsp" key becomes a full path.
		assertEquals(TestRoot.root() + "a.jsp", cell(changed, 0));
		assertEquals("修改", cell(changed, 1));
		// Column 2 is today's date from TimeUtil; column 3 is the date taken from the map value.
		assertEquals(TimeUtil.getCurrentDateString(), cell(changed, 2));
		assertEquals("2020-01-05", cell(changed, 3));
		assertEquals("删除", cell(sheet.getRow(3), 1));
		assertEquals("新增", cell(sheet.getRow(4), 1));
		assertEquals("客户环境该文件老于总部备案文件的时间", cell(sheet.getRow(5), 4));

		path = SystemUpdateInfo.getModifyAll(map, "", false);
		assertEquals(TestRoot.root() + "文件修改列表(不包含比总部备案老的文件).xls", path);
		// Dropping /old.jsp leaves rows 0 to 4: the remark, the header and three files.
		assertEquals(4, sheet(path).getLastRowNum());
	}

	@Test
	public void reportOfManyFilesStaysWithinTheWorkbookStyleLimit() throws Exception {
		TestRoot.clean();
		Map<String, String> map = new TreeMap<String, String>();
		// An .xls workbook allows only about 4000 cell styles, so 800 rows built with a new style
		// per cell would go past the limit.
		for (int i = 0; i < 800; i++) {
			map.put("/f" + i + ".jsp", "1");
		}
		try (InputStream in = new FileInputStream(SystemUpdateInfo.getModifyAll(map, "", true))) {
			assertTrue(new HSSFWorkbook(in).getNumCellStyles() < 4000);
		}
	}

	@Test
	public void removedCellTakesItsStyleAndSpanWithIt() throws Exception {
		TestRoot.clean();
		ExcelFile excelFile = new ExcelFile();
		ExcelSheet excelSheet = new ExcelSheet();
		excelFile.init();
		excelFile.addSheet("removed", excelSheet);
		excelFile.newExcelStyle("Header").setFontbold(ExcelStyle.WeaverHeaderFontbold);
		ExcelRow row = excelSheet.newExcelRow();
		// The third argument is the span: "gone" spans 1 and "kept" spans 2. After removeValue(0),
		// "kept" moves to column 0 and only its span remains merged.
		row.addStringValue("gone", "", 1);
		row.addStringValue("kept", "Header", 2);
		row.removeValue(0);

		HSSFSheet sheet = sheet(SystemUpdateInfo.toFile(excelFile, "removed"));
		assertEquals("kept", cell(sheet.getRow(0), 0));
		assertEquals(1, sheet.getNumMergedRegions());
	}
}
