/*
 * Shows a small modal dialog with a logo on the left and a message above an indeterminate progress
 * bar. The user cannot dismiss it, so code must hide it.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class FolderReadingProgressDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Create the dialog.
	 */
	public FolderReadingProgressDialog() {
		setTitle("Select folder");			
		
		setResizable(false);			

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// setModal(true) sets the default modality type, which is also APPLICATION_MODAL, so the
		// effect of the line above stays the same.
		setModal(true);
		// The window's close button does nothing, so the dialog stays until code hides or disposes
		// it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		{
			JPanel panelDlgComponents = new JPanel();
			panelDlgComponents.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			panelDlgComponents.setLayout(new BorderLayout());
			getContentPane().add(panelDlgComponents);
			
			{
				JPanel centerPanel = new JPanel();
				BoxLayout boxLayout = new BoxLayout(centerPanel, BoxLayout.Y_AXIS);
				centerPanel.setLayout(boxLayout);
				panelDlgComponents.add(centerPanel, BorderLayout.CENTER);
				centerPanel.add(Box.createVerticalStrut(10));
				
				JLabel lbMessage = new JLabel("Processing folder contents... please wait");
				centerPanel.add(lbMessage);
				
				JProgressBar progressBar = new JProgressBar();
				// Indeterminate mode animates without a value, as no count of items is given to
				// the dialog.
				progressBar.setIndeterminate(true);
				centerPanel.add(progressBar);
			}
			
			{
				JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
				panelDlgComponents.add(leftPanel, BorderLayout.WEST);
				
				JLabel label = new JLabel("");
				// getResource returns null when the image is missing from the classpath, and
				// building the ImageIcon from null then throws.
				label.setIcon(new ImageIcon(FolderReadingProgressDialog.class.getResource("/images/documents-logo-64x64.png")));
				leftPanel.add(label);
			}
		}
		
		// pack sizes the dialog to its components' preferred sizes, which stay fixed because
		// resizing is off.
		pack();
	}
}
