/*
 * Runs a staged patch upgrade for a web application. checkProcess unpacks a package and runs the
 * pre-checks, update copies files, processSql runs scripts, backup archives, and getInfo reports
 * progress to a client that polls for it. All stages share one lazily created instance, so its
 * fields carry state between separate requests, and resetParameter puts them back to their
 * starting values when a run begins or ends. The unzip, copy, SQL and backup work is done by an
 * UpdateOperation. This class sets the order of the stages, turns their results into status codes
 * and session messages, and finds the newest backup entry by modification time.
 */
package weaver.upgradetool.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.conn.RecordSet;
import weaver.upgradetool.wscheck.KeyGeneratorCompare;
import weaver.upgradetool.wscheck.ZipUtils;

public class EcologyUpgrade
{
    /**
     * Does the unzip, copy, SQL and backup work; update and getInfo read its counters and progress
     * strings back after each stage.
     */
    private UpdateOperation     updateOperation        = new UpdateOperation();
    org.apache.log4j.Logger loger                  = org.apache.log4j.Logger.getLogger(EcologyUpgrade.class);

    /**
     * Pre-check stage reported to the client: 9 when idle or stopped, and 0 to 3 as checkProcess
     * moves through its steps, with 3 meaning finished.
     */
    private int             checkProcess           = 9;
    /**
     * Outcome of the pre-check: canUpgrade, canUpgradeOrNot, canUpgradeOrNotEmobile,
     * canNotUpgradeCheck or cannotUpgrade, or empty until a check sets one.
     */
    private String          proMessage             = "";

    private String          skippackage            = "";
    private String          upgradeMessage         = "";
    private boolean         upgradeIsSuccess       = false;

    /**
     * Path of the newest entry in the system backup directory, refreshed once file-update progress
     * reaches 50 and sent out by getInfo.
     */
    private String          backuppath             = "";
    private int             backProcess            = 0;

    /**
     * Stage of the whole run as set by this class: 2 pre-check, 3 file update, 4 SQL scripts, 9
     * backup, and 0 after a reset.
     */
    private int             upgradeProcess         = 0;

    private EcologyUpgrade()
    {

    }

    /**
     * volatile makes sure a thread that sees a non-null reference also sees a fully built object,
     * which the double-checked test in getInstance relies on.
     */
    private static volatile EcologyUpgrade ecologyUpgrade = null;

    public static EcologyUpgrade getInstance()
    {
        // The unlocked test keeps later calls free of locking; the second test inside the lock
        // stops two first callers from each creating an instance.
        if (ecologyUpgrade == null)
        {
            synchronized (EcologyUpgrade.class)
            {
                if (ecologyUpgrade == null)
                {
                    ecologyUpgrade = new EcologyUpgrade();
                }
            }
        }
        return ecologyUpgrade;
    }

    /**
     * 一个新的升级就开始了。
     * 
     */
    public void resetParameter()
    {
        // These values match the field initializers, so after a reset getInfo reports the same
        // idle state as a fresh instance (checkProcess 9, upgradeProcess 0).
        checkProcess = 9;
        proMessage = "";

        skippackage = "";
        upgradeMessage = "";
        upgradeIsSuccess = false;

        backuppath = "";
        backProcess = 0;

        upgradeProcess = 0;

    }

