/*
 * Turns strings into lowercase hex digests or ciphertext through the JCA: md5 and sha hash the
 * text's default-charset bytes with MessageDigest, and aesEncrypt runs them through an AES Cipher
 * and hands the bytes to ByteEncoder.encode. Each public method returns null for null or empty
 * text, and any failure is rethrown as RuntimeException.
 */
package net.talterel.traking.web.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号変換
 */
public final class Crypto {

	/**
	 * MD5形式でのダイジェストの取得
	 * @param text
	 * @return
	 */
	public static String md5(String text) {
		// Null or empty text stays null, so DeviceIdentifier passes a missing ID on as null
		// instead of hashing it.
		String data = null;
		if (text != null && text.length() != 0)
			data = digest(Algorithm.MD5, text);
		return data;
	}
	
	/**
	 * SHA形式でのダイジェストの取得
	 * @param text
	 * @return
	 */
	public static String sha(String text) {
		String data = null;
		if (text != null && text.length() != 0)
			data = digest(Algorithm.SHA, text);
		return data;
	}
	
	/**
	 * AES形式での暗号データの取得
	 * @param text
	 * @return
	 */
	public static String aesEncrypt(String text) {
		String data = null;
		if (text != null && text.length() != 0)
			data = ByteEncoder.encode(encrypt(Algorithm.AES, "AES_KEY_16_BYTES", text));
		return data;
	}
	
	/**
	 * ダイジェストの取得
	 * @param algo
	 * @param text
	 * @return ダイジェスト
	 */
	private static String digest(Algorithm algo, String text) {
		// テキストのバイト化
		byte[] data = text.getBytes();
		// ダイジェストの取得
		MessageDigest md;
		try {
			// The enum constant's name is used as the JCA algorithm name, so MD5 yields 16 bytes,
			// which become 32 hex characters.
			md = MessageDigest.getInstance(algo.name());
			md.update(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		return toHex(md.digest());
	}
	
	/**
	 * ハッシュの16進数変換
	 * @param hash ハッシュのバイト列
	 * @return 16進文字列
	 */
	private static String toHex(byte[] hash) {
		StringBuffer buff = new StringBuffer();
		for (int i=0; i<hash.length; i++) {
			// Masking with 0xff reads the signed byte as 0 to 255, and values below 0x10 get a
			// leading zero so every byte gives two characters, e.g. 0x0a becomes "0a" rather than
			// "a".
			if ((hash[i] & 0xff) < 0x10)
				buff.append("0" + Integer.toHexString((hash[i] & 0xff)));
			else
				buff.append(Integer.toHexString(hash[i] & 0xff));
		}
		return buff.toString();
	}
	
	/**
	 * 指定アルゴリズムでの暗号化
	 * @param algo
	 * @param key
	 * @param text
	 * @return
	 */
	private static byte[] encrypt(Algorithm algo, String key, String text) {
		try {
			// The key string's bytes form the secret, so their length must be one AES accepts,
			// such as 16 bytes, or init fails.
			SecretKeySpec secret = new SecretKeySpec(key.getBytes(), algo.name());
			Cipher cipher = Cipher.getInstance(algo.name());
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			return cipher.doFinal(text.getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 暗号化アルゴリズム
	 */
	public enum Algorithm {
		
		/**
		 * MD5ダイジェスト
		 */
		MD5,
		
		/**
		 * SHAダイジェスト
		 */
		SHA,
		
		/**
		 * AES暗号化
		 */
		AES,
		
	}
	
}
