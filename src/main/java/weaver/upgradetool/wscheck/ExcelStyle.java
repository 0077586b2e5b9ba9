/*
 * Describes the look of one cell: background and font colour, font weight and height, scale,
 * horizontal and vertical alignment, data format and border, each held as a short. The static
 * colour, weight and alignment numbers give callers named values to pass to the int setters, and
 * the Weaver* constants repeat some of them as a header and row scheme. A new instance starts with
 * font colour BLACK_Color and weight Normal_Font on a WHITE_Color background, left-aligned,
 * vertically centred and with no border.
 */
package weaver.upgradetool.wscheck;

import java.io.Serializable;

public class ExcelStyle implements Serializable
{

	private static final long serialVersionUID = 4142278713783391920L;
	//定义一些Excel当中的样式
	public static short AQUA_Color=49 ;
	/**
	 * The colour numbers are passed straight to setGroundcolor and setFontcolor, and the class
	 * does no range check on them; these statics are public and not final, so assigning one
	 * changes it for every later reader.
	 */
	public static short  BLACK_Color      =8;
	public static short  BLUE_Color      =12;
	public static short  BLUE_GREY_Color      =54;
	public static short  BRIGHT_GREEN_Color      =11;
	public static short  BROWN_Color      =60;
	public static short  DARK_BLUE_Color      =18;
	public static short  DARK_GREEN_Color      =58;
	public static short  DARK_RED_Color      =16;
	public static short  DARK_TEAL_Color      =56;
	public static short  DARK_YELLOW_Color      =19;
	public static short  GOLD_Color      =51;
	public static short  GREEN_Color      =17;
	public static short  GREY_25_PERCENT_Color      =22;
	public static short  GREY_40_PERCENT_Color      =55;
	public static short  GREY_50_PERCENT_Color      =23;
	public static short  GREY_80_PERCENT_Color      =63;
	public static short  INDIGO_Color      =62;
	public static short  LAVENDER_Color      =46;
	public static short  LIGHT_BLUE_Color      =48;
	public static short  LIGHT_GREEN_Color      =42;
	public static short  LIGHT_ORANGE_Color      =52;
	public static short  LIGHT_TURQUOISE_Color      =41;
	public static short  LIGHT_YELLOW_Color      =43;
	public static short  LIME_Color      =50;
	public static short  OLIVE_GREEN_Color      =59;
	public static short  ORANGE_Color      =53;
	public static short  PALE_BLUE_Color      =44;
	public static short  PINK_Color      =14;
	public static short  PLUM_Color      =61;
	public static short  RED_Color      =10;
	public static short  ROSE_Color      =45;
	public static short  SEA_GREEN_Color      =57;
	public static short  SKY_BLUE_Color      =40;
	public static short  TAN_Color      =47;
	public static short  TEAL_Color      =21;
	public static short  TURQUOISE_Color      =15;
	public static short  VIOLET_Color      =20;
	public static short  WHITE_Color      =9;
	public static short  YELLOW_Color      =13;
	
	//定义一些常量
	public static short Strong_Font=700;
	/**
	 * Normal_Font has the same value, 190, that fontbold starts with, so setFontbold(Strong_Font)
	 * and setFontbold(Normal_Font) switch between the strong weight and the default.
	 */
	public static short Normal_Font=190;
	/**
	 * Horizontal and vertical codes overlap in value: for example, 2 is ALIGN_CENTER but also
	 * VALIGN_BOTTOM, so pass each set only to its own setter.
	 */
	public static short ALIGN_CENTER=2;
	public static short ALIGN_CENTER_SELECTION=6;
	public static short ALIGN_FILL=4;
	public static short ALIGN_GENERAL=0;
	public static short ALIGN_JUSTIFY=5;
	public static short ALIGN_LEFT=1;
	public static short ALIGN_RIGHT=3;
	public static short VALIGN_BOTTOM=2;
	public static short VALIGN_CENTER=1;
	public static short VALIGN_JUSTIFY=3;
	public static short VALIGN_TOP=0;
	
