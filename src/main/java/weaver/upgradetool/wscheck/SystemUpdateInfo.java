/*
 * Builds an Excel (.xls) report of changed files from a map of relative path to operation code,
 * and writes it under GCONSTUClient.getRootPath(). getModifyAll turns each map entry into a row in
 * the ExcelFile/ExcelSheet/ExcelRow model: full path, operation label, the file's current
 * modification date, the recorded date and a note. toFile then copies that model into a POI
 * HSSFWorkbook. Before any cell is written, initStyle fills the static styleTable from the model's
 * named styles, and getStyle reads them back, so toFile is synchronized to keep concurrent reports
 * from swapping that shared table.
 */
package weaver.upgradetool.wscheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

import weaver.upgradetool.upgrade.GCONSTUClient;
import weaver.upgradetool.upgrade.TimeUtil;

public class SystemUpdateInfo{

	private static final Log log = LogFactory.getLog(SystemUpdateInfo.class);

	/**
	 * Returns the path of the written .xls, or an empty string when writing fails; a null or empty
	 * map still produces a file with only the header row. The code recognises the operation values
	 * '0', '1' and '2', and a value starting with '2' may also carry a date. When showModifyAll is
	 * false, files older than their recorded date are dropped, and the title, which is also the
	 * file name, gets a suffix.
	 */
	public static String getModifyAll(Map map, String remarkConfig, boolean showModifyAll){
		if(remarkConfig==null){
			remarkConfig = "";
		}

		ExcelFile excelFile = new ExcelFile();
		ExcelSheet excelSheet = new ExcelSheet();

		ExcelRow dataFirstRow = excelSheet.newExcelRow();

		ExcelRow dataTitleRow = excelSheet.newExcelRow();

		excelFile.init();
		excelSheet.addColumnwidth(10000);
		excelSheet.addColumnwidth(2000);
		excelSheet.addColumnwidth(4500);
		excelSheet.addColumnwidth(3900);
		excelSheet.addColumnwidth(10000);

		String title = "文件修改列表";
		if(!showModifyAll) {
			title += "(不包含比总部备案老的文件)";
		}
		excelFile.setFilename(title);
		
		excelFile.addSheet(title, excelSheet);

		// These style names are the keys that rows pass to addStringValue; toFile resolves them
		// through initStyle and getStyle.
		ExcelStyle excelStyle = excelFile.newExcelStyle("TopInfo");
		excelStyle.setGroundcolor(ExcelStyle.WeaverLightGroundcolor);
		excelStyle.setFontcolor(ExcelStyle.WeaverHeaderFontcolor);
		excelStyle.setFontbold(ExcelStyle.WeaverHeaderFontbold);
		excelStyle.setAlign(ExcelStyle.ALIGN_LEFT);

		excelStyle = excelFile.newExcelStyle("Header");
		excelStyle.setGroundcolor(ExcelStyle.WeaverHeaderGroundcolor1);
		excelStyle.setFontcolor(ExcelStyle.WeaverHeaderFontcolor);
		excelStyle.setFontbold(ExcelStyle.WeaverHeaderFontbold);
		excelStyle.setAlign(ExcelStyle.ALIGN_LEFT);

		excelStyle = excelFile.newExcelStyle("dark");
		excelStyle.setGroundcolor(ExcelStyle.WeaverDarkGroundcolor);
		excelStyle.setFontcolor(ExcelStyle.WeaverHeaderFontcolor);
		excelStyle.setAlign(ExcelStyle.ALIGN_LEFT);

		excelStyle = excelFile.newExcelStyle("light");
		excelStyle.setGroundcolor(ExcelStyle.WeaverLightGroundcolor);
		excelStyle.setFontcolor(ExcelStyle.WeaverHeaderFontcolor);
		excelStyle.setAlign(ExcelStyle.ALIGN_LEFT);
		
		String outPutFile = "" ; 
		int index = 1 ;

		dataFirstRow.addStringValue(remarkConfig,"TopInfo",5);

		
		dataTitleRow.addStringValue("文件路径", "Header");
		dataTitleRow.addStringValue("操作类型", "Header");
		dataTitleRow.addStringValue("当前环境最后修改日期", "Header");
		dataTitleRow.addStringValue("备案最后修改日期", "Header");
		dataTitleRow.addStringValue("说明", "Header");

		excelSheet.addExcelRow(dataTitleRow);
	
		boolean isFlag = false;
		if (null != map && map.size() > 0) {
			for(Iterator it = map.keySet().iterator(); it.hasNext();) {
				isFlag = false;
				String style = "";
	
				// index counts written data rows from 1, so they alternate dark, light, dark;
				// skipped entries do not advance it.
				if((index%2)==0) {
					style = "light";
				} else {
					style = "dark";
				}
				String serverFile = "";
				
				String url = Util.null2String((String) it.next()).trim();//路径
				String serverOp = Util.null2String((String) map.get(url)).trim();//操作类型，或加备案日期
				String serverDate = "";//备案时间
				String curDate = "";//当前时间
				
				if("".equals(url)){
					continue;
				}
				
				// The leading slash is dropped because the root path is prepended directly; on
				// Windows '/' becomes '\', so '/WEB-INF/a.jsp' becomes root + 'WEB-INF\a.jsp'.
				if (url.startsWith("/"))
					url = url.substring(1, url.length());
				if ("\\".equals(""+File.separatorChar))
					serverFile = GCONSTUClient.getRootPath() + url.replaceAll("/","\\\\");
				else
					serverFile = GCONSTUClient.getRootPath() + url;
				
				Date dates = null;
				
				// Deleted files ('0') get no date. File.lastModified returns 0 for a missing file,
				// so dates then holds the epoch rather than null.
				try {
					if(!serverOp.equals("0") ) {//非删除
						File file = new File(serverFile);// 仍然存在的文件
						dates = new Date(file.lastModified());
					}
				} catch(Exception e){
					dates = null;
				}

				// Only values beginning with '2' are split: '2+yyyy-MM-dd' gives op '2' and a
				// date, which TimeUtil reparses into the same string format as curDate; if parsing
				// fails the raw text is kept.
				if(serverOp.indexOf("2") == 0) {
					List operList = Util.TokenizerString(serverOp, "+");
					if(operList.size() == 2) {
						serverOp = (String)operList.get(0);
						serverDate = (String)operList.get(1);
						try {
							serverDate = TimeUtil.getDateString(TimeUtil.getString2Date(serverDate, "yyyy'-'MM'-'dd"));
						}catch(Exception e) {
						}
					}
				}
				// isFlag is true only when the file on disk is older than the recorded date; with
				// no recorded date serverDate is empty, compareTo is never negative, and isFlag
				// stays false.
				if(dates != null) {
					curDate = TimeUtil.getDateString(dates);
					isFlag = curDate.compareTo(serverDate) < 0;//已都转换成同格式的日期字符串，可以直接比较大小
				} else {
					isFlag = false;
				}
				// With showModifyAll false, older-than-recorded files are skipped, so the note
				// column can only be filled in the full report.
				if(!showModifyAll && isFlag) {
					continue;
				}
	
				ExcelRow dataRow = excelSheet.newExcelRow();
				dataRow.addStringValue(serverFile, style);
				if(serverOp.equals("0"))
					dataRow.addStringValue("删除", style);
				else if(serverOp.equals("1"))
					dataRow.addStringValue("新增", style);
				else if(serverOp.equals("2"))
					dataRow.addStringValue("修改", style);
				
				dataRow.addStringValue(curDate.equals("") ? "" : curDate, style);
				dataRow.addStringValue(serverDate, style);
				
				dataRow.addStringValue(isFlag ? "客户环境该文件老于总部备案文件的时间" : "",style);
				excelSheet.addExcelRow(dataRow);
					
				index++;
			}
		}
		try {
			outPutFile=toFile(excelFile, title);
		}catch(Exception e){
			e.printStackTrace();
			outPutFile = "";
		}
		return outPutFile;
	}
	
