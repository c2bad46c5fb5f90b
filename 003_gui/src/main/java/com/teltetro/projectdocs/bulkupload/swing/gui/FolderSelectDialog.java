/*
 * Dialog with an owner frame that reports a chosen folder id, wrapped in Optional so an unset id
 * comes back empty.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import java.awt.Frame;
import java.util.Optional;

import javax.swing.JDialog;

@SuppressWarnings("serial")
public class FolderSelectDialog extends JDialog {
	private String selectedFolderId;

	public FolderSelectDialog(Frame owner) {
		super(owner);
	}

	public Optional<String> getSelecterFolderId() {
		return Optional.ofNullable(selectedFolderId);
	}
}
