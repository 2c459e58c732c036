/*
 * Runs a desktop SWT window that decrypts a downloaded encrypted file, shows a digest of the
 * decrypted archive and unpacks it. createSShell first loads the last-used paths from a small
 * key=value file through readFile, then builds the form and registers this object as the listener
 * for all five buttons. widgetSelected routes each click: the browse buttons fill text fields, and
 * the start button validates input with checkPath, decrypts with DistKMSService into a temporary
 * .zip, digests and extracts it, deletes the .zip and saves the paths with writeFile. The shared
 * message field carries the status text that ends up in the message label.
 */
package com.dalverix.clientUI.decrypt;

import com.dalverix.commons.logging.LogConfig;
import com.dalverix.commons.logging.LogFactory;
import com.dalverix.commons.logging.Logger;
import com.dalverix.geinv.kms.dist.DistKMSService;
import com.dalverix.geinv.kms.dist.tool.SHA1DigestGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DecryptUI extends SelectionAdapter {
	/**
	 * Created per instance from the logging configuration on the classpath path shown; logger
	 * below is taken from it, so this field must be initialised first, which declaration order
	 * guarantees.
	 */
	protected LogFactory logFactory = new LogFactory(new LogConfig("/conf/logging.xml"));
	Logger logger = logFactory.getLogger("CommonLoggerForDecrypt");

	/**
	 * Keys shared by readFile, writeFile and the form pre-fill, so the saved file and the text
	 * fields stay matched by name.
	 */
	public static final String beforeDecryptDir = "BeforeDecryptDir",beforeDecryptFile="BeforeDecryptFile",afterDecryptDir="AfterDecryptDir",afterDecryptFile="AfterDecryptFile";
	
	/**
	 * Relative path, resolved against the process working directory, not the location of the
	 * program.
	 */
	public static final String propertiesFilePath = "./tmp/decryptProperties.txt";
	
	/**
	 * Chunk size in bytes for copying data out of the zip stream, also used as the output buffer
	 * size.
	 */
	public static final int BUFFER = 2048;
	
	/**
	 * Filled by readFile before the widgets exist; createSShell reads it with getOrDefault, so a
	 * missing key shows as an empty field.
	 */
	public Map<String, String> propertiesMap = new HashMap<String, String>();
	private Shell sShell = null;
	private Label lblBeforeDecryptDir = null;
	private Text txtBeforeDecryptDir = null;
	private Button btnBeforeDecryptDir = null;


	private Label lblAfterDecryptDir = null;
	private Text txtAfterDecryptDir = null;
	private Button btnAfterDecryptDir = null;
	private Label lblBeforeDecryptFile = null;
	private Text txtBeforeDecryptFile = null;
	private Button btnBeforeDecryptFile = null;
	private Label lblAfterDecryptFile = null;
	private Text txtAfterDecryptFile = null;
	private Button btnAfterDecryptFile = null;
	private Label lblPassPhrase = null;
	private Text txtPassPhrase = null;
	private Button btnStartDecrypt = null;
	private Label lblMessageBox = null;
	private Label lblMessage = null;
	private Label lblDigest = null;
	private Text textAreaDigest = null;
	private Label lblDown=null;
	/**
	 * Holds the latest status text; checkPath and widgetSelected both write it before copying it
	 * into lblMessage.
	 */
	public String message = "";

	/**
	 * Standard SWT loop: dispatch events until the shell is disposed, sleeping when the queue is
	 * empty, then release the display.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		DecryptUI main = new DecryptUI();
		main.createSShell();
		while (!main.sShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
	private void createSShell() {
		// Must run before the text fields are created, because their initial text comes from
		// propertiesMap.
		readFile();
		GridData browseButtonData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		browseButtonData.widthHint = 40;
		GridData startButtonData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		startButtonData.widthHint = 60;
		// Six columns: each path row is label (1) + text (3) + browse button (1) + one empty Label
		// (1), which is why the bare new Label calls appear; they pad rows so the next widget
		// starts in the intended column.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 6;
		sShell = new Shell();
		sShell.setText("電子發票下載檔案解密");
		sShell.setLayout(gridLayout);
		sShell.setSize(new Point(484, 307));
		lblBeforeDecryptDir = new Label(sShell, SWT.NONE);
		lblBeforeDecryptDir.setText("解密前檔案目錄:");
		lblBeforeDecryptDir.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtBeforeDecryptDir = new Text(sShell, SWT.BORDER);
		txtBeforeDecryptDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtBeforeDecryptDir.setText(propertiesMap.getOrDefault(beforeDecryptDir, ""));
		btnBeforeDecryptDir = new Button(sShell, SWT.NONE);
		btnBeforeDecryptDir.setLayoutData(browseButtonData);
		btnBeforeDecryptDir.setText("瀏覽");
		btnBeforeDecryptDir.addSelectionListener(this);
		new Label(sShell, SWT.NONE);
		lblAfterDecryptDir = new Label(sShell, SWT.NONE);
		lblAfterDecryptDir.setText("解密後檔案目錄:");
		lblAfterDecryptDir.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtAfterDecryptDir = new Text(sShell, SWT.BORDER);
		txtAfterDecryptDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtAfterDecryptDir.setText(propertiesMap.getOrDefault(afterDecryptDir, ""));
		btnAfterDecryptDir = new Button(sShell, SWT.NONE);
		btnAfterDecryptDir.setLayoutData(browseButtonData);
		btnAfterDecryptDir.setText("瀏覽");
		btnAfterDecryptDir.addSelectionListener(this);
		new Label(sShell, SWT.NONE);
		lblBeforeDecryptFile = new Label(sShell, SWT.NONE);
		lblBeforeDecryptFile.setText("解密前檔案:");
		lblBeforeDecryptFile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtBeforeDecryptFile = new Text(sShell, SWT.BORDER);
		txtBeforeDecryptFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtBeforeDecryptFile.setText(propertiesMap.getOrDefault(beforeDecryptFile, ""));
		btnBeforeDecryptFile = new Button(sShell, SWT.NONE);
		btnBeforeDecryptFile.setLayoutData(browseButtonData);
		btnBeforeDecryptFile.setText("瀏覽");
		btnBeforeDecryptFile.addSelectionListener(this);
		new Label(sShell, SWT.NONE);
		lblAfterDecryptFile = new Label(sShell, SWT.NONE);
		lblAfterDecryptFile.setText("解密後檔案:");
		lblAfterDecryptFile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtAfterDecryptFile = new Text(sShell, SWT.BORDER);
		txtAfterDecryptFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtAfterDecryptFile.setText(propertiesMap.getOrDefault(afterDecryptFile, ""));
		btnAfterDecryptFile = new Button(sShell, SWT.NONE);
		btnAfterDecryptFile.setLayoutData(browseButtonData);
		btnAfterDecryptFile.setText("瀏覽");
		btnAfterDecryptFile.addSelectionListener(this);
		new Label(sShell, SWT.NONE);
		lblPassPhrase = new Label(sShell, SWT.NONE);
		lblPassPhrase.setText("輸入密碼:");
		lblPassPhrase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtPassPhrase = new Text(sShell, SWT.BORDER);
		txtPassPhrase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		btnStartDecrypt = new Button(sShell, SWT.NONE);
		btnStartDecrypt.setLayoutData(startButtonData);
		btnStartDecrypt.setText("確認解密");
		btnStartDecrypt.addSelectionListener(this);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		lblMessageBox = new Label(sShell, SWT.NONE);
		lblMessageBox.setText("訊息列:");
		lblMessageBox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblMessage = new Label(sShell, SWT.NONE);
		lblMessage.setText("                                                        ");
		lblMessage.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));	
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		lblDigest= new Label(sShell, SWT.NONE);
		lblDigest.setText("檔案Digest:");
		lblDigest.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Read-only, wrapping and scrollable so the digest shown after decryption can be copied
		// but not edited.
		textAreaDigest = new Text(sShell, SWT.BORDER|SWT.MULTI|SWT.READ_ONLY|SWT.WRAP|SWT.V_SCROLL);
		textAreaDigest.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 7));
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		lblDown= new Label(sShell, SWT.NONE);
		lblDown.setText("若您有使用上的問題，請撥客服專線  0800-000-000");
		lblDown.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 5, 1));
		sShell.open();
	}

	/**
	 * Dispatches on which button fired, since this single adapter is registered on every button.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource().equals(btnBeforeDecryptDir)) {
			browseFolder(sShell, txtBeforeDecryptDir);
		} else if (e.getSource().equals(btnAfterDecryptDir)) {
			browseFolder(sShell, txtAfterDecryptDir);
		} else if (e.getSource().equals(btnBeforeDecryptFile)) {
			// Passing txtAfterDecryptFile lets browseFile also propose the output name from the
			// chosen input name; the after-file browse passes null so nothing else changes.
			browseFile(sShell, txtBeforeDecryptFile, txtBeforeDecryptDir,txtAfterDecryptFile);		
		} else if (e.getSource().equals(btnAfterDecryptFile)) {
			browseFile(sShell, txtAfterDecryptFile, txtAfterDecryptDir,null);
		} else if (e.getSource().equals(btnStartDecrypt)) {
			// checkPath already writes its own message to the label, so on false nothing further
			// happens here.
			if(checkPath()){
			try {
				File dirBefore=new File(txtBeforeDecryptDir.getText());
				File fileBefore=new File(txtBeforeDecryptDir.getText()+"/"+txtBeforeDecryptFile.getText());
				File dirAfter=new File(txtAfterDecryptDir.getText());
				// Checks run in order and the first failing one sets the F030 message; decryption
				// only starts when the input directory, input file and output directory all exist.
				if(!dirBefore.isDirectory()){
					message="F030 解密前檔案目錄錯誤";
					
				}else if(!fileBefore.isFile()){
					message="F030 解密前檔案錯誤";

				}else if(!dirAfter.isDirectory()){
					message="F030 解密後檔案目錄錯誤";
				}else{
					DistKMSService turnkeyService = new DistKMSService(txtPassPhrase.getText());
					// Decrypts into outputDir/outputName.zip; the extension is appended here and
					// in the three following uses, so all of them must stay in step.
					turnkeyService.decryptFile(txtBeforeDecryptDir.getText()+File.separator+txtBeforeDecryptFile.getText(), txtAfterDecryptDir.getText()+File.separator+txtAfterDecryptFile.getText()+".zip");
					// The digest is taken over the decrypted .zip, not over the extracted file,
					// and is displayed before extraction starts.
					String digestText = SHA1DigestGenerator.genSHA1Base64(txtAfterDecryptDir.getText()+File.separator+txtAfterDecryptFile.getText()+".zip");
					textAreaDigest.setText(digestText);
					BufferedOutputStream dest = null;
					try (FileInputStream fis = new FileInputStream(txtAfterDecryptDir.getText()+File.separator+txtAfterDecryptFile.getText()+".zip");
							ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
						ZipEntry entry;
						// For each zip entry, its bytes are streamed in BUFFER-sized chunks into
						// outputDir/outputName, the name without .zip.
						while ((entry = zis.getNextEntry()) != null) {
							logger.info("Extracting: " + entry);
							int count;
							byte data[] = new byte[BUFFER];
							// write the files to the disk
							try (FileOutputStream fos = new FileOutputStream(txtAfterDecryptDir.getText()+File.separator+txtAfterDecryptFile.getText())) {
								dest = new BufferedOutputStream(fos, BUFFER);
								// read returns -1 at the end of the current entry, not the whole
								// archive; closeEntry then advances to the next one.
								while ((count = zis.read(data, 0, BUFFER)) != -1) {
									dest.write(data, 0, count);
								}
								dest.flush();
								dest.close();
							}
							entry=null;
							zis.closeEntry();
						}
					}
					// Removing the temporary archive and saving the paths happen only after
					// extraction succeeded; if anything above throws, the catch skips both,
					// leaving the .zip on disk and the properties file unchanged.
					File file=new File(txtAfterDecryptDir.getText()+File.separator+txtAfterDecryptFile.getText()+".zip");
					file.delete();
					message="C000 已完成編碼";
					writeFile();	
				}

			} catch (Exception e1) {
				message="F000 解密錯誤";
				logger.error("解密失敗，請確認檔案格式和密碼是否正確");
			}
			// Runs after both success and failure so the label always reflects the outcome of this
			// click.
			lblMessage.setText(message);
		}
	}
	}

	/**
	 * Checks the five inputs in form order and reports only the first blank one, with codes F020
	 * to F024; whitespace-only input counts as blank via isBlankOrNull.
	 */
	private boolean checkPath() {
		
		if(isBlankOrNull(txtBeforeDecryptDir.getText())){
			message="F020  請輸入:解密前檔案目錄";
			lblMessage.setText(message);
			return false;
		}else if(isBlankOrNull(txtAfterDecryptDir.getText())){
			message="F021  請輸入:解密後檔案目錄";
			lblMessage.setText(message);
			return false;
		}else if(isBlankOrNull(txtBeforeDecryptFile.getText())){
			message="F022  請輸入:解密前檔案";
			lblMessage.setText(message);
			return false;
		}else if(isBlankOrNull(txtAfterDecryptFile.getText())){
			message="F023  請輸入:解密後檔案";
			lblMessage.setText(message);
			return false;
		}else if(isBlankOrNull(txtPassPhrase.getText())){
			message="F024  請輸入:輸入密碼";
			lblMessage.setText(message);
			return false;
		}
		return true;
	}

	/**
	 * 瀏覽檔案目錄
	 */
	public static void browseFolder(Shell shell, Text text) {
		DirectoryDialog dlg = new DirectoryDialog(shell, SWT.OPEN);
		dlg.setText("瀏覽檔案目錄");
		dlg.setMessage("選擇檔案");
		String dir = dlg.open();
		// open returns null when the dialog is cancelled, so the field keeps its previous value.
		if (!isBlankOrNull(dir)) {		
			text.setText(dir);
		}
	}

	/**
	 * Sets txtBefore to the chosen file's name only (no directory) and, when txtAfter is given,
	 * the part before the first dot, e.g. "abc.v2.bin" gives "abc". textPath supplies the starting
	 * folder of the dialog.
	 */
	public static void browseFile(Shell shell, Text txtBefore, Text textPath,Text txtAfter) {
		FileDialog dlg = new FileDialog(shell, SWT.OPEN);
		dlg.setText("瀏覽檔案");
		String[] extensions = { "*.bin" };
		// Shows only files ending in .bin.
		dlg.setFilterExtensions(extensions);
		if(isBlankOrNull(textPath.getText())){
			dlg.setFilterPath("");
		}else{
			dlg.setFilterPath(textPath.getText());
		}
	
		String dir = dlg.open();
		if (!isBlankOrNull(dir)) {
			txtBefore.setText(dlg.getFileName());
			if(txtAfter!=null){
				txtAfter.setText(dlg.getFileName().split("\\.")[0]);
			}
		}
	}
	
	/**
	 * True for null, empty, or whitespace-only strings, e.g. "  " is blank.
	 */
	public static boolean isBlankOrNull(String value) {
		if (value == null || value.trim().length() == 0) {
			return true;
		}
		return false;
	}
	/**
	 * Parses each line on "=": only lines that split into exactly two parts keep their value.
	 * "Key=" splits to just ["Key"] because trailing empty strings are dropped, and "Key" alone
	 * likewise, so both map to an empty value; a value containing another "=" also maps to an
	 * empty value.
	 */
	public void readFile() {
		String temp = "";
		try {
			BufferedReader input = new BufferedReader(new FileReader(propertiesFilePath));
			while ((temp = input.readLine()) != null) {
				String[] tempArray = temp.split("=");
				if (tempArray.length == 2) {
					propertiesMap.put(tempArray[0], tempArray[1]);
				} else {
					propertiesMap.put(tempArray[0], "");
				}
			}
			input.close();
			if (propertiesMap.size()!= 0) {
				logger.debug(propertiesMap);
			}
			logger.debug("Read file success");

		} catch (FileNotFoundException e) {
			logger.info("Not Fount Properties,Use default value");
			propertiesMap.put(beforeDecryptDir, "");
			propertiesMap.put(beforeDecryptFile, "");
			propertiesMap.put(afterDecryptDir, "");
			propertiesMap.put(afterDecryptFile, "");
		} catch (IOException e) {
			logger.error("BufferedReader read failed", e);
		}
	}
	/**
	 * Rewrites the whole file with the four current field values, one key=value line each; the
	 * passphrase is not saved. Line order does not matter because readFile looks values up by key.
	 */
	public void writeFile() {
		try {
			File propertiesFile = new File(propertiesFilePath);
	
			// For the relative path above the parent is "./tmp", which is created if absent so
			// FileWriter does not fail on a missing directory.
			File parentFile = new File(propertiesFile.getParent());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}

			BufferedWriter output = new BufferedWriter(new FileWriter(propertiesFile));
			output.write(beforeDecryptDir+"="+txtBeforeDecryptDir.getText()+"\n");
			output.write(beforeDecryptFile+"="+txtBeforeDecryptFile.getText()+"\n");
			output.write(afterDecryptFile+"="+txtAfterDecryptFile.getText()+"\n");
			output.write(afterDecryptDir+"="+txtAfterDecryptDir.getText()+"\n");
			output.close();
			logger.debug("Write file success");
		} catch (IOException e) {
			logger.error("BufferedWriter write failed", e);
		}
	}
}
