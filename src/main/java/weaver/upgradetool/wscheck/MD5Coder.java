/*
 * Computes the MD5 digest of a file or a string and gives it as 32 lowercase hex characters.
 */
package weaver.upgradetool.wscheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 文件、字符串的 MD5，十六进制小写
 */
public class MD5Coder
{

    public static String fileMD5(File file) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[8192];
        int len = 0;
        try (InputStream in = new FileInputStream(file))
        {
            // The file goes through an 8 KB buffer, so a large file is never held in memory at
            // once. The loop ends when read returns -1 at end of file.
            while ((len = in.read(buf)) > 0)
            {
                md.update(buf, 0, len);
            }
        }
        return toHex(md.digest());
    }

    public static String stringMD5(String str)
    {
        try
        {
            // Strings are hashed as UTF-8 bytes, so the result matches the MD5 of the same text
            // saved as a UTF-8 file.
            return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e)
        {
            // Any failure, including a null str that fails with NullPointerException inside the
            // try, comes out as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            // b & 0xff turns the signed byte into a value from 0 to 255, and %02x pads it to two
            // digits. For example, byte -1 becomes 255 and prints ff, and byte 10 prints 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
