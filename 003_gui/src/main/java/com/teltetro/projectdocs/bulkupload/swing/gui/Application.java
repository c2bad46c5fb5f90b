/*
 * Starts the Swing bulk-upload tool and connects the UI objects to the JIRA web-service client.
 * main sets the look and feel, then initialize reads app.properties and mappings.json, builds the
 * FileUploadWsMethods client and wires Document and MainWindow together. displayMainWindow then
 * shows the window and opens the authentication dialog when the stored credentials are incomplete
 * or fail. Later queries and uploads go through the fileUploadMethodsWs field, which
 * setAuthenticationInfo replaces with a new client. sendFile uploads one item and feeds progress
 * through the inner listener to a row of the main window.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import com.teltetro.jira.plugins.projectdocs.beans.DocumentInfoBean;
import com.teltetro.jira.plugins.projectdocs.beans.FolderItem;
import com.teltetro.jira.plugins.projectdocs.beans.ServerOperationResult;
import com.teltetro.projectdocs.bulkupload.common.util.Constants;
import com.teltetro.projectdocs.bulkupload.common.util.UploadResultsLogger;
import com.teltetro.projectdocs.bulkupload.common.util.Util;
import com.teltetro.projectdocs.bulkupload.common.ws.ApplicationSettings;
import com.teltetro.projectdocs.bulkupload.common.ws.BasicUploadParams;
import com.teltetro.projectdocs.bulkupload.common.ws.FileUploadWsMethods;
import com.teltetro.projectdocs.bulkupload.common.ws.ProjectDocsBaseWsMethods;

import java.io.File;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.gallarex.commons.client.ws.exceptions.InvalidLoginCredentialsException;
import ro.gallarex.commons.client.ws.exceptions.MaxFailedLoginsExceededException;
import ro.gallarex.commons.client.ws.progress.WriteListener;

/**
 * Main application class. Initializes the UI and operates in a MVC model
 */
public class Application {
	/**
	 * Returned by both static checks whenever an SSLException is caught.
	 */
	public static final String SSL_CERTIFICATE_ERROR_MESSAGE = "The JIRA server's security certificate is not trusted by the Java Runtime Enviroment. To ignore this error, please check the \n"
			+ "'Ignore SSL certificate errors' checkbox in the 'Edit authentication information' screen.\n"
			+ " However, before ignoring these type of errors, please consult with your network administrator";

	private final static Logger generalLogger = LoggerFactory
			.getLogger(Application.class);

	/**
	 * Static, so every instance writes to the same log; sendFile records each operation's result
	 * message here as well as in the general log.
	 */
	private final static UploadResultsLogger uploadResultsLogger = new UploadResultsLogger();

	/**
	 * Replaced by setAuthenticationInfo, so calls made after that use the newly entered
	 * credentials.
	 */
	private FileUploadWsMethods fileUploadMethodsWs;

	private ApplicationSettings jiraProperties;

	private FolderMappingsManager mappingsManager;

	private MainWindow mainWindow;

	private Document document;

	protected void initialize() throws Exception {
		// Read application configuration from config file
		jiraProperties = new ApplicationSettings("/app.properties");
		// Must run before the client below is constructed from these settings.
		jiraProperties.readConfiguration();

		// Read folder mappings
		mappingsManager = new FolderMappingsManager("mappings.json");
		mappingsManager.readMappings();

		// Initialize the ws methods objects
		fileUploadMethodsWs = new FileUploadWsMethods(jiraProperties);

		DefaultHttpClient httpClient = new DefaultHttpClient();

		fileUploadMethodsWs.setWsHttpClient(httpClient);

		// Document and MainWindow refer to each other, so the window is attached to the document
		// only after both exist.
		document = new Document(this);
		mainWindow = new MainWindow(document, this);

		document.setMainWindow(mainWindow);
	}

	public boolean isValidConfiguration() {
		return jiraProperties.isValidLoginInfo();
	}

	public FolderMappingsManager getMappingsManager() {
		return mappingsManager;
	}

	/**
	 * Builds a standalone client from the given values without reading or changing the stored
	 * settings; each call creates its own DefaultHttpClient.
	 */
	public static FileUploadWsMethods createWsMethods(String username,
			String password, String jiraServerUrl,
			boolean ignoreSSLCertificateErrors) {
		ApplicationSettings props = new ApplicationSettings(null); // calling
		// constructor
		// with null
		// because we
		// don't need
		// it
		props.setUsername(username);
		props.setPassword(password);
		props.setJiraBaseUrl(jiraServerUrl);

		FileUploadWsMethods wsMethods = new FileUploadWsMethods(props);
		wsMethods.setAllowUntruestedHttpsServer(ignoreSSLCertificateErrors);

		DefaultHttpClient httpClient = new DefaultHttpClient();

		wsMethods.setWsHttpClient(httpClient);

		return wsMethods;
	}

