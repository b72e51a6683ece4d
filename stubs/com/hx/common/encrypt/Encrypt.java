/*
 * Stand-in for the encryption library com.hx.common.encrypt, which no registry serves.
 * AES-GCM with a fixed key inside the stand-in; the text form is Base64 of IV and ciphertext.
 */
package com.hx.common.encrypt;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {
	static final SecretKeySpec KEY = new SecretKeySpec("stand-in-key-16b".getBytes(), "AES");
	static final int IV_LEN = 12;

	public String encypt2String(String content) throws Exception {
		byte[] iv = new byte[IV_LEN];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
		byte[] enc = cipher.doFinal(content.getBytes("UTF-8"));
		byte[] out = new byte[IV_LEN + enc.length];
		System.arraycopy(iv, 0, out, 0, IV_LEN);
		System.arraycopy(enc, 0, out, IV_LEN, enc.length);
		return Base64.getEncoder().encodeToString(out);
	}
}
