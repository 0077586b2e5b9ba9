/*
 * Packs files and folders into zip archives, unpacks them, gzips single files and deletes paths.
 * zip and its recursive helper zipFile name each entry by its path below a base folder and add
 * entries for files only. The two execute methods open a stream through getZipOutputStream and
 * walk their targets with zipPack, packFolder and packFile, which also add an entry for every
 * folder under a chosen root name. unZip passes every entry name through resolveEntry, which
 * rejects paths that land outside the destination folder. packFile and compress share the one
 * static buffer B_ARRAY.
 */
package weaver.upgradetool.wscheck;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

import weaver.upgradetool.upgrade.Logger;

/**
 * ZIP压缩工具类
 */
public class ZipUtils {
    private static Logger logger = Logger.getLogger(MD5Coder.class);
    /**
     * Size in bytes of B_ARRAY and the read length used by packFile and compress.
     */
    private static int BUFFER = 4*1024;
    private static byte[] B_ARRAY = new byte[BUFFER];

    /**
     * 压缩文件
     *
     * @param srcFile
     * @param destFile
     * @throws Exception
     */
    public static void zip(String srcFile, String destFile) throws Exception {
        // On success zos is closed and set to null in the try block, so the finally block only
        // cleans up streams left open by a failure.
        OutputStream os = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;

        try {
            // 判断文件夹是否存在，若无，则创建
            File zipFile = new File(destFile);
            if (!zipFile.getParentFile().exists())
                zipFile.getParentFile().mkdirs();

            os = new FileOutputStream(destFile);
            bos = new BufferedOutputStream(os);
            zos = new ZipOutputStream(bos);

            // 要压缩的文件
            File file = new File(srcFile);
            // For a folder the base is the folder itself, so its own name is not stored; for a
            // file it is the parent, so the entry is just the file name. Zipping folder /data/out
            // that holds /data/out/a/b.txt gives the entry 'a/b.txt'.
            String basePath = null;
            if (file.isDirectory()) {
                basePath = file.getPath();
            } else {
                basePath = file.getParent();
            }
            zipFile(file, basePath+""+File.separatorChar, zos);
            // Closes the last open entry before close writes the archive directory.
            zos.closeEntry();
            // 关闭时写入目录区，失败须抛给调用方；已关闭则 finally 中不再关闭
            zos.close();
            zos = null;
        } catch (Exception e) {
            logger.info("压缩文件出错:" +e);
            throw e;
        } finally {
            try {
                if (null != zos)
                    zos.close();
            } catch (Exception e) {
            }

            try {
                if (null != bos)
                    bos.close();
            } catch (Exception e) {
            }

            try {
                if (null != os)
                    os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 递归压缩
     *
     * @param srcFile 源路径
     * @param basePath 基准路径，条目名为去掉该前缀后的路径
     * @param zos
     * @throws Exception
     */
    private static void zipFile(File srcFile, String basePath, ZipOutputStream zos) throws Exception {

        // 如果路径为目录（文件夹）, 获取文件列表
        File[] srcFiles = new File[0];
        // Subfolders recurse depth-first with the same basePath and get no entry of their own, so
        // empty folders are not archived.
        if (srcFile.isDirectory()) {
            srcFiles = srcFile.listFiles();
        } else {
            srcFiles = new File[1];
            srcFiles[0] = srcFile;
        }

        // 将目录压缩到压缩文件中(采用深度优先的递归算法)
        byte[] buf = new byte[1024];
        ZipEntry zipEntry = null;
        int len = 0;

        try {
            for (File file : srcFiles) {
                if (file.isDirectory()) {
                    zipFile(file, basePath, zos);
                } else {
                    // Entry names are the path minus basePath, so every file must lie under
                    // basePath; zip entry names separate folders with "/".
                    zipEntry = new ZipEntry(file.getPath().substring(basePath.length()).replace(File.separatorChar, '/'));
                    zipEntry.setSize(file.length());
                    zipEntry.setTime(file.lastModified());
                    InputStream in = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(in);

                    try {
                        zos.putNextEntry(zipEntry);
                        // Each source stream is closed in finally even when writing fails; the
                        // exception still reaches zip.
                        while ((len = bis.read(buf)) > 0) {
                            zos.write(buf, 0, len);
                        }
                    } finally {
                        bis.close();
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("压缩文件出错 zipFile : " +e);
            throw e;
        }
    }

    /**
     * 解压文件
     *
     * @param srcFile     压缩文件全路径
     * @param destFolder 解压路径
     * @throws Exception
     */
    public static void unZip(String srcFile, String destFolder) throws Exception {
        // A trailing separator is ensured so that targetFolder + entryName forms a child path,
        // e.g. 'out' and 'a/b.txt' become 'out' + separator + 'a/b.txt'.
        String targetFolder = destFolder.endsWith(""+File.separatorChar)
                ? destFolder : destFolder + File.separatorChar;
        ZipFile zipFile = null;

        byte[] buf = new byte[1024];
        int len = 0;

        try {
            zipFile = new ZipFile(new File(srcFile));
            Enumeration en = zipFile.getEntries();
            ZipEntry zipEntry = null;

            while (en.hasMoreElements()) {
                zipEntry = (ZipEntry) en.nextElement();
                // resolveEntry throws IOException for an entry outside targetFolder, which stops
                // extraction at that entry; files extracted before it stay on disk.
                File file = resolveEntry(targetFolder, zipEntry.getName());

                // Directory entries only create folders. File entries create any missing parent
                // folders first, because an archive need not list a file's folders before the
                // file.
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                } else {
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    OutputStream os = new FileOutputStream(file);
                    InputStream is = zipFile.getInputStream(zipEntry);

                    try {
                        while ((len = is.read(buf)) > 0) {
                            os.write(buf, 0, len);
                        }
                    } finally {
                        os.close();
                        is.close();
                    }
                }
                // 设置文件时间
                file.setLastModified(zipEntry.getTime());
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.info("文件解压成功 unZip : " +e);
            throw new Exception(e);
        } finally {
            // The zip file is closed whether extraction finished or an IOException was wrapped and
            // rethrown above.
            try {
                if (null != zipFile) {
                    zipFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the entry against the canonical target folder and returns it only if it stays
     * inside. Appending the separator stops a sibling such as /t2 from matching base /t, and the
     * second test accepts an entry that resolves to the folder itself, such as './'. With target
     * /t/, the entry 'a/../../x' resolves to /x and is rejected.
     */
    private static File resolveEntry(String targetFolder, String entryName) throws IOException {
        String basePath = new File(targetFolder).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        File file = new File(targetFolder + entryName);
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath) && !(filePath + File.separator).equals(basePath)) {
            throw new IOException("Entry is outside of the target folder: " + entryName);
        }
        return file;
    }

    /**
     *
     * @description 单个目录压缩 调用方法
     *
     * @param targetPath   需要压缩的路径
     * @param zipPath      压缩包名(含完整路径)
     */
    public static void execute(String targetPath, String zipPath) {
        // 目标文件
        File folder = new File(targetPath);

        // 生成root目录，压缩包内路径
        String root = targetPath.substring(targetPath.lastIndexOf(""+File.separatorChar) + 1);

        // 构造输出流
        ZipOutputStream zos = getZipOutputStream(zipPath);

        // The archive root is the last segment of targetPath, so /data/out is stored as 'out/'
        // with its children under 'out/'; a path ending in a separator gives an empty root.
        try {
            // 递归压缩
            zipPack(zos, folder, root);
        } finally {
            // 关闭流
            try {
                if (null != zos) { zos.close(); }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @description 多目录压缩 调用方法
     * @param targetPathList  文件目录集合
     * @param zipPath          压缩包名(含完整路径)
     * @param packDir          压缩基准路径
     * @param rootName         压缩输出路径
     */
    public static void execute(List<String> targetPathList, String zipPath, String packDir, String rootName) {
        // 构造输出流
        ZipOutputStream zos = getZipOutputStream(zipPath);

        try {
            // Each path must start with packDir; the rest of it, with separators turned into '/',
            // is placed under rootName. With packDir '/data/', folder '/data/a/b' and rootName
            // 'r', the folder is stored as 'r/a/b'. Paths that do not exist are skipped.
            for (String targetFolder : targetPathList) {
                // 目标文件
                File folder = new File(targetFolder);

                if (folder.exists()) {
                    // 生成目标目录，压缩包内路径
                    String target = rootName + "/" + targetFolder.substring(packDir.length()).replace(File.separatorChar, '/');

                    // 递归压缩
                    zipPack(zos, folder, target);
                }
            }
        } finally {
            // 关闭流
            try {
                if (null != zos) { zos.close(); }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //========================Pack===============================================================================================================
    /**
     * @description 将文件或者文件夹打包到zip文件中
     * @param zout            zip压缩输出流 - 实现类ZipOutputStream
     * @param target          文件/文件夹路径
     * @param parentName      目录
     */
    private static void zipPack(ZipOutputStream zout, File target, String parentName) {
        // parentName is the full entry name of the target itself: the folder's path for
        // packFolder, the file's name for packFile.
        if (target.isDirectory()) {
            // 压缩文件夹
            packFolder(zout, target, parentName);
        } else {
            // 压缩文件
            packFile(zout, target, parentName);
        }
    }

    /**
     * @description 打包文件夹
     * @param zout         zip压缩输出流 - 实现类ZipOutputStream
     * @param target       文件夹路径
     * @param parentName   目录
     */
    private static void packFolder(ZipOutputStream zout, File target, String parentName) {
        File[] files = target.listFiles();
        // If the folder entry cannot be added, the error is only printed and the children are
        // still packed.
        try {
            // Unlike zipFile, every folder gets its own entry, so empty folders are kept; zip
            // entry names separate folders with "/".
            zout.putNextEntry(new ZipEntry(parentName + "/"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty parentName leaves children without a prefix; otherwise each child is named
        // parentName/childName, e.g. 'out/a.txt'.
        parentName = parentName.length() == 0 ? "" : parentName+"/";
        // 递归压缩子文件夹
        for (File file : files) {
            zipPack(zout, file, parentName + file.getName());
        }
    }

    /**
     * @description 打包文件
     * @param zout         zip压缩输出流 - 实现类ZipOutputStream
     * @param target       文件路径
     * @param parentName   目录
     */
    private static void packFile(ZipOutputStream zout, File target, String parentName) {
        // Size and time are taken from the source file before its bytes are copied; a failed
        // putNextEntry is only printed.
        ZipEntry eachEntry = new ZipEntry(parentName);
        eachEntry.setSize(target.length());
        eachEntry.setTime(target.lastModified());
        try {
            zout.putNextEntry(eachEntry);
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(target);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        int bl;
        // Copies through the shared B_ARRAY; closing the entry in finally ensures the next
        // putNextEntry starts a fresh entry.
        try {
            while ((bl = fis.read(B_ARRAY, 0, BUFFER)) != -1) {
                zout.write(B_ARRAY, 0, bl);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (NullPointerException e) {
            System.err.println("NullPointerException info ======= [FileInputStream is null]");
        } finally {
            try {
                if (null != fis) fis.close();
                if (null != zout) zout.closeEntry();
            } catch (IOException e) {}
        }
    }

    //=========================compress===============================================================
    /**
     * @description 单个文件压缩
     *
     * @param targetPath   需要压缩的文件
     */
    private static void compress(File targetPath) {
        // 目标文件
        File gz = new File(targetPath.getAbsolutePath() + ".gz");

        // 构造输入输出流
        FileInputStream fis = null;
        // Writes targetPath + '.gz' next to the source, then deletes the source in finally after
        // both streams are closed; open and I/O errors are only printed.
        GZIPOutputStream gos = null;

        int bl;

        // 压缩
        try {
            fis = new FileInputStream(targetPath);
            gos = new GZIPOutputStream(new FileOutputStream(gz));
            while ((bl = fis.read(B_ARRAY, 0, BUFFER)) != -1) {
                gos.write(B_ARRAY, 0, bl);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) { fis.close(); }
                if (gos != null) { gos.close(); }
                deleteFile(targetPath.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 功能： 构造输出流
     * 参数： zipPath - 压缩包路径及名称
     * 返回值： 返回ZipOutputStream 实例
     **/
    private static ZipOutputStream getZipOutputStream(String zipPath){
        // '.zip' is appended when missing, so 'out/pack' writes 'out/pack.zip'. Missing parent
        // folders are created, and FileNotFoundException becomes a RuntimeException so callers
        // need not declare checked exceptions.
        zipPath = zipPath.endsWith(".zip") ? zipPath : zipPath + ".zip";
        FileOutputStream fos = null;

        try {
            // 判断文件夹是否存在，若无，则创建
            File zipFile = new File(zipPath);
            if (!zipFile.getParentFile().exists())
                zipFile.getParentFile().mkdirs();

            fos = new FileOutputStream(zipPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        BufferedOutputStream bos = new BufferedOutputStream(fos);
        return new ZipOutputStream(bos);
    }

    /**
     * Removes folders recursively with commons-io FileUtils.deleteDirectory and files with
     * File.delete. A missing path does nothing, and failures are logged rather than thrown.
     */
    public static void deleteFile(String path) {
    	try {
        	File file = new File(path);
        	
        	if (file.exists() && file.isDirectory()) {	// 文件夹
        		FileUtils.deleteDirectory(file);
            } else if (file.exists() && file.isFile()) {	// 文件
            	file.delete();
            }
		} catch (Exception e) {
			e.printStackTrace();
	        logger.info("删除文件失败 : " +e);
		}
    }
    
    /**
     * 
     * @param path
     * @param deleteDir true 删除文件夹 false 只删文件夹里的文件
     */
    public static void deleteFile(String path, boolean deleteDir) {
    	try {
    		// With deleteDir false, each direct child goes through deleteFile(String), so
    		// subfolders are removed whole while the folder itself remains.
    		if(deleteDir){
    			deleteFile(path);
    		}else{
    			File file = new File(path);
            	
            	if (file.exists() && file.isDirectory()) {	// 文件夹
            		String[] files = file.list();
            		
            		if (null != files && files.length > 0) {
            			for (int i = 0; i < files.length; i++) {
				            deleteFile(file.getAbsolutePath()+""+File.separatorChar + files[i]);
						}
            		}
                } 
    		}
		} catch (Exception e) {
			e.printStackTrace();
	        logger.info("删除文件失败 : " +e);
		}
    }

    /**
     * 检查是否存在zip文件
     * @param path	文件路径
     * @return		true 存在zip文件 false 不存在zip文件
     */
    public static boolean checkZip(String path) {
    	boolean flag = false;
    	
    	File file = new File(path);

        // The '.zip' test matches anywhere in the path, not only at the end, so an existing file
        // named 'a.zip.bak' also passes.
        if (file.exists() && file.isFile() && path.lastIndexOf(".zip") > -1) {	// 存在zip包
            flag = true;
        }
        return flag;
    }
    
    public static void main(String[] args) {
		// Unpacks a fixed archive into a fixed folder; any failure is discarded.
		try {
			unZip("D://FileUpload.zip", "D://stu");
		} catch (Exception e) {
		}
	}
}
