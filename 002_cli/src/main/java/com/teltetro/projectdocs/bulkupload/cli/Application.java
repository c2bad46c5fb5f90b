/*
 * Uploads one file from the command line to a document web service. main runs the steps in order:
 * checkParameters validates the arguments, then initialize reads app.properties from the install
 * directory, builds the web service client and authenticates. The server's upload API version and
 * size limit are then checked before uploadFile sends the file. initialize sets
 * fileUploadMethodsWs, and every instance method that contacts the server depends on it, so
 * initialize has to run first. Each failure becomes a user-facing message in main's catch blocks.
 * Success and error lines go to a shared static results logger, and the inner listener draws a
 * console progress bar while the file is sent.
 */
package com.teltetro.projectdocs.bulkupload.cli;

import com.teltetro.projectdocs.bulkupload.common.util.Constants;
import com.teltetro.projectdocs.bulkupload.common.util.UploadResultsLogger;
import com.teltetro.projectdocs.bulkupload.common.ws.ApplicationSettings;
import com.teltetro.projectdocs.bulkupload.common.ws.BasicUploadParams;
import com.teltetro.projectdocs.bulkupload.common.ws.FileUploadWsMethods;

import java.io.File;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.gallarex.commons.client.ws.exceptions.InvalidLoginCredentialsException;
import ro.gallarex.commons.client.ws.exceptions.MaxFailedLoginsExceededException;
import ro.gallarex.commons.client.ws.progress.WriteListener;

public class Application {

	private static final Logger generalLogger = LoggerFactory
			.getLogger(Application.class);
	public static final String SSL_CERTIFICATE_ERROR_MESSAGE = "The JIRA server's security certificate is not trusted by the Java Runtime Environment. To ignore this error, please set the 'jira.ignore.ssl.cerficate.errors' to 1  in the 'app.properties' configuration file. However, before ignoring these type of errors, please consult with your network administrator";
	public static final String ERROR_MESSAGE_API_VERSION_MISMATCH = "Cannot upload the file because the current installation of the CLI Uploader is not compatible with your Documents Jira add-on.\nPlease use a CLI Uploader version that is compatible with the upload API version %s\nFor more information, please check the online documentation for the Vendorly Documents add-on.";
	/**
	 * Shared by all instances; it gets one success line from uploadFile, or one error line from
	 * main when a file path argument was given.
	 */
	private static final UploadResultsLogger uploadResultsLogger = new UploadResultsLogger();

	/**
	 * Null until initialize runs.
	 */
	private FileUploadWsMethods fileUploadMethodsWs;
	private ApplicationSettings appProperties;

	/**
	 * Sets up in a fixed order: resolve basedir, read and check the settings, build the client
	 * with its HTTP client and token, allow untrusted HTTPS if configured, then authenticate last
	 * once everything is in place.
	 */
	protected void initialize() throws Exception {

		// The application's install directory is read from the "basedir"
		// system property.
		String basedir = System.getProperty("basedir");
		// A blank basedir throws IllegalArgumentException, which main's generic catch reports as
		// "Error processing the request."
		if (StringUtils.isBlank(basedir)) {
			throw new IllegalArgumentException("basedir is not specified");
		}

		System.out.println("app basedir=" + basedir);

		// strip a trailing ".." segment from the basedir
		int indexOfAditionalChars = basedir.lastIndexOf("\\..");
		// The backslash form is tried first, and the forward-slash form only when no backslash
		// match exists; e.g. "/opt/app/bin/.." matches at index 12 and becomes "/opt/app/bin".
		if (indexOfAditionalChars == -1) {
			indexOfAditionalChars = basedir.lastIndexOf("/..");
		}

		// A match at index 0 (the whole value is "/..") leaves basedir unchanged; the cut happens
		// at the last occurrence wherever it lies.
		if (indexOfAditionalChars > 0) {
			basedir = basedir.substring(0, indexOfAditionalChars);
		}

		// The settings are read here, before the completeness check and the getters below use
		// them.
		this.appProperties = new ApplicationSettings("/app.properties", basedir);
		this.appProperties.readConfiguration();

		// check login credentials immediately
		if (!this.appProperties.isValidLoginInfo()) {
			// main maps this exception to a message asking the user to complete app.properties.
			throw new InvalidLoginConfiguration(
					"not all fields from the app.properties files are specified");
		}

		this.fileUploadMethodsWs = new FileUploadWsMethods(
				this.appProperties);

		// Initialize the http client for the ws methods
		DefaultHttpClient httpClient = new DefaultHttpClient();

		this.fileUploadMethodsWs.setWsHttpClient(httpClient);
		
		// set the personal auth token
		this.fileUploadMethodsWs.setPersonalAccessToken(this.appProperties.getPersonalAccessToken());
		
		// The flag is only ever switched on, never set to false here, so otherwise the client
		// keeps its default.
		if (this.appProperties.isIgnoreSSLCertficateErrors()) {
			this.fileUploadMethodsWs.setAllowUntruestedHttpsServer(true);
		}

		this.fileUploadMethodsWs.authenticate();
	}

