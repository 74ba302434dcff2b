/*
 * Each object creates one Cipher and re-initialises it on every decrypt call, so no state carries
 * over between calls. A Cipher must not be shared by two threads at once. decrypt base64-decodes
 * the input, widens the key and iv through fill, and decodes the result as UTF-8. The digest
 * helpers are static and need no instance.
 */
package com.bridalio.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS5 padding over base64 text, and the hex digests the protocol uses. The key
 * and the iv are given as text: their UTF-8 bytes fill a 32-byte key and a 16-byte iv, cut when
 * longer and zero-padded when shorter, so an empty iv is all zeros.
 */
public class CryptLib {

	private Cipher cipher;

	public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// An unsupported transformation throws here, in the constructor, rather than at decrypt.
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	}

	/**
	 * @param encryptedText base64 of the cipher text
	 * @return the plain text, read as UTF-8
	 */
	public String decrypt(String encryptedText, String key, String iv) throws InvalidKeyException,
			UnsupportedEncodingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		// A 32-byte key selects AES-256. A 5-byte key fills bytes 0–4, and 27 zero bytes follow.
		byte[] keyBytes = fill(key, 32);
		byte[] ivBytes = fill(iv, 16);
		byte[] input;
		try {
			input = Base64.decode(encryptedText, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Bad base64 is rethrown as IllegalBlockSizeException, so bad input arrives as a
			// cipher exception type.
			throw new IllegalBlockSizeException("not base64");
		}
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
		// A wrong key or iv usually surfaces here as BadPaddingException, when the padding check
		// fails.
		return new String(cipher.doFinal(input), "UTF-8");
	}

	private static byte[] fill(String text, int size) throws UnsupportedEncodingException, InvalidKeyException {
		// A null key or a null iv is rejected as InvalidKeyException.
		if (text == null) throw new InvalidKeyException("no key");
		byte[] bytes = new byte[size];
		byte[] given = text.getBytes("UTF-8");
		// Longer input is cut by bytes, not characters: a 40-byte key keeps its first 32 bytes,
		// which can split a multi-byte character.
		System.arraycopy(given, 0, bytes, 0, Math.min(given.length, size));
		return bytes;
	}

	/**
	 * @return the lowercase hex MD5 of the text
	 */
	public static String md5(String text) {
		return Utils.md5(text);
	}

	/**
	 * @return the lowercase hex SHA-256 of the text's UTF-8 bytes, cut to length characters when
	 *         that is shorter than its 64
	 */
	public static String SHA256(String text, int length) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] hash = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			// b & 0xff prints each byte as two unsigned hex digits: the byte -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		// A length of 16 keeps the first 16 hex characters, that is 8 bytes of the hash. A length
		// of 64 or more returns the whole string, and a negative length makes substring throw.
		return length < sb.length() ? sb.substring(0, length) : sb.toString();
	}
}
