/*
 * Holds the session and login info parts of an authentication response. toString prints both
 * through ToStringBuilder.
 */
package com.teltetro.projectdocs.bulkupload.common.ws;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Jira's response to an authentication request
 *
 */
class JiraAuthenticationResponse {

	private JiraSession session;
	private JiraLoginInfo loginInfo;
	
	@Override
	public String toString() {
		// Each field's own toString is called directly, so a null session or loginInfo makes this
		// throw NullPointerException.
		return new ToStringBuilder(this)
				.append("session", session.toString())
				.append("loginInfo", loginInfo.toString())
				.toString();
	}
}
