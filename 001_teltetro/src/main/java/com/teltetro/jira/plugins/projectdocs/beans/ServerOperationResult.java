/*
 * Pairs an operation type string with an untyped payload returned by the server. The TYPE_
 * constants are the values Util.getOperationResultMessage switches on, and any other type makes it
 * throw.
 */
package com.teltetro.jira.plugins.projectdocs.beans;

/**
 * Bean that contains the server operation result
 * 
 *
 */
public class ServerOperationResult {
	/**
	 * Only the upload-created type and the two sync-created types are formatted with their
	 * payload's toString; the skipped types ignore the payload.
	 */
	public final static String TYPE_UPLOAD_NEW_FILE_CREATED = "upload-created-new-file";
	
	public final static String TYPE_SYNC_NEW_FILE_CREATED = "sync-created-new-file";
	public final static String TYPE_SYNC_NEW_VERSION_CREATED = "sync-created-new-version";
	public final static String TYPE_SYNC_SKIPPED_SERVER_NEWER = "sync-skipped-server-newer";
	public final static String TYPE_SYNC_SKIPPED_MORE_THAN_ONE_DOCUMENT = "sync-skipped-more-than-one-document";
	public final static String TYPE_SYNC_SKIPPED_SAME_CONTENTS = "sync-skipped-same-contents";
	
	private String type;
	private Object result;
	
	/**
	 * FileUploadWsMethods parses responses into this type with Gson, which can use a private
	 * no-argument constructor to create the object before setting its fields.
	 */
	private ServerOperationResult() {
		
	}
	
	public ServerOperationResult(String type, Object result) {
		this.type = type;
		this.result = result;
	}

	public String getType() {
		return type;
	}

	public Object getResult() {
		return result;
	}
}
