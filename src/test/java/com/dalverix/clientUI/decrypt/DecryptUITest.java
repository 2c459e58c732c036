/*
 * Tests DecryptUI through UiWindow. A file is first encrypted in EncryptUI's window, then
 * decrypted in DecryptUI's window and compared byte for byte with the source. The second test
 * walks one window through each input check and expects nothing to be written to the output
 * folder.
 */
package com.dalverix.clientUI.decrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalverix.clientUI.UiWindow;
import com.dalverix.clientUI.encrypt.EncryptUI;

public class DecryptUITest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** Encrypts a file in EncryptUI's window and returns the folder that holds inv.bin. */
	private File encrypted(byte[] source) throws Exception {
		File in = temp.newFolder(), out = temp.newFolder();
		Files.write(new File(in, "inv.txt").toPath(), source);
		try (UiWindow window = new UiWindow(EncryptUI::main)) {
			assertEquals("C000 已完成編碼", window.start(in.getPath(), out.getPath(), "inv.txt", "inv", "pass"));
		}
		return out;
	}

	@Test
	public void decryptsWhatEncryptUIMadeAndSavesPaths() throws Exception {
		Files.deleteIfExists(new File(DecryptUI.propertiesFilePath).toPath());
		byte[] source = "發票 invoice\n".getBytes(StandardCharsets.UTF_8);
		File bins = encrypted(source), back = temp.newFolder("back");
		String[] paths = { bins.getPath(), back.getPath(), "inv.bin", "inv" };
		try (UiWindow window = new UiWindow(DecryptUI::main)) {
			assertArrayEquals(new String[] { "", "", "", "" }, window.fields());
			assertEquals("C000 已完成編碼", window.start(paths[0], paths[1], paths[2], paths[3], "pass"));
			// SHA-1 gives 20 bytes, which Base64 writes as 27 characters plus one "=" pad: six
			// full 3-byte groups make 24 characters, and the last 2 bytes make 3 more.
			assertTrue(window.digest().matches("[A-Za-z0-9+/]{27}="));
		}
		// The output file takes the fourth field's name as given, with no ".bin" added.
		assertArrayEquals(new String[] { "inv" }, back.list());
		assertArrayEquals(source, Files.readAllBytes(new File(back, "inv").toPath()));
		try (UiWindow window = new UiWindow(DecryptUI::main)) {
			// A fresh window showing the same four paths shows that the run above saved them.
			assertArrayEquals(paths, window.fields());
		}
	}

	@Test
	public void checksFieldsFoldersPassphraseAndForeignFiles() throws Exception {
		File bins = encrypted(new byte[] { 1, 2, 3 }), back = temp.newFolder("back");
		// These zero bytes were never written by encryption, so decrypting them must fail even
		// with the right passphrase.
		Files.write(new File(bins, "plain.bin").toPath(), new byte[100]);
		String dir = bins.getPath(), after = back.getPath(), missing = new File(bins, "none").getPath();
		try (UiWindow window = new UiWindow(DecryptUI::main)) {
			// Each call makes exactly one input wrong, so the returned message names that input.
			assertEquals("F020  請輸入:解密前檔案目錄", window.start("", after, "inv.bin", "inv", "p"));
			// A lone space is rejected as empty, the same as "".
			assertEquals("F021  請輸入:解密後檔案目錄", window.start(dir, " ", "inv.bin", "inv", "p"));
			assertEquals("F022  請輸入:解密前檔案", window.start(dir, after, "", "inv", "p"));
			assertEquals("F023  請輸入:解密後檔案", window.start(dir, after, "inv.bin", "", "p"));
			assertEquals("F024  請輸入:輸入密碼", window.start(dir, after, "inv.bin", "inv", ""));
			assertEquals("F030 解密前檔案目錄錯誤", window.start(missing, after, "inv.bin", "inv", "p"));
			assertEquals("F030 解密前檔案錯誤", window.start(dir, after, "none.bin", "inv", "p"));
			assertEquals("F030 解密後檔案目錄錯誤", window.start(dir, missing, "inv.bin", "inv", "p"));
			assertEquals("F000 解密錯誤", window.start(dir, after, "inv.bin", "inv", "wrong"));
			assertEquals("F000 解密錯誤", window.start(dir, after, "plain.bin", "inv", "pass"));
		}
		// No failed attempt, including the wrong passphrase, leaves a file in the output folder.
		assertArrayEquals(new String[0], back.list());
	}
}
