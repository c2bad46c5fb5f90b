/*
 * Checked exception for incomplete settings, caught and reported by main.
 */
package com.teltetro.projectdocs.bulkupload.cli;

class InvalidLoginConfiguration extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLoginConfiguration(String message) {
		super(message);
	}

}
