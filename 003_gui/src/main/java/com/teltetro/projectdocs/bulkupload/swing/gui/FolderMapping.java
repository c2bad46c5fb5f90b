/*
 * Plain holder linking a local folder path to a documents folder key and name and a Jira project
 * name and id. Two mappings are equal, and hash alike, on the local path alone, compared without
 * case, so a list holds at most one mapping per folder however its path is cased.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

public class FolderMapping {
	private String pathLocalFolder;
	private String documentsFolderKey;
	private String documentsFolderName;
	private String jiraProjectName;
	private String jiraProjectId;
	
	public String getPathLocalFolder() {
		return pathLocalFolder;
	}
	
	public void setPathLocalFolder(String pathLocalFolder) {
		this.pathLocalFolder = pathLocalFolder;
	}
	
	public String getDocumentsFolderKey() {
		return documentsFolderKey;
	}
	
	public void setDocumentsFolderKey(String documentsFolderKey) {
		this.documentsFolderKey = documentsFolderKey;
	}
	
	public String getDocumentsFolderName() {
		return documentsFolderName;
	}
	
	public void setDocumentsFolderName(String documentsFolderName) {
		this.documentsFolderName = documentsFolderName;
	}	
	
	public String getJiraProjectName() {
		return jiraProjectName;
	}
	
	public void setJiraProjectName(String jiraProjectName) {
		this.jiraProjectName = jiraProjectName;
	}	
	
	public String getJiraProjectId() {
		return jiraProjectId;
	}
	
	public void setJiraProjectId(String jiraProjectId) {
		this.jiraProjectId = jiraProjectId;
	}	
	
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if ( ! (obj instanceof FolderMapping) ) return false;
		
		FolderMapping other = (FolderMapping) obj;
		
		// Two mappings with null paths count as equal, and a null path never equals a non-null
		// one.
		if (this.pathLocalFolder == null && other.pathLocalFolder == null) return true;
		if (this.pathLocalFolder == null) return false;
		
		// equalsIgnoreCase returns false when the other path is null, so the reverse null case
		// needs no check of its own.
		return pathLocalFolder.equalsIgnoreCase(other.pathLocalFolder);
	}
	
	/**
	 * The hash uses only the path, ignoring case as equals does, and a null path gives 0.
	 */
	public int hashCode() {
		if (this.pathLocalFolder == null) return 0;
		
		// Folding each code point through upper then lower case makes differently cased paths
		// agree, e.g. "Ab" and "AB" both give 31*97+98 = 3105.
		return this.pathLocalFolder.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c)))
				.reduce(0, (hash, c) -> 31 * hash + c);
	}
}
