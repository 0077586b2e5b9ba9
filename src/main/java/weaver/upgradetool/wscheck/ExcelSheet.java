/*
 * Holds one worksheet as an ordered list of ExcelRow objects plus a list of column widths.
 * newExcelRow appends an empty row and returns it for the caller to fill, and getExcelRow(i) reads
 * rows back by position.
 */
package weaver.upgradetool.wscheck;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>Title: Excel的一个工作页</p>
 */
public class ExcelSheet implements Serializable
{
	private static final long serialVersionUID = -1145060933173121689L;
	private ArrayList rowlists=new ArrayList();
	private ArrayList columnwidths=new ArrayList();
	
	public int size()
	{
		return this.rowlists.size();
	}
	public int columnsize()
	{
		return this.columnwidths.size();
	}	
	public ExcelRow getExcelRow(int i)
	{
		return (ExcelRow)this.rowlists.get(i);
	}
	public void addExcelRow(ExcelRow excelrow)
	{
	
	}
	
	public ExcelRow newExcelRow()
	{
		ExcelRow er=new ExcelRow();
		this.rowlists.add(er);
		return er;
	}
	
	public void addColumnwidth(int columnwidth)
	{
		// Widths are stored as decimal strings. getColumnwidth parses them with Util.getIntValue
		// and narrows the result to short.
		this.columnwidths.add(columnwidth+"");
	}
	public short getColumnwidth(int i)
	{
		return (short)Util.getIntValue((String)this.columnwidths.get(i));
	}
}
