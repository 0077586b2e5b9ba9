/*
 * Static file and text helpers used by the key and check tools. They cover null-to-empty
 * conversion, reading a text file into a list or a trimmed newline-joined string, and appending or
 * overwriting text with newline separators. Further helpers create folders, log errors under
 * data/keylog below the root path, and read a stream or classpath resource into bytes. Nothing is
 * shared between calls. Most I/O failures are printed and swallowed, so callers see empty or
 * partial results instead of exceptions.
 */
package weaver.upgradetool.wscheck;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

import weaver.upgradetool.upgrade.FileManage;
import weaver.upgradetool.upgrade.GCONSTUClient;
import weaver.upgradetool.upgrade.TimeUtil;

/**
 *  项目通用方法类 
 * 
 */
public class CommonUtil
{

    public static String getString(String str)
    {
        if (str == null)
            return "";
        return str;
    }

    /**
     * Returns null when the file cannot be opened, after printing the error. Both callers test for
     * that null.
     */
    private static BufferedReader getReader(File filename)

    {
        BufferedReader file = null;
        try
        {
            file = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return file;

    }

    /**
     * Lines are kept as read, untrimmed and including blank ones. A file that cannot be opened
     * gives an empty list.
     */
    public static ArrayList getLineList(File filename)
    {
        ArrayList output = new ArrayList();
        BufferedReader buff = getReader(filename);
        String line = null;
        if (buff == null)
            return output;
        try
        {
            while ((line = buff.readLine()) != null)
            {
                output.add(line);
            }
            buff.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Each line is trimmed and joined with \n, with no trailing newline. For example, lines " a "
     * and "b" give "a\nb". A file that cannot be opened gives "".
     */
    public static String getLines(File filename)
    {
        StringBuffer str = new StringBuffer();
        ArrayList temparr = new ArrayList();
        BufferedReader buff = getReader(filename);
        String line = null;
        if (buff == null)
            return "";
        try
        {
            while ((line = buff.readLine()) != null)
            {
                temparr.add(line);
            }
            for (int i = 0; i < temparr.size(); i++)
            {
                line = null2String((String) temparr.get(i)).trim();
                str.append(line);
                if (i < temparr.size() - 1)
                {
                    str.append("\n");
                }
            }

        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (null != buff)
            {
                try
                {
                    buff.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return str.toString();
    }

    public static String null2String(String str)
    {
        String rtn = (str == null) ? "" : str;
        return rtn;
    }

    public static void fileAppend(String filename, String str_info)
    {
        try
        {
            // With no separator in filename, lastIndexOf gives -1 and Math.max makes it 0, so the
            // folder is "" and createFolders does nothing.
            createFolders(filename.substring(0, Math.max(0, filename.lastIndexOf("" + File.separatorChar))));
            FileWriter fw = new FileWriter(filename, true);
            if (str_info.equals(""))
            {
                fw.write(str_info);
            } else
            {
                // The file is opened in append mode, which keeps its content, so this length
                // reflects earlier writes. Appending A to an empty file gives A, and then
                // appending B gives A\nB, so records never end with a trailing newline.
                if (new File(filename).length() == 0)
                {
                    fw.write(str_info);
                } else
                {
                    fw.write("\n" + str_info);
                }
            }

            fw.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void rewritefile(String filename, String str_info)
    {

        try
        {
            createFolders(filename.substring(0, Math.max(0, filename.lastIndexOf("" + File.separatorChar))));
            // Opening without append empties the file first, so the length test below normally
            // sees 0 and the text is written with no leading newline.
            FileWriter fw = new FileWriter(filename, false);
            if (str_info.equals(""))
            {
                fw.write(str_info);
            } else
            {
                if (new File(filename).length() == 0)
                {
                    fw.write(str_info);
                } else
                {
                    fw.write("\n" + str_info);
                }
            }

            fw.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 
     * 创建目录
     * */
    public static final boolean createFolders(String sFolder)
    {
        // true means only that a non-empty path was given. The result of mkdirs is not checked, so
        // true does not prove the folder exists.
        if (sFolder == null || "".equals(sFolder))
            return false;
        try
        {
            File dirFile = new File(sFolder);
            if (!dirFile.exists())
                dirFile.mkdirs();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return true;

    }

    public static final boolean createFolder(String sFolder)
    {
        // Unlike createFolders, mkdir creates only the last level, so the parent must already
        // exist. This method returns false only for these rejected inputs or an exception.
        if (sFolder == null || "".equals(sFolder) || ("" + File.separatorChar).equals(sFolder)
                || ":".equals(sFolder))
            return false;
        try
        {
            File dirFile = new File(sFolder);
            if (!dirFile.exists())
                dirFile.mkdir();

        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    public static void writeErrorLog(String path, String md5, String log_path)
    {
        try
        {
            String str_resource = GCONSTUClient.getRootPath();
            // The log_path argument is overwritten here, so entries always go to data/keylog under
            // the root path. The file is named from TimeUtil.getCurrentDateString() plus .log.
            log_path = str_resource + "data" + File.separatorChar + "keylog" + File.separatorChar;
            FileManage.createDir(log_path);
            String log_name = TimeUtil.getCurrentDateString() + ".log";
            log_name = log_path + log_name;

            // An empty path writes nothing. A null path throws NullPointerException, which the
            // outer catch prints.
            if (!path.equals(""))
            {
                PrintWriter out = new PrintWriter(new FileWriter(log_name, true));
                out.println("错误时间:");
                out.println("  " + TimeUtil.getCurrentTimeString());
                out.println("错误文件:");
                out.println("  " + path);
                out.println("错误原因:");
                out.println("  " + md5);
                out.close();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static byte[] readByteArrayClassByJar(String classFileName)
    {
        // getResourceAsStream resolves names without a leading slash relative to this class's
        // package. A missing resource gives a null stream, and the resulting NullPointerException
        // is not caught.
        return readByteArrayInputStream(CommonUtil.class.getResourceAsStream(classFileName));
    }

    /**
     * Copies the stream in 1024-byte chunks, wraps any IOException in RuntimeException, and always
     * closes the stream it was given.
     */
    public static byte[] readByteArrayInputStream(InputStream ins)
    {
        byte[] ret = null;
        byte[] buf = new byte[1024];
        int count = -1;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try
        {
            while ((count = ins.read(buf)) != -1)
            {
                bo.write(buf, 0, count);
            }
            ret = bo.toByteArray();
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        } finally
        {
            try
            {
                if (null != ins)
                {
                    ins.close();
                }
                if (null != bo)
                {
                    bo.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return ret;
    }

}
