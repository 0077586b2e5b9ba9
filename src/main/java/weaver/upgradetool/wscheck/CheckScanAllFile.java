/*
 * Walks a directory tree and fingerprints selected files by MD5. Only .jsp, .class, .js, .java,
 * .css and .jar files are kept, and paths matching the exclusion patterns, backup-looking names
 * and pruned folders are dropped. getFileMap stores path to hash pairs in md5map. getMD5File and
 * getMD5FileWithCid instead delete the old key file, run setFileMap, and append one encrypted
 * record per file under data/tempkey or data/tempcustomerkey below the root path. The customerid
 * field must be set before the walk because writeFile reads it on every record to pick the file
 * name.
 */
package weaver.upgradetool.wscheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weaver.upgradetool.upgrade.GCONSTUClient;
import weaver.upgradetool.upgrade.TimeUtil;

public class CheckScanAllFile
{

    private static final Log log = LogFactory.getLog(CheckScanAllFile.class);

    /**
     * Filled only by getFileMap, keyed by the slash-separated path relative to the base path.
     * setFileMap never touches it.
     */
    Map md5map = new HashMap();// result

    public static final String jsptype = ".jsp";

    public static final String javatype = ".java";

    public static final String classtype = ".class";

    public static final String jstype = ".js";

    public static final String csstype = ".css";

    public static final String jartype = ".jar";

    /**
     * When true, setFileMap adds the file's last-modified date as a third ==-separated field in
     * each record.
     */
    private boolean iscontentdate = false;

    /**
     * Set by getMD5FileWithCid and read by writeFile to choose ecology_<customerid>.key. It stays
     * set for later calls on the same instance.
     */
    private String customerid = "";

    public boolean isIscontentdate()
    {
        return iscontentdate;
    }

    public void setIscontentdate(boolean iscontentdate)
    {
        this.iscontentdate = iscontentdate;
    }

    public CheckScanAllFile()
    {
        // Replaces the empty list from the field initializer, so excludeFile.txt is read once per
        // instance and later edits need a new instance.
        excludeArr = excludeFile();

    }

    /**
     * 扫描文件
     * 
     * @param dirPath
     * @param basePath
     * @return 生成的key文件路径
     */
    public String getMD5File(String dirPath, String basePath)
    {
        String resultPath = GCONSTUClient.getRootPath();
        String targetPath = "data" + File.separatorChar + "tempkey" + File.separatorChar + "ecology.key";
        File file = new File(resultPath + targetPath);
        // writeFile only appends, so without this delete, records from an earlier run would stay
        // in the file.
        if (file.exists())
            file.delete();

        File dir = new File(dirPath);
        // type is null here, so writeFile targets the tempkey folder.
        setFileMap(dir, basePath, null);

        return resultPath + targetPath;
    }

    public String getMD5FileWithCid(String dirPath, String basePath, String customerid, String type)
    {
        // Stored before the walk so that writeFile builds the same file name that is deleted and
        // returned here.
        this.customerid = customerid;
        String resultPath = GCONSTUClient.getRootPath();
        String tempkey = "tempkey";
        // Only the exact string generatekey2 selects tempcustomerkey. writeFile applies the same
        // test, so the deleted, written and returned paths match.
        if (type != null && type.equals("generatekey2"))
            tempkey = "tempcustomerkey";
        String targetPath = "data" + File.separatorChar + tempkey + File.separatorChar + "ecology" + "_" + customerid
                + ".key";
        File file = new File(resultPath + targetPath);
        if (file.exists())
            file.delete();

        File dir = new File(dirPath);
        setFileMap(dir, basePath, type);

        return resultPath + targetPath;
    }

    /**
     * Substring patterns: a candidate file whose relative key contains any of them at any position
     * is skipped.
     */
    ArrayList<String> excludeArr = new ArrayList<String>();

