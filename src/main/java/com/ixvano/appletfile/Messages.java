/*
 * Holds the applet's icons and a table of message strings, which the constructor fills with
 * English defaults and then may override from a language properties file fetched from the applet's
 * code base. A language file is accepted only when its Signature entry matches a checksum taken
 * over the language code and a fixed set of the file's values. The constructor also reads a serial
 * file from the code base to set the evaluation flag, using a small seeded generator to derive the
 * code it expects. Callers read text through getString, or through formatString, which substitutes
 * numbered % tokens.
 */
package com.ixvano.appletfile;

import java.applet.Applet;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A message resource object holding the applet's images and its message strings,
 * which may be overridden from external language files.
 */

public class Messages {

	// Images

	protected Image
		iconFolder = null,
		iconFile = null,
		iconAdd = null,
		iconRemove = null,
		iconOkay = null,
		iconCancel = null,
		iconUpload = null,
		iconYes = null,
		iconNo = null,
		iconYesToAll = null,
		iconSave = null,
		iconSaveAll = null,
		iconSaveAs = null,
		iconSetAll = null,
		defaultIcon = null,
		iconList = null,
		iconDelete = null,
		iconWarning = null,
		iconError = null,
		iconInfo = null;

	// Strings

	private Hashtable strings = new Hashtable();

	/**
	 * Generator state for generateCode; setSeed must run before nextRandom, and each nextRandom
	 * call advances it.
	 */
	private int seed;
	
	/**
	 * Set true in the constructor and cleared only by the host check or a matching serial;
	 * ProgressDialog reads it to extend its window title.
	 */
	protected boolean evaluation;

	/**
	 * Generates the six-digit code expected for the given serial numbers.
	 */

	private String generateCode(int month, int day, int date) {
		String code = "";
		// The seed comes from the sum of the three numbers, so the derived code depends only on
		// that sum.
		setSeed(month + day + date);
		int i = 0;
		do {
			// Reduces each generator output to one decimal digit; six rounds build the code from
			// left to right.
			int digit = (nextRandom() & 0x7fff) % 10;
			code += "0123456789".substring(digit, digit + 1);
			i++;
		} while (i < 6);
		return code;
	}

	/**
	 * Returns a string matching a given key.
	 */

	protected String getString(String key) {
		// Returns null for a key that is neither a default nor loaded from a language file.
		return (String)strings.get(key);
	}

	/**
	 * Constructs a new Messages object using parameters from a given Applet object
	 * and English as the default language.
	 */

