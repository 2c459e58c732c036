/*
 * Small working replacement for the maker's KMS library, which no registry serves.
 * Only the members that EncryptUI and DecryptUI call are here. The JDK's javax.crypto does the
 * work: a key derived from the passphrase with PBKDF2, and AES in GCM, which authenticates the
 * data, so a wrong passphrase or a file that encryptFile did not write ends in an exception.
 * Output layout: salt (16 bytes), IV (12 bytes), then the ciphertext with its tag.
 */
package com.dalverix.geinv.kms.dist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DistKMSService {

	private static final int SALT_LENGTH = 16, IV_LENGTH = 12, TAG_BITS = 128;
	private static final int ITERATIONS = 65536, KEY_BITS = 256;

	private final char[] passPhrase;

	public DistKMSService(String passPhrase) {
		this.passPhrase = passPhrase.toCharArray();
	}

	public void encryptFile(String src, String dest) throws IOException, GeneralSecurityException {
		SecureRandom random = new SecureRandom();
		byte[] head = new byte[SALT_LENGTH + IV_LENGTH];
		random.nextBytes(head);
		byte[] body = cipher(Cipher.ENCRYPT_MODE, head).doFinal(Files.readAllBytes(Paths.get(src)));
		byte[] out = Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, out, head.length, body.length);
		Files.write(Paths.get(dest), out);
	}

	/**
	 * Nothing is written unless the whole file is authenticated.
	 */
	public void decryptFile(String src, String dest) throws IOException, GeneralSecurityException {
		byte[] in = Files.readAllBytes(Paths.get(src));
		byte[] plain = cipher(Cipher.DECRYPT_MODE, in).doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
		Files.write(Paths.get(dest), plain);
	}

	/**
	 * The salt and IV are read from the head of the given bytes.
	 */
	private Cipher cipher(int mode, byte[] head) throws GeneralSecurityException {
		byte[] salt = Arrays.copyOfRange(head, 0, SALT_LENGTH);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] key = factory.generateSecret(new PBEKeySpec(passPhrase, salt, ITERATIONS, KEY_BITS)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, head, SALT_LENGTH, IV_LENGTH));
		return cipher;
	}
}
