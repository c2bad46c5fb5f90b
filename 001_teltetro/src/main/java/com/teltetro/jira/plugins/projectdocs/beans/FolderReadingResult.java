/*
 * Collects the FolderItem objects found under one selected folder, together with two flags
 * recording whether any item's title had to be cleaned or shortened. The list is exposed only
 * read-only, and the flags change only through their setters.
 */
package com.teltetro.jira.plugins.projectdocs.beans;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderReadingResult {

	private final List<FolderItem> listItems;
	private boolean documentTitlesCleaned;
	private boolean documentTitlesShortened;
	private final File selectedFolder;

	public FolderReadingResult(File selectedFolder) {
		this.selectedFolder = selectedFolder;
		this.listItems = new ArrayList<FolderItem>();
	}

	/**
	 * Removes by position; an index outside the list throws IndexOutOfBoundsException.
	 */
	public void remove(int index) {
		this.listItems.remove(index);
	}

	public void add(FolderItem folderItem) {
		this.listItems.add(folderItem);
	}

	public void addAll(List<FolderItem> listAdditionalFiles) {
		this.listItems.addAll(listAdditionalFiles);
	}

	public List<FolderItem> getListItems() {
		// The returned view is read-only but not a copy, so later add or remove calls show through
		// it.
		return Collections.unmodifiableList(listItems);
	}

	public boolean isDocumentTitlesCleaned() {
		return documentTitlesCleaned;
	}

	public boolean isDocumentTitlesShortened() {
		return documentTitlesShortened;
	}

	public File getSelectedFolder() {
		return selectedFolder;
	}

	public void setDocumentTitlesCleaned(boolean documentTitlesCleaned) {
		this.documentTitlesCleaned = documentTitlesCleaned;
	}

	public void setDocumentTitlesShortened(boolean documentTitlesShortened) {
		this.documentTitlesShortened = documentTitlesShortened;
	}

}