	/**
	 * Returns null when authentication succeeds and a user-facing message otherwise.
	 * UnknownHostException and SSLException are IOExceptions, so their catches must stay above the
	 * generic Exception catch or they would never be reached.
	 */
	public static String checkAuthenticationInfo(
			ProjectDocsBaseWsMethods wsMethods) {
		String result = null;

		try {
			boolean authenticated = wsMethods.authenticate();

			if (!authenticated) {
				result = "Could not authenticate with the server. Please check the application logs for more information.";

			}
		} catch (InvalidLoginCredentialsException ile) {
			generalLogger.error("Invalid login credentials", ile);
			result = "The specified credentials are not valid.";
		} catch (MaxFailedLoginsExceededException mfe) {
			generalLogger.error("max failed logins exceeded", mfe);
			result = "You have exceeded the maximum number of failed logins that are allowed by the JIRA server.\n"
					+ "To solve this error, please log in to your JIRA account using your browser.";
		} catch (UnknownHostException uhe) {
			generalLogger.error("Could not find host", uhe);
			result = "Could not connect to host '"
					+ wsMethods.getJiraProperties().getJiraBaseUrl()
					+ "'. Please check the URL of the server.";
		} catch (SSLException se) {
			generalLogger.error("SSL certificate error", se);
			result = SSL_CERTIFICATE_ERROR_MESSAGE;
		} catch (Exception e) {
			generalLogger
					.error("Generic error checking authentication parameters",
							e);
			// a null message would read as valid credentials
			result = StringUtils.defaultString(e.getMessage(), e.toString());
		}

		return result;
	}

	public Long getMaximumUploadSize() throws Exception {
		return fileUploadMethodsWs.getMaximumUploadSize();
	}

	public String getUploadApiVersion() throws Exception {
		return fileUploadMethodsWs.getUploadModuleVersion();
	}
	
	/**
	 * Follows the same convention as checkAuthenticationInfo: null means the license is valid.
	 * Only the SSL case gets a dedicated message; every other failure is wrapped with its
	 * exception message.
	 */
	public static String checkValidDocumentsAddonLicense(
			ProjectDocsBaseWsMethods wsMethods) {
		String result = null;

		try {
			boolean licenseValid = wsMethods.checkValidDocumentsAddonLicense();

			if (!licenseValid) {
				result = "The license of your Documents add-on is not valid. To correct this problem, please contact your JIRA administrator.";
			}
		} catch (SSLException se) {
			generalLogger.error("SSL certificate error", se);
			result = SSL_CERTIFICATE_ERROR_MESSAGE;
			
		} catch (Exception e) {
			String msg = "Error checking validity of Documents add-on license.\n"
					+ "Please contact your JIRA administrator. The error message is:\n"
					+ e.getMessage();

			generalLogger.error(msg, e);
			result = msg;
		}

		return result;
	}

	public String checkValidDocumentsAddonLicense() {
		return checkValidDocumentsAddonLicense(fileUploadMethodsWs);
	}

	/**
	 * The in-memory settings are changed before the new client authenticates. If authenticate
	 * throws, the exception propagates and the configuration file is not written, but the fields
	 * set above keep their new values.
	 */
	public void setAuthenticationInfo(String username, String password,
			String jiraServerUrl, boolean saveToConfigFile,
			boolean ignoreSSLCertificateErrors) throws Exception {
		jiraProperties.setUsername(username);
		jiraProperties.setPassword(password);
		jiraProperties.setJiraBaseUrl(jiraServerUrl);
		// Marks the stored credentials as encoded before any save.
		jiraProperties.setEncoded(true);
		jiraProperties.setIgnoreSSLCertficateErrors(ignoreSSLCertificateErrors);

		fileUploadMethodsWs = createWsMethods(username, password, jiraServerUrl, ignoreSSLCertificateErrors);

		fileUploadMethodsWs.authenticate();

		if (saveToConfigFile) {
			jiraProperties.saveConfiguration();
		}
	}

	public String getUsername() {
		return jiraProperties.getUsername();
	}

	public String getPassword() {
		return jiraProperties.getPassword();
	}

	public String getJiraBaseUrl() {
		return jiraProperties.getJiraBaseUrl();
	}

	public boolean isEncoded() {
		return jiraProperties.isEncoded();
	}

	public boolean ignoreSSLCertificateErrors() {
		return jiraProperties.isIgnoreSSLCertficateErrors();
	}

