/*
 * Provides an SWT window that zips one chosen source file, passes the zip to
 * DistKMSService.encryptFile to produce a .bin file, shows a digest of the source file, and
 * remembers the chosen paths between runs. main builds the window through createSShell, which
 * first calls readFile so the four saved path values in propertiesMap can prefill the text boxes.
 * Every button is wired to this object as its one SelectionListener, and widgetSelected tells them
 * apart by event source. A successful run calls writeFile, which rewrites the properties file from
 * the current text boxes, and the shared message field carries the status text shown in the
 * message label.
 */
package com.dalverix.clientUI.encrypt;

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
import java.util.zip.ZipOutputStream;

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

public class EncryptUI extends SelectionAdapter {
	
	/**
	 * Logging is configured from /conf/logging.xml each time an instance is created; logger below
	 * is built from this factory.
	 */
	protected LogFactory logFactory = new LogFactory(new LogConfig("/conf/logging.xml"));
    Logger logger = logFactory.getLogger("CommonLoggerForEncrypt");

	/**
	 * Chunk size in bytes, used both for the read array and for the BufferedInputStream buffer
	 * while copying the source file into the zip.
	 */
	public static final int BUFFER = 2048;
	/**
	 * Keys of the key=value lines in the properties file; readFile fills propertiesMap under these
	 * names and writeFile writes them back.
	 */
	public static final String beforeEncryptDir="BeforeEncryptDir"; 
	public static final String beforeEncryptFile="BeforeEncryptFile"; 
	public static final String afterEncryptDir="AfterEncryptDir";
	public static final String afterEncryptFile="AfterEncryptFile"; 
	/**
	 * Relative path, so it resolves against the process working directory; writeFile creates the
	 * tmp directory when it is missing.
	 */
	public static final String propertiesFilePath="./tmp/encryptProperties.txt";

	/**
	 * Filled by readFile; createSShell reads only the four path keys from it and uses an empty
	 * string for any key not present.
	 */
	public Map<String, String> propertiesMap = new HashMap<String, String>();
	
	private Shell sShell = null; 
	private Label lblBeforeEncryptDir = null;
	private Text txtBeforeEncryptDir = null; 
	private Button btnBeforeEncryptDir = null; 
	private Label lblAfterEncryptDir = null; 
	private Text txtAfterEncryptDir = null; 
	private Button btnAfterEncryptDir = null; 
	private Label lblBeforeEncryptFile = null; 
	private Text txtBeforeEncryptFile = null; 
	private Button btnBeforeEncryptFile = null; 
	private Label lblAfterEncryptFile = null; 
	private Text txtAfterEncryptFile = null; 
	private Button btnAfterEncryptFile = null; 
	private Label lblPassPhrase = null; 
	private Text txtPassPhrase = null; 
	private Button btnStartEncrypt = null; 
	private Label lblMessageBox = null; 
	private Label lblMessage = null; 
	private Label lblDigest = null; 
	private Text textAreaDigest = null; 
	
	private Label lblDown = null;  	

	/**
	 * Last status text; set by checkPath and widgetSelected, then copied into lblMessage.
	 */
	public String message="";
	
