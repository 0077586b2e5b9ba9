/*
 * Holds an in-memory workbook description: parallel lists of sheet names and sheets, and of style
 * names and styles, plus an output file name. next() and nextStyle() advance one shared cursor,
 * and getSheetname/getSheet or getStyleName/getStyleValue read the entry at that cursor. Reaching
 * the end resets the cursor to -1, so a finished loop can start again. Because the cursor is
 * shared, a sheet loop and a style loop must not be interleaved. init clears everything for reuse.
 */
package weaver.upgradetool.wscheck;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 创建生成excel的对象结构
 */
public class ExcelFile implements Serializable
{

    private static final long serialVersionUID = 5307215118318074613L;

    private String filename = "report.xls";

    private ArrayList stylenames = new ArrayList();
    private ArrayList stylevalues = new ArrayList();

    private ArrayList sheetnames = new ArrayList();
    private ArrayList sheetvalues = new ArrayList();

    /**
     * Shared cursor for next() and nextStyle(). Its value -1 means that no entry is selected yet,
     * so the getters must not be called before the first true result.
     */
    int index = -1;
    int count = 0;
    int stylecount = 0;

    public ExcelFile()
    {

    }

    /**
     * 设置excel文件名称
     * 
     * @param file_name
     *            excel文件名称
     */
    public void setFilename(String file_name)
    {
        filename = file_name + ".xls";
    }

    /**
     * Returns the name URL-encoded for use in a download header. For example, my report.xls
     * becomes my+report.xls.
     */
    public String getFilename()
    {
        try
        {
            filename.getBytes("UTF-8");
            return URLEncoder.encode(filename, "UTF-8");
        } catch (Exception e)
        {
            return filename;
        }
    }

    /**
     * 添加excel中的工作簿对象
     * 
     * @param excel_sheet_name
     * @return ExcelSheet
     */
    public ExcelSheet newExcelSheet(String excel_sheet_name)
    {
        ExcelSheet sni = new ExcelSheet();
        sheetnames.add(excel_sheet_name);
        sheetvalues.add(sni);
        count++;
        return sni;
    }

    public void addSheet(String excel_sheet_name, ExcelSheet nsi)
    {
        sheetnames.add(excel_sheet_name);
        sheetvalues.add(nsi);
        count++;
    }

    /**
     * 添加excel中的样式
     * 
     * @param style_name
     *            ,样式名称不能重复
     * @return ExcelStyle
     */
    public ExcelStyle newExcelStyle(String style_name)
    {
        ExcelStyle estyle = new ExcelStyle();
        stylenames.add(style_name);
        stylevalues.add(estyle);
        stylecount++;
        return estyle;
    }

    public void addStyle(String style_name, ExcelStyle estyle)
    {
        stylenames.add(style_name);
        stylevalues.add(estyle);
        stylecount++;
    }

    /**
     * Names are not checked for duplicates when added. indexOf returns the first match, so a later
     * style with the same name is never found here.
     */
    public ExcelStyle getStyle(String style_name)
    {
        int i = stylenames.indexOf(style_name);
        if (i != -1)
        {
            return (ExcelStyle) stylevalues.get(i);
        }
        return null;
    }

    public boolean next()
    {
        // Example: with 2 sheets, index moves -1 to 0 to 1 on two true calls. The third call
        // returns false and resets index to -1.
        if ((index + 1) < count)
        {
            index++;
            return true;
        } else
        {
            index = -1;
            return false;
        }
    }

    public boolean nextStyle()
    {
        // Uses the same index as next(), bounded by stylecount instead of count.
        if ((index + 1) < stylecount)
        {
            index++;
            return true;
        } else
        {
            index = -1;
            return false;
        }
    }

    public String getSheetname()
    {
        return (String) sheetnames.get(index);
    }

    public ExcelSheet getSheet()
    {
        return (ExcelSheet) sheetvalues.get(index);
    }

    public String getStyleName()
    {
        return (String) stylenames.get(index);
    }

    public ExcelStyle getStyleValue()
    {
        return (ExcelStyle) stylevalues.get(index);
    }

    public void init()
    {
        stylenames.clear();
        stylevalues.clear();
        sheetnames.clear();
        sheetvalues.clear();
        index = -1;
        count = 0;
        stylecount = 0;
    }

}