    /**
     * 解压缩升级包
     * 
     * @param req
     * @param res
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public HashMap unZip(HttpServletRequest req, HttpServletResponse res) throws FileNotFoundException, IOException
    {
        int count = 1;

        HashMap resultmap = null;
        // A non-empty filename attribute selects a package from the package directory; without
        // one, the first entry of the upload directory is used instead.
        String fileName = (String) req.getAttribute("filename");

        if (fileName != null && !"".equals(fileName))
        {
            String packagePath = GCONSTUClient.getPackagePath();
            File paFile = new File(packagePath);
            if (paFile.exists())
            {
                // The attribute is read as an index into the directory listing, e.g. "1" with
                // entries [a.zip, b.zip] picks b.zip. File.listFiles gives no fixed order, so the
                // index follows whatever order the file system returns. An index past the end
                // keeps the attribute as the name, and a non-numeric value makes Integer.valueOf
                // throw NumberFormatException.
                File listFile[] = paFile.listFiles();
                if (listFile.length - 1 >= Integer.valueOf(fileName).intValue())
                    fileName = listFile[Integer.valueOf(fileName).intValue()].getName();
            }
            String srcFilePathName = GCONSTUClient.getPackagePath() + fileName;
            // The joined path must resolve, after canonicalization, to a location under the
            // package directory, so a name such as ../x is refused before any unzip happens.
            if (!isInsideFolder(packagePath, srcFilePathName))
            {
                throw new IOException("Invalid package file name: " + fileName);
            }
            resultmap = updateOperation.unzipUpdate(srcFilePathName, fileName);
        }
        else
        {
            File tempFile = null;
            File temp = new File(GCONSTUClient.getUploadSysFilePath());
            // With no uploaded file, unzipUpdate gets an empty path and the unchanged attribute
            // value; what it returns in that case is up to UpdateOperation.
            if (temp.exists() && temp.listFiles().length > 0)
            {
                tempFile = temp.listFiles()[0];
                fileName = tempFile.getName();
            }

            resultmap = updateOperation.unzipUpdate(tempFile == null ? "" : tempFile.getPath(), fileName);
        }

        return resultmap;
    }

    /**
     * 升级预检查
     * 
     * @param req
     * @param res
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public String checkProcess(HttpServletRequest req, HttpServletResponse res) throws FileNotFoundException, IOException
    {
        try
        {
            // Each check starts from a clean state, so status and messages from an earlier run
            // cannot show up in this one.
            resetParameter();

            // Each flag is "1" when the user chose to go on past an earlier warning. Continuing
            // from the code check goes straight to the sequence check. Continuing from the mobile
            // check skips both the new unzip and the Emobile test.
            String nextFromCodeCheck = (String) req.getAttribute("nextfromcodecheck");
            String nextFromMobileCheck = (String) req.getAttribute("nextfrommobilecheck");

            // Appended to every gap message. It tells the user to confirm whether the missing
            // packages can be ignored, and if not, to apply them in order.
            String info = "<br>请检查并确认上述遗漏包是否属于误报或可忽略，如果可以忽略，请点击下一步升级。如果遗漏包不可忽略，请依次重新升级补丁包。";
            HashMap map = null;
            if ("1".equals(nextFromCodeCheck))// 代码认证
            {
                // Unzip and code check were done in the earlier pass, so the step values are set
                // back to back and a polling client mostly sees 2 while checkpackage runs.
                upgradeProcess = 2;
                checkProcess = 0;
                /**
                 * 检查升级包可用性
                 */
                checkProcess = 1;
                /**
                 * 检查补丁包是否跳号
                 */
                checkProcess = 2;
                // pagestatus from checkpackage is one of four values. 0 means no gap. 1 means a
                // gap in the history, which the message calls the last five runs. 2 means a gap
                // between the current package and the highest number in the history. 3 means both.
                // Any other value leaves proMessage empty, as reset set it.
                map = updateOperation.checkpackage();
                String pagestatus = (String) map.get("pagestatus");
                // This local shadows the field of the same name, so the field keeps the empty
                // value from resetParameter.
                String skippackage = (String) map.get("skippackage");

                if ("0".equals(pagestatus))
                {
                    proMessage = "canUpgrade";

                }
                else if ("1".equals(pagestatus))
                {
                    req.getSession().setAttribute("message",
                            "历史升级记录(前5次升级记录)存在跳包的情况！请查看<a href='javascript:change2UpgradeHistory();'>升级日志--历史升级记录</a>。此次升级终止。</br>历史升级遗漏的补丁包编号：" + skippackage + info);
                    proMessage = "canUpgradeOrNot";

                }
                else if ("2".equals(pagestatus))
                {
                    req.getSession().setAttribute("message", "当前补丁包存在跳包的情况！此次升级终止。请检查当前补丁包编号和历史升级记录最大编号连续。" + info);
                    proMessage = "canUpgradeOrNot";

                }
                else if ("3".equals(pagestatus))
                {
                    req.getSession().setAttribute("message",
                            "历史升级记录(前5次升级记录)和当前补丁包存在跳包的情况！请查看<a href='javascript:change2UpgradeHistory();'>升级日志--历史升级记录</a>。此次升级终止。</br>历史升级遗漏的补丁包编号：" + skippackage + info);
                    proMessage = "canUpgradeOrNot";

                }

