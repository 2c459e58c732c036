/*
 * Small working replacement for the maker's KMS library, which no registry serves.
 * Only the member that EncryptUI and DecryptUI call is here.
 */
package com.dalverix.geinv.kms.dist.tool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class SHA1DigestGenerator {

	/**
	 * The Base64 text of the SHA-1 of the file's bytes.
	 */
	public static String genSHA1Base64(String path) throws IOException, NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(path)));
		return Base64.getEncoder().encodeToString(digest);
	}
}
