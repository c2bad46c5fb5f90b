package com.teltetro.projectdocs.bulkupload.common.ws;

/**
 * Authentication error returned from JIRA if login fails
 *
 */
class JiraAuthenticationError {

	public JiraAuthenticationError() {
	}
	
	private String errorMessages;

	public String getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(String errorMessages) {
		this.errorMessages = errorMessages;
	}	
}