	/**
	 * These repeat values defined above: header background 23 is GREY_50_PERCENT_Color, font 8 is
	 * BLACK_Color, bold 700 is Strong_Font, align 2 is ALIGN_CENTER and valign 1 is VALIGN_CENTER.
	 */
	public static short WeaverHeaderGroundcolor=23;
	public static short WeaverHeaderFontcolor=8;
	public static short WeaverHeaderFontbold=700;
	public static short WeaverHeaderAlign=2;
	public static short WeaverHeaderValign=1;
	/**
	 * The alternate header background 55 is GREY_40_PERCENT_Color, dark rows use
	 * GREY_25_PERCENT_Color (22) and light rows use WHITE_Color (9).
	 */
	public static short WeaverHeaderGroundcolor1=55;
	public static short WeaverDarkGroundcolor=22;
	public static short WeaverLightGroundcolor=9;
	/**
	 * Border codes for setCellBorder; the cellborder field starts at WeaverBorderNone.
	 */
	public static short WeaverBorderNone=0;
	public static short WeaverBorderThin=1;
	/**
	 * Like every setter here, this narrows the int to short, so values outside -32768..32767 wrap:
	 * for example, 40000 becomes -25536.
	 */
	public void setCellBorder(int cb)
	{
		cellborder=(short)cb;
	}
	public short getCellBorder()
	{
		return this.cellborder;
	}
	/**
	 * @param groundcolor The groundcolor to set.
	 */
	public void setGroundcolor(int groundcolor)
	{
		this.groundcolor = (short)groundcolor;
	}
	/**
	 * @param fontcolor The fontcolor to set.
	 */
	public void setFontcolor(int fontcolor)
	{
		this.fontcolor = (short)fontcolor;
	}
	/**
	 * @param fontbold The fontbold to set.
	 */
	public void setFontbold(int fontbold)
	{
		this.fontbold = (short)fontbold;
	}
	/**
	 * @param fontheight The fontheight to set.
	 */
	public void setFontheight(int fontheight)
	{
		this.fontheight = (short)fontheight;
	}
	/**
	 * @param scale The scale to set.
	 */
	public void setScale(int scale)
	{
		this.scale = (short)scale;
	}
	/**
	 * @param aling The aling to set.
	 */
	public void setAlign(int aling)
	{
		this.aling = (short)aling;
	}
	/**
	 * @param valing The valing to set.
	 */
	public void setValign(int valing)
	{
		this.valing = (short)valing;
	}
	/**
	 * @param dataformart The dataformart to set.
	 */
	public void setDataformart(int dataformart)
	{
		this.dataformart = (short)dataformart;
	}
	/**
	 * @return Returns the groundcolor.
	 */
	public short getGroundcolor()
	{
		return groundcolor;
	}
	/**
	 * @return Returns the fontcolor.
	 */
	public short getFontcolor()
	{
		return fontcolor;
	}
	/**
	 * @return Returns the fontbold.
	 */
	public short getFontbold()
	{
		return fontbold;
	}
	/**
	 * @return Returns the fontheight.
	 */
	public short getFontheight()
	{
		return fontheight;
	}
	/**
	 * @return Returns the scale.
	 */
	public short getScale()
	{
		return scale;
	}
	/**
	 * @return Returns the aling.
	 */
	public short getAlign()
	{
		return aling;
	}
	/**
	 * @return Returns the valing.
	 */
	public short getValign()
	{
		return valing;
	}
	/**
	 * @return Returns the dataformart.
	 */
	public short getDataformart()
	{
		return dataformart;
	}

	/**
	 * The defaults match named constants: 9 is WHITE_Color, 8 is BLACK_Color, 190 is Normal_Font,
	 * aling 1 is ALIGN_LEFT and valing 1 is VALIGN_CENTER.
	 */
	private short groundcolor=9; //背景颜色
	private short fontcolor=8; //字体颜色
	private short fontbold=190; //字体的加粗格式
	private short fontheight=9; //字体的大小
	private short scale=0; //缩放
	private short aling=1; //水平对齐的方式
	private short valing=1; //垂直对齐的方式
	private short dataformart=0; //数据的格式
	private short cellborder=0;

}
