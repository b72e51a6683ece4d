/*
 * Stand-in for the encryption library com.hx.common.encrypt, which no registry serves.
 * Reverses Encrypt; throws on any text that Encrypt did not make (GCM's tag fails).
 */
package com.hx.common.encrypt;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public class Decrypt {
	public String decypt2String(byte[] content) throws Exception {
		byte[] in = Base64.getDecoder().decode(content);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, Encrypt.KEY, new GCMParameterSpec(128, in, 0, Encrypt.IV_LEN));
		return new String(cipher.doFinal(in, Encrypt.IV_LEN, in.length - Encrypt.IV_LEN), "UTF-8");
	}
}
