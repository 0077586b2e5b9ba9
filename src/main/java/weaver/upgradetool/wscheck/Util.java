/*
 * Converts strings and numbers, passing every string through CommonUtil.null2String before use. A
 * number that cannot be parsed gives a fallback value rather than an exception.
 */
package weaver.upgradetool.wscheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * 字符串、数字转换
 */
public class Util
{

    public static String null2String(String str)
    {
        return CommonUtil.null2String(str);
    }

    public static int getIntValue(String str)
    {
        return getIntValue(str, -1);
    }

    public static int getIntValue(String str, int def)
    {
        try
        {
            // The text is trimmed first, so " 42 " gives 42. Blank or non-numeric text gives def,
            // which is -1 in the one-argument form.
            return Integer.parseInt(null2String(str).trim());
        } catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static float getFloatValue(String str)
    {
        try
        {
            // Blank or non-numeric text gives -1. parseFloat also accepts forms such as 1e3 and
            // NaN.
            return Float.parseFloat(null2String(str).trim());
        } catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public static double getDoubleValue(String str)
    {
        try
        {
            // Gives -1 in the same cases as getFloatValue, with double precision.
            return Double.parseDouble(null2String(str).trim());
        } catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * 按分隔符拆分，如 "hash==date" 按 "==" 得两项；分隔符后为空时最后一项为 ""
     */
    public static ArrayList TokenizerString(String str, String delim)
    {
        // Pattern.quote treats the delimiter as literal text, so == or | is not read as a regex.
        // For example, a==b==c gives three items.
        return new ArrayList(Arrays.asList(null2String(str).split(Pattern.quote(delim), -1)));
    }

    /**
     * 页面显示的文本(HTML 转义)还原为原文
     */
    public static String fromScreen2(String str, int language)
    {
        // &amp; is replaced last, so an escaped entity keeps one level of escaping: &amp;lt;
        // becomes the text &lt;, not <.
        return null2String(str).replace("<br>", "\n").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'").replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

    public static String fromScreen4(String str, int language)
    {
        return fromScreen2(str, language);
    }
}
