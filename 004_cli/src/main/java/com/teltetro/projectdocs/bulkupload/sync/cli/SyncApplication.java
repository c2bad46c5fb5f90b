/*
 * Command-line entry point that syncs one file, or every item read from a folder, to a numbered
 * server folder through a web-service client. main checks the two arguments, then initialize reads
 * the configuration and authenticates; only after that can the sync methods run, since they all
 * use the client it creates. The server's upload API version must be exactly 2.0. A single file
 * gets its title cleaned and shortened before sending, while folder items are each size-checked
 * and sent. Results go to both a general logger and a shared results logger, and main turns known
 * exceptions into user-facing messages.
 */
package com.teltetro.projectdocs.bulkupload.sync.cli;

import com.teltetro.jira.plugins.projectdocs.beans.FolderItem;
import com.teltetro.jira.plugins.projectdocs.beans.FolderReadingResult;
import com.teltetro.jira.plugins.projectdocs.beans.ServerOperationResult;
import com.teltetro.projectdocs.bulkupload.common.util.Constants;
import com.teltetro.projectdocs.bulkupload.common.util.UploadResultsLogger;
import com.teltetro.projectdocs.bulkupload.common.util.Util;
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

public class SyncApplication {
	private static final Logger generalLogger = LoggerFactory.getLogger(SyncApplication.class);

	/**
	 * Shown instead of the exception text when an SSLException reaches main.
	 */
	public static final String SSL_CERTIFICATE_ERROR_MESSAGE = "The JIRA server's security certificate is not trusted by the Java Runtime Environment. To ignore this error, please set the 'jira.ignore.ssl.cerficate.errors' to 1 "
			+ " in the 'app.properties' configuration file. However, before ignoring these type of errors, please consult with your network administrator";

	/**
	 * The %s receives the version the server reported, so a reply of 1.0 yields a message naming
	 * upload API version 1.0.
	 */
	public static final String ERROR_MESSAGE_API_VERSION_MISMATCH = "Cannot sync because the current installation of the CLI Sync is not compatible with your Documents "
			+ "Jira add-on.\n"
			+ "Please use a CLI Sync version that is compatible with the upload API version %s\n"
			+ "For more information, please check the online documentation for the TelteTro Documents add-on.";

	/**
	 * Static, so main and every instance write to one results log, with one line per processed
	 * file or error.
	 */
	private static final UploadResultsLogger uploadResultsLogger = new UploadResultsLogger();
	
	/**
	 * Created in initialize, so it is null until then; every server call goes through it.
	 */
	private FileUploadWsMethods fileUploadMethodsWs;
	
	private ApplicationSettings appProperties;
	
