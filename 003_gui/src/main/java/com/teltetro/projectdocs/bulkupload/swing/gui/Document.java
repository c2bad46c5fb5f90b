package com.teltetro.projectdocs.bulkupload.swing.gui;

import com.teltetro.jira.plugins.projectdocs.beans.FolderItem;
import com.teltetro.jira.plugins.projectdocs.beans.FolderReadingResult;
import com.teltetro.jira.plugins.projectdocs.beans.ServerOperationResult;
import com.teltetro.projectdocs.bulkupload.common.util.UploadResultsLogger;
import com.teltetro.projectdocs.bulkupload.common.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the folder items on screen and drives both the background folder read and the upload or
 * sync run. The run thread and the GUI coordinate through this object's monitor and the status
 * field.
 */
public class Document {	
	private static final Logger log = LoggerFactory.getLogger(Document.class);
	private static final UploadResultsLogger uploadResultsLogger = new UploadResultsLogger();
	
	/**
	 * Lifecycle of a server run. The status stays null until the first folder read finishes and
	 * sets IDLE, and every run ends in STOPPED.
	 */
	public static enum ServerOperationStatus { 
		IDLE("idle"),
		RUNNING_UPLOAD("running-upload"),
		RUNNING_FILESYNC("running-filesync"),
		PAUSED("paused"),
		STOPPED("stopped");
		
		String status;
		
		ServerOperationStatus(String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Returns the lowercase hyphenated label, such as "running-upload", rather than the
			// constant name.
			return status;
		}
	}	
	
	private Application application;
	private MainWindow mainWindow;
	private ServerOperationStatus uploaderStatus;	
	private Thread currentThread;
	private FolderReadingResult folderReadingResult;
	
	public Document(Application app) {		
		this.application = app;		
	}
	
	/**
	 * Reads all the files in the specified folder in a background thread and displays them in a list.
	 * @param folder the folder to read
	 */
	public void openFolder(File folder) {
		// Anything that is not a directory is rejected before a thread starts. The result is
		// replaced at once with a new one for this folder, so getSelectedFolder reports it while
		// the reader thread is still working.
		if (!folder.isDirectory()) throw new IllegalArgumentException("The specified file must be a folder.");
		
		this.folderReadingResult = new FolderReadingResult(folder);
		
		ReadFolderContentsTask task = new ReadFolderContentsTask(folder);

		Thread thread = new Thread(task);
		thread.start();	
	}
	
	/**
	 * Runs off the event thread. On success the display is queued to the event thread, on failure
	 * an error message is shown, and the reading dialog is hidden in both cases.
	 */
	private class ReadFolderContentsTask implements Runnable {
		private File folder;
		
		public ReadFolderContentsTask(File folder) {
			this.folder = folder;
		}
		
		@Override
		public void run() {
			try {
				mainWindow.displayFolderReadingDialog();

				//Read the files in the folder
				folderReadingResult = Util.readFolderItems(folder);			
				
				// Keeps the reading dialog on screen for an extra second before the items are
				// handed over for display.
				Thread.sleep(1000);

				// Only queued here, so the finally block may hide the dialog before the items are
				// displayed.
				SwingUtilities.invokeLater(() -> handleFolderReadingFinished());
			}
			catch (Exception e) {
				log.error("Error reading folder items", e);
				
				mainWindow.displayErrorMessage("Error reading folder " + folder.getAbsolutePath(), "Error");
			}
			finally {
				mainWindow.hideFolderReadingDialog();				
			}
		}		
	}

