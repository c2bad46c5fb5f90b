/*
 * Checked exception thrown when the configuration file lacks required login settings.
 */
package com.teltetro.projectdocs.bulkupload.sync.cli;

class InvalidLoginConfiguration extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidLoginConfiguration(String message) {
		super(message);
	}

}