	/**
	 * Returns an error message when the file is too large, or null when it fits; the server limit
	 * arrives in megabytes and is converted to bytes.
	 */
	public String checkUploadFileSize(String filePath) throws Exception {
		generalLogger.debug("getting maximum file upload size...");
		Long sizeInMegabytes = this.fileUploadMethodsWs
				.getMaximumUploadSize();
		// E.g. a 10 MB limit gives 10485760 bytes: a file of exactly 10485760 bytes passes and one
		// byte more is rejected.
		long sizeInBytes = sizeInMegabytes * 1024 * 1024;
		generalLogger.debug("done getting maximum upload size");

		File fileToUpload = new File(filePath);
		if (fileToUpload.length() > sizeInBytes) {
			return "The size of the file exceeds the maximum allowed of " + sizeInMegabytes + " MB";
		}

		return null;
	}

	/**
	 * Changes params in place before sending: cleans and shortens the title, marks the request as
	 * an upload and converts the path separators. The string form of sendFile's result is reported
	 * as the new document key.
	 */
	protected void uploadFile(BasicUploadParams params) throws Exception {

		generalLogger.debug("Uploading file " + params.filePath);
		
		int maxTitleChars = 255;

		String documentTitle = params.documentTitle;
		DocTitleOperation opCleaned = Application.cleanDocumentTitle(documentTitle);
		// Shortening runs on the cleaned title, so removed quotes count toward the limit: a
		// 256-character title holding one quote becomes 255 characters and is not abbreviated.
		DocTitleOperation opShortened = Application.shortenDocumentTitle(opCleaned.documentTitle, maxTitleChars);

		params.documentTitle = opShortened.documentTitle;
		params.isUpload = true;

		// destRelativePath stays null when the optional fourth argument was not given.
		if (params.destRelativePath != null) {
			params.destRelativePath = params.destRelativePath.replace("/",
					Constants.FOLDER_PATH_SEPARATOR);
		}

		File file = new File(params.filePath);

		// The CRC32 of the file is sent as a decimal string together with the file.
		String originalCRC = "" + FileUtils.checksumCRC32(file);
		UploadWriteListener listener = new UploadWriteListener(file);
		
		String documentKey = this.fileUploadMethodsWs
				.sendFile(originalCRC, params, listener).getResult().toString();

		String message = "Success: created document with key " + documentKey
				+ " for file [" + params.filePath + "]";

		if (opCleaned.changed) {
			message += "- single and/or double quotes were removed from the document title";
		}
		
		if (opShortened.changed) {
			message += "- the document title was shortened to be less than " + maxTitleChars;
		}
		
		generalLogger.info("\n" + message);
		Application.uploadResultsLogger.log(message);
	}
	
	/**
	 * Removes every double quote, then every single quote, and sets changed if either pass removed
	 * something; e.g. He said "it's" becomes He said its. The title must be non-null.
	 */
	protected static DocTitleOperation cleanDocumentTitle(String documentTitle) {
		DocTitleOperation result = new DocTitleOperation();
		result.documentTitle = documentTitle;

		if (documentTitle.contains("\"")) {
			result.documentTitle = StringUtils.remove(
					documentTitle, "\"");
			result.changed = true;
		}

		// Tests result.documentTitle so this pass works on the output of the double-quote pass.
		if (result.documentTitle.contains("'")) {
			result.documentTitle = StringUtils.remove(
					result.documentTitle, "'");
			result.changed = true;
		}
		
		return result;
	}
	
