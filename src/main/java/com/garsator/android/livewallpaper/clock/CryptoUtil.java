/*
 * Decrypts raw resources laid out as a 16-byte IV followed by AES/CBC/PKCS5Padding ciphertext,
 * keyed by the MD5 digest of a password. It also decrypts DES data to a String, with a key hashed
 * from a fixed passphrase. loadEncryptedResource reads the bytes through
 * ScreenMetrics.getResources, so ScreenMetrics.init has to run first. It then splits the bytes
 * with subArray and hands them to aesCrypt, which builds the key with deriveAesKey. Checked
 * failures are printed and become a null return instead of being thrown.
 */
package com.garsator.android.livewallpaper.clock;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	/**
	 * MD5 always yields 16 bytes, so the key is AES-128; getBytes uses the platform default
	 * charset, so the same password can give another key under a different charset.
	 */
	private static SecretKey deriveAesKey(String password) {
		byte[] passwordBytes = password.getBytes();
		byte[] derivedKey = md5(passwordBytes);
		// Clears the encoded password once it is hashed; only the digest goes into the key.
		Arrays.fill(passwordBytes, (byte) 0);
		return new SecretKeySpec(derivedKey, "AES");
	}

	/**
	 * リソースフォルダ内にあるファイルを復号化し、データをロードする
	 * 
	 * @param id
	 *            リソースID
	 * @param password
	 *            復号に使うパス
	 * @return 復号後のデータ
	 */
	public static byte[] loadEncryptedResource(int id, String password) {
		byte[] fileData = null;
		try {

			InputStream in = ScreenMetrics.getResources()
					.openRawResource(id);
			int size = in.available();
			fileData = new byte[size];
			final BufferedInputStream bufferedInputStream = new BufferedInputStream(
					in, size);
			bufferedInputStream.read(fileData);
			bufferedInputStream.close();

			// Example: a 48-byte resource gives iv = bytes 0..15 and dec = bytes 16..47, which is
			// 32 bytes of ciphertext.
			byte[] iv = subArray(fileData, 0, 16);
			byte[] dec = subArray(fileData, 16, size);
			fileData = aesCryptWithIv(dec, password, iv);
			if (fileData == null) {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return fileData;
	}

	/** inputに対しMD5値を算出する */
	public static byte[] md5(byte[] input) {
		return digest2(input, "MD5");
	}

	/** srcの一部分を返す startからendまで */
	public static byte[] subArray(byte[] src, int start, int end) {
		// end is exclusive; a zero or negative length returns null instead of an empty array.
		int l = end - start;
		if (l <= 0) {
			return null;
		}
		byte[] dst = new byte[l];
		System.arraycopy(src, start, dst, 0, dst.length);
		return dst;
	}

	private static byte[] digest2(byte[] input, String algo) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance(algo);
			algorithm.reset();
			algorithm.update(input);
			return algorithm.digest();
		} catch (NoSuchAlgorithmException e) {
		}
		// Reached only when the named digest algorithm is unavailable.
		return null;
	}

	/** 復号化 */
	private static byte[] aesCryptWithIv(byte[] src, String password, byte[] iv) {
		return aesCrypt(src, password, iv, Cipher.DECRYPT_MODE);
	}

	/**
	 * AES暗号化/復号化
	 * 
	 * @param src
	 *            AES暗号化/復号化するデータ
	 * @param password
	 *            AES暗号化/復号化に使うパス
	 * @param iv
	 * @param mode
	 *            {@link Cipher#ENCRYPT_MODE},{@link Cipher#DECRYPT_MODE}
	 * @return 暗号化/復号化されたデータ
	 */
	private static byte[] aesCrypt(byte[] src, String password, byte[] iv,
			int mode) {

		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		byte[] result;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A wrong password or altered data usually fails the padding check in doFinal and ends
			// in the catch as null.
			cipher.init(mode, deriveAesKey(password), ivSpec);
			result = cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	public static String decryptDes(byte[] data) {
		try {
			byte[] keyData = "YOUR_DES_PASSPHRASE".getBytes();
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(keyData);
			java.util.Arrays.fill(keyData, (byte) 0);
			keyData = md5.digest();
			// DESKeySpec uses only the first 8 of the 16 digest bytes.
			DESKeySpec desKeySpec = new DESKeySpec(keyData);
			java.util.Arrays.fill(keyData, (byte) 0);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

			// Create cipher
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

			// Decrypt and Decode
			byte[] result = cipher.doFinal(data);
			return new String(result);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
