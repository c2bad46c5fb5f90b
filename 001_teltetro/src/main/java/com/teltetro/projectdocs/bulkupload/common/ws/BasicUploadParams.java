package com.teltetro.projectdocs.bulkupload.common.ws;

/**
 * Basic parameters required for a document upload/sync on the server
 *
 */
public class BasicUploadParams {

	public boolean paramsValid;
	public String destFolderKey;
	public String documentTitle;
	public String filePath;
	public String destRelativePath;
	public boolean isUpload;
	public long lastModified;
	
}