	/**
	 * StringUtils.abbreviate keeps the result at exactly maxTitleChars, ending in "...": a
	 * 300-character title becomes its first 252 characters plus "...". A title of exactly 255
	 * characters is left unchanged.
	 */
	protected static DocTitleOperation shortenDocumentTitle(String documentTitle, int maxTitleChars) {
		DocTitleOperation result = new DocTitleOperation();
		result.documentTitle = documentTitle;
		
		if (documentTitle.length() > maxTitleChars) {
			result.documentTitle = StringUtils.abbreviate(documentTitle,
					maxTitleChars);
			result.changed = true;
		}
		
		return result;
	}

	/**
	 * Params: 0. folderKey (folder number of the Jira project); required 1.
	 * documentTitle; required 2. filePath; required 3. destRelativePath;
	 * optional
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Stays null only on success; any path that sets it triggers the error logging at the end.
		String errorMessage = null;

		try {
			BasicUploadParams params = Application.checkParameters(args);
			// checkParameters has already logged the reason, so the method returns without writing
			// to the results log.
			if (!params.paramsValid) {
				return;
			}

			Application app = new Application();
			app.initialize();

			String uploadAPIVersion = app.getServerAPIVersion();
			// Only the exact string "2.0" proceeds; any other version is reported in the mismatch
			// message.
			if (uploadAPIVersion.equals("2.0")) {

				String uploadSizeExceedsErrorMessage = 
						app.checkUploadFileSize(params.filePath);
				
				if (uploadSizeExceedsErrorMessage != null) {
					errorMessage = uploadSizeExceedsErrorMessage;
				} else {
					app.uploadFile(params);
				}
				
			} else {
				errorMessage = String.format(ERROR_MESSAGE_API_VERSION_MISMATCH, uploadAPIVersion);
			}

		} catch (InvalidLoginCredentialsException ile) {
			errorMessage = "The specified login credentials are not valid. Please check the personal access token (jira.personalAccessToken) from the app.properties file.";
		} catch (MaxFailedLoginsExceededException mfe) {
			errorMessage = "You have exceeded the maximum number of failed logins that are allowed by the JIRA server. To solve this error, please log in to your JIRA account using your browser.";
		} catch (InvalidLoginConfiguration ilc) {
			errorMessage = "The settings from the app.properties file are not valid. Please make sure all the required information is specified.";
		} catch (UnknownHostException uhe) {
			errorMessage = "Could not connect to host \"" + uhe.getMessage()
					+ "\". Please check the URL of the server.";
		} catch (SSLException se) {
			errorMessage = Application.SSL_CERTIFICATE_ERROR_MESSAGE;
		} catch (Exception e) {
			// The catch-all logs the stack trace and appends the exception's message; it also
			// handles the blank-basedir IllegalArgumentException.
			generalLogger.error("", e);
			errorMessage = "Error processing the request. " + e.getMessage();
		}

		if (errorMessage != null) {
			// The file path (args[2]) is only available with at least three arguments. With fewer,
			// the message goes only to the general log at info level and not to the results log.
			if (args.length >= 3) {
				String logMessage = "Error: could not process file ["
						+ args[2] + "]. " + errorMessage;
				generalLogger.error(logMessage);
				Application.uploadResultsLogger.log(logMessage);
			} else {
				String logMessage = "Error: could not process file. "
						+ errorMessage;
				generalLogger.info(logMessage);
			}
		}
	}

	protected String getServerAPIVersion() throws Exception {
		return this.fileUploadMethodsWs.getUploadModuleVersion();
	}

	/**
	 * Static, so it needs no initialize. Checks run in order and stop at the first failure, which
	 * logs the reason and returns paramsValid false. Fields are filled only as their checks pass,
	 * so the fields after a failing check remain unset.
	 */
	static BasicUploadParams checkParameters(String[] args) {

		BasicUploadParams result = new BasicUploadParams();

		// the first three parameters are required
		if (args.length < 3) {
			generalLogger
					.info("Error: please specify the required parameters in quotes\n"
							+ "	Param 1 (Required): the key of the destination folder\n"
							+ "	Param 2 (Required): the title of the document\n"
							+ "	Param 3 (Required): the full path of the file to upload\n"
							+ "	Param 4 (Optional): the folders structure in the destination folder where the document is created\n"
							+ "Example: \"111\" \"Document title\" \"C:\\path-to-file.ext\" \"SubFolder1/SubFolder2\"");

			result.paramsValid = false;
			return result;
		}

		// 0. folderKey (folder number of the Jira project); required
		String folderKey = args[0];
		// isEmpty rejects null and ""; a whitespace-only key passes here but then fails parseLong.
		if (StringUtils.isEmpty(folderKey)) {
			generalLogger
					.info("Error: Please specify Param 1 (the key of the destination folder).");

			result.paramsValid = false;
			return result;
		}

		try {
			// "111" and "-5" both parse and pass, while "11a" is rejected; the key is kept as the
			// original string.
			Long.parseLong(folderKey);
		} catch (NumberFormatException nfe) {
			generalLogger
					.info("Error: Param 1 (the key of the destination folder) must be an integer number.");

			result.paramsValid = false;
			return result;
		}

		result.destFolderKey = folderKey;

		// 1. documentTitle; required
		String documentTitle = args[1];
		if (StringUtils.isEmpty(documentTitle)) {
			generalLogger
					.info("Error: Please specify Param 2 (the document title).");

			result.paramsValid = false;
			return result;
		}

		result.documentTitle = documentTitle;

		// 2. filePath; required
		String filePath = args[2];
		File fileToUpload = new File(filePath);
		// After this check and the directory check below, the later size check and CRC computation
		// act on a regular, existing file, as found at validation time.
		if (!fileToUpload.exists()) {

			generalLogger.info("Error: the specified file '" + filePath
					+ "' does not exist.");

			result.paramsValid = false;
			return result;

		} else if (fileToUpload.isDirectory()) {

			generalLogger
					.info("Error: you cannot upload whole directories. The specified file \""
							+ filePath + "\" is a directory or drive.");

			result.paramsValid = false;
			return result;
		}

		result.filePath = filePath;

		// 3. destRelativePath; optional
		if (args.length >= 4) {
			result.destRelativePath = args[3];

			if (result.destRelativePath.startsWith("/")) {
				generalLogger
						.info("Error: please make sure the destination relative path does not start with a trailing slash character '/'.");

				result.paramsValid = false;
				return result;

			} else if (result.destRelativePath.endsWith("/")) {
				generalLogger
						.info("Error: please make sure the destination relative path does not end with a trailing slash character '/'.");

				result.paramsValid = false;
				return result;

			} else if (result.destRelativePath.contains("//")) {
				generalLogger
						.info("Error: please make sure the destination relative path does not contain any '//' sections.");

				result.paramsValid = false;
				return result;

			} else if (result.destRelativePath.length() > 255) {
				generalLogger
						.info("Error: please make sure the destination relative path is less than 255 characters.");

				result.paramsValid = false;
				return result;

			} else if (result.destRelativePath.contains("'")) {
				generalLogger
						.info("Error: please make sure the destination relative path does not contain any single quote character.");

				result.paramsValid = false;
				return result;

			} else if (result.destRelativePath.contains("\"")) {
				generalLogger
						.info("Error: please make sure the destination relative path does not contain any double quote character.");

				result.paramsValid = false;
				return result;
			}
		}

		result.paramsValid = true;
		return result;
	}

