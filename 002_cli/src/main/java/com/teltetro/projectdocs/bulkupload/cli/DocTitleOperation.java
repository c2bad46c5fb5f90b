/*
 * Pairs a document title with whether cleaning or shortening changed it.
 */
package com.teltetro.projectdocs.bulkupload.cli;

class DocTitleOperation {

	String documentTitle;
	boolean changed;

}
