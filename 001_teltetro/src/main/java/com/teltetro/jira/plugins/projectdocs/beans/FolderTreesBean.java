/*
 * Declares an empty bean whose only member is a no-argument constructor.
 */
package com.teltetro.jira.plugins.projectdocs.beans;

public class FolderTreesBean {

	public FolderTreesBean() {
	}

}
