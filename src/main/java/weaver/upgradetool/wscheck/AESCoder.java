/*
 * Turns a password string into an AES key and wraps caller streams so they encrypt or decrypt with
 * AES in ECB mode with PKCS5 padding. initSecretKey derives 16 key bytes from the password, and
 * toKey wraps those bytes as an AES key. Each of the four stream methods builds a fresh Cipher
 * from that key and wraps the given stream. No state is kept between calls, so a stream can be
 * decrypted only with the same password that was used to encrypt it.
 */
package weaver.upgradetool.wscheck;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESCoder {
    // 密钥算法 
    private static final String KEY_ALGORITHM = "AES"; 
    
    // 加解密算法/工作模式/填充方式 
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding"; 
    
    /** 
     * 转换密钥
     * @param key 二进制密钥 
     * @return      Key 密钥 
     */ 
    private static Key toKey(byte[] key) 
    { 
        // 生成密钥 
        SecretKey secretKey = new SecretKeySpec(key, KEY_ALGORITHM); 
        
        return secretKey; 
    } 
    
    /**
     * Reading from the returned stream yields the ciphertext of the bytes read from is. The final
     * padded block appears only after is reaches end of stream.
     */
    public static InputStream encrypt(InputStream is, String key) throws Exception 
    { 
        // 还原密钥 
        byte[] keydata = initSecretKey(key);
        // 还原密钥 
        Key k = toKey(keydata);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        
        // 初始化，设置为加密模式 
        cipher.init(Cipher.ENCRYPT_MODE, k); 
        
        return new CipherInputStream(is, cipher);
    } 
    
    /**
     * Plaintext written to the returned stream goes encrypted into the wrapped stream. The last
     * padded block is written only when the returned stream is closed, so callers must close it to
     * get complete ciphertext.
     */
    public static OutputStream encrypt(OutputStream is, String key) throws Exception 
    { 
        // 还原密钥 
        byte[] keydata = initSecretKey(key);
        // 还原密钥 
        Key k = toKey(keydata);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        
        // 初始化，设置为加密模式 
        cipher.init(Cipher.ENCRYPT_MODE, k); 
        
        return new CipherOutputStream(is, cipher);
    } 
    
    /**
     * Reading from the returned stream yields plaintext, provided is carries ciphertext made by
     * encrypt with the same password.
     */
    public static InputStream decrypt(InputStream is, String key) throws Exception 
    { 
        // 还原密钥 
        byte[] keydata = initSecretKey(key);
        // 还原密钥 
        Key k = toKey(keydata);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        
        // 初始化，设置为解密模式 
        cipher.init(Cipher.DECRYPT_MODE, k); 
        
        return new CipherInputStream(is, cipher);
    } 
    
    /**
     * Ciphertext written to the returned stream comes out as plaintext in the wrapped stream. The
     * final block is emitted and unpadded only when the returned stream is closed.
     */
    public static OutputStream decrypt(OutputStream is, String key) throws Exception 
    { 
        // 还原密钥 
        byte[] keydata = initSecretKey(key);
        // 还原密钥 
        Key k = toKey(keydata);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        
        // 初始化，设置为解密模式 
        cipher.init(Cipher.DECRYPT_MODE, k); 
        
        return new CipherOutputStream(is, cipher);
    } 
    
    
    /** 
     * 生成密钥 
     * @param password 密码 串
     * @return        byte[] 二进制密钥 
     */ 
    public static byte[] initSecretKey(String password) 
    { 
        //返回生成指定算法密钥生成器的 KeyGenerator 对象 
    		KeyGenerator kg = null; 
        
        try 
        { 
            kg = KeyGenerator.getInstance(KEY_ALGORITHM);

            //AES 要求密钥长度为 128 
            //以密码为种子，同一密码总是得到同一密钥 
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");  
            // getBytes uses the platform default charset, so the key depends on it for non-ASCII
            // passwords. A null password throws NullPointerException, which this catch does not
            // handle.
            secureRandom.setSeed(password.getBytes()); 
            kg.init(128, secureRandom);
        } 
        catch (NoSuchAlgorithmException e) 
        { 
            e.printStackTrace();

            // An empty array makes the SecretKeySpec constructor in toKey throw
            // IllegalArgumentException. The stream methods therefore fail instead of running
            // without a key.
            return new byte[0]; 
        } 
        
        //生成密钥 
        SecretKey secretKey = kg.generateKey(); 
        
        //获得密钥的二进制编码形式 
        return secretKey.getEncoded(); 
    } 
    
    

}