	/**
	 * Maps style name to HSSFCellStyle for the workbook being written; initStyle replaces it at
	 * the start of every toFile call.
	 */
	private static Hashtable styleTable=null;
	/**
	 * Writes one cell per stored value for each sheet and row of the model, then saves the
	 * workbook as root path + f_title + '.xls' and returns that path. Any existing file with that
	 * name is deleted first. A null model returns '' and nothing is written.
	 */
	public static synchronized String toFile(ExcelFile excelFile, String f_title)throws Exception{
		String f_outFile = "";

		HSSFCellStyle hssfstyle = null;
		// One text style serves every string cell: a workbook holds at most 4000 styles.
		HSSFCellStyle textStyle = null;

		String f_fileName =  null;
		ExcelSheet f_sheet = null;
		if (excelFile == null)
			return "";

		HSSFWorkbook f_wb = new HSSFWorkbook();

		initStyle(excelFile,f_wb);

		int sheetIndex = 0;
		while (excelFile.next()) {
			f_fileName = excelFile.getSheetname();
			f_sheet = excelFile.getSheet();

			if (f_sheet == null)
				continue;

			HSSFSheet f_wssheet = f_wb.createSheet();
			// sheetIndex counts only sheets actually created, so skipped null sheets leave no gap
			// in POI's sheet indexes.
			f_wb.setSheetName(sheetIndex, Util.fromScreen2(f_fileName,7), HSSFWorkbook.ENCODING_UTF_16);

			sheetIndex++;

			for (int i = 0; i < f_sheet.size(); i++) {
				HSSFRow sheetRow = null;
				HSSFCell sheetCell = null;
				ExcelRow f_row = f_sheet.getExcelRow(i);
				if (f_row != null) {
					short hight = f_row.getHight();
					sheetRow = f_wssheet.createRow((short) i);
					// A stored height of 255 keeps POI's default row height.
					if(hight != 255)
						sheetRow.setHeightInPoints(hight);
					int cellindex = 0;

					boolean chStyle = false, span = false;

					// Per-cell styles and spans are used only when the row holds exactly one entry
					// per value; otherwise they are all ignored.
					if (f_row.stylesize() == f_row.size())
						chStyle = true;
					if (f_row.spansize() == f_row.size())
						span = true;

					for (int j = 0; j < f_row.size(); j++) {
						sheetCell = sheetRow.createCell((short) cellindex);
						String f_cellValue = Util.null2String(f_row.getValue(j));
						// Each stored value starts with a two-character type tag (s_, i_, f_, d_,
						// o_, n_) followed by the content, so values must be at least two
						// characters long; an unknown tag leaves the cell empty.
						String f_type = f_cellValue.substring(0, 2);
						f_cellValue = f_cellValue.substring(2);

						if (f_type.indexOf("s_") == 0) {
							if (textStyle == null) {
								textStyle = f_wb.createCellStyle();
								HSSFDataFormat dataFormat = f_wb.createDataFormat();
								textStyle.setDataFormat(dataFormat.getFormat("@"));
							}

							sheetCell.setCellStyle(textStyle);
							sheetCell.setEncoding(HSSFWorkbook.ENCODING_UTF_16);
							sheetCell.setCellType(HSSFCell.CELL_TYPE_STRING);
							sheetCell.setCellValue(Util.fromScreen4(f_cellValue, 7));
						} else if (f_type.indexOf("i_") == 0) {
							int tempint = Util.getIntValue(f_cellValue);
							// Numeric cells whose value is zero are left blank instead of showing
							// 0.
							if (tempint != 0)
								sheetCell.setCellValue(tempint);
						} else if (f_type.indexOf("f_") == 0) {
							float tempfloat = Util.getFloatValue(f_cellValue);
							if (tempfloat != 0)
								sheetCell.setCellValue(tempfloat);
						} else if (f_type.indexOf("d_") == 0) {
							double tempdouble = Util.getDoubleValue(f_cellValue);
							if (tempdouble != 0.0)
								sheetCell.setCellValue(tempdouble);
						} else if (f_type.indexOf("o_") == 0) {
							sheetCell.setCellFormula(f_cellValue);
						} else if (f_type.indexOf("n_") == 0) {
							sheetCell.setEncoding(HSSFWorkbook.ENCODING_UTF_16);
							sheetCell.setCellValue(Util.fromScreen4(f_cellValue, 7));
						}

						// A named style here replaces the text style set above. hssfstyle keeps
						// the last style looked up, and the span filler cells below reuse it.
						if (chStyle) {
							String stylekey = Util.null2String(f_row.getStyle(j));
							if (!stylekey.equals("")) {
								hssfstyle = getStyle(stylekey);
								if (hssfstyle != null)
									sheetCell.setCellStyle(hssfstyle);
							}
						}

						if (span) {
							int spansize = f_row.getSpan(j);
							// A span of n adds n-1 empty filler cells and merges them with the
							// value cell. For example, cellindex 0 with span 5 fills columns 1 to
							// 4 and merges columns 0 to 4, and the next value starts at column 5.
							if (spansize > 1) {
								for (int m = 0; m < spansize - 1; m++) {
									cellindex++ ;
									sheetCell = sheetRow.createCell((short) cellindex);
									sheetCell.setCellValue("");
									if (chStyle && hssfstyle != null)
										sheetCell.setCellStyle(hssfstyle);
								}
								Region region = new Region(i, (short) (cellindex + 1 - spansize), i, (short) (cellindex));
								f_wssheet.addMergedRegion(region);
							}
						}
						cellindex++ ;
					}
				}
			}

			for (int j = 0; j < f_sheet.columnsize(); j++) {
				f_wssheet.setColumnWidth((short) j, f_sheet.getColumnwidth(j));
			}
		}

		f_fileName = excelFile.getFilename();

		f_outFile = GCONSTUClient.getRootPath() + f_title + ".xls" ;

		File fileee = new File(f_outFile) ;
		
		if (fileee.exists()) {
			fileee.delete() ;
		}
		
		OutputStream f_out = new FileOutputStream(fileee);
		try {
			f_wb.write(f_out);
		} finally {
			f_out.close();
		}
		return f_outFile;
	}
	/**
	 * Creates one cell style and one font for each named ExcelStyle and stores the style in
	 * styleTable under that name; a null style value is skipped, so getStyle returns null for that
	 * name.
	 */
	private static void initStyle(ExcelFile excelFile, HSSFWorkbook f_wb) {
		styleTable = new Hashtable();
		String key = null;
		ExcelStyle value = null;
		HSSFCellStyle style = null;
		HSSFFont font = null;
		while (excelFile.nextStyle()) {
			key = excelFile.getStyleName();
			value = excelFile.getStyleValue();
			if (value != null) {
				style = f_wb.createCellStyle();
				font = f_wb.createFont();
				// A ground colour of 9 leaves the cell unfilled, an alignment of 10 keeps the
				// default alignment, and a data format of 0 keeps the default format.
				if (value.getGroundcolor() != 9) {
					style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
					style.setFillForegroundColor(value.getGroundcolor());
				}
				style.setRotation(value.getScale());
				if (value.getAlign() != 10)
					style.setAlignment(value.getAlign());
				if (value.getDataformart() != 0)
					style.setDataFormat(value.getDataformart());
				style.setVerticalAlignment(value.getValign());
				font.setColor (value.getFontcolor());
				font.setBoldweight(value.getFontbold());
				font.setFontHeightInPoints(value.getFontheight());
				style.setFont(font);
				styleTable.put(key, style);
			}
		}
	}
	/**
	 * Returns null for a name initStyle did not register; toFile then leaves the cell's existing
	 * style.
	 */
	private static HSSFCellStyle getStyle(String key) {
		return (HSSFCellStyle) styleTable.get(key);
	}
}
