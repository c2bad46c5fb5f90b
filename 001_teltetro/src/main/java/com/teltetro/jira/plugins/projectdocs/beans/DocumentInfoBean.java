package com.teltetro.jira.plugins.projectdocs.beans;

/**
 * Server's description of a document or folder, looked up by its key. Type 0 is a project's root
 * folder, 1 a folder and 2 a document.
 */
public class DocumentInfoBean {

	private boolean documentExists;
	private Integer documentId;
	private int type;
	private String name;
	private String jiraProjectName;
	private Long jiraProjectId;

	public boolean isDocumentExists() {
		return documentExists;
	}

	public Integer getDocumentId() {
		return documentId;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getJiraProjectName() {
		return jiraProjectName;
	}

	public Long getJiraProjectId() {
		return jiraProjectId;
	}
}