	/**
	 * A failure to save is only logged, so the application still exits even though the mapping
	 * changes are lost.
	 */
	public void exit() {
		try {
			this.mappingsManager.saveMappings();
		} catch (Exception e) {
			generalLogger
					.error("Error writing folder mappings to configuration file");
		}

		System.exit(0);
	}

	public boolean checkUploadRights(String idDestinationFolder)
			throws Exception {
		return fileUploadMethodsWs.checkUploadRights(idDestinationFolder);
	}
	
	public DocumentInfoBean getDocumentInfo(String idDocument) throws Exception {
		return fileUploadMethodsWs.getDocumentInfo(idDocument);
	}

	public MainWindow getMainWindow() {
		return this.mainWindow;
	}

	protected void setLookAndFeel() {
		try {
			String systemLaFName = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(systemLaFName);
		} catch (Exception e) {
			generalLogger.debug("Error setting LaF", e);
		}
	}

	/**
	 * The argument to displayAuthInfoDialog tells the two cases apart: false when the stored login
	 * info is incomplete, true when it is complete but authentication did not succeed.
	 */
	protected void displayMainWindow() throws Exception {
		mainWindow.display();

		if (!jiraProperties.isValidLoginInfo()) {
			mainWindow.displayAuthInfoDialog(false);
		} else {
			boolean authenticated = false;
			try {
				authenticated = fileUploadMethodsWs.authenticate();
			} catch (Exception e) {
				// any failure, an unknown host or an untrusted certificate too, opens the dialog
				generalLogger.error("Call to authenticate() failed", e);
			}

			if (!authenticated) {
				mainWindow.displayAuthInfoDialog(true);
			}
		}
	}

	protected ServerOperationResult sendFile(String idDestinationFolder,
			FolderItem item, int rowIndex, boolean isUpload) throws Exception {
		// The CRC32 of the local file is computed before transfer and sent as a decimal string
		// with the upload parameters.
		String originalCRC = "" + FileUtils.checksumCRC32(item.getFileToUpload());
		UploadWriteListener listener = new UploadWriteListener(item, rowIndex);

		BasicUploadParams params = new BasicUploadParams();
		params.destFolderKey = idDestinationFolder;
		params.documentTitle = item.getDocumentTitle();
		params.filePath = item.getFileToUpload().getAbsolutePath();
		params.isUpload = isUpload;
		
		// The local modification time is sent only when isUpload is false.
		if (!isUpload) {
			params.lastModified = item.getFileToUpload().lastModified();
		}

		// Converts the platform separator to the server's folder separator. For example, on
		// Windows "a\b" becomes "a", then Constants.FOLDER_PATH_SEPARATOR, then "b". An empty or
		// null relative path leaves destRelativePath unset.
		if (!StringUtils.isEmpty(item.getRelativePath())) {
			params.destRelativePath = item.getRelativePath().replace(
					File.separator, Constants.FOLDER_PATH_SEPARATOR);
		}

		ServerOperationResult operationResult = fileUploadMethodsWs.sendFile(
				originalCRC, params, listener);

		// The same message goes to the general log and the upload-results log.
		String message = Util.getOperationResultMessage(operationResult,
				params.filePath);
		generalLogger.info(message);
		uploadResultsLogger.log(message);

		return operationResult;
	}

	/**
	 * The order matters: the look and feel is set before any component is created in initialize,
	 * and the window is shown only after initialize has built it. Any exception in these steps is
	 * logged and nothing further runs.
	 */
	public static void main(String[] args) {
		try {
			Application app = new Application();

			app.setLookAndFeel();

			app.initialize();

			app.displayMainWindow();

		} catch (Exception e) {
			generalLogger.error("Error initializing application", e);
		}
	}

	/**
	 * Inner class, so it can reach mainWindow when it reports progress for its table row.
	 */
	class UploadWriteListener implements WriteListener {

		private double fileSize;
		private FolderItem item;
		private int rowIndex;

		public UploadWriteListener(FolderItem item, int rowIndex) {
			// The size is kept as a double so the division in registerWrite is floating point. For
			// a zero-length file that division yields NaN or Infinity instead of throwing.
			this.fileSize = item.getFileToUpload().length();
			this.item = item;
			this.rowIndex = rowIndex;
		}

		public void registerWrite(long numBytes) {
			// The percentage is computed from numBytes against the size read when the listener was
			// created. For example, 512 of 2048 bytes gives 25.0, so 25. The floor truncates, so
			// 99.9 reports 99.
			double dPercentage = (numBytes / fileSize) * 100.;

			int percentage = (int) Math.floor(dPercentage);

			item.setUploadPercentage(percentage);

			mainWindow.displayUploadPercentage(rowIndex, percentage);
		}

	}

}