	/**
	 * Runs the SWT event loop until the window is closed, sleeping while no event is pending, then
	 * releases the Display.
	 */
	public static void main(String[] args) {

		// The Display must exist before createSShell, because new Shell() with no parent attaches
		// to the default display.
		Display display = new Display();
		EncryptUI main = new EncryptUI();
		main.createSShell();
		while (!main.sShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
	/**
	 * This method initializes sShell
	 */
	private void createSShell() {

		// Must run before the widgets are built, since the text boxes below are filled from
		// propertiesMap.
		readFile();
		
		GridData buttonGridData = new org.eclipse.swt.layout.GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		buttonGridData.widthHint = 40;
		GridData wideButtonGridData = new org.eclipse.swt.layout.GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		wideButtonGridData.widthHint = 60;
		
		
		GridLayout gridLayout = new GridLayout();
		// Widgets fill the six cells of each row left to right and wrap to the next row, so the
		// empty Labels below act as placeholders that push later widgets into the intended
		// columns.
		gridLayout.numColumns = 6;
		
		sShell = new Shell();
		sShell.setText("電子發票下載檔案加密");
		sShell.setLayout(gridLayout);
		sShell.setSize(new Point(484, 307));
		
		// row 1
		lblBeforeEncryptDir = new Label(sShell, SWT.NONE);
		lblBeforeEncryptDir.setText("加密前檔案目錄:");
		lblBeforeEncryptDir.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtBeforeEncryptDir = new Text(sShell, SWT.BORDER);
		txtBeforeEncryptDir.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtBeforeEncryptDir.setText(propertiesMap.getOrDefault(beforeEncryptDir, ""));
		btnBeforeEncryptDir = new Button(sShell, SWT.NONE);
		btnBeforeEncryptDir.setLayoutData(buttonGridData);
		btnBeforeEncryptDir.setText("瀏覽");
		btnBeforeEncryptDir.addSelectionListener(this);

		new Label(sShell, SWT.NONE);
		// row 2
		lblAfterEncryptDir = new Label(sShell, SWT.NONE);
		lblAfterEncryptDir.setText("加密後檔案目錄:");
		lblAfterEncryptDir.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtAfterEncryptDir = new Text(sShell, SWT.BORDER);
		txtAfterEncryptDir.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtAfterEncryptDir.setText(propertiesMap.getOrDefault(afterEncryptDir, ""));
		btnAfterEncryptDir = new Button(sShell, SWT.NONE);
		btnAfterEncryptDir.setLayoutData(buttonGridData);
		btnAfterEncryptDir.setText("瀏覽");
		btnAfterEncryptDir.addSelectionListener(this);
		
		new Label(sShell, SWT.NONE);
		
		// row 3
		lblBeforeEncryptFile = new Label(sShell, SWT.NONE);
		lblBeforeEncryptFile.setText("加密前檔案:");
		lblBeforeEncryptFile.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtBeforeEncryptFile = new Text(sShell, SWT.BORDER);
		txtBeforeEncryptFile.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtBeforeEncryptFile.setText(propertiesMap.getOrDefault(beforeEncryptFile, ""));
		btnBeforeEncryptFile = new Button(sShell, SWT.NONE);
		btnBeforeEncryptFile.setLayoutData(buttonGridData);
		btnBeforeEncryptFile.setText("瀏覽");
		btnBeforeEncryptFile.addSelectionListener(this);

		new Label(sShell, SWT.NONE);
		// row 4
		lblAfterEncryptFile = new Label(sShell, SWT.NONE);
		lblAfterEncryptFile.setText("加密後檔案:");
		lblAfterEncryptFile.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtAfterEncryptFile = new Text(sShell, SWT.BORDER);
		txtAfterEncryptFile.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtAfterEncryptFile.setText(propertiesMap.getOrDefault(afterEncryptFile, ""));
		btnAfterEncryptFile = new Button(sShell, SWT.NONE);
		btnAfterEncryptFile.setLayoutData(buttonGridData);
		btnAfterEncryptFile.setText("瀏覽");
		btnAfterEncryptFile.addSelectionListener(this);
		
		new Label(sShell, SWT.NONE);
		// row 5
		lblPassPhrase = new Label(sShell, SWT.NONE);
		lblPassPhrase.setText("輸入密碼:");
		lblPassPhrase.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		txtPassPhrase = new Text(sShell, SWT.BORDER);
		txtPassPhrase.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		new Label(sShell, SWT.NONE);
		
		// row 6
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		btnStartEncrypt = new Button(sShell, SWT.NONE);
		btnStartEncrypt.setLayoutData(wideButtonGridData);
		btnStartEncrypt.setText("確認加密");
		btnStartEncrypt.addSelectionListener(this);
		new Label(sShell, SWT.NONE);
		// row 7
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
		// row 8
		lblMessageBox = new Label(sShell, SWT.NONE);
		lblMessageBox.setText("訊息列:");
		lblMessageBox.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblMessage = new Label(sShell, SWT.NONE);
		// The run of spaces gives the label its width at layout time; later setText calls do not
		// re-run the layout.
		lblMessage.setText("                                                        ");
		lblMessage.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		// row 9
		lblDigest = new Label(sShell, SWT.NONE);
		lblDigest.setText("檔案Digest:");
		lblDigest.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Multiple line with wrapping by setting the SWT.WRAP flag on the multi-line text widget.
		textAreaDigest = new Text(sShell, SWT.MULTI|SWT.BORDER|SWT.WRAP|SWT.V_SCROLL|SWT.READ_ONLY);
		// Spans three columns and seven rows; the grid skips the cells it covers, so the following
		// widgets flow around it.
		textAreaDigest.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, false, 3, 7));
		// row 10
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		new Label(sShell, SWT.NONE);
		// row 11
		lblDown = new Label(sShell, SWT.NONE);
		lblDown.setText("若您有使用上的問題，請撥客服專線 0800-000-000");
		lblDown.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.CENTER, SWT.CENTER, false, false, 5, 1));
		
		// Shows the window; control then returns to the event loop in main.
		sShell.open();
	}
	
	/**
	 * Single handler for all five buttons: the four browse buttons only fill text boxes, while the
	 * start button validates, zips, encrypts and reports. Browsing the source file also proposes
	 * an output name; browsing the output file does not.
	 */
	public void widgetSelected(SelectionEvent e)
	{
		if (e.getSource().equals(btnBeforeEncryptDir)) {
			browseFolder(sShell, txtBeforeEncryptDir);
		} else if (e.getSource().equals(btnAfterEncryptDir)) {
			browseFolder(sShell, txtAfterEncryptDir);
		} else if (e.getSource().equals(btnBeforeEncryptFile)) {
			browseFile(sShell , txtBeforeEncryptFile , txtBeforeEncryptDir,txtAfterEncryptFile);
		} else if (e.getSource().equals(btnAfterEncryptFile)) {
			browseFile(sShell , txtAfterEncryptFile , txtAfterEncryptDir,null);
		} else if (e.getSource().equals(btnStartEncrypt)) {
			// checkPath shows its own message on failure, so the label update at the end of this
			// block runs only when all five fields are non-blank.
			if(checkPath()){
				try {
					
					// Checks run in order source directory, source file, output directory, and the
					// first one that fails sets the matching F030 message.
					File dirBefore= new File(txtBeforeEncryptDir.getText());
					File fileBefore= new File(txtBeforeEncryptDir.getText()+"/"+txtBeforeEncryptFile.getText());
					File dirAfter= new File(txtAfterEncryptDir.getText());
					if(!dirBefore.isDirectory()){
						message = "F030 加密前檔案目錄錯誤";
					}else if(!fileBefore.isFile()){
						message = "F030 加密前檔案錯誤";
					}else if(dirAfter.isDirectory()){
						//壓縮
						
					    BufferedInputStream origin = null;
						// Output path is the output directory plus the output-file text plus .zip,
						// e.g. directory /data/out and name inv give /data/out/inv.zip; an
						// existing file there is overwritten.
						FileOutputStream dest =new FileOutputStream(txtAfterEncryptDir.getText()+File.separator+txtAfterEncryptFile.getText() +".zip");
				        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				          dest));
				        byte data[] = new byte[BUFFER];
				          FileInputStream fileIn = new FileInputStream(txtBeforeEncryptDir.getText()+File.separator+txtBeforeEncryptFile.getText());
				          origin = new BufferedInputStream(fileIn, BUFFER);

				          // The zip holds a single entry, named with the output-file text,
				          // containing the whole source file.
				          ZipEntry entry = new ZipEntry(txtAfterEncryptFile.getText());
				          out.putNextEntry(entry);
				          int count;

				          // Reads up to BUFFER bytes per call until read returns -1 at end of
				          // file; the last chunk may be shorter, so only count bytes are written
				          // each time.
				          while ((count = origin.read(data, 0, BUFFER)) != -1) {
				        	  out.write(data, 0, count);
				          }
				          origin.close();
				        
				        // Closing the zip stream writes the zip's central directory and flushes it
				        // to disk, which must happen before encryptFile reads the zip.
				        out.close();
				        
				        // The passphrase text is passed unchanged to the service constructor.
				        DistKMSService turnkeyService = new DistKMSService(txtPassPhrase.getText());
				        // The digest shown comes from SHA1DigestGenerator.genSHA1Base64 given the
				        // original source file path, not the zip or the .bin output.
				        textAreaDigest.setText(SHA1DigestGenerator.genSHA1Base64(txtBeforeEncryptDir.getText()+File.separator+txtBeforeEncryptFile.getText()));
				        String subFileName=".bin";
				        File file =new File(txtAfterEncryptDir.getText()+File.separator+txtAfterEncryptFile.getText() +".zip");
				        try {
				        	// Reads dir/name.zip and writes dir/name.bin, e.g. /data/out/inv.zip
				        	// to /data/out/inv.bin; an exception here skips the C000 message and
				        	// writeFile and reaches the catch below.
				        	turnkeyService.encryptFile(txtAfterEncryptDir.getText()+File.separator+txtAfterEncryptFile.getText() +".zip", txtAfterEncryptDir.getText()+File.separator+txtAfterEncryptFile.getText()+subFileName);
				        } finally {
				        	// The plain zip is deleted even when encryption fails.
				        	// The delete result is not checked; message C000 is set either way.
				        	file.delete();
				        }
						// Reached only when zipping and encryption both finished without an
						// exception, so the paths are saved only after a successful run.
						message = "C000 已完成編碼";
						writeFile();
						
				        
				        
					}else{
						message = "F030 加密後檔案目錄錯誤";
					}
				} catch (Exception ex) {
					// Any exception from opening files, zipping, digesting or encrypting lands
					// here; the cause goes only to the log while the user sees F000.
					message = "F000 加密錯誤";
					logger.error(message,ex);
				} 
			
			// Shows whichever message the branches above set.
			lblMessage.setText(message);
			}
		}
	}
	/**
	 * Checks the five inputs in screen order and stops at the first blank one, showing F020 to
	 * F024; returns true only when all are non-blank, and whitespace-only text counts as blank.
	 */
	private boolean checkPath(){
		if(isBlankOrNull(txtBeforeEncryptDir.getText())){
			message = "F020  請輸入:加密前檔案目錄";
			lblMessage.setText(message);			
			return false;
		}
		if(isBlankOrNull(txtAfterEncryptDir.getText())){
			message = "F021  請輸入:加密後檔案目錄";
			lblMessage.setText(message);
			return false;
		}
		if(isBlankOrNull(txtBeforeEncryptFile.getText())){
			message = "F022  請輸入:加密前檔案";
			lblMessage.setText(message);	
			return false;
		}
		if(isBlankOrNull(txtAfterEncryptFile.getText())){
			message = "F023  請輸入:加密後檔案";
			lblMessage.setText(message);
			return false;
		}
		if(isBlankOrNull(txtPassPhrase.getText())){
			message = "F024  請輸入:輸入密碼";
			lblMessage.setText(message);
			return false;
		}
		return true;
	}
	/**
	 * A cancelled dialog returns null, which isBlankOrNull treats as blank, so the text box keeps
	 * its old value.
	 */
	public static void browseFolder(Shell shell , Text text){
				DirectoryDialog dlg = new DirectoryDialog(shell,SWT.OPEN);
				dlg.setText("瀏覽檔案目錄");
				dlg.setMessage("選擇檔案");
				String dir = dlg.open();
				if(!isBlankOrNull(dir)){
					text.setText(dir);
				}
	}
	/**
	 * Opens a picker limited to *.txt, starting in the directory typed in textPath when there is
	 * one. Only the bare file name goes into txtBefore, and widgetSelected later joins it with the
	 * directory text, so the chosen file is expected in that directory. When txtAfter is given it
	 * gets the name up to the first dot, e.g. invoice.01.txt gives invoice.
	 */
	public static void browseFile(Shell shell , Text txtBefore , Text textPath,Text txtAfter){
				FileDialog dlg = new FileDialog(shell,SWT.OPEN);
				dlg.setText("瀏覽檔案");
				String[] extensions = {"*.txt"};
				dlg.setFilterExtensions(extensions);
				if (isBlankOrNull(textPath.getText())){
					dlg.setFilterPath("");
				}else{
					dlg.setFilterPath(textPath.getText());
				}
				String dir = dlg.open();		
				if(!isBlankOrNull(dir)){
					txtBefore.setText(dlg.getFileName());
					if(txtAfter!=null){
						String[] before = dlg.getFileName().split("\\.");
						txtAfter.setText(before[0]);
					}
				}
	}	
	
	/**
	 * True for null, empty, or whitespace-only text such as three spaces, because trim removes
	 * leading and trailing characters up to U+0020.
	 */
	public static boolean isBlankOrNull(String value){
	    if(value == null){
	      return true;
	    }
	    if(value.trim().length() == 0){
	      return true;
	    }
	    return false;
	  }
	
	/**
	 * Loads key=value lines from propertiesFilePath into propertiesMap. A line that splits into
	 * exactly two parts stores both, e.g. AfterEncryptDir=/data/out maps AfterEncryptDir to
	 * /data/out; any other line, such as Key= or a line with no '=', stores its first part with an
	 * empty value. A missing file fills the four keys with empty strings, and other read errors
	 * are only logged, keeping whatever was read.
	 */
	public void readFile(){
		
		try{
			//read
			BufferedReader input =  new BufferedReader(new FileReader(propertiesFilePath));   
			String temp = null;
			while ((temp = input.readLine()) != null) { 
				String[] tempArray = temp.split("=");
			     if(tempArray.length==2){
			       propertiesMap.put(tempArray[0], tempArray[1]);
			     }else {
			       propertiesMap.put(tempArray[0], "");
			     }
			}
			//close
			input.close();
		  
			// The map contents are logged only when at least one line was read.
			if(propertiesMap.size() !=0){
			     logger.debug(propertiesMap);
			   }
			logger.debug("Read file success");
		  
		}catch(FileNotFoundException e){
			logger.info("Not Fount Properties,Use default value");
			propertiesMap.put(beforeEncryptFile, "");
			propertiesMap.put(beforeEncryptDir, "");
			propertiesMap.put(afterEncryptDir, "");
			propertiesMap.put(afterEncryptFile, "");
		}catch (IOException e) {
			logger.error("BufferedReader read failed", e);
		}
	}
	
	/**
	 * Overwrites the properties file with the current four path text boxes, one key=value line
	 * each; the passphrase is never saved. Called only after a successful encryption.
	 */
	public void writeFile(){
		try{
			
			File propertiesFile =	new File(propertiesFilePath);
		    // For ./tmp/encryptProperties.txt the parent is ./tmp, created when missing so that
		    // FileWriter can create the file.
		    File parentFile = new File(propertiesFile.getParent());
		    if(!parentFile.exists()) parentFile.mkdirs();
		    BufferedWriter output = new BufferedWriter(new FileWriter(propertiesFile));
		    output.write(beforeEncryptDir+"="+txtBeforeEncryptDir.getText()+"\n");
		    output.write(beforeEncryptFile+"="+txtBeforeEncryptFile.getText()+"\n");
		    output.write(afterEncryptFile +"="+txtAfterEncryptFile.getText()+"\n");
		    output.write(afterEncryptDir +"="+txtAfterEncryptDir.getText()+"\n");
		    output.close();
		    logger.debug("Write file success");
		}catch (IOException e) {
		    logger.error("BufferedWriter write failed", e);
		}
	}
}
