/*
 * Walks a selected folder recursively and turns every file found into a FolderItem. Each item's
 * title is cleaned and shortened, its relative paths are computed against the top folder, and
 * flags are raised on the shared result. getOperationResultMessage turns a ServerOperationResult
 * into a one-line success message chosen by its type string.
 */
package com.teltetro.projectdocs.bulkupload.common.util;

import com.teltetro.jira.plugins.projectdocs.beans.FolderItem;
import com.teltetro.jira.plugins.projectdocs.beans.FolderReadingResult;
import com.teltetro.jira.plugins.projectdocs.beans.ServerOperationResult;

import java.io.File;

public class Util {

	public static FolderReadingResult readFolderItems(File selectedFolder) {
		FolderReadingResult result = new FolderReadingResult(selectedFolder);
		// The selected folder is passed twice: once as the folder to list and once as the fixed
		// base for relative paths.
		readFolderItems(result, selectedFolder, selectedFolder);
		return result;
	}

	public static void readFolderItems(FolderReadingResult result,
			File parentFolder, File selectedFolder) {

		// listFiles returns null when the path is not a directory or cannot be read, so such
		// folders add nothing. Its ordering is not specified, so item order may differ between
		// runs.
		File[] children = parentFolder.listFiles();
		if (children == null) {
			return;
		}
		
		for (int i = 0; i < children.length; i++) {
			File file = children[i];
			if (file.isDirectory()) {
				// Recursion keeps selectedFolder unchanged, so paths stay relative to the top
				// folder, not to the immediate parent.
				Util.readFolderItems(result, file, selectedFolder);
			} else {
				FolderItem docItem = new FolderItem(file);
				result.add(docItem);
				// The flags are only ever set to true here, so one changed title anywhere in the
				// tree is enough to raise them.
				if (docItem.cleanDocumentTitle()) {
					result.setDocumentTitlesCleaned(true);
				}

				if (docItem.shortenDocumentTitle()) {
					result.setDocumentTitlesShortened(true);
				}
				docItem.computeRelativePath(selectedFolder);
				docItem.computeDisplayRelativePath(selectedFolder);
			}
		}
	}
	
    public static String getOperationResultMessage(ServerOperationResult operationResult, String filePath) {
        // Each case fills three slots. For an upload with result K1 and file /tmp/a.pdf, the
        // message is "success: file upload: created document with key K1 for file [/tmp/a.pdf]".
        String message = "success: %s %s for file [%s]";
        String result;

        // A null type makes the string switch throw NullPointerException. A null result would fail
        // on toString in the three cases that print it.
        switch (operationResult.getType()) {
            case ServerOperationResult.TYPE_SYNC_NEW_FILE_CREATED:
                result = String.format(message, "file sync: created document with key", operationResult.getResult().toString(), filePath);
                break;

            case ServerOperationResult.TYPE_SYNC_NEW_VERSION_CREATED:
                result = String.format(message, "file sync: created new version with version id", operationResult.getResult().toString(), filePath);
                break;

            case ServerOperationResult.TYPE_SYNC_SKIPPED_SERVER_NEWER:
                // The skipped cases pass an empty second argument, which leaves two spaces before
                // "for file".
                result = String.format(message, "file sync: skipped document (server version is newer)", "", filePath);
                break;
                
            case ServerOperationResult.TYPE_SYNC_SKIPPED_MORE_THAN_ONE_DOCUMENT:
                result = String.format(message, "file sync: skipped document (multiple documents with the same title)", "", filePath);
                break;
                
            case ServerOperationResult.TYPE_SYNC_SKIPPED_SAME_CONTENTS:
                result = String.format(message, "file sync: skipped document (same contents)", "", filePath);
                break;

            case ServerOperationResult.TYPE_UPLOAD_NEW_FILE_CREATED:
                result = String.format(message, "file upload: created document with key", operationResult.getResult().toString(), filePath);
                break;
                
            default:
                // Any type string not listed above ends in a RuntimeException rather than a
                // generic message.
                throw new RuntimeException("Unknown operation type " + operationResult.getType());
        }
        
        return result;
    }
}
