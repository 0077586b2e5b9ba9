/*
 * Describes one spreadsheet row as three parallel lists: cell value, style name and column span,
 * all sharing the same position index. Each value is stored as a string with a two-character type
 * tag: n_ for addValue(String), s_ for string, i_ for int, f_ for float, d_ for double and o_ for
 * formula. A writer must read that tag to choose the cell type, and strip it to get the content.
 * The shorter overloads default the style to "" and the span to 1.
 */
package weaver.upgradetool.wscheck;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 创建生成excel单元行对象结构
 * 
 */
public class ExcelRow implements Serializable
{
    private static final long serialVersionUID = 7985091513354089670L;

    private short rowhight = (short) 255;// common hight is 255
    private ArrayList rowvalues = new ArrayList();
    private ArrayList rowstyles = new ArrayList();
    private ArrayList rowspans = new ArrayList();

    public ExcelRow()
    {

    }

    public int size()
    {
        return rowvalues.size();
    }

    public int stylesize()
    {
        return rowstyles.size();
    }

    public int spansize()
    {
        return rowspans.size();
    }

    public void addValue(String rowvalue)
    {
        addValue(rowvalue, "", 1);
    }

    public void addStringValue(String rowvalue)
    {
        addStringValue(rowvalue, "", 1);
    }

    public void addValue(int rowvalue)
    {
        addValue(rowvalue, "", 1);
    }

    public void addValue(float rowvalue)
    {
        addValue(rowvalue, "", 1);
    }

    public void addValue(double rowvalue)
    {
        addValue(rowvalue, "", 1);
    }

    public void addFormula(String rowvalue)
    {
        addFormula(rowvalue, "", 1);
    }

    public void addValue(String rowvalue, String rowstyle)
    {
        addValue(rowvalue, rowstyle, 1);
    }

    public void addStringValue(String rowvalue, String rowstyle)
    {
        addStringValue(rowvalue, rowstyle, 1);
    }

    public void addValue(int rowvalue, String rowstyle)
    {
        addValue(rowvalue, rowstyle, 1);
    }

    public void addValue(float rowvalue, String rowstyle)
    {
        addValue(rowvalue, rowstyle, 1);
    }

    public void addValue(double rowvalue, String rowstyle)
    {
        addValue(rowvalue, rowstyle, 1);
    }

    public void addFormula(String rowvalue, String rowstyle)
    {
        addFormula(rowvalue, rowstyle, 1);
    }

    public void addValue(String rowvalue, String rowstyle, int span)
    {
        // Example: addValue("12") stores n_12 with span "1".
        rowvalues.add("n_" + rowvalue);
        rowstyles.add(Util.null2String(rowstyle));
        rowspans.add("" + span);
    }

    public void addStringValue(String rowvalue, String rowstyle, int span)
    {
        // Spans below 1 become 1. For example, addStringValue("x", "bold", 0) stores s_x, bold and
        // "1".
        if (span < 1)
            span = 1;
        rowvalues.add("s_" + rowvalue);
        rowstyles.add(Util.null2String(rowstyle));
        rowspans.add("" + span);
    }

    public void addValue(int rowvalue, String rowstyle, int span)
    {
        if (span < 1)
            span = 1;
        rowvalues.add("i_" + rowvalue);
        rowstyles.add(Util.null2String(rowstyle));
        rowspans.add("" + span);
    }

    public void addValue(float rowvalue, String rowstyle, int span)
    {
        if (span < 1)
            span = 1;
        rowvalues.add("f_" + rowvalue);
        rowstyles.add(Util.null2String(rowstyle));
        rowspans.add("" + span);
    }

    public void addValue(double rowvalue, String rowstyle, int span)
    {
        if (span < 1)
            span = 1;
        rowvalues.add("d_" + rowvalue);
        rowstyles.add(Util.null2String(rowstyle));
        rowspans.add("" + span);
    }

    public void addFormula(String rowvalue, String rowstyle, int span)
    {
        if (span < 1)
            span = 1;
        rowvalues.add("o_" + rowvalue);
        rowstyles.add(Util.null2String(rowstyle));
        rowspans.add("" + span);
    }

    public void removeValue(int index)
    {
        // All three lists drop the same index, which keeps values, styles and spans aligned.
        rowvalues.remove(index);
        rowstyles.remove(index);
        rowspans.remove(index);
    }

    /**
     * 设置单元行的高度
     * 
     * @param hight 高度
     */
    public void setHight(int hight)
    {
        // The cast keeps the low 16 bits, so 40000 wraps to -25536.
        rowhight = (short) hight;
    }

    public short getHight()
    {
        return rowhight;
    }

    public String getValue(int index)
    {
        // The returned value still carries its two-character type tag, such as i_5.
        return (String) rowvalues.get(index);
    }

    public String getStyle(int index)
    {
        return (String) rowstyles.get(index);
    }

    public int getSpan(int index)
    {
        // Spans are stored as strings and parsed back through Util.getIntValue, with 1 as its
        // second argument.
        return Util.getIntValue((String) rowspans.get(index), 1);
    }
}
