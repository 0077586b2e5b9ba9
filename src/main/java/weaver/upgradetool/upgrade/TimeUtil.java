/*
 * Formats the current date, or a given one, as yyyy-MM-dd, HH:mm:ss or both together, and parses
 * such text back. The JVM's default time zone is used.
 */
package weaver.upgradetool.upgrade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期、时间字符串
 */
public class TimeUtil {

	//yyyy-MM-dd
	public static String getCurrentDateString(){
		return getDateString(new Date());
	}

	//HH:mm:ss
	public static String getOnlyCurrentTimeString(){
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	//yyyy-MM-dd HH:mm:ss
	public static String getCurrentTimeString(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getDateString(Date date){
		// A new SimpleDateFormat is made on every call, because SimpleDateFormat keeps mutable
		// state and these static methods may run on several threads.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static Date getString2Date(String date,String pattern) throws ParseException{
		// Text that does not fit the pattern throws ParseException. Parsing is lenient by default,
		// so a day past the end of a month rolls over into the next month.
		return new SimpleDateFormat(pattern).parse(date);
	}
}
