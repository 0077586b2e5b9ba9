/*
 * Gives the hex MD5 of a string by delegating to MD5Coder.stringMD5, which hashes the string's
 * UTF-8 bytes.
 */
package weaver.upgradetool.upgrade;

import weaver.upgradetool.wscheck.MD5Coder;

/**
 * 字符串的 MD5（十六进制）
 */
public class MD5 {

	public String getMD5ofStr(String str){
		return MD5Coder.stringMD5(str);
	}
}
