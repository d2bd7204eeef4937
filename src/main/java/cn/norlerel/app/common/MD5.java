package cn.norlerel.app.common;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5 {

	/** 32 lower-case hex digits of the UTF-8 text's MD5 */
	public static String get32MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// The 1 makes the digest a positive number. %032x keeps leading zeros, so a digest
			// starting with 0x0a gives "0a...".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