	/**
	 * Throws before any client exists if the basedir property is blank or the login settings are
	 * incomplete. It also throws if authentication fails, and main maps each of these cases to a
	 * message.
	 */
	protected void initialize() throws Exception {

		String basedir = System.getProperty("basedir");

		if (StringUtils.isBlank(basedir)) {
			throw new IllegalArgumentException("basedir is not specified");
		}
		System.out.println("app basedir=" + basedir);

		// Cuts from the last backslash-dotdot segment, or failing that the last slash-dotdot one.
		// For example, /opt/sync/bin/.. becomes /opt/sync/bin. A match at index 0 is not cut.
		int indexOfAditionalChars = basedir.lastIndexOf("\\..");
		if (indexOfAditionalChars == -1) {
			indexOfAditionalChars = basedir.lastIndexOf("/..");
		}
		if (indexOfAditionalChars > 0) {
			basedir = basedir.substring(0, indexOfAditionalChars);
		}

		appProperties = new ApplicationSettings("/app.properties", basedir);
		appProperties.readConfiguration();

		if (!appProperties.isValidLoginInfo()) {
			throw new InvalidLoginConfiguration("not all fields from the app.properties files are specified");
		}


		fileUploadMethodsWs = new FileUploadWsMethods(appProperties);
		// The flag is only set when the setting asks for it; otherwise the client is left as
		// constructed.
		if (appProperties.isIgnoreSSLCertficateErrors()) {
			fileUploadMethodsWs.setAllowUntruestedHttpsServer(true);
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		fileUploadMethodsWs.setWsHttpClient(httpClient);

		// The token is set before authenticate is called. Login failures propagate to main.
		fileUploadMethodsWs.setPersonalAccessToken(appProperties.getPersonalAccessToken());
		fileUploadMethodsWs.authenticate();
	}

	/**
	 * Fetches the limit in megabytes on every call and compares it with the file's byte length.
	 * Returns an error message when the file is too large and null when it fits. For example, a
	 * limit of 10 gives 10485760 bytes: a file of exactly that size passes, and one byte more is
	 * rejected.
	 */
	public String checkUploadFileSize(String filePath) throws Exception {
		generalLogger.debug("getting maximum file upload size...");
		Long sizeInMegabytes =  fileUploadMethodsWs.getMaximumUploadSize();
		long sizeInBytes = sizeInMegabytes * 1024 * 1024;
		generalLogger.debug("done getting maximum upload size");

		File fileToUpload = new File(filePath);
		if (fileToUpload.length() > sizeInBytes) {
			return "The size of the file exceeds the maximum allowed of "
					+ sizeInMegabytes + " MB";
		}
		return null;
	}
	
	/**
	 * The title is first stripped of quotes, then shortened, and the final title overwrites the
	 * one in params before sending. The server's result message gets a note appended for each
	 * title change and is written to both loggers.
	 */
	protected void syncFile(BasicUploadParams params) throws Exception {

		generalLogger.debug("Syncing file " + params.filePath);
		
		int maxTitleChars = 255;
		
		String documentTitle = params.documentTitle;
		DocTitleOperation opCleaned = cleanDocumentTitle(documentTitle);
		// Shortening works on the cleaned title, so the length is measured after the quotes are
		// gone.
		DocTitleOperation opShortened = shortenDocumentTitle(opCleaned.documentTitle, maxTitleChars);
		params.documentTitle = opShortened.documentTitle;
		
		// Same flag value that sendFolderItem sets for folder items.
		params.isUpload = false;

		
		File file = new File(params.filePath);
	
		// CRC32 of the whole file contents, as a decimal string, is sent alongside the parameters.
		String originalCRC = "" + FileUtils.checksumCRC32(file);
	
		UploadWriteListener listener = new UploadWriteListener(file);
	
		
		// The local modification time in milliseconds goes with the request.
		params.lastModified = file.lastModified();
		ServerOperationResult operationResult = fileUploadMethodsWs.sendFile(originalCRC, params, listener);

	
		String message = Util.getOperationResultMessage(operationResult, params.filePath);
		if (opCleaned.changed) {
			message += "- single and/or double quotes were removed from the document title";
		}
		if (opShortened.changed) {
			message += "- the document title was shortened to be less than " + maxTitleChars;
		}
		generalLogger.info("\n" + message);
		uploadResultsLogger.log(message);
	}
	
	/**
	 * Reads the folder's items and, for each one, either logs a size error and moves on or sends
	 * the item. A failed send does not stop the loop, because sendFolderItemToServer catches its
	 * own exceptions. However, an exception from the folder read or the size check ends the whole
	 * method.
	 */
	protected void syncDirectory(BasicUploadParams params) throws Exception {
		generalLogger.debug("Syncing directory " + params.filePath);
	
		FolderReadingResult folderReadingResult = Util.readFolderItems(new File(params.filePath));

		for (int i = 0; i < folderReadingResult.getListItems().size(); i++) {
			
			FolderItem item = folderReadingResult.getListItems().get(i);
		
			// check if the file exceeds upload file limit
			String uploadSizeExceedsErrorMessage = checkUploadFileSize(item.getFileToUpload().getAbsolutePath());
			if (uploadSizeExceedsErrorMessage != null) {
				String logMessage = "Error: could not process file [" 
						+ item.getFileToUpload().getAbsolutePath() 
						+ "]. "
						+ uploadSizeExceedsErrorMessage;
				generalLogger.error(logMessage);
				uploadResultsLogger.log(logMessage);
				
				
				
			} else {
				generalLogger.info("Now syncing item {}", item.getFileToUpload().getAbsolutePath());

				// The boolean result is ignored, since failures are already logged and recorded in
				// the item's status.
				sendFolderItemToServer(item, params.destFolderKey);
			}
		}
	}

	/**
	 * Sets status SYNCING, sends the item, then sets a status matching the server result type and
	 * stores the document key. Any exception, including an unrecognized result type, is logged to
	 * both loggers and sets status ERROR. In that case the method returns false instead of
	 * propagating the exception.
	 */
	protected boolean sendFolderItemToServer(FolderItem item, String idDestinationFolder) {
		String filePath = item.getFileToUpload().getAbsolutePath();

		boolean result = true;
		try {
			
				item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.SYNCING);
				ServerOperationResult operationResult = sendFolderItem(idDestinationFolder, item);

				String documentKey;

				// Only the new-document, server-newer and new-upload results read a key from the
				// result object; the other cases store an empty key.
				switch(operationResult.getType()) {
					case ServerOperationResult.TYPE_SYNC_NEW_FILE_CREATED:
						documentKey = operationResult.getResult().toString();
						item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.SUCCESS_SYNC_NEW_DOC_CREATED);
						break;
					case ServerOperationResult.TYPE_SYNC_NEW_VERSION_CREATED:
						documentKey = "";
						item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.SUCCESS_SYNC_NEW_VERSION_CREATED);
						break;
					case ServerOperationResult.TYPE_SYNC_SKIPPED_MORE_THAN_ONE_DOCUMENT:
						documentKey = "";
						item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.SYNC_SKIPPED_MORE_THAN_ONE_DOCUMENT);
						break;
					case ServerOperationResult.TYPE_SYNC_SKIPPED_SAME_CONTENTS:
						documentKey = "";
						item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.SYNC_SKIPPED_SAME_CONTENTS);
						break;
					case ServerOperationResult.TYPE_SYNC_SKIPPED_SERVER_NEWER:
						documentKey = operationResult.getResult().toString();
						item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.SYNC_SKIPPED_SERVER_NEVER);
						break;
					case ServerOperationResult.TYPE_UPLOAD_NEW_FILE_CREATED:
						documentKey = operationResult.getResult().toString();
						item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.SUCCESS_FILE_UPLOADED);
						break;
					default:
						// Caught below, so an unknown type ends as ERROR status and a false
						// return.
						throw new IllegalStateException("Unknown server operation result type " + operationResult.getType());
				}
				item.setUploadedDocumentKey(documentKey);
		} catch (Exception e) {
			generalLogger.error("Error uploading file.", e);
			String errorMessage = "Error: could not process file [" 
					+ filePath 
					+ "]. "
					+ e.getMessage();
			generalLogger.error(errorMessage);
			uploadResultsLogger.log(errorMessage);
			
			item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.ERROR);
			result = false;
		}
	
		
		return result;		
	}
	
	/**
	 * Builds sync parameters from the item and sends them with the checksum and a progress
	 * listener. It logs the result message and returns the raw result for the caller to map to a
	 * status.
	 */
	protected ServerOperationResult sendFolderItem(String idDestinationFolder, FolderItem item) throws Exception {
	
		String originalCRC = "" + FileUtils.checksumCRC32(item.getFileToUpload());
	
		UploadWriteListener listener = new UploadWriteListener(item.getFileToUpload());
	
		BasicUploadParams params = new BasicUploadParams();
		
		params.destFolderKey = idDestinationFolder;
		params.documentTitle = item.getDocumentTitle();
		params.filePath = item.getFileToUpload().getAbsolutePath();
		params.isUpload = false;
		params.lastModified = item.getFileToUpload().lastModified();
		
	
		// With no relative path, destRelativePath stays unset. Otherwise each platform separator
		// is replaced, so a\b on Windows has its backslash swapped for the folder path separator
		// constant.
		if (!StringUtils.isEmpty(item.getRelativePath())) {
	
			params.destRelativePath = item.getRelativePath().replace(File.separator, 
					Constants.FOLDER_PATH_SEPARATOR);
		}
	
		ServerOperationResult operationResult = fileUploadMethodsWs.sendFile(originalCRC, params, listener);
	
		String message = Util.getOperationResultMessage(operationResult, params.filePath);
		
		generalLogger.info(message);
		uploadResultsLogger.log(message);
	
		return operationResult;
	}
	
	/**
	 * Prints a console progress bar as the upload reports bytes written. The file size is read
	 * once, at construction.
	 */
	class UploadWriteListener implements WriteListener {
	
		private double fileSize;
	
		public UploadWriteListener(File file) {
			this.fileSize = file.length();
		}
	
		public void registerWrite(long numBytes) {
			// fileSize is a double, so 512 of 1024 bytes gives 50.0, and results over 100 are
			// capped. For an empty file, 0 bytes gives NaN, which casts to 0. Any positive count
			// gives infinity, which casts to a huge int that is then capped to 100.
			double dPercentage = ((numBytes / this.fileSize) * 100);
			int percentage = (int) dPercentage;
			if (percentage > 100) {
				percentage = 100;
			}
			printProgBar(percentage);

		}

		/**
		 * Draws 50 cells of two percent each. At 50 percent, cells 0 to 24 are '=', cell 25 is '>'
		 * and the rest are blank; at 100 no '>' appears. The leading carriage return redraws the
		 * same console line.
		 */
		public void printProgBar(int percent){
			StringBuilder bar = new StringBuilder("[");

			for(int i = 0; i < 50; i++){
				if( i < (percent/2)){
					bar.append("=");
				}else if( i == (percent/2)){
					bar.append(">");
				}else{
					bar.append(" ");
				}
			}

			bar.append("]   " + percent + "%     ");
			System.out.print("\r" + bar.toString());
		}
	}
	
	/**
	 * Removes every double quote, then every single quote, and sets changed if either was present.
	 * For example, it's "x" becomes its x with changed true.
	 */
	protected static DocTitleOperation cleanDocumentTitle(String documentTitle) {
		
		DocTitleOperation result = new DocTitleOperation();
		result.documentTitle = documentTitle;
		if (documentTitle.contains("\"")) {
			result.documentTitle = StringUtils.remove(documentTitle, "\"");
			result.changed = true;
		}
		if (result.documentTitle.contains("\'")) {
			result.documentTitle = StringUtils.remove(result.documentTitle, "\'");
			result.changed = true;
		}
		
		return result;
	}
	
	/**
	 * StringUtils.abbreviate keeps the result within the limit, ending it in three dots. A
	 * 300-character title therefore becomes 252 characters plus "...", 255 in total.
	 */
	protected static DocTitleOperation shortenDocumentTitle(String documentTitle, int maxTitleChars) {
		DocTitleOperation result = new DocTitleOperation();
		result.documentTitle = documentTitle;
		if (documentTitle.length() > maxTitleChars) {
			result.documentTitle = StringUtils.abbreviate(documentTitle, maxTitleChars);
			result.changed = true;
		}
		
		return result;
	}
	
	/**
	 * Each failure becomes errorMessage instead of being thrown. Login, configuration, host and
	 * certificate errors get specific texts, and anything else gets the exception message.
	 */
	public static void main(String[] args) throws Exception {
		String errorMessage = null;

		try {
			
			BasicUploadParams params = checkParameters(args);
	
			// checkParameters has already logged the reason.
			if (!params.paramsValid) {
				return;
			}
	
			SyncApplication app =  new SyncApplication();
			app.initialize();
			
			String uploadAPIVersion = app.getServerAPIVersion();
		
			// Any other reported version produces the mismatch message, and nothing is synced.
			if (uploadAPIVersion.equals("2.0")) {
			
				// A directory skips this top-level size check, since syncDirectory checks each
				// item.
				if (new File(params.filePath).isDirectory()) {
					app.syncDirectory(params);
				} else {
					// check if the file exceeds upload file limit
					String uploadSizeExceedsErrorMessage = app.checkUploadFileSize(params.filePath);
					
					if (uploadSizeExceedsErrorMessage != null) {
						errorMessage = uploadSizeExceedsErrorMessage;
						
					} else {
						app.syncFile(params);
					}
				}
			} else {
				errorMessage = String.format(ERROR_MESSAGE_API_VERSION_MISMATCH, uploadAPIVersion);

			}
		} catch (InvalidLoginCredentialsException ile) {
			
			errorMessage = "The specified login credentials are not valid. Please check the personal access "
					+ "token (jira.personalAccessToken) from the app.properties file.";
			
		} catch (MaxFailedLoginsExceededException mfe) {
			
			errorMessage = "You have exceeded the maximum number of failed logins that are allowed by the JIRA server. To solve "
					+ "this error, please log in to your JIRA account using your browser.";
		
		} catch (InvalidLoginConfiguration ilc) {
			
			errorMessage = "The settings from the app.properties file are not valid. "
					+ "Please make sure all the required information is specified.";
		
		
		} catch (UnknownHostException uhe) {
			errorMessage = "Could not connect to host \"" + uhe.getMessage() + "\". Please check the URL of the server.";
			
		} catch (SSLException se) {
			errorMessage = SSL_CERTIFICATE_ERROR_MESSAGE;
			
		} catch (Exception e) {
			generalLogger.error("", e);
			errorMessage = "Error processing the request. " + e.getMessage();
			
		}
		
		// A null message means success. The results log gets an entry when the file argument
		// exists; otherwise the error goes to the general logger alone.
		if (errorMessage != null) {
				
			if (args.length >= 1) {
				String logMessage = "Error: could not process file [" 
						+ args[0]
						+ "]. "
						+ errorMessage;

				generalLogger.error(logMessage);
				uploadResultsLogger.log(logMessage);
			} else {
				String logMessage = "Error: could not process file. "
						+ errorMessage;

				generalLogger.info(logMessage);
			}
			
		}
	}
	
	protected String getServerAPIVersion() throws Exception {
		return fileUploadMethodsWs.getUploadModuleVersion();
	}
	
	/**
	 * Expects the path, then the destination folder key, and checks the key before the path. The
	 * first failed check logs a reason and returns with paramsValid false. Extra arguments are
	 * ignored, and the title defaults to the file or folder name.
	 */
	static BasicUploadParams checkParameters(String[] args) {
		BasicUploadParams result = new BasicUploadParams();
		if (args.length < 2) {
			generalLogger.info("Error: please specify the required parameters in quotes\n\tParam 1 (Required): the full path "
					+ "of the file or folder to sync\n\tParam 2 (Required): the key of the destination folder \n\t"
					+ "\nExample: \"C:\\path-to-file.ext\" \"111\"");
			result.paramsValid = false;
			return result;
		}
		
		String folderKey = args[1];
		
		if (StringUtils.isEmpty(folderKey)) {
			generalLogger.info("Error: Please specify Param 1 (the key of the destination folder).");
			result.paramsValid = false;
			return result;
		}
		
		try {
			// Only checks that the key parses as a long, so 111 passes and 11a fails. The original
			// string is what gets stored.
			Long.parseLong(folderKey);
		} catch (NumberFormatException nfe) {
			generalLogger.info("Error: Param 1 (the key of the destination folder) must be an integer number.");
			result.paramsValid = false;
			return result;
		}
		result.destFolderKey = folderKey;

		String filePath = args[0];
		
		File fileToUpload = new File(filePath);
		if (!fileToUpload.exists()) {
			generalLogger.info("Error: the specified file '" + filePath + "' does not exist.");
			result.paramsValid = false;
			return result;
		}
		
		result.documentTitle = fileToUpload.getName();
		result.filePath = filePath;
	
		
		result.paramsValid = true;
		
		return result;
	
	}
}
