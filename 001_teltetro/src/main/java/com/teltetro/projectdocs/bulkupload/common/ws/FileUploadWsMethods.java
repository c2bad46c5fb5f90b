/*
 * Wraps the server's upload module. Each method builds a parameter list, calls an inherited
 * operation under "ws-module-upload-services" with its own operation name, and parses the JSON
 * reply with Gson into an ObjectWrapper of the expected type. An unsuccessful wrapper is turned
 * into a RuntimeException carrying the server's error message; otherwise the wrapped object is
 * returned.
 */
package com.teltetro.projectdocs.bulkupload.common.ws;

import com.google.gson.reflect.TypeToken;
import com.teltetro.jira.plugins.projectdocs.beans.DocumentInfoBean;
import com.teltetro.jira.plugins.projectdocs.beans.ServerOperationResult;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ro.gallarex.commons.client.ws.progress.WriteListener;
import ro.gallarex.commons.ws.transfer.beans.ObjectWrapper;

/**
 * WS methods for the File uploading module
 *
 */
public class FileUploadWsMethods extends ProjectDocsBaseWsMethods {

	public FileUploadWsMethods(ApplicationSettings properties) {
		super(properties);
	}

	/**
	 * No parameters are sent. A successful reply may still wrap a null Long, which is returned as
	 * is.
	 */
	public Long getMaximumUploadSize() throws Exception {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		String response = callWsOperation(
				"ws-module-upload-services",
				"get-maximum-file-upload-size",
				listParams);

		Type wrapperType = new TypeToken<ObjectWrapper<Long>>() {
		}.getType();
		ObjectWrapper<Long> wrapper = getGson()
				.fromJson(response, wrapperType);
		if (!wrapper.isSuccess()) {
			throw new RuntimeException("Could not get maximum upload size: "
					+ wrapper.getErrorMessage());
		}
		return wrapper.getObject();
	}

	/**
	 * Sends the key as "documentKey" and returns the server's DocumentInfoBean unchanged.
	 */
	public DocumentInfoBean getDocumentInfo(String idDocument)
			throws Exception {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("documentKey",
				idDocument));
		
		String response = callWsOperation(
				"ws-module-upload-services",
				"get-document-info",
				listParams);
		
		Type wrapperType = new TypeToken<ObjectWrapper<DocumentInfoBean>>() {
		}.getType();
		ObjectWrapper<DocumentInfoBean> wrapper = getGson()
				.fromJson(response, wrapperType);
		if (!wrapper.isSuccess()) {
			throw new RuntimeException("Could not get document info: "
					+ wrapper.getErrorMessage());
		}
		
		return wrapper.getObject();
	}

	public String getUploadModuleVersion() throws Exception {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		String response = callWsOperation(
				"ws-module-upload-services",
				"ws-op-get-upload-module-version",
				listParams);

		Type wrapperType = new TypeToken<ObjectWrapper<String>>() {
		}.getType();
		ObjectWrapper<String> wrapper = getGson()
				.fromJson(response, wrapperType);
		if (!wrapper.isSuccess()) {
			throw new RuntimeException(wrapper.getErrorMessage());
		}
		return wrapper.getObject();
	}

	/**
	 * The wrapped Boolean is unboxed on return, so a successful reply with a null object throws
	 * NullPointerException.
	 */
	public boolean checkUploadRights(String idDestinationFolder)
			throws Exception {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair(
				"id-destination-folder", idDestinationFolder));

		String response = callWsOperation(
				"ws-module-upload-services",
				"ws-op-check-upload-rights",
				listParams);

		Type wrapperType = new TypeToken<ObjectWrapper<Boolean>>() {
		}.getType();
		ObjectWrapper<Boolean> wrapper = getGson()
				.fromJson(response, wrapperType);
		if (!wrapper.isSuccess()) {
			throw new RuntimeException(wrapper.getErrorMessage());
		}
		return wrapper.getObject();
	}

	/**
	 * Sends one file as a multipart POST. params.isUpload picks the upload operation or the sync
	 * operation, and only a sync sends the last-modified time.
	 */
	public ServerOperationResult sendFile(String originalFileCrc,
			BasicUploadParams params, WriteListener writeListener)
			throws Exception {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();
		listParams.add(new BasicNameValuePair("destination-folder-key",
				params.destFolderKey));
		// Free-text values are sent as Base64 of their UTF-8 bytes, so a title "Plan" is sent as
		// "UGxhbg==". A null title throws before any request is made.
		listParams
				.add(new BasicNameValuePair("document-title",
						Base64.encodeBase64String(params.documentTitle
								.getBytes("UTF-8"))));
		File fileToUpload = new File(params.filePath);
		listParams.add(new BasicNameValuePair("original-filename",
				Base64.encodeBase64String(fileToUpload.getName().getBytes(
						"UTF-8"))));
		listParams.add(new BasicNameValuePair("original-file-crc",
				originalFileCrc));
		// An empty or null relative path is left out entirely rather than sent as an empty value.
		if (!StringUtils.isEmpty(params.destRelativePath)) {
			listParams.add(new BasicNameValuePair("dest-relative-path", Base64
					.encodeBase64String(params.destRelativePath
							.getBytes("UTF-8"))));
		}

		if (!params.isUpload) {
			// lastModified is sent as its decimal string, for example 1500 becomes "1500".
			listParams.add(new BasicNameValuePair("last-modified", Long
					.toString(params.lastModified)));
		}

		String wsOpName = params.isUpload ? "ws-op-upload-file"
				: "ws-op-sync-file";

		// The writeListener is handed to the multipart call along with the file built from
		// params.filePath.
		String response = callWsOperationMultipartPost(
				"ws-module-upload-services",
				wsOpName,
				listParams,
				new File(params.filePath),
				writeListener);

		Type wrapperType = new TypeToken<ObjectWrapper<ServerOperationResult>>() {
		}.getType();
		ObjectWrapper<ServerOperationResult> wrapper = getGson()
				.fromJson(response, wrapperType);
		if (!wrapper.isSuccess()) {
			throw new RuntimeException(wrapper.getErrorMessage());
		}
		// The returned ServerOperationResult type is what Util.getOperationResultMessage switches
		// on.
		return wrapper.getObject();
	}
}
