package com.teltetro.projectdocs.bulkupload.common.ws;

/**
 * Credentials sent to JIRA as JSON to open a session
 *
 */
class JiraAuthInfo {

	private String username;
	private String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
