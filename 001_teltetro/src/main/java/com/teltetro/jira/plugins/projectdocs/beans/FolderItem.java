/*
 * Represents one regular file chosen for upload or sync. The constructor fixes the file and
 * derives a title from its name. Callers then run cleanDocumentTitle and shortenDocumentTitle to
 * fit that title, and computeRelativePath and computeDisplayRelativePath to place the file
 * relative to a chosen top folder. Status, upload percentage and the returned document key are
 * mutable fields that callers update as processing goes on. The nested enum gives each status a
 * short label and a longer description.
 */
package com.teltetro.jira.plugins.projectdocs.beans;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class FolderItem {

	/**
	 * Labels are not unique: the three SYNC_SKIPPED constants all show "Skipped", so code that
	 * must tell them apart has to compare the constant or its description, not the label or
	 * toString.
	 */
	public static enum DocumentItemServerOperationStatus {
		PENDING("Pending", "The file will be processed"),
		UPLOADING("Uploading", "The file is being uploaded to Documents"),
		SUCCESS_FILE_UPLOADED("Upload success", "File successfully uploaded"),
		IGNORE("Ignore", "File will not be uploaded or synced"),
		IGNORED("Ignored", "File was not processed"),
		ERROR("Error", "There was an error processing the file"),
		SYNCING("Syncing", "File is being synced to Documents"),
		SUCCESS_SYNC_NEW_DOC_CREATED("Added",
				"Sync: new document has been created in Documents"),
		SUCCESS_SYNC_NEW_VERSION_CREATED("Updated",
				"Sync: new version has been created in Documents"),
		SYNC_SKIPPED_MORE_THAN_ONE_DOCUMENT(
				"Skipped",
				"Sync: the file was skipped because there were multiple documents with the same name in the target folder"),
		SYNC_SKIPPED_SAME_CONTENTS(
				"Skipped",
				"Sync: the file was skipped because the local contents is the same with the one on the server"),
		SYNC_SKIPPED_SERVER_NEVER(
				"Skipped",
				"Sync: the file was skipped because the version on the server is newer than the one being synced");

		final String label;
		final String description;

		private DocumentItemServerOperationStatus(String label,
				String description) {
			this.label = label;
			this.description = description;
		}

		public String getLabel() {
			return label;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Returning the label lets a constant be shown directly wherever its string form is used.
		 */
		@Override
		public String toString() {
			return label;
		}
	}

	private File fileToUpload;
	private DocumentItemServerOperationStatus serverOperationStatus;
	/**
	 * Starts at 0 and changes only through its setter.
	 */
	private int uploadPercentage;
	/**
	 * Stays null until setUploadedDocumentKey is called.
	 */
	private String uploadedDocumentKey;
	private String documentTitle;
	private String relativePath;
	/**
	 * Unlike relativePath, this value ends with the file name.
	 */
	private String displayRelativePath;

	public FolderItem(File fileToUpload) {
		// Rejecting directories means every instance points at something that is not a directory.
		if (fileToUpload.isDirectory()) {
			throw new IllegalArgumentException(
					"Only files can be uploaded.");
		}
		this.fileToUpload = fileToUpload;
		serverOperationStatus = DocumentItemServerOperationStatus.PENDING;
		// removeExtension drops only the last dot segment, so "report.final.pdf" gives the title
		// "report.final".
		documentTitle = FilenameUtils.removeExtension(fileToUpload.getName());
	}

	/**
	 * Cleans the document title of any double or single quote characters found
	 * 
	 * @return True if any change has been made or False otherwise
	 */
	public boolean cleanDocumentTitle() {
		// Each quote kind is checked and removed separately, so O'Neil "Q1" becomes ONeil Q1, and
		// the method returns true if either pass changed the title.
		boolean result = false;
		if (this.documentTitle.contains("\"")) {
			result = true;
			documentTitle = StringUtils.remove(documentTitle, "\"");
		}

		if (this.documentTitle.contains("'")) {
			result = true;
			documentTitle = StringUtils.remove(documentTitle, "'");
		}

		return result;
	}

	/**
	 * Strips the top folder's absolute path plus a separator from the file's absolute path by
	 * literal text replacement, then rebuilds the path from the remaining parent and the file
	 * name. For top folder /data/docs and file /data/docs/a/b/x.pdf, the remainder is a/b/x.pdf
	 * and so is the result. For /data/docs/x.pdf the parent is null, so the result is just x.pdf.
	 */
	public void computeDisplayRelativePath(File parentFolder) {
		String pathParentFolder = parentFolder.getAbsolutePath()
				+ File.separator;
		String pathFile = fileToUpload.getAbsolutePath();
		String substraction = pathFile.replace(pathParentFolder, "");
		File fileSubstraction = new File(substraction);
		displayRelativePath = fileSubstraction.getParent();

		if (StringUtils.isEmpty(displayRelativePath)) {
			displayRelativePath = fileToUpload.getName();
		} else {
			displayRelativePath += File.separator + fileToUpload.getName();
		}
	}

	public String getDisplayRelativePath() {
		return displayRelativePath;
	}

	/**
	 * Uses the same subtraction as computeDisplayRelativePath but keeps only the parent part. That
	 * gives a/b for /data/docs/a/b/x.pdf, and null for a file directly inside the top folder.
	 */
	public void computeRelativePath(File parentFolder) {
		String pathParentFolder = parentFolder.getAbsolutePath()
				+ File.separator;
		String pathFile = fileToUpload.getAbsolutePath();
		String substraction = pathFile.replace(pathParentFolder, "");
		File fileSubstraction = new File(substraction);
		relativePath = fileSubstraction.getParent();
	}

	public boolean shortenDocumentTitle() {
		boolean result = false;
		int maxTitleChars = 255;
		// abbreviate keeps the first 252 characters and appends "...", so a 300-character title
		// becomes exactly 255. Titles of 255 characters or fewer are left alone, and the method
		// returns false.
		if (this.documentTitle.length() > maxTitleChars) {
			result = true;
			this.documentTitle = StringUtils.abbreviate(this.documentTitle,
					maxTitleChars);
		}

		return result;
	}

	public String getDocumentTitle() {
		return documentTitle;
	}

	public void setDocumentTitle(String documentTitle) {
		this.documentTitle = documentTitle;
	}

	public int getUploadPercentage() {
		return uploadPercentage;
	}

	public void setUploadPercentage(int uploadPercentage) {
		this.uploadPercentage = uploadPercentage;
	}

	public File getFileToUpload() {
		return fileToUpload;
	}

	public DocumentItemServerOperationStatus getServerOperationStatus() {
		return serverOperationStatus;
	}

	public void setServerOperationStatus(
			DocumentItemServerOperationStatus uploadStatus) {
		this.serverOperationStatus = uploadStatus;
	}

	public String getUploadedDocumentKey() {
		return uploadedDocumentKey;
	}

	public void setUploadedDocumentKey(String uploadedDocumentKey) {
		this.uploadedDocumentKey = uploadedDocumentKey;
	}

	public String getRelativePath() {
		return relativePath;
	}

}