                // 3 marks the checks as finished. The result reaches the client through proMessage
                // and the session message, both read via getInfo, so the method itself returns
                // null.
                checkProcess = 3;
                return null;

            }
            else
            {
                checkProcess = 0;
                upgradeProcess = 2;
                // Stays "true" on the mobile-continue path, so the later checks run without a new
                // unzip.
                String iscanupdate = "true";

                HashMap resultmap = null;
                if (!"1".equals(nextFromMobileCheck))
                {
                    // If unZip throws, the catch at the end of this method reports cannotUpgrade.
                    resultmap = unZip(req, res);
                    checkProcess = 1;
                    iscanupdate = (String) resultmap.get("iscanupdate");
                }

                if ("true".equals(iscanupdate))
                {
                    /**
                     * 检查升级包可用性
                     */
                    checkProcess = 1;

                    /**
                     * EMobile认证
                     */
                    if (!"1".equals(nextFromMobileCheck))
                    {
                        // A non-null result names the modules (emobile, emessage) whose folders
                        // are in the unpacked package but whose target directory is not enabled or
                        // does not exist. Each word is looked for with indexOf, so one or both may
                        // be reported.
                        String emobileAndEmessageResult = checkEmobileAndEmessage();
                        if (emobileAndEmessageResult != null)
                        {
                            String infoEmobileOrEmessage = "";
                            if (emobileAndEmessageResult.indexOf("emobile") > -1)
                            {
                                infoEmobileOrEmessage = "未设置Emobile目录，无法自动升级Emobile，升级完成后，请手动升级Emobile";
                            }
                            if (emobileAndEmessageResult.indexOf("emessage") > -1)
                            {
                                if (!infoEmobileOrEmessage.equals(""))
                                {
                                    // When both modules are affected, the two notices are joined
                                    // with <br> into one session message.
                                    infoEmobileOrEmessage = infoEmobileOrEmessage + "<br>未设置Emessage目录，无法自动升级Emessage，升级完成后，请手动升级Emessage";
                                }
                                else
                                {
                                    infoEmobileOrEmessage = "未设置Emessage目录，无法自动升级Emessage，升级完成后，请手动升级Emessage";
                                }
                            }
                            if (!infoEmobileOrEmessage.equals(""))
                            {
                                req.getSession().setAttribute("message", infoEmobileOrEmessage);
                                proMessage = "canUpgradeOrNotEmobile";
                                // The run stops here. A later call with nextfrommobilecheck set to
                                // "1" skips the unzip and this test and goes on to the code check.
                                return null;
                            }
                        }
                    }

                    /**
                     * 代码认证
                     */
                    KeyGeneratorCompare cmp = new KeyGeneratorCompare();
                    // checkCode returns null when the package has no non-empty upgrade.key. The
                    // comparison is then skipped and the code check counts as passed.
                    Map fileMap = checkCode(cmp);

                    ArrayList checkFileList = null;
                    if (null != fileMap && fileMap.size() > 0)
                    {
                        // Any entry in the returned list counts as a failed file; the list is put
                        // in the session so the page can show it.
                        checkFileList = cmp.getCompareResult_Check(fileMap, GCONSTUClient.getRootPath());
                    }

                    if (checkFileList != null && checkFileList.size() > 0)
                    {
                        req.getSession().setAttribute("message", "代码认证失败");
                        loger.info("fileMap.size():" + checkFileList.size());
                        req.getSession().setAttribute("checkFileList", checkFileList);
                        proMessage = "canNotUpgradeCheck";
                        return null;
                    }

                    /**
                     * 检查补丁包是否跳号
                     */
                    checkProcess = 2;
                    // Same mapping of pagestatus to proMessage and session messages as in the
                    // code-check branch above.
                    map = updateOperation.checkpackage();
                    String pagestatus = (String) map.get("pagestatus");
                    String skippackage = (String) map.get("skippackage");

                    if ("0".equals(pagestatus))
                    {
                        proMessage = "canUpgrade";

                    }
                    else if ("1".equals(pagestatus))
                    {
                        req.getSession().setAttribute("message",
                                "历史升级记录(前5次升级记录)存在跳包的情况！请查看<a href='javascript:change2UpgradeHistory();'>升级日志--历史升级记录</a>。此次升级终止。</br>历史升级遗漏的补丁包编号：" + skippackage + info);
                        proMessage = "canUpgradeOrNot";

                    }
                    else if ("2".equals(pagestatus))
                    {
                        req.getSession().setAttribute("message", "当前补丁包存在跳包的情况！此次升级终止。请检查当前补丁包编号和历史升级记录最大编号连续。" + info);
                        proMessage = "canUpgradeOrNot";

                    }
                    else if ("3".equals(pagestatus))
                    {
                        req.getSession().setAttribute("message",
                                "历史升级记录(前5次升级记录)和当前补丁包存在跳包的情况！请查看<a href='javascript:change2UpgradeHistory();'>升级日志--历史升级记录</a>。此次升级终止。</br>历史升级遗漏的补丁包编号：" + skippackage + info);
                        proMessage = "canUpgradeOrNot";

                    }

                    checkProcess = 3;

                }
                else
                {
                    if (!"1".equals(nextFromMobileCheck))
                    {
                        // The package itself was rejected, so the stage goes back to 9 and the
                        // reason given by unzipUpdate becomes the session message.
                        checkProcess = 9;
                        if (resultmap != null)
                        {
                            String canupdatemessage = (String) resultmap.get("canupdatemessage");
                            req.getSession().setAttribute("message", canupdatemessage + "");
                        }
                        proMessage = "cannotUpgrade";
                    }
                }
            }

            return null;
        }
        catch (Exception e)
        {
            // Any exception in the steps above, including from unzip or checkpackage, ends the
            // check as cannotUpgrade with a general message.
            e.printStackTrace();
            checkProcess = 9;
            req.getSession().setAttribute("message", "升级包处理失败，请检查升级包是否正确!");
            proMessage = "cannotUpgrade";
        }
        return null;
    }

    /**
     * 更新文件
     * 
     * @param req
     * @param res
     * @return
     */
    public String update(HttpServletRequest req, HttpServletResponse res)
    {
        // Stage 3 is set before the copy starts, so a poll made during the copy already reports
        // the file-update stage.
        upgradeProcess = 3;

        updateOperation.update();
        // The message and success flag are read only after updateOperation.update returns.
        upgradeMessage = updateOperation.getUpdatemessage();
        upgradeIsSuccess = updateOperation.isIsupdatesuccess();

        String updateProgress = updateOperation.getUpdateProgress();
        // An empty progress string counts as 0, so parseInt gets a number.
        if ("".equals(updateProgress))
            updateProgress = "0";
        
        // At progress 50 or more, the newest entry in the backup directory is recorded as
        // backuppath.
        if(Integer.parseInt(updateProgress)>=50)
        {
            String sysFileBackPath = GCONSTUClient.getSysFileBackPath();
            File sysFileBackDir = new File(sysFileBackPath);
            if(sysFileBackDir.exists())
            {
                File[] subfile = sysFileBackDir.listFiles();
                Arrays.sort(subfile, new Comparator<File>()
                {
                    public int compare(File file1, File file2)
                    {
                        // The sign of the long difference is mapped to -1, 0 or 1 instead of being
                        // cast to int, so large gaps cannot overflow. For example, times 1000 and
                        // 3000 give -2000, so file1 sorts first.
                        long diff = file1.lastModified() - file2.lastModified();
                        if (diff > 0)
                        {
                            return 1;
                        }
                        else if (diff == 0)
                        {
                            return 0;
                        }
                        else
                        {
                            return -1;
                        }
                    }
                });

                if (subfile.length > 0)
                {
                    // After the ascending sort, the last element is the most recently modified
                    // entry.
                    backuppath = subfile[subfile.length - 1].getPath();
                }
            }
        }
        return null;
    }

    /**
     * 执行升级脚本
     * 
     * @param req
     * @param res
     */
    public void processSql(HttpServletRequest req, HttpServletResponse res)
    {
        upgradeProcess = 4;

        // continueFlag only adds a log line; processSql runs the same way in both cases.
        if ("1".equals(req.getAttribute("continueFlag")))
            loger.info("继续执行脚本。。。");
        updateOperation.processSql();
    }
    
    /**
     * 覆盖文件
     * 
     * @param req
     * @param res
     * @throws Exception
     */
    public String coverfiles(HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        // Delegates to coverErrorFile, and the method always returns null.
        updateOperation.coverErrorFile();
        return null;
    }

    
    public String backup(HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        // Stage 9 marks the backup; the backup branch of getInfo reports its progress.
        upgradeProcess = 9;

        String backupfilename = "";

        String sysFileBackPath = GCONSTUClient.getSysFileBackPath();
        File sysFileBackPathFile = new File(sysFileBackPath);
        if (sysFileBackPathFile.exists())
        {
            // Only names ending in .zip are considered, matched without regard to case by
            // ZipFileter.
            File[] subfile = sysFileBackPathFile.listFiles(new ZipFileter());
            Arrays.sort(subfile, new Comparator<File>()
            {
                public int compare(File file1, File file2)
                {
                    long diff = file1.lastModified() - file2.lastModified();
                    if (diff > 0)
                    {
                        return 1;
                    }
                    else if (diff == 0)
                    {
                        return 0;
                    }
                    else
                    {
                        return -1;
                    }
                }
            });
            // With no zip found, backupfilename stays empty and backupProcess gets the directory
            // path itself.
            if (subfile.length > 0)
            {
                backupfilename = subfile[subfile.length - 1].getName();
            }
        }

        updateOperation.backupProcess(sysFileBackPath + backupfilename);
        // The backup ends the run, so shared state is cleared for the next upgrade.
        resetParameter();

        return null;

    }

    /**
     * 删除压缩包和文件
     * 
     * @param req
     * @param res
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public String deleteZip(HttpServletRequest req, HttpServletResponse res) throws FileNotFoundException, IOException
    {
        OutputStream out = null;

        String content = "";
        String filename = req.getParameter("filename");
        String localfile = req.getParameter("localfile");
        String uploadzip = req.getParameter("uploadzip");

        // Both choices are stored in the session even when nothing is deleted.
        req.getSession(true).setAttribute("localfile", localfile);
        req.getSession(true).setAttribute("uploadzip", uploadzip);

        // Unless the package came from the local store (uploadzip is "local"), the upload
        // directory's content is removed. A failure only sets a session message and does not
        // throw.
        if (!"local".equals(uploadzip))
        {

            try
            {
                ZipUtils.deleteFile(GCONSTUClient.getUploadSysFilePath(), false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                req.getSession(true).setAttribute("message", "升级包上传失败，请重试!");
            }
            finally
            {
                try
                {
                    if (null != out)
                    {
                        out.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
        // Always returns the empty string.
        return content;
    }

    /**
     * 获取升级的状态.
     * 
     * @param action
     * @return
     */
    public HashMap<String, String> getInfo(String action)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        if ("check".equals(action))
        {
            // A snapshot of the pre-check for the polling client.
            map.put("checkProcess", checkProcess + "");
            map.put("proMessage", proMessage);

            OrderProperties oarderProperties = new OrderProperties();
            oarderProperties.load(GCONSTUClient.getPropFile() + "ecologyupgradesetting.properties");

            String candonext = oarderProperties.get("checklevel");
            // The empty test comes first, but "".equals(null) is false, so a null checklevel also
            // falls through to the default "0".
            if ("".equals(candonext) || candonext == null)
            {
                map.put("candonext", "0");
            }
            else
                map.put("candonext", candonext);
            // With checklevel 1, state is cleared right after being copied into the map, so the
            // next poll starts from idle. Otherwise the stage is held at 2 and state is cleared
            // only if no upload is left.
            if ("1".equals(map.get("candonext")))
            {
                resetParameter();
            }
            else
            {
                upgradeProcess = 2;
                checkUploadSysFile();
            }
        }
        else if ("upgradefile".equals(action))
        {
            // File-copy counters from UpdateOperation, plus the same backuppath refresh that
            // update does.
            long filecount = updateOperation.getFilecount();
            int filecurrent = updateOperation.getFilecurrent();
            int covererror = updateOperation.getCovererror();

            String progress = updateOperation.getUpdateProgress();
            if ("".equals(progress))
                progress = "0";
            if(Integer.parseInt(progress)>=50)
            {
                String sysFileBackPath = GCONSTUClient.getSysFileBackPath();
                File sysFileBackDir = new File(sysFileBackPath);
                if(sysFileBackDir.exists())
                {
                    File[] subfile = sysFileBackDir.listFiles();
                    Arrays.sort(subfile, new Comparator<File>()
                    {
                        public int compare(File file1, File file2)
                        {
                            long diff = file1.lastModified() - file2.lastModified();
                            if (diff > 0)
                            {
                                return 1;
                            }
                            else if (diff == 0)
                            {
                                return 0;
                            }
                            else
                            {
                                return -1;
                            }
                        }
                    });

                    if (subfile.length > 0)
                    {
                        backuppath = subfile[subfile.length - 1].getPath();
                    }
                }
            }

            map.put("progress", progress);
            map.put("backuppath", backuppath);
            map.put("filecount", "" + filecount);
            map.put("filecurrent", "" + filecurrent);
            map.put("covererror", "" + covererror);

            // Polling this branch moves the run to stage 3 even if update has not set it yet.
            upgradeProcess = 3;
        }
        else if ("processSql".equals(action))
        {
            upgradeProcess = 4;
        }
        else if ("upgradesuccess".equals(action))
        {
            loger.info("升级成功......");
            RecordSet rs = new RecordSet();
            // The newest upgrade record by id describes the package just installed.
            rs.execute("select * from ecologyuplist order by id desc");

            if (rs.next())
            {
                String versionno = rs.getString("versionno");
                map.put("packagename", rs.getString("versionno"));
                map.put("operationtime", rs.getString("operationtime"));

                // packagetype "1" gets the label for a general patch package; any other value,
                // including null, gets the non-general label.
                String backupProcess = rs.getString("packagetype");
                String backupProcessStr = "非通用补丁包";
                if ("1".equals(backupProcess))
                {
                    backupProcessStr = "通用补丁包";
                }
                map.put("packagetype", backupProcessStr);

                String sysFileBackPath = GCONSTUClient.getSysFileBackPath();
                File sysFileBackDir = new File(sysFileBackPath);
                if (sysFileBackDir.exists())
                {
                    File[] subfile = sysFileBackDir.listFiles();

                    Arrays.sort(subfile, new Comparator<File>()
                    {
                        public int compare(File file1, File file2)
                        {
                            long diff = file1.lastModified() - file2.lastModified();
                            if (diff > 0)
                            {
                                return 1;
                            }
                            else if (diff == 0)
                            {
                                return 0;
                            }
                            else
                            {
                                return -1;
                            }
                        }
                    });

                    if (subfile.length > 0)
                    {
                        backuppath = subfile[subfile.length - 1].getPath();
                    }
                }

                map.put("backuppath", backuppath);

                String version = "";

                if (!"1".equals(backupProcess))
                {

                    // The version is the text between the first "-" and the first ".". For
                    // "abc-1203.zip" that is "1203". Without a "-" after position 0, or a "." after
                    // it, no notes are added.
                    int k = versionno.indexOf("-");
                    if (k > 0 && versionno.indexOf(".") > k)
                    {
                        version = versionno.substring(k + 1, versionno.indexOf("."));

                        map.put("content",
                                getFileContent(GCONSTUClient.getRootPath() + "packagedescription" + File.separatorChar + version + File.separatorChar
                                        + "content" + File.separatorChar + "readme.txt", "UTF-8"));
                        map.put("configcontent",
                                getFileContent(GCONSTUClient.getRootPath() + "packagedescription" + File.separatorChar + version + File.separatorChar
                                        + "configuration" + File.separatorChar + "readme.txt", "UTF-8"));

                    }

                }
                else
                {
                    // For type 1 the version comes from the package key in package.properties, and
                    // the notes are read from the tongyong subfolder.
                    OrderProperties order = new OrderProperties();
                    order.load(GCONSTUClient.getRootPath() + "WEB-INF" + File.separatorChar + "prop" + File.separatorChar + "package.properties");
                    String patchnum = order.getProperty("package");
                    version = patchnum;

                    map.put(
                            "content",
                            getFileContent(GCONSTUClient.getRootPath() + "packagedescription" + File.separatorChar + "tongyong" + File.separatorChar
                                    + version + File.separatorChar + "content" + File.separatorChar + "readme.txt", "UTF-8"));
                    map.put("configcontent",
                            getFileContent(GCONSTUClient.getRootPath() + "packagedescription" + File.separatorChar + "tongyong" + File.separatorChar
                                    + version + File.separatorChar + "configuration" + File.separatorChar + "readme.txt", "UTF-8"));

                }

                String logdate = TimeUtil.getCurrentDateString();
                StringBuffer log = new StringBuffer();
                // The SQL log is read from today's dated file as GBK, while the readme notes are
                // read as UTF-8.
                map.put("sqllog", getFileContent(GCONSTUClient.getRootPath() + "sysupgradelog" + File.separatorChar + logdate + ".log", "GBK"));
            }
            // State is cleared after the success report, which ends the run.
            resetParameter();

        }

        else if ("checksetting".equals(action))
        {
            // status is success when the configured backuppath exists, error2 when it is set but
            // does not exist, and error1 when it is unset or the properties file is missing.
            String propertiespath = GCONSTUClient.getPropFile() + "ecologyupdate.properties";
            File propertiesFile = new File(propertiespath);
            if (propertiesFile.exists())
            {
                OrderProperties order = new OrderProperties();
                order.load(propertiespath);
                // This local shadows the field backuppath; the field is not changed here.
                String backuppath = order.get("backuppath");
                if (backuppath != null && !"".equals(backuppath))
                {
                    File temp = new File(backuppath);
                    if (temp.exists())
                    {
                        map.put("status", "success");
                    }
                    else
                    {
                        map.put("status", "error2");
                    }

                }
                else
                {
                    map.put("status", "error1");
                }
            }
            else
            {
                map.put("status", "error1");
            }
        }
        else if ("backup".equals(action))
        {

            // Backup progress and counters, read directly from UpdateOperation.
            String backupprocess = updateOperation.getBackupprocess();

            long filecount = updateOperation.getFilecount();
            int filecurrent = updateOperation.getFilecurrent();

            map.put("filecount", "" + filecount);
            map.put("filecurrent", "" + filecurrent);
            map.put("backupprocess", backupprocess);

        }
        else if ("checkDB".equals(action))
        {
            String propertiespath = GCONSTUClient.getPropFile() + "ecologyupdate.properties";
            File propertiesFile = new File(propertiespath);
            // With no properties file the map stays empty. Otherwise each status is ok only when
            // its flag is "1" and its configured path exists, and no in every other case.
            if (propertiesFile.exists())
            {
                OrderProperties order = new OrderProperties();
                order.load(propertiespath);

                String isemobile = order.get("isemobile");
                String emobilepath = order.get("emobilepath");
                String isemessage = order.get("isemessage");
                String emessagepath = order.get("emessagepath");

                String emobileCon = "no";
                String emessageCon = "no";

                if ("1".equals(isemobile))
                {
                    File file = new File(emobilepath);
                    if (file.exists())
                    {
                        emobileCon = "ok";
                    }
                }

                if ("1".equals(isemessage))
                {
                    File file = new File(emessagepath);
                    if (file.exists())
                    {
                        emessageCon = "ok";
                    }
                }

                map.put("emobilestatus", emobileCon);
                map.put("emessagestatus", emessageCon);
            }
        }

        return map;
    }

    public Map checkCode(KeyGeneratorCompare cmp)
    {
        Map map = null;
        String temp = GCONSTUClient.getTempSysFilePath() + "ecology" + File.separatorChar;
        // The key file is looked for inside the unpacked package under ecology/keyupgrade.
        File fKey_UpGredate = new File(temp + "keyupgrade" + File.separatorChar + "upgrade.key");
        String rootPath = GCONSTUClient.getRootPath();
        try
        {
            // A missing or empty key leaves map null, and so does any error while reading it;
            // checkProcess treats a null map as nothing to compare.
            if (fKey_UpGredate.exists() && fKey_UpGredate.length() > 0)
            {
                map = cmp.getCompareMap_Check(fKey_UpGredate);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Returns the file's text with <br> after each line, e.g. lines a and b give a<br>b<br>. A
     * missing file gives an empty string, and a read error keeps the lines read so far.
     */
    public String getFileContent(String filepath, String encode)
    {
        String content = "";

        File file = new File(filepath);

        if (file.exists())
        {
            // try-with-resources closes the reader and the stream under it, also on error.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(filepath), encode)))
            {
                String readline = "";
                while ((readline = br.readLine()) != null)
                {
                    content = content + readline + "<br>";
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return content;
    }

    public String checkEmobileAndEmessage()
    {
        // null means no module blocks the upgrade; checkProcess relies on this to go on.
        String result = null;

        String propertiespath = GCONSTUClient.getPropFile() + "ecologyupdate.properties";
        File propertiesFile = new File(propertiespath);
        // Without ecologyupdate.properties, no module is flagged.
        if (propertiesFile.exists())
        {
            OrderProperties order = new OrderProperties();
            order.load(propertiespath);

            String isemobile = order.get("isemobile");
            String emobilepath = order.get("emobilepath");
            String isemessage = order.get("isemessage");
            String emessagepath = order.get("emessagepath");

            String tempPath = GCONSTUClient.getTempSysFilePath();
            // An EMobile folder in the unpacked package needs isemobile set to "1" and an existing
            // emobilepath; otherwise emobile is flagged.
            if (new File(tempPath + "EMobile" + File.separatorChar).exists())
            {
                if ("1".equals(isemobile))
                {
                    File file = new File(emobilepath);
                    if (!file.exists())
                    {
                        result = "emobile";
                    }
                }
                else
                    result = "emobile";
            }
            // The same test for an e-message folder. The word is appended after a comma so that
            // both modules can be reported together.
            if (new File(GCONSTUClient.getTempSysFilePath() + "e-message" + File.separatorChar).exists())
            {
                if ("1".equals(isemessage))
                {
                    File file = new File(emessagepath);
                    if (!file.exists())
                    {
                        result = result + ",emessage";
                    }
                }
                else
                    result = result + ",emessage";
            }
        }
        return result;
    }

    private static boolean isInsideFolder(String base, String path) throws IOException
    {
        // Canonical paths resolve .. and symbolic links, e.g. base /pkg with path /pkg/../etc/x
        // becomes /etc/x, which fails the prefix test.
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        // The trailing separator makes sure a sibling such as /pkg2/a does not count as inside
        // /pkg.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Accepts names ending in .zip in any case, e.g. B.ZIP, and rejects null names.
     */
    private class ZipFileter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            if (null != name)
            {
                if (name.toLowerCase().endsWith(".zip"))
                    return true;
            }
            return false;
        }
    }

    public void checkUploadSysFile()
    {
        // check s the system upgrade file is exist;

        File file = new File(GCONSTUClient.getUploadSysFilePath());
        // State is cleared when the upload directory is missing or empty, so a check poll after
        // the package is gone reports idle.
        if (file.exists())
        {
            File subfile[] = file.listFiles();
            if (subfile.length == 0)
                resetParameter();
        }
        else
        {
            resetParameter();
        }
    }

    public int getUpgradeProcess()
    {
        return upgradeProcess;
    }

    public void setUpgradeProcess(int upgradeProcess)
    {
        this.upgradeProcess = upgradeProcess;
    }

}