	/**
	 * Setting IDLE here is what lets startUpload begin a new run. Each cleanup flag shows its own
	 * message, so both can appear one after the other.
	 */
	private void handleFolderReadingFinished() {
		mainWindow.displayDocumentItems(folderReadingResult.getListItems());
		setServerOperationStatus(Document.ServerOperationStatus.IDLE);							

		/* If the document title was cleaned because it contained invalid characters, display a 
		 * message to warn the user
		 */
		if (folderReadingResult.isDocumentTitlesCleaned()) {
			String message = "The title of one or more files was cleaned from invalid characters (quotation marks).\n" +
					"The name of the original files on your hard drive was *NOT* affected by this change.\n" +
					"You may now begin uploading the files.";
			
			mainWindow.displayInfoMessage(message);
		}
		/* Warn the user that some document titles were longer than 255 characters 
		 * and were shortened.
		 */
		if (folderReadingResult.isDocumentTitlesShortened()) {
			String message = "The title of one or more files was shortened to a maximum of 255 characters.\n" +
					"The name of the original files on your hard drive was *NOT* affected by this change.\n" +
					"You may now begin uploading the files.";
			
			mainWindow.displayInfoMessage(message);
		}		
	}		
	
	/**
	 * Verifies the size of all the documents in the internal list and marks DocumentItems with length higher than
	 * "maximumUploadSize" to be ignored when uploading.
	 * @param maximumUploadSize maximum file size in bytes
	 * @return the number of items marked to be ignored
	 */
	public int verifyMaximumUploadSize(Long maximumUploadSize) {
		// Only files strictly longer than the limit are marked, so a file of exactly
		// maximumUploadSize bytes is still sent. A null limit throws NullPointerException when
		// unboxed. Marked items get IGNORE, which the run turns into IGNORED and counts as
		// skipped.
		int result=0;		
		
		for(int i=0; i<folderReadingResult.getListItems().size(); i++) {
			FolderItem item = folderReadingResult.getListItems().get(i);
			if (item.getFileToUpload().length() > maximumUploadSize) {				
				result++;
				item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.IGNORE);
				mainWindow.updateRow(i);
			}			
		}			
		
