package com.teltetro.projectdocs.bulkupload.swing.gui;

import com.teltetro.jira.plugins.projectdocs.beans.FolderItem;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The sync report dialog.
 */
public class SyncReportDialog extends JDialog {
	
	/**
	 * The report field.
	 */
	private final JTextArea reportField = new JTextArea();
	
	/**
	 * Creates the dialog.
	 * 
	 * @param owner The frame owner.
	 */
	public SyncReportDialog(Frame owner) {
		super(owner);
		initComponents();
	}

	private void initComponents() {
		setLayout(new BorderLayout());

		setTitle("Sync report");
		// Fixed size rather than pack, so long reports scroll instead of growing the window.
		setSize(640, 480);
		
		reportField.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(reportField);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Displays the sync report for a specific list of <code>FolderItem</code>
	 * entries.
	 * 
	 * @param items The <code>FolderItem</code> list.
	 */
	public void displayReport(List<FolderItem> items) {
		// Writes one line per item as "file name:status description"; an empty list produces an
		// empty area.
		final StringBuilder builder = new StringBuilder(1024);
		for (FolderItem item: items) {
			builder.append(item.getFileToUpload().getName()).
			append(":").
			append(item.getServerOperationStatus().getDescription()).
			append("\n");
		}
		// Replaces any earlier report instead of appending.
		reportField.setText(builder.toString());
	}

}
