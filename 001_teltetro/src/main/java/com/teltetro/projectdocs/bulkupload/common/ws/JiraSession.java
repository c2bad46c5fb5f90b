package com.teltetro.projectdocs.bulkupload.common.ws;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The session cookie that JIRA opened on login
 *
 */
class JiraSession {

	private String name;
	private String value;

	public JiraSession() {
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("name", name)
				.append("value", value).toString();
	}
}