		return result;
	}	

	/**
	 * Adds all the specified files (folders are skipped) to the internal list of files and to the 
	 * DocumentItemsTableModel in the MainWindow
	 * @param files the files to add
	 */
	public void addAdditionalFiles(File[] files) {		
		// Directories are skipped, not walked. A folder must already be open, since each display
		// path is computed relative to the selected folder.
		final List<FolderItem> listAdditionalFiles = new ArrayList<>();
		
		for(File file : files) {
			if ( ! file.isDirectory()) {
				FolderItem docItem = new FolderItem(file);
				docItem.computeDisplayRelativePath(folderReadingResult.getSelectedFolder());
				listAdditionalFiles.add(docItem);
			}
		}
		
		folderReadingResult.addAll(listAdditionalFiles);
		
		mainWindow.displayAdditionalFiles(listAdditionalFiles);
	}	
	
	/**
	 * Starts sending the DocumentItems to the selected folder, or resumes a paused operation. It looks through
	 * the list of files and sends each one to the server. If any of the files fail, it marks them as errors and 
	 * continues with the rest of the files.
	 * 
	 * @param idDestinationFolder id of the destination folder
	 * @param isUpload true to upload the files, false to sync them
	 */
	public synchronized void startUpload(final Integer idDestinationFolder, final boolean isUpload) {
		// A new worker starts only from IDLE. After a run the status is STOPPED, so this branch is
		// not taken again until a folder read sets IDLE. From PAUSED the waiting worker is woken
		// instead, in the mode given by isUpload.
		if (uploaderStatus == ServerOperationStatus.IDLE) {
			currentThread = new Thread(new ServerOperationTask(idDestinationFolder, isUpload));
			currentThread.start();			
		}
		else if (uploaderStatus == ServerOperationStatus.PAUSED) {
			uploaderStatus = isUpload ? ServerOperationStatus.RUNNING_UPLOAD : ServerOperationStatus.RUNNING_FILESYNC;
			// Wakes the worker blocked in Document.this.wait(); this is allowed because the method
			// holds the same monitor.
			notify();
			mainWindow.enablePauseUpload(true);
			mainWindow.displayUploadProgressBar(true);
		}
		// Applies in every case, including when neither branch ran.
		mainWindow.enableStartServerOperation(false);
	}
	
	/**
	 * Sends items in list order and checks the shared status before each one, so pause and stop
	 * take effect between files, never during one.
	 */
	private class ServerOperationTask implements Runnable {
		private final Integer idDestinationFolder;
		private final boolean isUpload;
		
		public ServerOperationTask(final Integer idDestinationFolder, final boolean isUpload) {
			this.idDestinationFolder = idDestinationFolder;
			this.isUpload = isUpload;
		}		
		
		@Override
		public void run() {
			int successCount = 0;
			int errorCount = 0;
			int skippedCount = 0;
			boolean serverOperationStoppedByUser = false;
			String operationName = this.isUpload ? "upload" : "sync";
			String operationNamePastTense = this.isUpload ? "uploaded" : "synced";
			String operationNamePresentContinuos = this.isUpload ? "uploading" : "syncing";
			
			if (this.isUpload)
				mainWindow.setGUIStateForUploading();
			else
				mainWindow.setGUIStateForFilesync();
			
			mainWindow.enableTextInProgressbar(true);
			
			if(this.isUpload) 
				setServerOperationStatus(ServerOperationStatus.RUNNING_UPLOAD);
			else
				setServerOperationStatus(ServerOperationStatus.RUNNING_FILESYNC);			

			try {
				for(int i=0; i<folderReadingResult.getListItems().size(); i++) {
					FolderItem item = folderReadingResult.getListItems().get(i);

					// Read once per item through the synchronized getter, so a pause or stop set
					// from the GUI is seen.
					ServerOperationStatus serverOperationStatus = getServerOperationStatus();
					
					//If the upload has been paused by the user, wait until "startUpload" is called again or the user cancels the upload
					if (serverOperationStatus == ServerOperationStatus.PAUSED) {
						mainWindow.setGUIStateForPaused();

						synchronized (Document.this) {
							// Blocks while the status stays PAUSED, so a resume or stop that came
							// before the wait is not missed. Either one may have woken it, so the
							// status is read again.
							while (uploaderStatus == ServerOperationStatus.PAUSED) {
								Document.this.wait();
							}
						}
						serverOperationStatus = getServerOperationStatus();
					}

					//If the upload has been stopped by the user
					if (serverOperationStatus == ServerOperationStatus.STOPPED) {
						mainWindow.setGUIStateForStopped();

						String message = "<html><body><strong>%s stopped by the user. %d file(s) were %s</strong></body></html>";						
						mainWindow.setStatusMessage(String.format(message,	StringUtils.capitalize(operationName), successCount, operationNamePastTense));

						serverOperationStoppedByUser = true;
						break;
					}

					//If the item is to be ignored, mark it accordingly and continue with the next file
					if (item.getServerOperationStatus() == FolderItem.DocumentItemServerOperationStatus.IGNORE) {
						// IGNORE marks an item to skip, and IGNORED records that this run skipped
						// it.
						item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.IGNORED);

						mainWindow.updateRow(i);

						skippedCount++;
						continue;
					}

					//Display current file status on the status bar					
					String statusMessage = String.format("%s file %d of %d...", 
							StringUtils.capitalize(operationNamePastTense),
							(i+1),
							folderReadingResult.getListItems().size());
					
					// Numbering is 1-based and ignored items still count toward the total, e.g.
					// "Uploaded file 3 of 10...".
					mainWindow.setStatusMessage(statusMessage);
					
					//Display the current filename on the upload progress dialog
					String currentFilename = item.getDocumentTitle();
					mainWindow.setCurrentFilename(StringUtils.abbreviate(currentFilename, 100));

					//Send the current file to the server
					boolean uploadSucessful = sendFileToServer(i, item, this.idDestinationFolder, isUpload);

					//If there is an error uploading the file, count it and continue with the next file
					if(uploadSucessful) {
						// Only the statuses listed here change a counter; any other status after a
						// successful send is counted nowhere.
						switch(item.getServerOperationStatus()) {
							case SUCCESS_FILE_UPLOADED:
							case SUCCESS_SYNC_NEW_DOC_CREATED:
							case SUCCESS_SYNC_NEW_VERSION_CREATED:
								successCount++;
								break;
								
							case IGNORED:
							case SYNC_SKIPPED_MORE_THAN_ONE_DOCUMENT:
							case SYNC_SKIPPED_SAME_CONTENTS:
							case SYNC_SKIPPED_SERVER_NEVER:
								skippedCount++;
								break;
						}							
					}
					else {
						//Increase the error count
						errorCount++;						
					}
				}	
				
				mainWindow.enableTextInProgressbar(false);
				mainWindow.setCurrentFilename("");
				mainWindow.displayUploadPercentage(0, 0);
			}
			catch (Exception e) {
				// An exception skips the progress-bar reset above but still falls through to the
				// final state and summary.
				log.debug(String.format("Error %s files", operationNamePresentContinuos), e);
			}	
			
			mainWindow.setGUIStateForStopped();
			setServerOperationStatus(ServerOperationStatus.STOPPED);						

			//If the uploads were not stopped by the user and all the files have finished uploading
			//Display the final status message
			if (! serverOperationStoppedByUser) {
				String message;
				// Totals are compared with the whole list, so any skipped file keeps the "all"
				// message from showing. With an empty list, 0 equals 0 and the "all" message is
				// shown.
				if (successCount == folderReadingResult.getListItems().size()) {
					message = "<html><body><strong>All files have been successfully %s</strong></body></html>";
					mainWindow.setStatusMessage(String.format(message, operationNamePastTense));
				}
				else if (errorCount == folderReadingResult.getListItems().size()) {
					message = "<html><body><strong>Error: None of the files could be %s.</strong></body></html>";
					mainWindow.setStatusMessage(String.format(message, operationNamePastTense));
				}
				else if (errorCount > 0) {
					message = "<html><body><strong>%d file(s) successfully %s, %d file(s) could not be %s and %d skipped</strong></body></html>";
					String statusMessage = String.format(message, successCount, operationNamePastTense, errorCount, operationNamePastTense, skippedCount);
					mainWindow.setStatusMessage(statusMessage);
					if(!isUpload){
						// The sync report lists every item that did not create a document or a new
						// version, including skipped, ignored and failed ones.
						displaySyncReport();
					}
				}
				// With no errors and some skipped files, none of the branches above can match, so
				// this is the only final message.
				if (errorCount == 0 && skippedCount > 0) {
					message = "<html><body><strong> %d file(s) were not %s. For more information hover the mouse over the file(s)</strong></body></html>";
					String statusMessage = String.format(message, skippedCount, operationNamePastTense);
					mainWindow.setStatusMessage(statusMessage);
					if(!isUpload){
						displaySyncReport();
					}
				}
			}
		}
	}

	/**
	 * Pauses the current upload until the user clicks on the start button again or cancels the upload process.
	 */
	public synchronized void pauseUpload() {
		// Only sets PAUSED. The worker notices before its next file, so the current file finishes
		// first.
		mainWindow.setStatusMessage("Pausing the upload process...");			

		uploaderStatus = ServerOperationStatus.PAUSED;
		mainWindow.enablePauseUpload(false);
	}

	/**
	 * Stops the upload process. 
	 */
	public synchronized void stopUpload() {			
		mainWindow.setStatusMessage("Stopping the upload process...");			

		// Only a paused worker is waiting on the monitor, so notify is needed just then. A running
		// worker sees STOPPED before its next file.
		if (uploaderStatus == ServerOperationStatus.PAUSED) {
			uploaderStatus = ServerOperationStatus.STOPPED;
			notify();
		} 
		else
			uploaderStatus = ServerOperationStatus.STOPPED;		

		mainWindow.enableStopUpload(false);
	}	

	public FolderItem getDocumentItemAt(int rowIndex) {
		return folderReadingResult.getListItems().get(rowIndex);
	}

	public synchronized  boolean isUploadRunning() {
		return uploaderStatus == ServerOperationStatus.RUNNING_UPLOAD || uploaderStatus == ServerOperationStatus.RUNNING_FILESYNC ||	uploaderStatus == ServerOperationStatus.PAUSED;
	}
	
	public synchronized ServerOperationStatus getServerOperationStatus() {
		return this.uploaderStatus;
	}
	
	/**
	 * Synchronized so the status written here is seen by the other thread and stays consistent
	 * with the wait and notify calls.
	 */
	private synchronized void setServerOperationStatus(ServerOperationStatus uploaderStatus) {
		this.uploaderStatus = uploaderStatus;
	}
	
	void setMainWindow(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
	}

	/**
	 * Removes the DocumentItems at the specified table row indices from the folder reading result.
	 * The indices are expected in ascending order.
	 * @param tableRowIndices indices of the rows to remove
	 */
	public void removeItemsForIndices(int[] tableRowIndices) {
		// Each earlier removal shifts later rows up by one, so the i-th index is reduced by i. For
		// rows {2, 5, 7}, positions 2, 4 and 5 of the shrinking list are removed, which are the
		// original rows 2, 5 and 7.
		for(int i=0; i<tableRowIndices.length; i++) {
			int index = tableRowIndices[i] - i;

			folderReadingResult.remove(index);
		}
	}
	
	public File getSelectedFolder() {
		// Null until a folder has been opened.
		return folderReadingResult != null ? folderReadingResult.getSelectedFolder() : null;
	}
	
	/**
	 * Sends the file to the server, handles exceptions, logs errors and sets the specific status 
	 * for the row specified in the index.
	 * 
	 * @param index Row index for updating and display purposes
	 * @param item the item to send
	 * @param idDestinationFolder id of the destination folder
	 * @param isUpload true to upload the file, false to sync it
	 * @return false if the file could not be processed
	 */
	protected boolean sendFileToServer(int index, FolderItem item, Integer idDestinationFolder, boolean isUpload) {
		// Taken before the try so the error message can name the file.
		final String filePath = item.getFileToUpload().getAbsolutePath();
		boolean result = true;
		
		try {
			//Upload the document and update the status
			item.setServerOperationStatus(isUpload 
					? FolderItem.DocumentItemServerOperationStatus.UPLOADING 
					: FolderItem.DocumentItemServerOperationStatus.SYNCING);
			// This first row update shows UPLOADING or SYNCING while the send is in progress. The
			// update after the catch shows the final status.
			mainWindow.updateRow(index);
			
			// setting common behavior for both sync/upload. get the results from server operation
			final ServerOperationResult operationResult = 
					application.sendFile(idDestinationFolder.toString(), item, index, isUpload);
			
			// varies behavior based on operation performed
			String documentKey;
			// Maps the server's result type to an item status. Types without a document key store
			// an empty key. An unknown type throws and is caught below, so the item ends as ERROR.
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
					throw new IllegalStateException("Unknown server operation result type " + operationResult.getType());
			}
			item.setUploadedDocumentKey(documentKey);				
		}
		catch (Exception e) {
			// Any failure here, including an unknown result type, is logged and written to the
			// results log. The item is marked ERROR, and the caller counts it as an error.
			log.error("Error uploading file.", e);
			
			final String errorMessage = "Error: could not process file [" + filePath + "]. " + e.getMessage();
			log.error(errorMessage);
			
			uploadResultsLogger.log(errorMessage);
			
			//Finally, mark the item as ERROR and display the error
			item.setServerOperationStatus(FolderItem.DocumentItemServerOperationStatus.ERROR);
			result = false;
		}
		
		mainWindow.updateRow(index);
		
		return result;
	}
	
	/**
	 * Generates a report of sync results and send it to MainWindow as list of entries that must be shown
	 */
	private void displaySyncReport() {
		// gets all documents'items that doesn't matches successful ones
		mainWindow.displaySyncReport(
				folderReadingResult.getListItems().stream()
				   .filter(documentItem -> 
				       documentItem.getServerOperationStatus() 
				           != FolderItem.DocumentItemServerOperationStatus.SUCCESS_SYNC_NEW_DOC_CREATED
				       && documentItem.getServerOperationStatus() 
				           != FolderItem.DocumentItemServerOperationStatus.SUCCESS_SYNC_NEW_VERSION_CREATED)
				   .collect(Collectors.toList()));
	}
}
