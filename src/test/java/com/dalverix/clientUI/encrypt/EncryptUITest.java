/*
 * Tests EncryptUI through UiWindow. A run must write one .bin file, show the Base64 SHA-1 of the
 * plaintext and save the four paths for the next window. Another test walks a window through each
 * input check, and the last feeds readFile a hand-written properties file.
 */
package com.dalverix.clientUI.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalverix.clientUI.UiWindow;

public class EncryptUITest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void encryptsToBinShowsDigestAndSavesPaths() throws Exception {
		// Removing the saved properties makes the first window open with empty fields.
		Files.deleteIfExists(new File(EncryptUI.propertiesFilePath).toPath());
		File in = temp.newFolder("in"), out = temp.newFolder("out");
		byte[] source = "發票 invoice\n".getBytes(StandardCharsets.UTF_8);
		// The name has two dots, but the output name still comes only from the fourth field.
		Files.write(new File(in, "inv.v2.txt").toPath(), source);
		String[] paths = { in.getPath(), out.getPath(), "inv.v2.txt", "inv" };
		try (UiWindow window = new UiWindow(EncryptUI::main)) {
			assertArrayEquals(new String[] { "", "", "", "" }, window.fields());
			assertEquals("C000 已完成編碼", window.start(paths[0], paths[1], paths[2], paths[3], "pass"));
			assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(source)), window.digest());
		}
		// "inv" in the fourth field becomes "inv.bin", the only file written.
		assertArrayEquals(new String[] { "inv.bin" }, out.list());
		String saved = new String(Files.readAllBytes(new File(EncryptUI.propertiesFilePath).toPath()), StandardCharsets.UTF_8);
		// Checks that the text "pass" ending a line is absent from the saved properties.
		assertEquals(-1, saved.indexOf("pass\n"));
		try (UiWindow window = new UiWindow(EncryptUI::main)) {
			assertArrayEquals(paths, window.fields());
		}
	}

	@Test
	public void checksFieldsFoldersAndFailures() throws Exception {
		File in = temp.newFolder("in"), out = temp.newFolder("out");
		new File(in, "inv.txt").createNewFile();
		String dir = in.getPath(), after = out.getPath(), missing = new File(in, "none").getPath();
		try (UiWindow window = new UiWindow(EncryptUI::main)) {
			assertEquals("F020  請輸入:加密前檔案目錄", window.start(" ", after, "inv.txt", "inv", "p"));
			assertEquals("F021  請輸入:加密後檔案目錄", window.start(dir, "", "inv.txt", "inv", "p"));
			assertEquals("F022  請輸入:加密前檔案", window.start(dir, after, "", "inv", "p"));
			assertEquals("F023  請輸入:加密後檔案", window.start(dir, after, "inv.txt", "", "p"));
			assertEquals("F024  請輸入:輸入密碼", window.start(dir, after, "inv.txt", "inv", ""));
			assertEquals("F030 加密前檔案目錄錯誤", window.start(missing, after, "inv.txt", "inv", "p"));
			assertEquals("F030 加密前檔案錯誤", window.start(dir, after, "none.txt", "inv", "p"));
			assertEquals("F030 加密後檔案目錄錯誤", window.start(dir, missing, "inv.txt", "inv", "p"));
			// An output name inside a folder that does not exist gets past the folder checks and
			// ends in the F000 message instead.
			assertEquals("F000 加密錯誤", window.start(dir, after, "inv.txt", "none/inv", "p"));
		}
	}

	@Test
	public void readFileKeepsOnlyValuesAfterASingleEqualsAndAMissingKeyLeavesItsFieldEmpty() throws Exception {
		File file = new File(EncryptUI.propertiesFilePath);
		// Files.write does not create missing folders, so the parent folder is made first.
		file.getParentFile().mkdirs();
		// The first key has an empty value, the second has two "=" signs, and the fourth path key
		// is absent.
		Files.write(file.toPath(), "BeforeEncryptDir=\nAfterEncryptDir=a=b\nBeforeEncryptFile=inv.txt\n".getBytes(StandardCharsets.UTF_8));
		EncryptUI ui = new EncryptUI();
		ui.readFile();
		assertEquals("", ui.propertiesMap.get(EncryptUI.beforeEncryptDir));
		// A value holding a second "=" is dropped, so "a=b" reads as "".
		assertEquals("", ui.propertiesMap.get(EncryptUI.afterEncryptDir));
		assertEquals("inv.txt", ui.propertiesMap.get(EncryptUI.beforeEncryptFile));
		try (UiWindow window = new UiWindow(EncryptUI::main)) {
			assertArrayEquals(new String[] { "", "", "inv.txt", "" }, window.fields());
		}
		// Removes the file so it does not seed later windows with these values.
		file.delete();
	}
}
