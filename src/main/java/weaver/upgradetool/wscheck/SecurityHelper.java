/*
 * Encrypts and decrypts one line of text with AESCoder under the given key. The ciphertext is
 * carried as Base64 text so that it fits on one printable line. The text is UTF-8 both before
 * encryption and after decryption, so the two methods undo each other under the same key.
 */
package weaver.upgradetool.wscheck;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * key 文件的一行：AESCoder 加密后以 Base64 存为可打印文本
 */
public class SecurityHelper
{

    public static String encrypt(String key, String text)
    {
        try
        {
            InputStream in = AESCoder.encrypt(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), key);
            return Base64.getEncoder().encodeToString(CommonUtil.readByteArrayInputStream(in));
        } catch (Exception e)
        {
            e.printStackTrace();
            // On any failure the stack trace is printed and an empty string is returned in place
            // of an exception.
            return "";
        }
    }

    /**
     * 无法解密的行返回 ""
     */
    public static String decrypt(String key, String text)
    {
        try
        {
            // trim removes surrounding whitespace, such as a leftover carriage return from reading
            // a line, which the Base64 decoder would otherwise reject.
            InputStream in = AESCoder.decrypt(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())), key);
            return new String(CommonUtil.readByteArrayInputStream(in), StandardCharsets.UTF_8);
        } catch (Exception e)
        {
            return "";
        }
    }
}