    /**
     * Returns the built-in patterns followed by each trimmed, non-blank line of
     * keygenerator/excludeFile.txt under the root path. If reading fails partway, the error is
     * printed and the lines read so far are kept.
     */
    private ArrayList<String> excludeFile()
    {
        ArrayList<String> finallist = new ArrayList<String>();
        finallist.add("/login/continueExcute.jsp");
        finallist.add("/login/exportFile.jsp");
        finallist.add("/login/Upgrade.jsp");
        finallist.add("/login/upgradeCheck.jsp");
        finallist.add("/login/UpgradeMessage.jsp");
        finallist.add("/weaver/system/DirFilter");
        finallist.add("/weaver/system/GetPackageWork");
        finallist.add("/weaver/system/SystemUpgrade");
        finallist.add("/weaver/system/SysUpgradeCominfo");
        finallist.add("/com/weaver/action");
        finallist.add("/com/weaver/database");
        finallist.add("/com/weaver/entity");
        finallist.add("/com/weaver/file");
        finallist.add("/com/weaver/filter");
        finallist.add("/com/weaver/form");
        finallist.add("/com/weaver/function");
        finallist.add("/com/weaver/general");
        finallist.add("/com/weaver/update");
        finallist.add("/com/weaver/upgrade");
        finallist.add("/jsp/");
        finallist.add("/js/updateclient/");

        File rulefile = new File(GCONSTUClient.getRootPath() + "keygenerator" + File.separatorChar
                + "excludeFile.txt");
        if (rulefile.exists())
        {
            try
            {
                FileReader fr = new FileReader(rulefile);
                BufferedReader buff = new BufferedReader(fr);
                String temp = null;
                while ((temp = buff.readLine()) != null)
                {
                    temp = temp.trim();
                    if (!"".equals(temp))
                    {
                        finallist.add(temp);
                    }
                }
                buff.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return finallist;
    }

    /**
     * Applies the same walk and filters as setFileMap but puts each hash into md5map. path must be
     * a prefix of dir's path, because keys are cut from file paths by its length.
     */
    public void getFileMap(File dir, String path)
    {
        File[] nodes = dir.listFiles();
        int i = 0;
        for (; nodes != null && i < nodes.length; i++)
        {
            File f = nodes[i];
            String fpath = f.getPath();
            String mapKey = fpath.substring(path.length());
            // Example: with path D:\ecology and file D:\ecology\login\a.jsp, the remainder
            // \login\a.jsp already starts with the separator. With path D:\ecology\, it is
            // login\a.jsp, so a separator is prepended. Either way the key ends as /login/a.jsp.
            if (mapKey.indexOf(File.separatorChar + "") == -1
                    || mapKey.indexOf(File.separatorChar + "") > 0)
            {
                mapKey = File.separatorChar + mapKey;
            }
            mapKey = mapKey.replaceAll("\\\\", "/");
            if (f.isFile())
            {
                int istrue = 0;
                // 文件处理
                if (fpath.endsWith(jsptype) || fpath.endsWith(classtype) || fpath.endsWith(jstype)
                        || fpath.endsWith(javatype) || fpath.endsWith(csstype) || fpath.endsWith(jartype))
                {
                    int tempCount = 0;
                    for (String temp : excludeArr)
                    {
                        // indexOf matches anywhere, so the pattern /jsp/ drops /jsp/x.jsp and also
                        // /a/jsp/x.jsp.
                        tempCount = mapKey.indexOf(temp);
                        if (tempCount >= 0)
                        {
                            istrue = 1;
                            break;
                        }
                    }
                    if (istrue == 1)
                    {
                        continue;
                    }
                    // The key is cut at its last dot with the directory part included. For
                    // example, /x/abc_bak.jsp becomes /x/abc_bak and is skipped. Lowercasing also
                    // catches BAK.
                    String filename = mapKey.substring(0, mapKey.lastIndexOf(".")).toLowerCase();
                    if (filename.endsWith("bak") || filename.contains("副本") || filename.contains("复制")
                            || filename.contains("复件") || filename.contains("备份"))
                    {
                        continue;
                    }
                    String mapValue = getMD5(f);// md5
                    md5map.put(mapKey, mapValue);
                }
            }
            if (f.isDirectory())
            {
                // /WEB-INF itself is entered because removing /WEB-INF leaves an empty string. Its
                // subfolders are pruned unless the key contains /lib, so /WEB-INF/classes is
                // skipped and /WEB-INF/lib is walked. The top-level /jsp folder is entered, but
                // its subfolders match /jsp/ and are pruned, and its files fall to the /jsp/
                // exclusion pattern.
                if ((mapKey.indexOf("/WEB-INF") == 0 && !mapKey.replace("/WEB-INF", "").equals("")
                        && !mapKey.replace("/WEB-INF", "").equals("/") && mapKey.indexOf("/lib") < 0)
                        || mapKey.indexOf("/wscheck") > 0 || mapKey.indexOf("/keygenerator") == 0
                        || mapKey.indexOf("/updatetemp") == 0 || mapKey.indexOf("/src") == 0
                        || mapKey.indexOf("/data") == 0 || mapKey.indexOf("/sqlupgrade") == 0
                        || mapKey.indexOf("/jsp/") == 0 || mapKey.indexOf("_ubak") > 0
                        || mapKey.toLowerCase().endsWith("bak") || mapKey.contains("副本") || mapKey.contains("复件") || mapKey.contains("备份") || mapKey.contains("复制"))
                    continue;
                getFileMap(f, path);

            }
        }
    }

    /**
     * The only output is the key file: each accepted file becomes one encrypted record, appended
     * through writeFile in listFiles order. type is passed down unchanged so every record reaches
     * the same folder.
     */
    private void setFileMap(File dir, String path, String type)
    {
        File[] nodes = dir.listFiles();
        int i = 0;
        for (; nodes != null && i < nodes.length; i++)
        {
            File f = nodes[i];
            String fpath = f.getPath();
            String mapKey = fpath.substring(path.length());

            if (mapKey.indexOf(File.separatorChar + "") == -1
                    || mapKey.indexOf(File.separatorChar + "") > 0)
            {
                mapKey = File.separatorChar + mapKey;
            }
            mapKey = mapKey.replaceAll("\\\\", "/");
            if (f.isFile())
            {
                int istrue = 0;
                // 文件处理
                if (fpath.endsWith(jsptype) || fpath.endsWith(classtype) || fpath.endsWith(jstype)
                        || fpath.endsWith(javatype) || fpath.endsWith(csstype) || fpath.endsWith(jartype))
                {
                    int tempCount = 0;

                    for (String temp : excludeArr)
                    {
                        tempCount = mapKey.indexOf(temp);
                        if (tempCount >= 0)
                        {
                            istrue = 1;
                            break;
                        }
                    }
                    if (istrue == 1)
                    {
                        continue;
                    }
                    String filename = mapKey.substring(0, mapKey.lastIndexOf(".")).toLowerCase();
                    if (filename.endsWith("bak") || filename.contains("副本") || filename.contains("复制")
                            || filename.contains("复件") || filename.contains("备份"))
                    {
                        continue;
                    }
                    String mapValue = getMD5(f);// md5

                    // get content date
                    String contentdate = TimeUtil.getDateString(new Date(f.lastModified()));

                    // Before encryption, a record is key==md5, or key==md5==date when
                    // iscontentdate is set.
                    if (!this.iscontentdate)
                    {
                        writeFile(SecurityHelper.encrypt("weaververify", mapKey + "==" + mapValue), type);
                    } else
                    {
                        writeFile(SecurityHelper.encrypt("weaververify", mapKey + "==" + mapValue + "==" + contentdate),
                                type);
                    }
                }
            }
            if (f.isDirectory())
            {
                // Same pruning rules as getFileMap, so both walks visit the same files.
                if ((mapKey.indexOf("/WEB-INF") == 0 && !mapKey.replace("/WEB-INF", "").equals("")
                        && !mapKey.replace("/WEB-INF", "").equals("/") && mapKey.indexOf("/lib") < 0)
                        || mapKey.indexOf("/wscheck") > 0 || mapKey.indexOf("/keygenerator") == 0
                        || mapKey.indexOf("/updatetemp") == 0 || mapKey.indexOf("/src") == 0
                        || mapKey.indexOf("/data") == 0 || mapKey.indexOf("/sqlupgrade") == 0
                        || mapKey.indexOf("/jsp/") == 0 || mapKey.indexOf("_ubak") > 0 || mapKey.contains("副本") || mapKey.contains("复件")
                        || mapKey.toLowerCase().endsWith("bak") || mapKey.contains("备份") || mapKey.contains("复制"))
                {
                    continue;
                }
                setFileMap(f, path, type);
            }
        }
    }

    /**
     * A file that cannot be hashed yields an empty string after the error is printed, so its
     * record is still written with an empty hash.
     */
    private String getMD5(File file)
    {
        String filemd5 = "";
        try
        {
            filemd5 = MD5Coder.fileMD5(file);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return filemd5;
    }

    private String getMD5(String key)
    {
        return MD5Coder.stringMD5(key);
    }

    /**
     * Rebuilds the target path on each call from type and customerid. CommonUtil.fileAppend
     * creates the folder when needed and separates records with newlines.
     */
    private void writeFile(String str, String type)
    {
        String resultPath = GCONSTUClient.getRootPath();
        String tempkey = "tempkey";
        if (type != null && type.equals("generatekey2"))
            tempkey = "tempcustomerkey";
        String targetPath = "data" + File.separatorChar + tempkey + File.separatorChar + "ecology.key";
        if (customerid != null && !"".equals(customerid))
            targetPath = "data" + File.separatorChar + tempkey + File.separatorChar + "ecology" + "_" + customerid
                    + ".key";
        CommonUtil.fileAppend(resultPath + targetPath, str);
    }

    public static void main(String[] args)
    {
        File file = new File("E:\\workspace\\ecology_hc\\ecology\\activex\\TestByReport.jsp");

        Date date = new Date(file.lastModified());

        if (TimeUtil.getCurrentDateString().compareTo(TimeUtil.getDateString(date)) > 0)
        {

        }

    }

    public Map getMd5map()
    {
        // Returns the field itself, so caller changes are visible to later getFileMap runs. It
        // stays empty unless getFileMap has run.
        return md5map;
    }

    public void setMd5map(Map md5map)
    {
        this.md5map = md5map;
    }

}