	public Messages(Applet applet) {

		// Initialize the strings with defaults

		strings.put("ConfirmLabel", "Don't ask for confirmation next time.");
		strings.put("OkayLabel", "OK");
		strings.put("CancelLabel", "Cancel");
		strings.put("AddLabel", "Add...");
		strings.put("RemoveLabel", "Remove");
		strings.put("SetLabel", "Set");
		strings.put("YesLabel", "Yes");
		strings.put("NoLabel", "No");
		strings.put("YesToAllLabel", "Yes to All");
		strings.put("NameLabel", "Name");
		strings.put("SizeLabel", "Size");
		strings.put("ModifiedLabel", "Modified");
		strings.put("MyComputerLabel", "My Computer");
		strings.put("FileMissingError", "%1\nThe file requested could not be found.");
		strings.put("UploadLabel", "Upload");
		strings.put("UploadErrorTitle", "AppletFile Upload");
		strings.put("ConfirmUploadTitle", "AppletFile Upload");
		strings.put("UploadProgressTitle", "Upload Progress");
		strings.put("FileListTitle", "Select files to be uploaded");
		strings.put("BrowseTitle", "Select files to upload");
		strings.put("FileLimitError", "%1\nThis file is too large to be uploaded. Please select a file smaller than %2 bytes.");
		strings.put("MaxFileError", "Only %1 file(s) may be uploaded at a time.");
		strings.put("MinFileError", "You must select at least %1 file(s) before this form can be submitted.");
		strings.put("BadActionError", "The request could not be sent because the HTML FORM contains an invalid action.");
		strings.put("UploadingMessage", "Uploading %1");
		strings.put("ConfirmUploadMessage", "Do you want to upload the requested files to server %1?");
		strings.put("FileLimitMessage", "%1\nThis file may be too large to be uploaded because it is larger than %2 bytes.\nAre you sure you want to upload this file?");
		strings.put("RequestError", "Error sending the request to the server.");
		strings.put("ResponseError", "Error getting the response from the server.");
		strings.put("ConnectError", "Error connecting to server.");
		strings.put("BadParameterError", "The applet parameter '%1' is missing or invalid.");
		strings.put("FileExistsError", "%1\nThis file already exists.");
		strings.put("NoPermissionError", "File transfer is not possible due to insufficient permissions or save options.");
		strings.put("FileIOError", "%1\nUnable to open file for writing.");
		strings.put("LaunchError", "Unable to launch \"%1\".");
		strings.put("BrowserError", "Unable to access local files because \nyour browser does not support signed Java applets.");
        strings.put("FileWriteError", "File already exists and can not be overwritten.");
        strings.put("ArchiveError", "Unable to load %1.\nThe applet's %2 parameter is missing or invalid.");
		strings.put("ProgressLabel", "Progress");
		strings.put("BytesXferedLabel", "Bytes transferred");
		strings.put("LookInLabel", "Look in");
		strings.put("AllFilesLabel", "All Files");
		strings.put("FilesOfTypeLabel", "Files of type");
		strings.put("FileNamesLabel", "File name(s)");
		strings.put("DirectoryPhrase", "a directory");
		strings.put("ConnectingMessage", "Connecting to %1");
		strings.put("CancelMessage", "Canceling transfer ...");
		strings.put("ProcessingMessage", "Processing %1");
		strings.put("PartOfMessage", "%1 of %2");
		strings.put("ReplaceMessage", "Replace existing file?");
		strings.put("WaitingForResponseMessage", "Waiting for response from server ...");

		// Load any override strings specified in the applet parameters

		String language = applet.getParameter("language");
		// A regional code with no file of its own falls back to its base language; for example,
		// "FR-CA" becomes "fr-ca", and if that fails, "fr" is tried.
		if (language != null) {
			language = language.toLowerCase();
			if (!loadLanguage(applet, language))
				if (language.indexOf('-') != -1) {
					language = language.substring(0, language.indexOf('-'));
					loadLanguage(applet, language);
				}
		}
		
		// Verify that the serial numbe is valid
		
		evaluation = true;
		// Any failure in reading or parsing the serial file is swallowed; evaluation then stays
		// true unless the host check has already cleared it.
		try {
			
			// Load the serial file and compute its contents
			
			byte[] buf = new byte[512];
			String serial = "";
			URL url = new URL(applet.getCodeBase(), "serial.id");
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);	
			connection.setDoInput(true);
			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			int bytes;
			while ((bytes = bis.read(buf)) != -1) {
				// The deprecated constructor with a high byte of 0 maps each byte to one char.
				serial += new String(buf, 0, 0, bytes);
			}
			
			// Check whether it actually is a licensed applet AND matches the serial number

			bis.close();
			if (url.getHost().endsWith("licensor.example"))
				evaluation = false;
			// Hyphens and whitespace both act as separators, so the three numbers and the code may
			// be split by either.
			StringTokenizer st = new StringTokenizer(serial, " \t-\r\n");
			if (st.countTokens() >= 4) {
				int month = Integer.parseInt(st.nextToken());
				int day = Integer.parseInt(st.nextToken());
				int date = Integer.parseInt(st.nextToken());
				String code = st.nextToken();
				// The first number must fall within one of three ranges, and the fourth token must
				// equal the code generated from the first three numbers.
				if (((month >= 1230 && month < 1300) || (month >= 3230 && month < 3300) || (month >= 1930 && month < 2000)) && code.equals(generateCode(month, day, date))) {
					evaluation = false;
				}
			}
		}
		catch (Exception e) {
		}

	}

	private void setSeed(int seed) {
		// XOR with a fixed mask, then keep the low 15 bits, so the seed always lies in the range 0
		// to 32767.
		this.seed = (seed ^ 0x0000E66D) & 0x7FFF;
	}

	private int nextRandom() {
		// A linear congruential step kept to 15 bits; dividing by 256 returns only the high bits,
		// a value from 0 to 127.
		seed = (seed * 58989 + 11) & 0x7FFF;
		return seed / 0x0100;
	}

	/**
	 * Formats a string using % tokens and the given parameter value array.
	 * For example, "%1 typed into 2 windows and took %2 breaks". Tokens
	 * must start at 1.
	 */

	protected String formatString(String name, String[] parameters) {
		String string = getString(name);
		StringTokenizer st = new StringTokenizer(string, "%");
		String newString = "";
		// Text before the first % is copied as is; when the string starts with %, the first token
		// is already a placeholder. For example, "%1 of %2" with {"5","10"} splits into "1 of "
		// and "2", which gives "5 of 10".
		if (st.hasMoreTokens() && !string.substring(0,1).equals("%"))
			newString = st.nextToken();
		for ( ; st.hasMoreTokens(); ) {
			String token = st.nextToken();
			// Only the single character after each % is read as the index, so at most nine
			// parameters can be addressed; a non-digit there throws a NumberFormatException to the
			// caller.
			int index = Integer.parseInt(token.substring(0, 1));
			if (index > 0 && index <= parameters.length)
				newString += parameters[index - 1] + token.substring(1);
			else
				newString += "%" + token.substring(1);
		}
		return newString;
	}

	/**
	 * A convenience method calling formatString() for cases with only one
	 * parameter.
	 */

	protected String formatString(String name, String parameter) {
		// Wraps the single value so that the array form substitutes it for %1.
		String[] array = new String[1];
		array[0] = parameter;
		return formatString(name, array);
	}

	/**
	 * A convenience method calling formatString() for cases with two parameters.
	 */

	protected String formatString(String name, String parameter1, String parameter2) {
		String[] array = new String[2];
		array[0] = parameter1;
		array[1] = parameter2;
		return formatString(name, array);
	}

	/**
	 * Loads values for strings from an Applet property file given a
	 * parameter language name.
	 */

	private boolean loadLanguage(Applet applet, String language) {
		// English needs no file because the defaults are English; reporting success here also
		// keeps the constructor from trying a fallback.
		if (language.equals("en") || language.equals("en-us"))
			return true;
		try {
			// For "fr", this fetches "langfr.props" relative to the applet's code base.
			URL url = new URL(applet.getCodeBase(), "lang" + language + ".props");
			InputStream in = url.openConnection().getInputStream();
			try {
				return loadLanguageFile(in, language);
			} finally {
				// Closes the stream whether parsing succeeds or throws.
				in.close();
			}
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Loads string values from a given InputStream object.
	 */

	private boolean loadLanguageFile(InputStream in, String language) {
		try {
			Properties p = new Properties();
			p.load(in);
			Checksum checksum = new Checksum();
			checksum.reset();
			byte[] b = new byte[language.length()];
			// The deprecated getBytes keeps only the low byte of each char.
			language.getBytes(0, b.length, b, 0);
			checksum.update(b, 0, b.length);
			// If any listed key is missing, propStr is null and the resulting NullPointerException
			// is caught below, so the whole file is rejected.
			String[] keys = {"ConfirmDownloadMessage", "ConfirmUploadMessage", "OkayLabel", "CancelLabel", "UploadLabel", "YesLabel", "NoLabel", "SaveAllLabel", "SaveAllToLabel", "SaveAsLabel", "YesToAllLabel"};
			for (int i = 0; i < keys.length; i++) {
				String propStr = (String)p.get(keys[i]);
				b = new byte[propStr.length()];
				propStr.getBytes(0, b.length, b, 0);
				checksum.update(b, 0, b.length);
			}
			String signature = (String)p.get("Signature");
			String check = checksum.digest();
			// No entry is copied until the signature matches, so a rejected file leaves every
			// default in place.
			if (signature == null || !check.equals(signature))
				return false;
			Enumeration keyEnumeration = p.keys();
			while (keyEnumeration.hasMoreElements()) {
				String key = (String)keyEnumeration.nextElement();
				// Every key in the file is copied, including Signature and keys that have no
				// default, and it replaces any default with the same name.
				strings.put(key, p.get(key));
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

}
