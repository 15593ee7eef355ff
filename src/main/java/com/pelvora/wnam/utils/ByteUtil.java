package com.pelvora.wnam.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Unsigned big-endian (network order) reads and writes in byte arrays, and RADIUS PAP encoding.
 */
public class ByteUtil {

	private ByteUtil() {
	}

	public static int getUByte(byte[] b, int pos) {
		return b[pos] & 0xFF;
	}

	public static int getUShort(byte[] b, int pos) {
		return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
	}

	/**
	 * Unsigned 32-bit value of the four bytes at pos.
	 */
	public static long getULong(byte[] b, int pos) {
		return ((long) (b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8)
				| (b[pos + 3] & 0xFF);
	}

	public static void setUByte(byte[] b, int pos, int value) {
		b[pos] = (byte) (value & 0xFF);
	}

	public static void setUShort(byte[] b, int pos, int value) {
		b[pos] = (byte) ((value >> 8) & 0xFF);
		b[pos + 1] = (byte) (value & 0xFF);
	}

	/**
	 * User-Password hiding of RFC 2865 (5.2) for CoA requests, whose authenticator is not known
	 * when the attribute is built: the authenticator is taken as 16 zero octets.
	 */
	public static byte[] encodePapPassword(byte[] password, byte[] secret) {
		int len = Math.max(16, (password.length + 15) / 16 * 16);
		byte[] result = new byte[len];
		System.arraycopy(password, 0, result, 0, password.length);
		byte[] last = new byte[16];
		try {
			for (int i = 0; i < len; i += 16) {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(secret);
				md5.update(last);
				byte[] b = md5.digest();
				for (int k = 0; k < 16; k++) {
					result[i + k] ^= b[k];
				}
				System.arraycopy(result, i, last, 0, 16);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
