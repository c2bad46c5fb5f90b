/*
 * Holds a login count and the previous login time, and prints both through ToStringBuilder when
 * converted to a string.
 */
package com.teltetro.projectdocs.bulkupload.common.ws;

import org.apache.commons.lang.builder.ToStringBuilder;

class JiraLoginInfo {

	int loginCount;
	private String previousLoginTime;
	
	public JiraLoginInfo() {
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("loginCount", loginCount)
				.append("previousLoginTime", previousLoginTime).toString();
	}
}
