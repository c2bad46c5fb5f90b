/*
 * Builds each row's tooltip from the hovered row's item: its file name in bold, then the
 * description of its server status, in a 300-pixel-wide HTML paragraph.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import com.teltetro.jira.plugins.projectdocs.beans.FolderItem;

import java.awt.event.MouseEvent;

import javax.swing.JTable;

@SuppressWarnings("serial")
public class DocumentItemTable extends JTable {
	@Override
	public String getToolTipText(MouseEvent e) {
		int currentRow = rowAtPoint(e.getPoint());
		// rowAtPoint gives -1 when the pointer is below the last row or the table is empty, so no
		// item is looked up.
		if (currentRow==-1)
			return "";
			
		// The cast needs the table's model to be a MainWindow.DocumentItemsTableModel; any other
		// model throws ClassCastException here.
		final MainWindow.DocumentItemsTableModel model = (MainWindow.DocumentItemsTableModel) getModel();
		final FolderItem item = model.getItemAtRowIndex(currentRow);
		
		final String statusMessage = item.getServerOperationStatus().getDescription();
		final String message = "<html><body><p style='width: 300px;'><strong>%s</strong>: %s</p></body></html>";
		
		return String.format(message, item.getFileToUpload().getName(), statusMessage);
	}
}
