/*
 * Carries a document title through one cleanup step and whether that step changed it.
 */
package com.teltetro.projectdocs.bulkupload.sync.cli;

class DocTitleOperation {
	String documentTitle;
	boolean changed;
}