	/**
	 * Prints a console progress bar while the file is uploaded.
	 */
	class UploadWriteListener implements WriteListener {

		/**
		 * Stored as a double so the division in registerWrite is floating point. For an empty
		 * file, 0.0 makes the percentage Infinity, which is clamped to 100, or NaN, which casts to
		 * 0.
		 */
		private double fileSize;

		public UploadWriteListener(File file) {
			this.fileSize = file.length();
		}

		/**
		 * Treats numBytes as the running total sent so far: 5 MB of a 20 MB file gives 25%; values
		 * over 100 are capped.
		 */
		public void registerWrite(long numBytes) {

			double dPercentage = (numBytes / this.fileSize) * 100;
			int percentage = (int) dPercentage;

			if (percentage > 100) {
				percentage = 100;
			}

			this.printProgBar(percentage);
		}

		/**
		 * Draws 50 slots, each worth 2 percent: slots before percent/2 get '=', the slot at
		 * percent/2 gets '>'. At 25% that is 12 '=' then '>'; at 100% all 50 are '=' with no '>'.
		 */
		public void printProgBar(int percent) {
			StringBuilder bar = new StringBuilder("[");

			for (int i = 0; i < 50; i++) {
				if (i < (percent / 2)) {
					bar.append("=");
				} else if (i == (percent / 2)) {
					bar.append(">");
				} else {
					bar.append(" ");
				}
			}

			bar.append("]   " + percent + "%     ");
			// The carriage return redraws over the same console line, and the trailing spaces
			// clear leftovers of longer earlier text.
			System.out.print("\r" + bar.toString());
		}
	}
}
